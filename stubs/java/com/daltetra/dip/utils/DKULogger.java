// Stand-in for the platform's logger: a thin wrapper over the log4j 1 API, with printf-style variants.
package com.daltetra.dip.utils;

import java.util.function.Supplier;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class DKULogger {
    static {
        // Console logging at INFO unless a log4j configuration already set up appenders
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout("[%d] [%t] [%-5p] [%c] %x - %m%n")));
            root.setLevel(Level.INFO);
        }
    }

    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void trace(Supplier<String> msg) {
        if (logger.isTraceEnabled()) logger.trace(msg.get());
    }

    public void traceV(String fmt, Object... args) {
        if (logger.isTraceEnabled()) logger.trace(String.format(fmt, args));
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debugV(String fmt, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(String.format(fmt, args));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void infoV(String fmt, Object... args) {
        if (logger.isInfoEnabled()) logger.info(String.format(fmt, args));
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void errorV(String fmt, Object... args) {
        logger.error(String.format(fmt, args));
    }
}
