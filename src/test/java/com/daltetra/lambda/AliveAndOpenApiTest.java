/*
 * Starts a node with the models, functions and idle services, then checks over HTTP: the liveness
 * report, the admin routes that force it off and back on, the OpenAPI route, and that a service
 * with no active generation refuses queries.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AliveAndOpenApiTest extends NodeTestBase {
    /**
     * A header name and value, passed to post for the admin routes.
     */
    private static final String AUTH[] = {"Authorization", "Bearer admin-demo-key"};

    @BeforeAll
    static void start() throws Exception {
        // No server config is changed; idle is the service with no active generation.
        startNode(server -> {}, "models", "functions", "idle");
    }

    private static JsonObject isAlive() throws Exception {
        return JsonParser.parseString(call("GET", "/isAlive", null).body()).getAsJsonObject();
    }

    @Test
    void isAliveRunsOneCheckPerHealthCheckQuery() throws Exception {
        JsonObject alive = isAlive();
        assertTrue(alive.get("alive").getAsBoolean(), alive.toString());
        // The health checks are exactly two, both named <service>/<check> and both from models.
        assertEquals(Set.of("models/reg-java-0", "models/reg-java-1"), alive.getAsJsonObject("healthChecks").keySet());
    }

    @Test
    void adminRoutesForceNotAliveAndBack() throws Exception {
        // Without the admin key, the route answers 403.
        assertEquals(403, call("POST", "/admin/api/set-not-alive", null).statusCode());
        post("/admin/api/set-not-alive", null, AUTH);
        // While forced off, the report carries only the forced flag and alive set to false, with
        // no health checks.
        assertEquals("{\"forcedNotAlive\":true,\"alive\":false}", isAlive().toString());
        assertEquals(403, call("POST", "/admin/api/set-alive", null).statusCode());
        post("/admin/api/set-alive", null, AUTH);
        assertTrue(isAlive().get("alive").getAsBoolean());
    }

    @Test
    void openApiServesTheSwaggerOfTheService() throws Exception {
        assertEquals(JsonParser.parseString(Files.readString(Path.of("example/services/models/gens/v1/swagger.json"))),
                JsonParser.parseString(call("GET", "/public/api/v1/models/openapi", null).body()));
        // functions has no OpenAPI document and gets 404, while idle, having no active generation,
        // gets 400.
        assertEquals(404, call("GET", "/public/api/v1/functions/openapi", null).statusCode());
        assertEquals(400, call("GET", "/public/api/v1/idle/openapi", null).statusCode());
    }

    @Test
    void inactiveServiceRefusesQueries() throws Exception {
        // For both a prediction route and a function route, the inactive service answers 400 with
        // its message in the body.
        for (String route : new String[] {"pred/predict", "x/run"}) {
            HttpResponse<String> r = call("POST", "/public/api/v1/idle/" + route, "{}");
            assertEquals(400, r.statusCode());
            assertTrue(r.body().contains("No generation is active on service idle"), r.body());
        }
    }
}
