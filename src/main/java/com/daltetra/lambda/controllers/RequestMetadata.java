package com.daltetra.lambda.controllers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * What the HTTP request looked like, passed to user code when the server enables it
 * (isRequestMetadataEnabled). The Authorization header is left out.
 */
public class RequestMetadata {
    public String method;
    public String path;
    public String queryString;
    /** Header name to value; a repeated header has its values joined with ", ". */
    public Map<String, String> headers = new LinkedHashMap<>();
    public String clientAddress;

    public static @Nullable RequestMetadata extractFrom(HttpServletRequest req, boolean enabled) {
        if (!enabled) {
            return null;
        }
        RequestMetadata rm = new RequestMetadata();
        rm.method = req.getMethod();
        rm.path = req.getRequestURI();
        rm.queryString = req.getQueryString();
        for (String name : Collections.list(req.getHeaderNames())) {
            if (!"Authorization".equalsIgnoreCase(name)) {
                rm.headers.put(name, String.join(", ", Collections.list(req.getHeaders(name))));
            }
        }
        rm.clientAddress = req.getRemoteAddr();
        return rm;
    }
}
