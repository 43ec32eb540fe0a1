// Stand-in for the platform's debug helpers: thread stack dump and metrics dump.
package com.daltetra.dip.util;

import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DKUDebugUtils {

    /** DEFAULT: metric summaries; FULL: also the raw samples of histograms and timers. */
    public enum MetricsVerbosity {
        DEFAULT,
        FULL
    }

    public static void printAllStacks(PrintWriter pw) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            pw.println("\"" + t.getName() + "\" id=" + t.getId() + (t.isDaemon() ? " daemon" : "") + " state=" + t.getState());
            for (StackTraceElement ste : e.getValue()) {
                pw.println("    at " + ste);
            }
            pw.println();
        }
        pw.flush();
    }

    /** Writes the "dku" metric registry and JVM memory figures as one JSON object. */
    public static void printMetrics(OutputStream out, boolean gc, MetricsVerbosity verbosity) throws IOException {
        if (gc) {
            System.gc();
        }
        // The stream stays open: it belongs to the caller.
        ObjectMapper mapper = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false).registerModule(
                new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, verbosity == MetricsVerbosity.FULL));

        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("heap", memory(mem.getHeapMemoryUsage()));
        jvm.put("nonHeap", memory(mem.getNonHeapMemoryUsage()));
        jvm.put("threads", Thread.activeCount());

        Map<String, Object> all = new LinkedHashMap<>();
        all.put("metrics", SharedMetricRegistries.getOrCreate("dku"));
        all.put("jvm", jvm);
        mapper.writeValue(out, all);
    }

    private static Map<String, Long> memory(MemoryUsage mu) {
        Map<String, Long> m = new LinkedHashMap<>();
        m.put("used", mu.getUsed());
        m.put("committed", mu.getCommitted());
        m.put("max", mu.getMax());
        return m;
    }
}
