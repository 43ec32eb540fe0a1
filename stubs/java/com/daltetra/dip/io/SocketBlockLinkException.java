// Stand-in for the platform's kernel link failure: the link broke or the kernel never answered.
package com.daltetra.dip.io;

import com.daltetra.kernels.AbstractKernel;

public class SocketBlockLinkException extends Exception {
    private static final long serialVersionUID = 1L;
    private String logTail = "";

    public SocketBlockLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Appends the kernel's last output lines to the message. */
    public SocketBlockLinkException withLogTail(AbstractKernel kernel) {
        logTail = "\nKernel log tail:\n" + kernel.getLogTail();
        return this;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + logTail;
    }
}
