# Stand-in for the platform's Python function server: loads the endpoint's code and runs its function per request.
import runpy
import time

from daltetra.apinode import DkuCustomApiException, DkuCustomApiExceptionWithRequestedRuntimeKill, DkuCustomHTTPResponse
from daltetra.apinode.predict import link

function = None


def handle_start(req):
    """Runs the code file, with the resource folder paths as the global resource_folders, and finds the function."""
    global function
    code = runpy.run_path(req["codeFilePath"], init_globals={"resource_folders": req.get("resourceFolderPaths") or []})
    function = code.get(req["functionName"])
    if not callable(function):
        return {"ok": False, "reason": "No function %s in %s" % (req["functionName"], req["codeFilePath"])}
    return {"ok": True}


def handle_request(req):
    """Calls the function with the request's params as keyword arguments, the request's API key (decrypted, or None)
    and HTTP metadata (or None) in the code file's globals used_api_key and http_request_metadata."""
    function.__globals__.update(used_api_key=req.get("usedAPIKey"), http_request_metadata=req.get("httpRequestMetadata"))
    start = time.perf_counter_ns()
    try:
        result = function(**(req.get("params") or {}))
    except DkuCustomApiExceptionWithRequestedRuntimeKill:
        raise  # a kernel error: the node discards this kernel
    except DkuCustomApiException as e:  # a subclass too: reported under the name the node checks
        return {"ok": False, "reason": str(e), "error": dict(link.kernel_error(e), errorType="DkuCustomApiException")}
    exec_us = (time.perf_counter_ns() - start) // 1000
    if isinstance(result, DkuCustomHTTPResponse):
        custom = {"code": result.code, "headers": [list(h) for h in result.headers], "body": result.body, "isBase64": result.is_base64}
        return {"ok": True, "isRespCustom": True, "resp": custom, "execTimeUS": exec_us}
    return {"ok": True, "resp": result, "execTimeUS": exec_us}


if __name__ == "__main__":
    link.serve(handle_start, handle_request)
