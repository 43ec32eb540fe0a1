/*
 * Runs a node with the data service and checks lookups, lookup-enriched predictions, SQL query
 * endpoints, and the loading of bundled tables into H2 across restarts. The default endpoint SQL
 * config allows one pooled connection. The helpers db and sql open the node's H2 database files
 * directly, to check or change tables behind the node's back. restart() closes the node and starts
 * it again on the same directory and port, so the inherited base URL stays valid. Tests share one
 * node; loadedOnceIndexedAndUnloadedWhenGenerationGone restarts it twice and leaves the data
 * service on generation v2.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class DataServiceTest extends NodeTestBase {
    private static final String B = "/public/api/v1/data/";

    @BeforeAll
    static void start() throws Exception {
        // With a single pooled connection, a query that kept its connection would make the next
        // query wait; sqlQueries relies on this.
        startNode(s -> s.getAsJsonObject("defaultEndpointServerSideConfig").getAsJsonObject("sql").addProperty("maxPooledConnections", 1), "data");
    }

    private static Connection db(String name) throws Exception {
        // Opens the H2 file database data/<name> under the node directory as user sa with an empty
        // password.
        return DriverManager.getConnection("jdbc:h2:" + nodeDir.getAbsolutePath() + "/data/" + name, "sa", "");
    }

    private static String sql(String db, String query) throws Exception {
        try (Connection c = db(db); ResultSet rs = c.createStatement().executeQuery(query)) {
            // Returns the first column of the first row as a string, or null when the query
            // returns no rows.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void restart() throws Exception {
        // The port is read back from the running node and reused, because base in NodeTestBase is
        // set only by startNode and is not updated here.
        int port = Integer.parseInt(node.getEnvironment().getProperty("local.server.port"));
        node.close();
        node = APINodeMain.start(nodeDir, port);
    }

    @Test
    void lookupAndEnrichedPrediction() throws Exception {
        JsonObject row = post(B + "lookup/lookup", "{\"data\": {\"id\": 2}}").getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("data");
        // Embedded quotes in the name survive the round trip, and each column keeps its type:
        // integer, decimal and boolean.
        assertEquals("{\"id\":2,\"name\":\"Bob \\\"B\\\" Smith\",\"age\":51,\"score\":1.25,\"vip\":false}", row.toString());
        // An id with no matching row is not ignored; its data is just the input echoed back, here
        // {"id":9}.
        assertEquals("[{\"ignored\":false,\"data\":{\"id\":1,\"name\":\"Alice\",\"age\":34,\"score\":0.5,\"vip\":true}},{\"ignored\":false,\"data\":{\"id\":9}}]",
                post(B + "lookup/lookup-multi", "{\"items\": [{\"data\": {\"id\": 1}}, {\"data\": {\"id\": 9}}]}").get("results").toString());
        // An empty items array gives an empty results array, not an error.
        assertEquals("[]", post(B + "lookup/lookup-multi", "{\"items\": []}").get("results").toString());
        // Enrichment by id adds the customer's columns under postEnrich, here age 34 for id 1, as
        // in the lookup above.
        JsonObject r1 = post(B + "enriched/predict", "{\"features\": {\"x\": 1, \"id\": 1}}").getAsJsonObject("result");
        assertEquals(20.0, r1.get("prediction").getAsDouble());
        assertEquals("34", r1.getAsJsonObject("postEnrich").get("age").getAsString());
        assertEquals(28.5, post(B + "enriched/predict", "{\"features\": {\"x\": 1, \"id\": 2}}").getAsJsonObject("result").get("prediction").getAsDouble());
    }

    @Test
    void loadedOnceIndexedAndUnloadedWhenGenerationGone() throws Exception {
        Path mapping = nodeDir.toPath().resolve("loaded-data-mapping.json");
        // The mapping file records which table holds generation v1 of the customers resource.
        assertTrue(Files.readString(mapping).contains("\"genId\":\"v1\",\"tableLike\":\"data_customers_v1\""));
        // The loaded table has an index on id.
        assertEquals("id", sql("bundled", "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE TABLE_NAME = 'data_customers_v1'"));
        try (Connection c = db("bundled")) {
            // A marker row written straight into the loaded table. It is still visible after the
            // restart only if the node keeps the existing table instead of reloading it from the
            // bundle.
            c.createStatement().execute("INSERT INTO \"data_customers_v1\" VALUES (7, 'Marker', 1, 1, TRUE)");
        }
        restart();
        assertEquals("Marker", post(B + "lookup/lookup", "{\"data\": {\"id\": 7}}").getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonObject("data").get("name").getAsString());

        File svc = new File(nodeDir, "services/data");
        // Renaming the generation directory and pointing state.json at v2 leaves the v1 table with
        // no live generation.
        Files.move(new File(svc, "gens/v1").toPath(), new File(svc, "gens/v2").toPath());
        Path state = svc.toPath().resolve("state.json");
        Files.writeString(state, Files.readString(state).replace("\"v1\"", "\"v2\""));
        // Adds a mapping entry for a resource "gone" of this service. It is spliced in before the
        // closing "]}" of the entries array.
        Files.writeString(mapping, Files.readString(mapping).replace("]}", ",{\"serviceId\":\"data\",\"resourceId\":\"gone\",\"genId\":\"v1\",\"tableLike\":\"gone_v1\"}]}"));
        restart();
        // After the restart, the v1 customers entry is gone from the mapping and its table is
        // dropped, while the hand-added gone_v1 entry is kept.
        assertFalse(Files.readString(mapping).contains("data_customers_v1"));
        assertTrue(Files.readString(mapping).contains("gone_v1"));
        assertEquals("0", sql("bundled", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'data_customers_v1'"));
    }

    @Test
    @Timeout(60)
    void sqlQueries() throws Exception {
        // Each call returns one result per statement of the endpoint. After these three calls for
        // q1, the second result reports one updated row and the third holds the query's rows.
        post(B + "query/query", "{\"customer_id\": \"q1\", \"page\": \"home\"}");
        post(B + "query/query", "{\"customer_id\": \"q1\", \"page\": \"cart\"}");
        JsonObject r = post(B + "query/query", "{\"customer_id\": \"q1\", \"page\": \"about\"}");
        assertEquals(1, r.getAsJsonArray("results").get(1).getAsJsonObject().get("updatedRows").getAsInt());
        // Column types are H2 type names, and every cell comes back as a string, including the
        // BIGINT count.
        assertEquals("{\"columns\":[{\"name\":\"PAGE\",\"type\":\"CHARACTER VARYING\"},{\"name\":\"N\",\"type\":\"BIGINT\"}],\"rows\":[[\"about\",\"1\"],[\"cart\",\"1\"]],\"updatedRows\":0}",
                r.getAsJsonArray("results").get(2).toString());

        // A missing customer_id is bound as SQL NULL, as the direct check on the local database
        // below confirms.
        assertEquals("[[\"nokey\",\"1\"]]", post(B + "query/query", "{\"page\": \"nokey\"}").getAsJsonArray("results").get(2).getAsJsonObject().get("rows").toString());
        assertEquals("nokey", sql("local", "SELECT page FROM visits WHERE customer_id IS NULL"));
        // An object value is not accepted as a parameter and gets 400.
        assertEquals(400, call("POST", B + "query/query", "{\"customer_id\": {\"a\": 1}}").statusCode());
        // A value too long for the column fails inside H2, giving 500 with H2's message.
        HttpResponse<String> err = call("POST", B + "query/query", "{\"customer_id\": \"q2\", \"page\": \"a page name over twenty chars\"}");
        assertEquals(500, err.statusCode());
        assertTrue(err.body().contains("Value too long"), err.body());
        // This call must still succeed after the failure. With one pooled connection it would
        // block if the failed call had kept the connection, and the 60-second timeout turns that
        // into a test failure.
        post(B + "query/query", "{\"customer_id\": \"q2\", \"page\": \"ok\"}");
    }

    @Test
    void numberParameters() throws Exception {
        // 41 gives "42" and 2.75 gives "3.75", so an integer parameter stays integral and a
        // decimal keeps its fraction.
        assertEquals("[[\"42\"]]", post(B + "add-one/query", "{\"x\": 41}").getAsJsonArray("results").get(0).getAsJsonObject().get("rows").toString());
        assertEquals("[[\"3.75\"]]", post(B + "add-one/query", "{\"x\": 2.75}").getAsJsonArray("results").get(0).getAsJsonObject().get("rows").toString());
    }
}
