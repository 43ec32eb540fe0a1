# Stand-in for the platform's API node Python API: exceptions and custom HTTP responses for user code.


class DkuCustomApiException(Exception):
    """Makes the endpoint answer http_code with {"message", "errorType", "customHttpStatusCode"}; no http_code gives a 500."""

    def __init__(self, message, http_code=None):
        super().__init__(message)
        self.http_code = http_code


class DkuCustomApiExceptionWithRequestedRuntimeKill(DkuCustomApiException):
    """Same answer, and the kernel that raised it is discarded."""


class DkuCustomHTTPResponse:
    """Sent as-is by a function endpoint: status code, headers as [name, value] pairs, body (Base64 text if is_base64)."""

    def __init__(self, code=200, headers=None, body=None, is_base64=False):
        self.code = code
        self.headers = headers or []
        self.body = body
        self.is_base64 = is_base64
