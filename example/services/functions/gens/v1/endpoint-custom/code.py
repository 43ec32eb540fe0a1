from daltetra.apinode import DkuCustomHTTPResponse


def custom(name="world"):
    """A plain-text 201 answer with a custom header."""
    return DkuCustomHTTPResponse(201, [["Content-Type", "text/plain"], ["X-Greeting", name]], "Hello " + name)
