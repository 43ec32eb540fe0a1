package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FunctionsRunTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {}, "functions");
    }

    @Test
    void pythonFunctionAddsItsArguments() throws Exception {
        assertEquals(5, post("/public/api/v1/functions/add/run", "{\"a\": 2, \"b\": 3}").get("response").getAsInt());
    }
}
