/*
 * Tests the model prediction endpoints of one node by posting JSON queries and reading fields of
 * the JSON replies. start() brings the node up once for the whole class. Each test addresses
 * models by id under the B prefix: two regression models that must agree, a multiclass and a
 * binary classifier, a forecast model and a clustering model. A row that cannot be coerced keeps
 * its place in the results array and carries an ignoreReason instead of a prediction, so result
 * indices match item indices.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StandardPredictionTest extends NodeTestBase {
    /**
     * Every endpoint path is this prefix, then a model id such as reg-java, then an action such as
     * predict, predict-multi or forecast.
     */
    private static final String B = "/public/api/v1/models/";

    @BeforeAll
    static void start() throws Exception {
        // Runs once before any test, so every test queries the same node; the callback is an empty
        // lambda and "models" is passed to startNode as is.
        startNode(server -> {}, "models");
    }

    /**
     * Adds up the values of an item's probas object; Gson's getAsJsonObject gives null when probas
     * is absent, so such an item fails with NullPointerException rather than summing to 0.
     */
    private static double probaSum(JsonObject item) {
        return item.getAsJsonObject("probas").entrySet().stream().mapToDouble(e -> e.getValue().getAsDouble()).sum();
    }

    @Test
    void regressionScoredInJavaAndInPython() throws Exception {
        String q = "{\"features\": {\"x1\": 3, \"x2\": 1}}";
        assertEquals(6.0, post(B + "reg-java/predict", q).getAsJsonObject("result").get("prediction").getAsDouble());
        assertEquals(6.0, post(B + "reg-py/predict", q).getAsJsonObject("result").get("prediction").getAsDouble());
        // Results come back in item order, compared exactly with no delta; the third item repeats
        // the single-row query above, so it must also give 6.
        JsonArray r = post(B + "reg-py/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 0}},"
                + " {\"features\": {\"x1\": 2, \"x2\": 0}}, {\"features\": {\"x1\": 3, \"x2\": 1}}]}").getAsJsonArray("results");
        assertEquals(3, r.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new double[] {3, 5, 6}[i], r.get(i).getAsJsonObject().get("prediction").getAsDouble());
        }
    }

    @Test
    void emptyItemListsAndFeaturelessRows() throws Exception {
        assertEquals(0, post(B + "reg-java/predict-multi", "{\"items\": []}").getAsJsonArray("results").size());
        assertEquals(0, post(B + "reg-py/predict-multi", "{\"items\": []}").getAsJsonArray("results").size());
        String none = "{\"features\": {}}";
        // The whole result elements are compared, so for a row with no features both endpoints
        // must return equal JSON, whatever that value is.
        assertEquals(post(B + "reg-java/predict", none).get("result"), post(B + "reg-py/predict", none).get("result"));
    }

    @Test
    void classificationGivesTopClassProbasAndIgnoresUncoercibleRows() throws Exception {
        // Java scoring: the middle row's x1 does not parse, the others are scored in order
        JsonArray m = post(B + "multi/predict-multi", "{\"items\": [{\"features\": {\"x1\": 2}},"
                + " {\"features\": {\"x1\": \"abc\"}}, {\"features\": {\"x1\": -2, \"color\": \"blue\"}}]}").getAsJsonArray("results");
        assertEquals("c", m.get(0).getAsJsonObject().get("prediction").getAsString());
        // Probabilities are floating point, so their sum is checked to within 1e-9 rather than
        // exactly.
        assertEquals(1.0, probaSum(m.get(0).getAsJsonObject()), 1e-9);
        // The ignored middle row still takes slot 1, which keeps the third item's result at index
        // 2.
        assertEquals("IGNORED_BY_MODEL", m.get(1).getAsJsonObject().get("ignoreReason").getAsString());
        assertEquals("b", m.get(2).getAsJsonObject().get("prediction").getAsString());

        // Python scoring: p(yes) = 0.88 is above 8 of the file's 9 percentile thresholds
        JsonArray b = post(B + "bin/predict-multi", "{\"items\": [{\"features\": {\"x1\": \"abc\"}},"
                + " {\"features\": {\"x1\": 2}}]}").getAsJsonArray("results");
        assertEquals("IGNORED_BY_MODEL", b.get(0).getAsJsonObject().get("ignoreReason").getAsString());
        JsonObject yes = b.get(1).getAsJsonObject();
        assertEquals("yes", yes.get("prediction").getAsString());
        assertEquals(1.0, probaSum(yes), 1e-9);
        assertEquals(8, yes.get("probaPercentile").getAsInt());
        // Same row as b's item 1, but with a threshold of 0.95 that p(yes) = 0.88 does not reach,
        // so the predicted class becomes no.
        assertEquals("no", post(B + "bin/predict", "{\"features\": {\"x1\": 2},"
                + " \"pyPredictionAdvancedOptions\": {\"binaryThreshold\": 0.95}}").getAsJsonObject("result").get("prediction").getAsString());
    }

    @Test
    void explanationsRefusedInJavaAndComputedInPython() throws Exception {
        // call is used instead of post so that the status can be read: asking reg-java for
        // explanations must give HTTP 400.
        assertEquals(400, call("POST", B + "reg-java/predict", "{\"features\": {\"x1\": 1},"
                + " \"explanations\": {\"enabled\": true}}").statusCode());
        // %s is filled with nothing to get the default count, or with an nExplanations member to
        // set the count explicitly.
        String q = "{\"features\": {\"x1\": 3, \"x2\": 1, \"color\": \"red\"}, \"explanations\": {\"enabled\": true%s}}";
        // the endpoint's nbExplanations (2) applies unless the query sets nExplanations
        JsonObject e = post(B + "reg-py/predict", String.format(q, "")).getAsJsonObject("result").getAsJsonObject("explanations");
        assertEquals(Map.of("x1", 6.0, "x2", -1.0), Map.of("x1", e.get("x1").getAsDouble(), "x2", e.get("x2").getAsDouble()));
        // With only two explanations, color, the third feature, is left out; asking for 3 below
        // brings it in.
        assertFalse(e.has("color"));
        e = post(B + "reg-py/predict", String.format(q, ", \"nExplanations\": 3")).getAsJsonObject("result").getAsJsonObject("explanations");
        assertEquals(0.5, e.get("color").getAsDouble());
    }

    @Test
    void forecastFromTheSeriesAndClusterPerRow() throws Exception {
        StringBuilder items = new StringBuilder();
        // Builds five rows of one series, store a, with dates d0 to d4 and these sales; the first
        // row gets no leading comma, so the array stays valid JSON.
        int[] sales = {3, 5, 4, 8, 10};
        for (int i = 0; i < 5; i++) {
            items.append(i == 0 ? "" : ",").append("{\"date\": \"d").append(i).append("\", \"store\": \"a\", \"sales\": ").append(sales[i]).append("}");
        }
        JsonObject f = post(B + "fc/forecast", "{\"items\": [" + items + "]}").getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("a", f.getAsJsonObject("timeseriesIdentifier").get("store").getAsString());
        // least-squares trend of 3,5,4,8,10: 6 + 1.7 * (t - 2), for t = 5, 6, 7
        JsonArray fc = f.getAsJsonArray("forecast");
        for (int i = 0; i < 3; i++) {
            // t = 5 gives 6 + 1.7 * 3 = 11.1, and each later step adds 1.7; the delta absorbs
            // rounding in the fit.
            assertEquals(11.1 + 1.7 * i, fc.get(i).getAsDouble(), 1e-9);
        }
        JsonArray c = post(B + "clu/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 1}},"
                + " {\"features\": {\"x1\": 9, \"x2\": 8}}]}").getAsJsonArray("results");
        // The two distant rows (1, 1) and (9, 8) must land in different clusters, and the test
        // also pins which label each one gets.
        assertEquals("cluster_0", c.get(0).getAsJsonObject().get("cluster").getAsString());
        assertEquals("cluster_1", c.get(1).getAsJsonObject().get("cluster").getAsString());
    }
}
