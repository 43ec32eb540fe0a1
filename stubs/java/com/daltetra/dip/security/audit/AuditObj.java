// Stand-in for the platform's audit event: a JSON object with topic and timestamp, filled by the caller.
package com.daltetra.dip.security.audit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

public class AuditObj {
    final JsonObject obj = new JsonObject();

    public AuditObj(String topic) {
        obj.addProperty("topic", topic);
        obj.addProperty("timestamp", Instant.now().toString());
    }

    public AuditObj with(String key, String value) {
        obj.addProperty(key, value);
        return this;
    }

    public AuditObj with(String key, JsonElement value) {
        obj.add(key, value);
        return this;
    }

    public JsonObject get() {
        return obj;
    }
}
