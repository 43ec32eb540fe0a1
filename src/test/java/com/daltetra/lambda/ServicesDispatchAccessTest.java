/*
 * Tests routing across services: how a generations mapping dispatches requests, and refusal of
 * unknown paths, bad bodies, and missing or wrong keys. It also covers the admin endpoint, what
 * functions see of the caller, and a licence limit. On top of the copied dispatch, secured and
 * broken services, setup adds a health-check query to dispatch v1. It also copies dispatch to a
 * "random" service with the RANDOM strategy and creates an "empty" service with no mapping entry.
 * The tests share one node, so calls one test makes to secured/score are on the same node the
 * licence test counts on.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

class ServicesDispatchAccessTest extends NodeTestBase {
    /**
     * The features body without its closing brace; callers append "}" or further fields and then
     * "}".
     */
    static final String X = "{\"features\": {\"x1\": 1}";

    @BeforeAll
    static void start() throws Exception {
        // Before start: dispatch/pred gets a health-check query; "random" = dispatch with the RANDOM
        // strategy; "empty" = a mapping with no entry.
        startNode(server -> {
            try {
                Path svcs = nodeDir.toPath().resolve("services");
                Path v1 = svcs.resolve("dispatch/gens/v1/config.json");
                // Done before the copy below, so random inherits the same health-check query.
                Files.writeString(v1, Files.readString(v1).replace("\"useJava\": true", "\"useJava\": true, \"healthCheckQueries\": [" + X + "}]"));
                FileSystemUtils.copyRecursively(svcs.resolve("dispatch"), svcs.resolve("random"));
                Path st = svcs.resolve("random/state.json");
                // Swaps HASH_BASED for RANDOM in the copied service's mapping.
                Files.writeString(st, Files.readString(st).replace("HASH_BASED", "RANDOM"));
                Files.createDirectories(svcs.resolve("empty"));
                Files.writeString(svcs.resolve("empty/state.json"), "{\"generationsMapping\": {\"entries\": []}}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "dispatch", "secured", "broken");
    }

    static String gen(String svc, String dispatch) throws Exception {
        // Returns the generation that served the call, taken from apiContext.serviceGeneration.
        return post("/public/api/v1/" + svc + "/pred/predict", X + ", \"dispatch\": " + dispatch + "}")
                .getAsJsonObject("apiContext").get("serviceGeneration").getAsString();
    }

    static HttpResponse<String> predict(String path, String body, String... headers) throws Exception {
        return call("POST", "/public/api/v1/" + path + "/predict", body, headers);
    }

    @Test
    void dispatchesBetweenGenerations() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Hash-based dispatch sends the same key to the same generation every time.
            assertEquals("v1", gen("dispatch", "{\"dispatchKey\": \"alice\"}"));
        }
        assertEquals("v2", gen("dispatch", "{\"dispatchKey\": \"bob\"}"));
        // forcedGeneration overrides the generation chosen from the key.
        assertEquals("v2", gen("dispatch", "{\"dispatchKey\": \"alice\", \"forcedGeneration\": \"v2\"}"));
        Set<String> seen = new HashSet<>();
        // Up to 30 random draws, stopping once both generations have been seen; the test fails
        // only if every draw lands on one generation.
        for (int i = 0; i < 30 && seen.size() < 2; i++) {
            seen.add(gen("random", "{\"dispatchKey\": \"alice\"}"));
        }
        assertEquals(Set.of("v1", "v2"), seen);
        // invalid mappings (sum 0.8, no entry) are refused at load
        assertEquals(404, predict("broken/pred", X + "}").statusCode());
        assertEquals(404, predict("empty/pred", X + "}").statusCode());
    }

    @Test
    void healthChecksOfServicesWithTheSameEndpointIdAllRun() throws Exception {
        JsonObject alive = JsonParser.parseString(call("GET", "/isAlive", null).body()).getAsJsonObject();
        // Only the two services with a health-check query report. Both use the endpoint id pred,
        // and both keys are present.
        assertEquals(Set.of("dispatch/pred-0", "random/pred-0"), alive.getAsJsonObject("healthChecks").keySet());
    }

    @Test
    void refusesUnknownMalformedAndUnauthorised() throws Exception {
        // An unknown service gets 404 with errorType NotFoundException.
        HttpResponse<String> r = predict("nosuch/pred", X + "}");
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("\"errorType\":\"NotFoundException\""), r.body());
        assertEquals(404, predict("dispatch/nosuch", X + "}").statusCode());
        // Truncated JSON, features that are not an object, and dispatch that is not an object each
        // give 400.
        assertEquals(400, predict("dispatch/pred", "{\"features\":").statusCode());
        assertEquals(400, predict("dispatch/pred", "{\"features\": \"abc\"}").statusCode());
        assertEquals(400, predict("dispatch/pred", X + ", \"dispatch\": \"k1\"}").statusCode());
        // No key gives 401; a wrong key gives 403.
        assertEquals(401, predict("secured/score", X + "}").statusCode());
        assertEquals(403, predict("secured/score", X + "}", "Authorization", "Bearer wrong").statusCode());
        // The debugging endpoint needs the admin key.
        assertEquals(403, call("GET", "/dip/api/debugging/dump-metrics", null).statusCode());
        assertEquals(200, call("GET", "/dip/api/debugging/dump-metrics", null, "Authorization", "Bearer admin-demo-key").statusCode());
    }

    @Test
    void pythonAndRFunctionsSeeApiKeyAndRequestMetadata() throws Exception {
        for (String ep : List.of("whoami", "rwhoami")) {
            // Both the Python and R whoami functions receive the bearer key and the request
            // metadata; header names in the metadata appear lower-cased, as x-tag.
            JsonObject r = post("/public/api/v1/secured/" + ep + "/run", "{}", "Authorization", "Bearer secured-demo-key", "X-Tag", "tag-42")
                    .getAsJsonObject("response");
            assertEquals("secured-demo-key", r.get("key").getAsString());
            JsonObject metadata = r.getAsJsonObject("metadata");
            assertEquals("POST /public/api/v1/secured/" + ep + "/run tag-42", metadata.get("method").getAsString() + " "
                    + metadata.get("path").getAsString() + " " + metadata.getAsJsonObject("headers").get("x-tag").getAsString());
        }
    }

    @Test
    void licenceLimitsAnEndpointTo20Predictions() throws Exception {
        // Twenty calls succeed, and the twenty-first gets 403 with a message naming the licence.
        // The other secured/score calls in this class are the refused ones in
        // refusesUnknownMalformedAndUnauthorised.
        for (int i = 0; i < 20; i++) {
            assertEquals(200, predict("secured/score", X + "}", "Authorization", "Bearer secured-demo-key").statusCode());
        }
        HttpResponse<String> r = predict("secured/score", X + "}", "Authorization", "Bearer secured-demo-key");
        assertEquals(403, r.statusCode());
        assertTrue(r.body().contains("license"), r.body());
    }
}
