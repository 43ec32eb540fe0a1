rfail <- function(...) {
  stop("boom")
}
