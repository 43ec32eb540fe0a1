package com.daltetra.lambda.model.api;

import com.google.gson.JsonElement;

/** Answer of a function endpoint. Timings are in microseconds. */
public class FunctionResponse {
    public JsonElement response;
    public boolean responseIsEmpty;
    /** True when response holds a DKUCustomHTTPResponse to send as-is. */
    public Boolean isRespCustom;
    public ResponseElements.Context apiContext;
    public Timing timing = new Timing();

    public static class Timing {
        public long wait;
        public long execution;
        public long functionInternal;
    }
}
