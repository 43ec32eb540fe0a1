// Stand-in for the platform's kernel link message types: the error a kernel reports for an unhandled exception.
package com.daltetra.dip.io;

public class SocketBlockLinkInteraction {
    /** Body of a {"kernelError": {...}} frame; also the JSON body of custom HTTP errors. */
    public static class SocketBlockLinkKernelError {
        public String message;
        public String errorType;
        public Integer customHttpStatusCode;

        public String getPythonExceptionClassName() {
            return errorType;
        }
    }
}
