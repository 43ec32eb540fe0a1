package com.daltetra.lambda.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public class LambdaControllerUtils {

    /**
     * Query parameters as a function input: a parameter given once becomes a string, one given
     * several times an array of strings.
     */
    public static JsonObject makeObjectFromReqParams(Map<String, String[]> params) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            if (e.getValue().length == 1) {
                obj.addProperty(e.getKey(), e.getValue()[0]);
            } else {
                JsonArray values = new JsonArray();
                for (String v : e.getValue()) {
                    values.add(v);
                }
                obj.add(e.getKey(), values);
            }
        }
        return obj;
    }
}
