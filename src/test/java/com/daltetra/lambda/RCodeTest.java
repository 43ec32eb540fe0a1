/*
 * Checks R code on a node with the functions and models services. R functions run through the same
 * /run route as Python: they take their arguments as a named list and report errors. Custom R
 * models predict per item, with ignored rows and class labels. The rfail loop shows that a failing
 * call leaves the endpoint able to serve the next one.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RCodeTest extends NodeTestBase {
    static final String B = "/public/api/v1/";

    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {}, "functions", "models");
    }

    @Test
    void rFunctionAddsItsArguments() throws Exception {
        assertEquals(5, post(B + "functions/radd/run", "{\"a\": 2, \"b\": 3}").get("response").getAsInt());
    }

    @Test
    void rFunctionTakesListAndReportsErrors() throws Exception {
        // Mixed-type arguments arrive as one named list; the response gives the names in order and
        // their count.
        assertEquals("{\"names\":[\"a\",\"b\"],\"count\":2}",
                post(B + "functions/rlist/run", "{\"a\": 2, \"b\": \"x\"}").get("response").toString());
        for (int i = 0; i < 2; i++) { // the failed kernel is replaced: the next request is served alike
            HttpResponse<String> r = call("POST", B + "functions/rfail/run", "{}");
            assertEquals(500, r.statusCode());
            assertTrue(r.body().contains("boom"), r.body());
        }
    }

    @Test
    void customRPredictsPerItem() throws Exception {
        // Four items, answered in order. The second, with a negative x1, is ignored instead of
        // failing the batch.
        JsonArray res = post(B + "models/custom-r/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 0}},"
                + "{\"features\": {\"x1\": -2, \"x2\": 1}}, {\"features\": {\"x1\": 2, \"x2\": 1}}, {\"features\": {\"x1\": 3, \"x2\": 5}}]}")
                .getAsJsonArray("results");
        assertEquals(3.0, res.get(0).getAsJsonObject().get("prediction").getAsDouble());
        assertEquals("IGNORED_BY_MODEL", res.get(1).getAsJsonObject().get("ignoreReason").getAsString());
        assertEquals(4.0, res.get(2).getAsJsonObject().get("prediction").getAsDouble());
        assertEquals(2.0, res.get(3).getAsJsonObject().get("prediction").getAsDouble());
        res = post(B + "models/custom-r-cls/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1}}, {\"features\": {\"x1\": -1}}]}")
                .getAsJsonArray("results");
        // toString keeps the JSON quotes, which shows the prediction is a string and not a number.
        assertEquals("\"high\"", res.get(0).getAsJsonObject().get("prediction").toString());
        assertEquals("\"low\"", res.get(1).getAsJsonObject().get("prediction").toString());
    }
}
