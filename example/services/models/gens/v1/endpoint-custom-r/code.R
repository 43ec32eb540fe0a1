predict_y <- function(x1, x2) {
  1 + 2 * x1 - x2
}
