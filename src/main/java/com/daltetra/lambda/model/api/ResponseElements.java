package com.daltetra.lambda.model.api;

public class ResponseElements {
    /** Which endpoint of which service generation answered. */
    public static class Context {
        public String endpointId;
        public String serviceId;
        public String serviceGeneration;
    }
}
