/*
 * Runs a node with every audit switch on, sending audit events both to a folder and to a local
 * HTTP listener that records what it receives. The tests then check the events that queries
 * produce, how the audit flags trim them, the compute-usage events of a failing Python call, and
 * the admin-only debug routes with their own audit events. Methods run in name order because later
 * tests count events left by earlier ones, and b_ changes shared audit flags at runtime.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.MethodName.class)
class AuditMetricsTest extends NodeTestBase {
    static HttpServer listener;
    /**
     * A thread-safe list, because the listener's thread appends to it while test threads read it.
     */
    static final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back later through
        // getAddress.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", ex -> {
            // Stores the Authorization header and the body as one string, so a test can match an
            // exact "Bearer k1 <event>" entry.
            received.add(ex.getRequestHeaders().getFirst("Authorization") + " " + new String(ex.getRequestBody().readAllBytes()));
            // Status 200 with length -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        listener.start();
        startNode(s -> {
            // Gson's lenient parsing accepts the unquoted keys; all four audit switches are turned
            // on.
            s.add("auditLog", JsonParser.parseString("{logQueries:true,logInputs:true,logOutputs:true,logComputeResourceUsage:true}"));
            // Two targets: a folder under the node directory, which events reads back, and the
            // local listener, authenticated with key k1.
            s.add("auditTargets", JsonParser.parseString("[{type:FSLIKE,folder:'" + nodeDir + "/audit'},"
                    + "{type:EVENT_SERVER,url:'http://127.0.0.1:" + listener.getAddress().getPort() + "/',authKey:k1}]"));
        }, "functions", "models", "data");
    }

    @AfterAll
    static void stopListener() {
        listener.stop(0);
    }

    static List<JsonObject> events(String topic) throws Exception {
        List<JsonObject> l = new ArrayList<>();
        // Reads every file in the audit folder line by line, one JSON event per line, keeping
        // events of the given topic in reading order.
        for (File f : new File(nodeDir, "audit").listFiles())
            for (String line : Files.readAllLines(f.toPath())) {
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                if (o.get("topic").getAsString().equals(topic)) l.add(o);
            }
        return l;
    }

    static final String P = "/public/api/v1/";

    @Test
    void a_queriesAreAuditedToFolderAndEventServer() throws Exception {
        post(P + "functions/add/run", "{\"a\": 2, \"b\": 3}");
        post(P + "models/reg-java/predict-multi", "{\"items\": [{\"features\": {\"x1\": 1, \"x2\": 0}}, {\"features\": {\"x1\": 3, \"x2\": 1}}]}");
        post(P + "data/query/query", "{\"customer_id\": \"c1\", \"page\": \"home\"}");
        List<JsonObject> ev = events("apinode-query");
        // Four events: the function call, one for each of the two predict-multi items, and the SQL
        // query.
        assertEquals(4, ev.size());
        String[] types = {"function-query", "prediction-query", "prediction-query", "sql-query"};
        for (int i = 0; i < 4; i++) {
            JsonObject e = ev.get(i);
            assertEquals(types[i], e.get("msgType").getAsString());
            for (String k : new String[]{"serviceId", "endpointId", "serviceGenerationId", "timing", "apiContext"}) assertTrue(e.has(k), k);
        }
        assertEquals("{\"a\":2,\"b\":3}", ev.get(0).get("input").toString());
        assertEquals("5", ev.get(0).get("result").getAsString());
        assertEquals(6.0, ev.get(2).getAsJsonObject("result").get("prediction").getAsDouble());
        // Index 2 is the second predict-multi item, so its zero-based batchIdx is 1.
        assertEquals("1", ev.get(2).get("batchIdx").getAsString());
        assertEquals(3, ev.get(3).getAsJsonArray("results").size());
        for (JsonObject e : ev) {
            // Polls up to 50 times at 100 ms intervals, about 5 s in all, for each event to reach
            // the listener.
            for (int t = 0; t < 50 && !received.contains("Bearer k1 " + e); t++) Thread.sleep(100);
            assertTrue(received.contains("Bearer k1 " + e), e.toString());
        }
    }

    @Test
    void b_flagsAndErrors() throws Exception {
        // The flags are changed on the live config bean, so they affect the next queries at once;
        // they are restored at the end for later tests.
        LambdaServerConfig.AuditLog al = node.getBean(LambdaContext.class).getAuditConfig();
        al.logInputs = al.logOutputs = false;
        post(P + "functions/add/run", "{\"a\": 1}");
        post(P + "models/reg-java/predict", "{\"features\": {\"x1\": 1, \"x2\": 0}}");
        post(P + "data/query/query", "{\"customer_id\": \"c2\", \"page\": \"x\"}");
        List<JsonObject> ev = events("apinode-query");
        // The last three events, from the three calls above, carry neither inputs nor outputs.
        for (JsonObject e : ev.subList(ev.size() - 3, ev.size()))
            for (String k : new String[]{"input", "features", "result", "results"}) assertFalse(e.has(k), k);
        // The last (SQL) event's timing holds only totalProcessing.
        assertEquals("[totalProcessing]", ev.get(ev.size() - 1).getAsJsonObject("timing").keySet().toString());
        String msg = JsonParser.parseString(call("POST", P + "models/custom-py/predict", "{\"features\": {\"x1\": \"a\"}}").body())
                .getAsJsonObject().get("message").getAsString();
        // The message returned to the caller must match the error member of the next audit event,
        // at index ev.size().
        assertEquals(msg, events("apinode-query").get(ev.size()).get("error").getAsString());
        al.logQueries = false;
        post(P + "functions/add/run", "{}");
        // With logQueries off this call adds no event, so the count is the earlier size plus the
        // custom-py event.
        assertEquals(ev.size() + 1, events("apinode-query").size());
        al.logQueries = al.logInputs = al.logOutputs = true;
    }

    @Test
    void c_pythonKernelReportsStartAndComplete() throws Exception {
        // The failing function answers 500; its compute-usage events are awaited below.
        assertEquals(500, call("POST", P + "functions/fail/run", "{}").statusCode());
        List<String> seen = new ArrayList<>();
        // Retries up to 50 times at 100 ms intervals, rebuilding the list on each pass, until two
        // events for endpoint fail appear.
        for (int t = 0; t < 50 && seen.size() < 2; t++, Thread.sleep(100)) {
            seen.clear();
            for (JsonObject e : events("compute-resource-usage")) {
                JsonObject u = e.getAsJsonObject("computeResourceUsage");
                // Comparing JSON primitives means a missing endpointId simply fails to match.
                if (new JsonPrimitive("fail").equals(u.get("endpointId"))) seen.add(e.get("msgType").getAsString() + " " + u.get("id"));
            }
        }
        assertEquals(2, seen.size(), seen.toString());
        // The second event must be the complete event for the same usage id; for example, "start
        // 7" becomes "complete 7".
        assertEquals(seen.get(0).replace("start", "complete"), seen.get(1));
    }

    @Test
    void d_debugRoutesAnswerTheAdminOnly() throws Exception {
        // gc=true is passed to the metrics dump; only the admin key gets an answer.
        String m = "/dip/api/debugging/dump-metrics?gc=true", admin = "Bearer admin-demo-key";
        JsonObject metrics = JsonParser.parseString(call("GET", m, null, "Authorization", admin).body()).getAsJsonObject().getAsJsonObject("metrics");
        for (String ep : new String[]{"functions.add", "models.reg-java", "data.query"}) {
            // Each meter is named endpoint.<service>.<endpoint>.requests and has reached at least
            // 2 from the calls made in earlier tests.
            assertTrue(metrics.getAsJsonObject("meters").getAsJsonObject("endpoint." + ep + ".requests").get("count").getAsInt() >= 2, ep);
            assertTrue(metrics.getAsJsonObject("timers").has("endpoint." + ep + ".totalProcessing"), ep);
        }
        // Both a missing header and a wrong key give 403.
        assertEquals(403, call("GET", m, null).statusCode());
        assertEquals(403, call("GET", m, null, "Authorization", "Bearer nope").statusCode());
        String st = "/dip/api/debugging/dump-backend-stacks";
        // The stack dump lists each thread's state followed by indented frames.
        assertTrue(call("GET", st, null, "Authorization", admin).body().contains("state=RUNNABLE\n    at "));
        assertEquals(403, call("GET", st, null).statusCode());
    }

    @Test
    void e_debugCallsAreAuditedRefusedOnesToo() throws Exception {
        // Counted first, because earlier tests already logged generic debug events.
        int n = events("generic").size();
        String admin = "Bearer admin-demo-key";
        call("GET", "/dip/api/debugging/dump-metrics", null, "Authorization", admin);
        call("GET", "/dip/api/debugging/dump-backend-stacks", null, "Authorization", admin);
        assertEquals(403, call("GET", "/dip/api/debugging/dump-metrics", null).statusCode());
        List<JsonObject> ev = events("generic");
        // Two admin calls plus the refused one add three events, and every generic event is
        // internal-debug.
        assertEquals(n + 3, ev.size());
        for (JsonObject e : ev) assertEquals("internal-debug", e.get("msgType").getAsString());
    }
}
