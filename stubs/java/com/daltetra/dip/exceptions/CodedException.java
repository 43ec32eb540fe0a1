// Stand-in for the platform's exception carrying an error code.
package com.daltetra.dip.exceptions;

public class CodedException extends Exception {
    private static final long serialVersionUID = 1L;
    public final ErrorCode code;

    public CodedException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }
}
