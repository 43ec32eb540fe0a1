/*
 * Base endpoint config. Its Gson adapter reads the "type" member and parses the whole JSON object
 * as the subclass that type maps to, so a single list can hold mixed endpoint kinds. Serialising
 * writes the fields of the runtime subclass. Five standard types share PredictionEndpointConfig,
 * while each other type has its own class.
 */
package com.daltetra.lambda.model.serverconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * One endpoint of a service generation. The "type" field picks the config subclass when parsing.
 */
@JsonAdapter(LambdaEndpointConfig.TypeAdapter.class)
public class LambdaEndpointConfig {
    public String id;
    public EndpointType type;

    public enum EndpointType {
        STD_PREDICTION(PredictionEndpointConfig.class),
        STD_CAUSAL_PREDICTION(PredictionEndpointConfig.class),
        STD_MULTITARGET_PREDICTION(PredictionEndpointConfig.class),
        STD_FORECAST(PredictionEndpointConfig.class),
        STD_CLUSTERING(PredictionEndpointConfig.class),
        CUSTOM_PREDICTION(CustomPythonPredictionEndpointConfig.class),
        CUSTOM_R_PREDICTION(CustomRPredictionEndpointConfig.class),
        R_FUNCTION(RFunctionEndpointConfig.class),
        PY_FUNCTION(PyFunctionEndpointConfig.class),
        SQL_QUERY(SQLQueryEndpointConfig.class),
        DATASETS_LOOKUP(DatasetsLookupEndpointConfig.class);

        /**
         * The class the adapter parses an endpoint of this type into.
         */
        final Class<? extends LambdaEndpointConfig> configClass;

        EndpointType(Class<? extends LambdaEndpointConfig> configClass) {
            this.configClass = configClass;
        }
    }

    /** Subclasses carry no annotation, so delegating to their own class does not recurse. */
    static class TypeAdapter implements JsonDeserializer<LambdaEndpointConfig>, JsonSerializer<LambdaEndpointConfig> {
        @Override
        public LambdaEndpointConfig deserialize(JsonElement json, Type t, JsonDeserializationContext ctx) {
            JsonElement type = json.getAsJsonObject().get("type");
            // A missing or JSON-null type cannot pick a subclass, so the whole config is refused
            // with the JSON in the message.
            if (type == null || type.isJsonNull()) {
                throw new IllegalArgumentException("Endpoint config has no type: " + json);
            }
            // valueOf throws IllegalArgumentException for a name not in the enum. For example,
            // "SQL_QUERY" is parsed into SQLQueryEndpointConfig, which gets its fields plus id and
            // type.
            return ctx.deserialize(json, EndpointType.valueOf(type.getAsString()).configClass);
        }

        @Override
        public JsonElement serialize(LambdaEndpointConfig src, Type t, JsonSerializationContext ctx) {
            // Serialises using the runtime class rather than the declared base type, so subclass
            // fields are written too.
            return ctx.serialize(src, src.getClass());
        }
    }
}
