# Stand-in for the platform's kernel link client: one compact JSON line per frame over a local socket.
import json
import os
import socket
import traceback


def kernel_error(exc):
    return {"message": str(exc), "errorType": type(exc).__name__, "customHttpStatusCode": getattr(exc, "http_code", None)}


class Link:
    def __init__(self, sock):
        self.rfile = sock.makefile("r", encoding="utf-8", newline="\n")
        self.wfile = sock.makefile("w", encoding="utf-8", newline="\n")

    def read(self):
        """The next frame as a dict, or None at end of stream."""
        line = self.rfile.readline()
        return json.loads(line) if line else None

    def send(self, obj):
        data = json.dumps(obj, separators=(",", ":"))  # fails before writing anything if obj is not JSON-able
        self.wfile.write(data + "\n")
        self.wfile.flush()

    def send_kernel_error(self, exc):
        self.send({"kernelError": kernel_error(exc)})


def connect():
    """Connects to the node (DKU_KERNEL_PORT) and authenticates with DKU_KERNEL_SECRET."""
    link = Link(socket.create_connection(("127.0.0.1", int(os.environ["DKU_KERNEL_PORT"]))))
    link.wfile.write(os.environ["DKU_KERNEL_SECRET"] + "\n")
    link.wfile.flush()
    return link


def serve(handle_start, handle_request):
    """First frame goes to handle_start, the others to handle_request; each return value is the answer."""
    link = connect()
    handler = handle_start
    while True:
        frame = link.read()
        if frame is None:
            return
        try:
            link.send(handler(frame))
        except Exception as e:
            traceback.print_exc()
            link.send_kernel_error(e)
        handler = handle_request
