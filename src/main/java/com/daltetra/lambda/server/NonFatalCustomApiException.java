/*
 * Checked exception that carries a kernel error. Its message is the error's message, or null when
 * the error is null. LambdaAPIControllerBase logs it without a stack trace and may reply with the
 * error's custom HTTP status.
 */
package com.daltetra.lambda.server;

import com.daltetra.dip.io.SocketBlockLinkInteraction;

public class NonFatalCustomApiException extends Exception {
    
    private static final long serialVersionUID = 1L;
    private final SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    
    public NonFatalCustomApiException(SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        super(error != null ? error.message : null);
        this.error = error;
    }

    public SocketBlockLinkInteraction.SocketBlockLinkKernelError getError() {
        return error;
    }

}
