# Receives all arguments as one named list.
rlist <- function(args) {
  list(names = names(args), count = length(args))
}
