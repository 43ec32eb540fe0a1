/*
 * Checks the Vertex AI, Snowpark and SageMaker style routes on a node with both the models and
 * functions services. The Vertex AI route takes an instances array and returns predictions in
 * order: a model gives its usual per-item result and a function its bare response. The Snowpark
 * route takes [index, input] rows and returns each index next to the full response. The SageMaker
 * route has no service in its path, so it refuses the call when two services are loaded.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FullyManagedRoutesTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {}, "models", "functions");
    }

    @Test
    void vertexAiPredictsEachInstanceInOrder() throws Exception {
        // Compared as parsed JSON, so the formatting of the response text does not matter.
        assertEquals(JsonParser.parseString("[{\"prediction\":3.0,\"ignored\":false},{\"prediction\":6.0,\"ignored\":false}]"),
                post("/public/api/v1/vertex-ai/models/reg-java/predict", "{\"instances\": [{\"x1\": 1, \"x2\": 0}, {\"x1\": 3, \"x2\": 1}]}").get("predictions"));
        // Each instance is the argument object of the add function: 1+2=3 and 10+5=15.
        assertEquals(JsonParser.parseString("[3, 15]"),
                post("/public/api/v1/vertex-ai/functions/add/predict", "{\"instances\": [{\"a\": 1, \"b\": 2}, {\"a\": 10, \"b\": 5}]}").get("predictions"));
        // A body without instances gives 400.
        assertEquals(400, call("POST", "/public/api/v1/vertex-ai/functions/add/predict", "{\"parameters\": {}}").statusCode());
    }

    @Test
    void snowparkKeepsRowIndexes() throws Exception {
        // Indexes 5 and 2 are not positions; each is echoed unchanged next to its result.
        JsonArray rows = post("/public/api/v1/snowpark/models/reg-java/predict", "{\"data\": [[5, {\"x1\": 1, \"x2\": 0}], [2, {\"x1\": 3, \"x2\": 1}]]}").getAsJsonArray("data");
        assertEquals(5, rows.get(0).getAsJsonArray().get(0).getAsInt());
        assertEquals(3.0, rows.get(0).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("result").get("prediction").getAsDouble());
        assertEquals(2, rows.get(1).getAsJsonArray().get(0).getAsInt());
        assertEquals(6.0, rows.get(1).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("result").get("prediction").getAsDouble());
        // For a function, the second element holds the run response, with the sum under
        // "response".
        rows = post("/public/api/v1/snowpark/functions/add/predict", "{\"data\": [[1, {\"a\": 1, \"b\": 2}], [0, {\"a\": 10, \"b\": 5}]]}").getAsJsonArray("data");
        assertEquals(1, rows.get(0).getAsJsonArray().get(0).getAsInt());
        assertEquals(3, rows.get(0).getAsJsonArray().get(1).getAsJsonObject().get("response").getAsInt());
        assertEquals(0, rows.get(1).getAsJsonArray().get(0).getAsInt());
        assertEquals(15, rows.get(1).getAsJsonArray().get(1).getAsJsonObject().get("response").getAsInt());
        // A body without data gives 400.
        assertEquals(400, call("POST", "/public/api/v1/snowpark/models/reg-java/predict", "{}").statusCode());
    }

    @Test
    void sageMakerRefusesANodeWithTwoServices() throws Exception {
        // The body content does not matter here. The refusal comes from the number of services and
        // gives 500 with "exactly one service".
        HttpResponse<String> r = call("POST", "/public/api/v1/sagemaker/invocations", "{\"items\": []}");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("exactly one service"), r.body());
    }
}
