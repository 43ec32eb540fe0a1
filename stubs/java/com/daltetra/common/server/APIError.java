// Stand-in for the platform's API error body, and the exception that carries one.
package com.daltetra.common.server;

import com.google.gson.JsonObject;

public class APIError {
    public String errorType;
    public String message;
    public String title;
    public String code;
    public JsonObject payload;

    public APIError(String errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public static class APIErrorException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final APIError error;

        public APIErrorException(APIError error) {
            super(error.message);
            this.error = error;
        }
    }
}
