// Stand-in for the platform's JSON helper: Gson-based parse/serialize with one shared Gson.
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JSON {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static <T> T parse(String s, Class<T> clazz) {
        return gson.fromJson(s, clazz);
    }

    /** Null and JsonNull give null. */
    public static <T> T parse(JsonElement e, Class<T> clazz) {
        if (e == null || e.isJsonNull()) return null;
        return gson.fromJson(e, clazz);
    }

    public static String json(Object o) {
        return gson.toJson(o);
    }

    /** JSON text for log lines. */
    public static String log(Object o) {
        return gson.toJson(o);
    }

    public static JsonObject toJsonObject(Object o) {
        return o == null ? null : gson.toJsonTree(o).getAsJsonObject();
    }

    public static JsonElement toJsonArray(Object o) {
        return gson.toJsonTree(o).getAsJsonArray();
    }

    /** Copy through a JSON round trip, keeping the runtime class. */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T o) {
        return o == null ? null : (T) gson.fromJson(gson.toJsonTree(o), o.getClass());
    }
}
