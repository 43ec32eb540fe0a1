// Stand-in for the platform's audit target settings: base of the target settings, typed by "type" in JSON.
package com.daltetra.dip.security.audit.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/** "type" is one of LOG4J, FSLIKE, EVENT_SERVER, KAFKA and picks the subclass when read from JSON. */
@JsonAdapter(AuditTrailTargetSettings.TypeAdapter.class)
public abstract class AuditTrailTargetSettings {
    public String type;

    protected AuditTrailTargetSettings(String type) {
        this.type = type;
    }

    /** The subclasses carry no annotation, so the context handles them with plain field reflection. */
    static class TypeAdapter implements JsonSerializer<AuditTrailTargetSettings>, JsonDeserializer<AuditTrailTargetSettings> {
        @Override
        public AuditTrailTargetSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) {
            JsonElement type = json.getAsJsonObject().get("type");
            String t = type == null || type.isJsonNull() ? null : type.getAsString();
            Class<? extends AuditTrailTargetSettings> cls;
            if ("LOG4J".equals(t)) {
                cls = Log4JTargetSettings.class;
            } else if ("FSLIKE".equals(t)) {
                cls = FsLikeTargetSettings.class;
            } else if ("EVENT_SERVER".equals(t)) {
                cls = EventServerTargetSettings.class;
            } else if ("KAFKA".equals(t)) {
                cls = KafkaTargetSettings.class;
            } else {
                throw new JsonParseException("Unknown audit target type: " + t);
            }
            return ctx.deserialize(json, cls);
        }

        @Override
        public JsonElement serialize(AuditTrailTargetSettings src, Type typeOfSrc, JsonSerializationContext ctx) {
            return ctx.serialize(src, src.getClass());
        }
    }
}
