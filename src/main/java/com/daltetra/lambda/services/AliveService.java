/*
 * Tracks whether the node is alive through a marker file in the context directory. setNotAlive
 * creates the file and setAlive deletes it. While the file exists, isAlive reports the node as not
 * alive without running any health checks. Otherwise isAlive runs all registered health checks and
 * reports the node alive only if every check is healthy. All three methods synchronize on the
 * instance, so changes to the marker file and aliveness reports do not interleave.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.json.HealthCheckModule;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class AliveService {

    @Autowired
    private LambdaContext context;

    synchronized public void setNotAlive() throws IOException {
        logger.info("Setting node as not-alive");
        // Creating the file again when it already exists is allowed; it only needs to exist for
        // isAlive to see it.
        DKUFileUtils.createIfNotExists(context.getFile("apinode-not-alive.txt"));
    }

    synchronized public void setAlive() throws IOException {
        logger.info("Setting node as alive");
        File f = context.getFile("apinode-not-alive.txt");
        // The isFile guard lets setAlive succeed when the node is already alive.
        if (f.isFile()) {
            DKUFileUtils.forceDelete(f);
        }
    }

    /**
     * Adds its properties to the caller's ret and returns that same object.
     */
    synchronized public JsonObject isAlive(@NonNull JsonObject ret) {
        boolean forcedNotAlive = context.getFile("apinode-not-alive.txt").isFile();
        if (forcedNotAlive) {
            ret.addProperty("forcedNotAlive", true);
            ret.addProperty("alive", false);
        } else {
            JsonObject hc = new JsonObject();

            ret.addProperty("alive", true);

            // The health check results are Codahale objects, so they are serialized with Jackson
            // and its HealthCheckModule and then parsed into a Gson JsonObject.
            ObjectMapper om = new ObjectMapper();
            om.registerModule(new HealthCheckModule());
            for (Map.Entry<String, HealthCheck.Result> e : context.getHealthChecks().runHealthChecks().entrySet()) {
                StringWriter sw = new StringWriter();
                try {
                    // If serialization fails, the writer is emptied and that string is what gets
                    // parsed below.
                    om.writerWithDefaultPrettyPrinter().writeValue(sw, e.getValue());
                }
                catch (Exception e1) {
                    logger.error("Failed to serialize health check " + e.getKey(), e1);
                    sw.getBuffer().setLength(0);
                }

                hc.add(e.getKey(), JSON.parse(sw.toString(), JsonObject.class));

                // A single unhealthy check sets alive to false, and later healthy checks never set
                // it back. Example: A healthy and B unhealthy gives alive false, with both results
                // under healthChecks.
                if (!e.getValue().isHealthy()) {
                    ret.addProperty("alive", false);
                }
            }
            ret.add("healthChecks", hc);
        }

        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.apinode.alive");
}
