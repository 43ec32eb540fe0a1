// Stand-in for the platform's "no credentials" exception (HTTP 401).
package com.daltetra.dip.exceptions;

public class NotAuthenticatedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
