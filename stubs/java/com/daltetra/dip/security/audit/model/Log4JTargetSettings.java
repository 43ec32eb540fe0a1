// Stand-in for the platform's audit target settings: audit events to a log4j logger.
package com.daltetra.dip.security.audit.model;

public class Log4JTargetSettings extends AuditTrailTargetSettings {
    /** Logger to write to; "dku.audit" when null. */
    public String loggerName;

    public Log4JTargetSettings() {
        super("LOG4J");
    }
}
