/*
 * Locates the files of one service generation under the node directory and computes the
 * server-side settings of its endpoints. The generation folder is derived once in the constructor
 * from the LambdaContext and the two IDs, and the other path methods build on it.
 * getServerEndpointConfig starts from the server config's default endpoint settings, merges in the
 * override keyed by the service and endpoint, and parses the result.
 */
package com.daltetra.lambda;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

/** One generation of one service: its folder <node>/services/<svc>/gens/<gen> and its server-side settings. */
public class ServiceGenContext {
    private final LambdaContext lambdaContext;
    private final String serviceId;
    private final String generationId;
    private final File baseFolder;

    public ServiceGenContext(LambdaContext lambdaContext, String serviceId, String generationId) {
        this.lambdaContext = lambdaContext;
        this.serviceId = serviceId;
        this.generationId = generationId;
        this.baseFolder = lambdaContext.getFile("services", serviceId, "gens", generationId);
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getGenerationId() {
        return generationId;
    }

    public File getBaseFolder() {
        return baseFolder;
    }

    public File getFileInEndpointFolder(String endpointId, String name) {
        // Example: endpoint e1 and name model.zip give <gen folder>/endpoint-e1/model.zip.
        return new File(new File(baseFolder, "endpoint-" + endpointId), name);
    }

    public File getManagedFolderFolder(String ref) {
        return new File(new File(baseFolder, "managed-folders"), ref);
    }

    /** The server's defaults, overridden field by field by the server's "<svc>/<ep>" entry if any. */
    public EndpointServerSideConfig getServerEndpointConfig(String endpointId) {
        // Nothing is cached: each call converts the defaults and merges again, so a call after the
        // config object changes reflects the change.
        JsonObject merged = JSON.toJsonObject(lambdaContext.getMandatoryConfig().defaultEndpointServerSideConfig);
        // The key is the service ID and endpoint ID joined by a slash, for example svc1/ep2.
        JsonObject override = lambdaContext.getMandatoryConfig().endpointServerSideConfigs.get(serviceId + "/" + endpointId);
        if (override != null) {
            merge(merged, override);
        }
        return JSON.parse(merged, EndpointServerSideConfig.class);
    }

    /**
     * Mutates into in place. When both sides hold an object under the same key, the two are merged
     * recursively; any other value, including an array or a JSON null, replaces the default as a
     * whole. Example: defaults {a:{x:1,y:2}} with override {a:{y:3},b:4} give {a:{x:1,y:3},b:4}.
     */
    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement current = into.get(e.getKey());
            if (current != null && current.isJsonObject() && e.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue());
            }
        }
    }
}
