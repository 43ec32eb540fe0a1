// Stand-in for the platform's log4j audit target: each event as one JSON line at INFO.
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

public class Log4JTarget implements AuditTarget {
    private final Logger logger;

    public Log4JTarget(Log4JTargetSettings settings) {
        logger = Logger.getLogger(settings.loggerName != null ? settings.loggerName : "dku.audit");
    }

    @Override
    public void send(JsonObject event) {
        logger.info(event.toString());
    }
}
