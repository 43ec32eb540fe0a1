// Stand-in for the platform's checked security exception.
package com.daltetra.dip.exceptions;

public class DKUSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public DKUSecurityException(String message) {
        super(message);
    }
}
