/*
 * Starts a node with the models service and checks custom Python prediction endpoints end to end:
 * per-item regression with ignored rows, classification probabilities, error statuses from user
 * code, and what a model's code can read about the caller. The setup callback edits the copied
 * service files before the node starts. It sets the managed folder's factor to 3, adds a "probe"
 * classification endpoint whose code.py echoes the key used and the request metadata, and adds an
 * encrypted authorized key to the public access settings. Request metadata is switched on in
 * server.json, which the probe needs. All tests share the one node started in start().
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CustomPythonPredictionTest extends NodeTestBase {
    /**
     * EP is the models route prefix. ENC_KEY is written into authorizedKeys and must never appear
     * in what the model sees.
     */
    static final String EP = "/public/api/v1/models/", ENC_KEY = "e:AAAAAAAAAAAAAAAAc+S7pw6byPeKFBckKTeieFjCeKRkTGd62A==";

    @BeforeAll
    static void start() throws Exception {
        // Set before startNode, so the property is already present when the node starts.
        System.setProperty("apinode.configKey", "AAAAAAAAAAAAAAAAAAAAAA==");
        startNode(server -> {
            server.addProperty("isRequestMetadataEnabled", true);
            try {
                Path gen = nodeDir.toPath().resolve("services/models/gens/v1");
                // factor.json is replaced with a factor of 3 before start, and the regression
                // expectations below assume that value.
                Files.writeString(gen.resolve("managed-folders/factors/factor.json"), "{\"factor\": 3}");
                Path config = gen.resolve("config.json");
                // Plain string replacements on config.json: the probe endpoint is put first in the
                // endpoints array and authorizedKeys is appended after publicAccess. If either
                // literal is missing from the file, replace leaves the text unchanged and the
                // probe or key is silently absent.
                Files.writeString(config, Files.readString(config)
                        .replace("\"endpoints\": [", "\"endpoints\": [{\"id\": \"probe\", \"type\": \"CUSTOM_PREDICTION\", \"modelType\": \"CLASSIFICATION\"},")
                        .replace("\"publicAccess\": true", "\"publicAccess\": true, \"authorizedKeys\": [{\"key\": \"" + ENC_KEY + "\"}]"));
                Files.createDirectories(gen.resolve("endpoint-probe"));
                // The probe model returns the used API key as its prediction and puts the
                // JSON-dumped request metadata as the only probas key, so the test reads both back
                // through an ordinary classification result.
                Files.writeString(gen.resolve("endpoint-probe/code.py"), "import json\nclass Model:\n    def __init__(self, folder): pass\n"
                        + "    def predict(self, rows): return [{'prediction': self.used_api_key, 'probas': {json.dumps(self.http_request_metadata): 1.0}}]\n");
            } catch (Exception e) {
                // Wrapped because the Consumer callback cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        }, "models");
    }

    @Test
    void regressionCodeUsesLibAndManagedFolderPerItemInOrder() throws Exception {
        // Three items in one call; the second one has no x1.
        JsonObject r = post(EP + "custom-py/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 0}}, "
                + "{\"features\": {\"x2\": 1}}, {\"features\": {\"x1\": 3, \"x2\": 1}}]}");
        // Results come back in request order. The item without x1 is reported as ignored with
        // IGNORED_BY_MODEL instead of failing the whole call, and the other two get 9.0 and 18.0.
        assertEquals("[{\"prediction\":9.0,\"ignored\":false},{\"ignored\":true,\"ignoreReason\":\"IGNORED_BY_MODEL\"},"
                + "{\"prediction\":18.0,\"ignored\":false}]", r.get("results").toString());
    }

    @Test
    void classificationGivesClassAndProbas() throws Exception {
        JsonObject r = post(EP + "custom-py-cls/predict", "{\"features\": {\"x1\": 2}}").getAsJsonObject("result");
        assertEquals("high", r.get("prediction").getAsString());
        // Compared with a tolerance of 1e-4.
        assertEquals(0.8808, r.getAsJsonObject("probas").get("high").getAsDouble(), 1e-4);
    }

    @Test
    void userCodeErrorsGiveTheirStatusAndMessageThenNextQueryIsServed() throws Exception {
        // An uncaught TypeError in custom-py gives 500 with the Python message in the body. The
        // error raised by custom-py-cls gives 422 with its own message. The final query checks
        // that the endpoint still answers afterwards.
        HttpResponse<String> r = call("POST", EP + "custom-py/predict", "{\"features\": {\"x1\": \"abc\"}}");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("TypeError: unsupported operand"), r.body());
        r = call("POST", EP + "custom-py-cls/predict", "{\"features\": {\"x1\": \"abc\"}}");
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("x1 must be a number"), r.body());
        // Same features as the third item above, so the same 18.0.
        assertEquals(18.0, post(EP + "custom-py/predict", "{\"features\": {\"x1\": 3, \"x2\": 1}}").getAsJsonObject("result").get("prediction").getAsDouble());
    }

    @Test
    void modelSeesDecryptedApiKeyAndRequestMetadata() throws Exception {
        // The bearer key authorizes the call and reaches the model as used_api_key in plain form.
        // X-Tag is an arbitrary header that should show up in the metadata.
        JsonObject r = post(EP + "probe/predict", "{\"features\": {\"x1\": 1}}",
                "Authorization", "Bearer plain-key", "X-Tag", "tag-42").getAsJsonObject("result");
        assertEquals("plain-key", r.get("prediction").getAsString());
        // The probe stores the metadata JSON as the single key of probas, so the first key is that
        // JSON.
        String metadata = r.getAsJsonObject("probas").keySet().iterator().next();
        // The metadata must carry the custom header and the request path, but not the encrypted
        // key from config.
        assertTrue(metadata.contains("tag-42") && metadata.contains("/models/probe/predict") && !metadata.contains(ENC_KEY), metadata);
    }
}
