// Stand-in for the platform's audit target: one destination of audit events.
package com.daltetra.dip.security.audit.targets;

import com.google.gson.JsonObject;

public interface AuditTarget {
    /** Called from any request thread; must be thread-safe. */
    void send(JsonObject event) throws Exception;
}
