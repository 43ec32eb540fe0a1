/*
 * Checks the SageMaker route with a single service, first with models and then with functions,
 * restarting the node in between. With models it runs the main endpoint on the items array; with
 * functions it passes the body as the main function's arguments.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SageMakerSingleServiceTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {}, "models");
    }

    @Test
    void sageMakerRunsTheMainEndpointOfTheOnlyService() throws Exception {
        String items = "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 0}}, {\"features\": {\"x1\": 3, \"x2\": 1}}]}";
        var results = post("/public/api/v1/sagemaker/invocations", items).getAsJsonArray("results");
        assertEquals(3.0, results.get(0).getAsJsonObject().get("prediction").getAsDouble());
        assertEquals(6.0, results.get(1).getAsJsonObject().get("prediction").getAsDouble());
        // Closes the node and deletes its directory before startNode replaces the static fields;
        // the @AfterAll cleanup then handles the second node.
        stopNode();
        startNode(server -> {}, "functions");
        // 4 + 5 = 9 from the functions service.
        assertEquals(9, post("/public/api/v1/sagemaker/invocations", "{\"a\": 4, \"b\": 5}").get("response").getAsInt());
    }
}
