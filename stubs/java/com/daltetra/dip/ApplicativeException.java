// Stand-in for the platform's user-facing error (HTTP 400 with title, code and payload).
package com.daltetra.dip;

import com.google.gson.JsonObject;

public class ApplicativeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String title;
    public String code;
    public JsonObject payload;

    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
