from daltetra.apinode import DkuCustomApiException


class Refused(DkuCustomApiException):
    """A user subclass: answered like DkuCustomApiException."""


def fail(code=None, refused=False):
    """With code: a custom error (Refused with refused) answered with that HTTP status; without: a plain error (500)."""
    if code is not None:
        raise (Refused if refused else DkuCustomApiException)("Failed as requested", http_code=int(code))
    raise ValueError("plain failure")
