# Stand-in for the platform's R function server: serves R functions and custom R predictions over the kernel link.
suppressPackageStartupMessages(library(jsonlite))

# One JSON line per frame; the long timeout lets the kernel wait idle for requests.
con <- socketConnection(host = "127.0.0.1", port = as.integer(Sys.getenv("DKU_KERNEL_PORT")), blocking = TRUE,
                        open = "r+", encoding = "UTF-8", timeout = 31536000)
writeLines(Sys.getenv("DKU_KERNEL_SECRET"), con)
flush(con)

fn <- NULL
code_env <- NULL
as_list <- FALSE

# StartRequest: sources the code file (resource folder paths as resource_folders) and finds the function.
start <- function(req) {
  env <- new.env(parent = globalenv())
  env$resource_folders <- unlist(req$resourceFolderPaths)
  sys.source(req$codeFilePath, envir = env)
  code_env <<- env
  fn <<- get0(req$functionName, envir = env, mode = "function")
  as_list <<- isTRUE(req$passArgumentsAsList)
  if (is.null(fn)) list(ok = FALSE, reason = paste("No function", req$functionName, "in", req$codeFilePath)) else list(ok = TRUE)
}

# Function or prediction request: params as one list argument, or as named arguments; the request's API key
# (decrypted, or NULL) and HTTP metadata (or NULL) as used_api_key and http_request_metadata beside the code.
run <- function(req) {
  code_env$used_api_key <- req$usedAPIKey
  code_env$http_request_metadata <- req$httpRequestMetadata
  params <- if (is.null(req$params)) list() else req$params
  t0 <- Sys.time()
  resp <- if (as_list) fn(params) else do.call(fn, as.list(params))
  # A NULL result sends no resp (null for the node), not a JSON null.
  Filter(Negate(is.null), list(ok = TRUE, resp = resp, execTimeUS = round(as.numeric(difftime(Sys.time(), t0, units = "secs")) * 1e6)))
}

handler <- start
repeat {
  line <- readLines(con, n = 1)
  if (length(line) == 0) break
  answer <- tryCatch(toJSON(handler(fromJSON(line)), auto_unbox = TRUE, null = "null", digits = NA),
                     error = function(e) toJSON(list(ok = FALSE, reason = conditionMessage(e)), auto_unbox = TRUE))
  writeLines(answer, con)
  flush(con)
  handler <- run
}
