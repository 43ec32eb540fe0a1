/*
 * Parsed config of one service generation: its endpoints, the datasets bundled with it, and its
 * access settings (a public flag and the keys that may query it).
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** services/<svc>/gens/<gen>/config.json */
public class LambdaServiceConfig {
    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();
    public List<DatasetResource> datasetResources = new ArrayList<>();
    public boolean publicAccess;
    public List<QueryAPIKey> authorizedKeys = new ArrayList<>();
}
