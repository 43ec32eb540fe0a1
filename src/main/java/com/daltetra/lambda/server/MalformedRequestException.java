package com.daltetra.lambda.server;

/**
 * The request cannot be understood (HTTP 400).
 */
public class MalformedRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MalformedRequestException(String message) {
        super(message);
    }
}
