// Stand-in for the platform's "not logged in" exception (HTTP 401).
package com.daltetra.dip.security.auth;

public class NotLoggedInException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotLoggedInException(String message) {
        super(message);
    }
}
