/*
 * Creates and fetches per-endpoint Dropwizard metrics in one registry shared across the JVM under
 * the name dku. Because every accessor goes through the same registry, two calls for the same
 * service, endpoint and name return the same metric object.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;

/**
 * Per-endpoint metrics, registered in the shared "dku" registry as "endpoint.&lt;svc&gt;.&lt;ep&gt;.&lt;name&gt;".
 * Asking twice for the same name returns the same metric.
 */
public class APINodeMetrics {

    /**
     * getOrCreate returns the same registry to every caller in the process that asks for this
     * name.
     */
    private static final MetricRegistry registry = SharedMetricRegistries.getOrCreate("dku");

    private static String name(String serviceId, String endpointId, String name) {
        // Example: service s1, endpoint ep and name hits give endpoint.s1.ep.hits.
        return "endpoint." + serviceId + "." + endpointId + "." + name;
    }

    public static Meter endpointMeter(String serviceId, String endpointId, String name) {
        // MetricRegistry.meter returns the meter already registered under this name, and throws if
        // the name is taken by a metric of another type.
        return registry.meter(name(serviceId, endpointId, name));
    }

    public static Timer endpointTimer(String serviceId, String endpointId, String name) {
        return registry.timer(name(serviceId, endpointId, name));
    }

    public static Counter endpointCounter(String serviceId, String endpointId, String name) {
        return registry.counter(name(serviceId, endpointId, name));
    }

    public static DSSMetrics.TimeCtx endpointTimeCtx(String serviceId, String endpointId, String name) {
        // The context times into the same registered timer that endpointTimer returns.
        return DSSMetrics.timeCtx(endpointTimer(serviceId, endpointId, name));
    }
}
