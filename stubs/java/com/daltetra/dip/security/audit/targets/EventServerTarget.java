// Stand-in for the platform's event server audit target: each event POSTed as JSON to a URL.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Posts asynchronously, so a slow or absent server never holds the caller; failures are logged.
 * The node type goes in the "X-Node-Type" header.
 */
public class EventServerTarget implements AuditTarget {
    private static final DKULogger logger = DKULogger.getLogger("dku.audit.eventserver");

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final EventServerTargetSettings settings;
    private final String nodeType;

    /** The second and fourth arguments are not used by this stand-in (callers pass null). */
    public EventServerTarget(EventServerTargetSettings settings, Object unused1, String nodeType, Object unused2) {
        this.settings = settings;
        this.nodeType = nodeType;
    }

    @Override
    public void send(JsonObject event) {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(settings.url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(event.toString()));
        if (settings.authKey != null) {
            rb.header("Authorization", "Bearer " + settings.authKey);
        }
        if (nodeType != null) {
            rb.header("X-Node-Type", nodeType);
        }
        client.sendAsync(rb.build(), HttpResponse.BodyHandlers.discarding()).whenComplete((resp, err) -> {
            if (err != null) {
                logger.warn("Failed to send audit event to " + settings.url, err);
            } else if (resp.statusCode() >= 300) {
                logger.warn("Event server " + settings.url + " answered HTTP " + resp.statusCode());
            }
        });
    }
}
