# NULL (negative x1) marks the item as ignored by the model.
predict_y <- function(x1, x2) {
  if (x1 < 0) return(NULL)
  1 + 2 * x1 - x2
}
