package com.daltetra.lambda.endpoints;

/**
 * The endpoint cannot take the request now: queue full, wait timed out or shutting down (HTTP 503).
 */
public class EndpointUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EndpointUnavailableException(String message) {
        super(message);
    }
}
