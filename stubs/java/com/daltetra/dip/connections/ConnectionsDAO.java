// Stand-in for the platform's connections store: reads the node's config/connections.json.
package com.daltetra.dip.connections;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * connections.json maps a name to {"type": "H2"|..., "params": {"url", "user", "password", "namingRule"}}.
 * "{node}" in the file is replaced by the node directory's absolute path. A missing file means no connection.
 */
public class ConnectionsDAO {
    private final Map<String, AbstractSQLConnection> connections = new HashMap<>();

    public ConnectionsDAO(File connectionsFile, File nodeDir) {
        if (!connectionsFile.isFile()) return;
        String text;
        try {
            text = Files.readString(connectionsFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text = text.replace("{node}", nodeDir.getAbsolutePath());
        for (Map.Entry<String, JsonElement> e : JSON.parse(text, JsonObject.class).entrySet()) {
            boolean oracle = "ORACLE".equals(e.getValue().getAsJsonObject().get("type").getAsString());
            Class<? extends AbstractSQLConnection> cls = oracle ? OracleConnection.class : AbstractSQLConnection.class;
            AbstractSQLConnection c = JSON.parse(e.getValue(), cls);
            c.name = e.getKey();
            connections.put(c.name, c);
        }
    }

    /** Throws NullPointerException when no connection has that name. */
    public DSSConnection getConnection(DSSAuthCtx authCtx, String name) {
        return Objects.requireNonNull(connections.get(name), "No connection named " + name);
    }

    public DSSConnection getMandatoryConnection(DSSAuthCtx authCtx, String name) {
        return getConnection(authCtx, name);
    }
}
