// Stand-in for the platform's "credentials refused" exception (HTTP 403).
package com.daltetra.dip.exceptions;

public class UnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
