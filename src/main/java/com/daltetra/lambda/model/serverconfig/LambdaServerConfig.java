/*
 * Node-wide settings: the listening port, the request-metadata flag, the admin keys, the audit
 * switches and targets, and the endpoint pool and SQL defaults that per-endpoint overrides start
 * from.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** config/server.json */
public class LambdaServerConfig {
    public int port = 12000;
    public boolean isRequestMetadataEnabled;
    public List<String> adminAPIKeys = new ArrayList<>();
    public AuditLog auditLog = new AuditLog();
    public List<AuditTrailTargetSettings> auditTargets = new ArrayList<>();
    /**
     * The baseline every endpoint starts from before any override in endpointServerSideConfigs is
     * applied.
     */
    public EndpointServerSideConfig defaultEndpointServerSideConfig = new EndpointServerSideConfig();
    /** Keyed "svc/ep"; each holds only the fields that differ from the defaults. */
    public Map<String, JsonObject> endpointServerSideConfigs = new HashMap<>();

    /**
     * Each switch defaults to false, so nothing is audited unless the config turns it on.
     */
    public static class AuditLog {
        public boolean logQueries;
        public boolean logInputs;
        public boolean logOutputs;
        public boolean logComputeResourceUsage;
    }
}
