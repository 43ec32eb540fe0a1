from daltetra.apinode import DkuCustomApiException


def fail(code=None):
    """With code: a custom error answered with that HTTP status; without: a plain error (500)."""
    if code is not None:
        raise DkuCustomApiException("Failed as requested", http_code=int(code))
    raise ValueError("plain failure")
