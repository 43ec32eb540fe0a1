/*
 * Each test class calls startNode once in its @BeforeAll. The static fields then hold that class's
 * node and directory, and the inherited @AfterAll stopNode closes the node and deletes the
 * directory. The edit callback runs after the services are copied and before the node starts, so
 * besides editing server.json it can rewrite service files under nodeDir. call and post send
 * requests to the base URL that startNode set.
 */
package com.daltetra.lambda;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * Starts the node (APINodeMain.start) on a temporary copy of example/ holding only the named
 * services, with config/server.json edited by the test, and calls it over HTTP.
 */
public abstract class NodeTestBase {
    /**
     * The temporary node directory; tests also read and write service and data files here.
     */
    protected static File nodeDir;
    protected static ConfigurableApplicationContext node;
    /**
     * URL carrying the port the node picked; only startNode sets it.
     */
    private static String base;
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Each entry of services names a folder under example/services, and only those folders are
     * copied.
     */
    protected static void startNode(Consumer<JsonObject> serverConfigEdit, String... services) throws Exception {
        nodeDir = Files.createTempDirectory("apinode-test").toFile();
        FileSystemUtils.copyRecursively(new File("example/config"), new File(nodeDir, "config"));
        for (String svc : services) {
            FileSystemUtils.copyRecursively(new File("example/services", svc), new File(nodeDir, "services/" + svc));
        }
        Path serverJson = nodeDir.toPath().resolve("config/server.json");
        JsonObject server = JsonParser.parseString(Files.readString(serverJson)).getAsJsonObject();
        // The callback edits the parsed object in place, and the result is written back as compact
        // JSON.
        serverConfigEdit.accept(server);
        Files.writeString(serverJson, server.toString());
        // Port 0 lets the node pick a free port, which is read back from local.server.port.
        node = APINodeMain.start(nodeDir, 0);
        base = "http://localhost:" + node.getEnvironment().getProperty("local.server.port");
    }

    @AfterAll
    static void stopNode() {
        // Guarded so cleanup still runs when no node was started; node is reset so a later
        // startNode in the same class starts fresh.
        if (node != null) node.close();
        node = null;
        FileSystemUtils.deleteRecursively(nodeDir);
    }

    /**
     * headers are alternating names and values, as HttpRequest.Builder.headers expects. A null
     * body sends a request with no body.
     */
    protected static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static JsonObject post(String path, String body, String... headers) throws Exception {
        HttpResponse<String> r = call("POST", path, body, headers);
        // Any status other than 200 fails the test with the status and body, so callers can chain
        // on the parsed object.
        if (r.statusCode() != 200) throw new AssertionError(r.statusCode() + " " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
