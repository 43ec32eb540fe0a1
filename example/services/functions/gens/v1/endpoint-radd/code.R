radd <- function(a = 0, b = 0) {
  a + b
}
