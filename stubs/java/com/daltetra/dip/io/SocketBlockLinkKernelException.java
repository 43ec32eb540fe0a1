// Stand-in for the platform's kernel error: the kernel answered with an unhandled-exception frame.
package com.daltetra.dip.io;

public class SocketBlockLinkKernelException extends SocketBlockLinkException {
    private static final long serialVersionUID = 1L;
    public final SocketBlockLinkInteraction.SocketBlockLinkKernelError error;

    public SocketBlockLinkKernelException(String message, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        super(message + ": " + error.errorType + ": " + error.message, null);
        this.error = error;
    }
}
