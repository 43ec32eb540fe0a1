// Stand-in for the platform's audit target settings: audit events POSTed to an event server URL.
package com.daltetra.dip.security.audit.model;

public class EventServerTargetSettings extends AuditTrailTargetSettings {
    public String url;
    /** Sent as "Authorization: Bearer &lt;authKey&gt;"; may be stored encrypted (the target factory decrypts it). */
    public String authKey;

    public EventServerTargetSettings() {
        super("EVENT_SERVER");
    }
}
