classify <- function(args) {
  if (args$x1 > 0) "high" else "low"
}
