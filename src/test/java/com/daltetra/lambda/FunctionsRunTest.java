/*
 * Runs the functions service and checks the /run route of Python functions: argument passing,
 * custom HTTP responses, which errors cost a pipeline, and kernel pool limits and recovery.
 * Pipeline destruction is read from the endpoint's PIPELINES_DESTROYED meter. Kernels are found as
 * descendant processes of the test JVM whose command line contains predict.functionserver.
 * poolStartsFloorRefusesOverCeilAndReplacesKilledKernels kills every kernel, so any test that runs
 * after it depends on the pool replacing them.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Meter;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FunctionsRunTest extends NodeTestBase {
    @BeforeAll
    static void start() throws Exception {
        startNode(server -> {}, "functions");
    }

    private static String run(String ep) {
        return "/public/api/v1/functions/" + ep + "/run";
    }

    @Test
    void pythonFunctionAddsItsArguments() throws Exception {
        // Besides the sum, the response carries apiContext with the endpoint id and timing with a
        // positive execution time.
        JsonObject r = post(run("add"), "{\"a\": 2, \"b\": 3}");
        assertEquals(5, r.get("response").getAsInt());
        assertEquals("add", r.getAsJsonObject("apiContext").get("endpointId").getAsString());
        assertTrue(r.getAsJsonObject("timing").get("execution").getAsLong() > 0);
        // GET hands the query parameters over as strings
        String got = call("GET", run("add") + "?a=2&b=3", null).body();
        // "2" and "3" arrive as strings, and adding them gives "23".
        assertEquals("23", JsonParser.parseString(got).getAsJsonObject().get("response").getAsString());
        // With no body, the function runs without arguments and answers 0.
        assertEquals(0, post(run("add"), null).get("response").getAsInt());
    }

    @Test
    void customHttpResponseIsSentAsIs() throws Exception {
        // custom returns its own HTTP response: status 201, an X-Greeting header and a plain-text
        // body.
        HttpResponse<String> r = call("POST", run("custom"), "{\"name\": \"Bob\"}");
        assertEquals(201, r.statusCode());
        assertEquals("Bob", r.headers().firstValue("X-Greeting").orElse(null));
        assertEquals("Hello Bob", r.body());
        // With binary true, the client still sees the same text and status.
        r = call("POST", run("custom"), "{\"name\": \"Bob\", \"binary\": true}");
        assertEquals(201, r.statusCode());
        assertEquals("Hello Bob", r.body());
        // This header input makes the call answer 400.
        assertEquals(400, call("POST", run("custom"), "{\"header\": \"Bad Header\"}").statusCode());
        // Non-ASCII characters survive the round trip unchanged.
        assertEquals("Hello €uro ✓ é", call("POST", run("custom"), "{\"name\": \"€uro ✓ é\"}").body());
    }

    @Test
    void customApiErrorKeepsThePipelineOtherErrorsReplaceIt() throws Exception {
        // The meter lives for the whole JVM, so the test compares against a snapshot instead of
        // absolute counts.
        Meter destroyed = APINodeMetrics.endpointMeter("functions", "fail", PipelinePool.PIPELINES_DESTROYED);
        long before = destroyed.getCount();
        HttpResponse<String> r = call("POST", run("fail"), "{\"code\": 418}");
        assertEquals(418, r.statusCode());
        assertEquals("DkuCustomApiException", JsonParser.parseString(r.body()).getAsJsonObject().get("errorType").getAsString());
        // Repeating the call shows the endpoint still answers the same way.
        assertEquals(418, call("POST", run("fail"), "{\"code\": 418}").statusCode());
        for (int i = 0; i < 2; i++) { // a subclass (Refused) is answered alike
            assertEquals(409, call("POST", run("fail"), "{\"code\": 409, \"refused\": true}").statusCode());
        }
        // None of the custom API errors, including the Refused subclass, destroyed a pipeline.
        assertEquals(before, destroyed.getCount());
        // Any other error gives 500 and destroys exactly one pipeline.
        assertEquals(500, call("POST", run("fail"), "{}").statusCode());
        assertEquals(before + 1, destroyed.getCount());
        // The endpoint still serves the next call.
        assertEquals(409, call("POST", run("fail"), "{\"code\": 409}").statusCode());
    }

    @Test
    void poolStartsFloorRefusesOverCeilAndReplacesKilledKernels() throws Exception {
        // Filtering on the command line counts only kernel processes among the JVM's descendants.
        List<ProcessHandle> kernels = ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("predict.functionserver")).toList();
        assertEquals(4, kernels.size()); // floor 1 for add, custom, fail, slow
        // slow has ceil 1 and queue 0 (example config/server.json)
        Future<HttpResponse<String>> first = Executors.newSingleThreadExecutor().submit(() -> call("POST", run("slow"), "{\"seconds\": 2}"));
        // The 700 ms pause lets the first call take the kernel before the second arrives. With
        // ceil 1 and queue 0, the second call is refused with 503 instead of waiting.
        Thread.sleep(700);
        assertEquals(503, call("POST", run("slow"), "{\"seconds\": 0}").statusCode());
        // The held call still completes normally.
        assertEquals(200, first.get().statusCode());

        kernels.forEach(ProcessHandle::destroyForcibly);
        // Waits until every killed process has exited, so the next calls meet dead kernels instead
        // of racing the kill.
        kernels.forEach(p -> p.onExit().join());
        for (String ep : List.of("add", "custom", "fail", "slow")) {
            // The first call to each endpoint after the kill fails with 500.
            assertEquals(500, call("POST", run(ep), "{}").statusCode());
        }
        // After that, add is served again: 1+1=2.
        assertEquals(2, post(run("add"), "{\"a\": 1, \"b\": 1}").get("response").getAsInt());
    }
}
