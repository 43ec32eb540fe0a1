import time


def slow(seconds=1):
    """Sleeps for the given seconds; its pool of one (config/server.json) turns a concurrent call away with 503."""
    time.sleep(float(seconds))
    return seconds
