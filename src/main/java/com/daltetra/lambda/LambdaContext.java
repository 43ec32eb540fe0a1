package com.daltetra.lambda;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The node: its data directory, its server config (config/server.json, read once at start) and its
 * health checks.
 */
public class LambdaContext {
    private final File nodeDir;
    private final LambdaServerConfig serverConfig;
    private final HealthCheckRegistry healthChecks = new HealthCheckRegistry();

    public LambdaContext(File nodeDir) throws IOException {
        this.nodeDir = nodeDir.getAbsoluteFile();
        this.serverConfig = JSON.parse(Files.readString(getFile("config", "server.json").toPath()), LambdaServerConfig.class);
    }

    /** No licence is verified by this node, so it always runs in demo mode. */
    public boolean isDemoMode() {
        return true;
    }

    /** A file under the node directory; the node directory itself when no part is given. */
    public File getFile(String... parts) {
        File f = nodeDir;
        for (String part : parts) {
            f = new File(f, part);
        }
        return f;
    }

    /** A new folder under <node>/tmp, deleted when the AutoDelete is closed. */
    public AutoDelete getTempFolder(String name) {
        File f = getFile("tmp", name);
        f.mkdirs();
        return new AutoDelete(f);
    }

    public HealthCheckRegistry getHealthChecks() {
        return healthChecks;
    }

    public LambdaServerConfig getMandatoryConfig() {
        return serverConfig;
    }

    public LambdaServerConfig.AuditLog getAuditConfig() {
        return serverConfig.auditLog;
    }
}
