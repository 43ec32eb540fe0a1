/*
 * Starts a node whose custom-py model endpoint gets a health-check query with a non-numeric x1,
 * then checks that /isAlive reports the node as not alive while keeping a result per endpoint. The
 * edit is made in the startNode callback, so the query is already in config.json when the node
 * loads it. The replace keys on the literal "managedFolderRef": "factors", which places the query
 * in the endpoint that uses the factors folder.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FailingHealthCheckTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {
            Path config = nodeDir.toPath().resolve("services/models/gens/v1/config.json");
            try {
                Files.writeString(config, Files.readString(config).replace("\"managedFolderRef\": \"factors\"",
                        "\"managedFolderRef\": \"factors\", \"healthCheckQueries\": [{\"features\": {\"x1\": \"a\"}}]"));
            } catch (IOException e) {
                // Rethrown unchecked because the callback cannot throw IOException.
                throw new UncheckedIOException(e);
            }
        }, "models");
    }

    @Test
    void aFailingHealthCheckQueryMakesTheNodeNotAlive() throws Exception {
        // /isAlive returns a body even when the node is not alive, so the body is parsed without
        // checking the status.
        JsonObject alive = JsonParser.parseString(call("GET", "/isAlive", null).body()).getAsJsonObject();
        assertFalse(alive.get("alive").getAsBoolean());
        // Health-check results are keyed as service/endpoint-index, one per query; custom-py-0 is
        // that endpoint's first query.
        JsonObject check = alive.getAsJsonObject("healthChecks").getAsJsonObject("models/custom-py-0");
        assertFalse(check.get("healthy").getAsBoolean());
        assertTrue(check.get("message").getAsString().contains("TypeError"), check.toString());
        // reg-java is still reported healthy, so one failing endpoint does not mark the others
        // unhealthy.
        assertTrue(alive.getAsJsonObject("healthChecks").getAsJsonObject("models/reg-java-0").get("healthy").getAsBoolean());
    }
}
