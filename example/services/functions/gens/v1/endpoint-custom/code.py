import base64

from daltetra.apinode import DkuCustomHTTPResponse


def custom(name="world", header="X-Greeting", binary=False):
    """A 201 answer with a custom header (named by header); with binary, the body goes Base64-encoded."""
    body = "Hello " + name
    if binary:
        body = base64.b64encode(body.encode()).decode()
    return DkuCustomHTTPResponse(201, [["Content-Type", "text/plain"], [header, name]], body, is_base64=bool(binary))
