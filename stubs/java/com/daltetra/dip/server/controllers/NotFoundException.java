// Stand-in for the platform's "not found" exception (HTTP 404).
package com.daltetra.dip.server.controllers;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
