/*
 * Holds one loaded service: a config per generation, and for each generation a map from endpoint
 * id to its handler, wrapped with a use counter. Loading code must call addGeneration for a
 * generation before addEndpoint for its endpoints. At query time, acquireEndpoint picks a
 * generation (forced by the dispatch or chosen by the selector) and raises the handler's count;
 * releaseEndpoint lowers it again. A manager built with a null mapping holds no generation and
 * reports itself inactive.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.lambda.dispatch.GenerationSelector;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/** A loaded service: the handlers of each generation of its mapping and the selector between them. */
public class ServiceManager {
    private final String serviceId;
    private final GenerationsMapping mapping;
    private final GenerationSelector selector;
    /**
     * Insertion-ordered, with one config per added generation; whether it is empty decides
     * isActive.
     */
    private final Map<String, LambdaServiceConfig> configs = new LinkedHashMap<>();
    /**
     * Maps generation id to endpoint id to wrapped handler. A generation's inner map exists from
     * addGeneration onward.
     */
    private final Map<String, Map<String, RefcountedEndpoint>> endpoints = new HashMap<>();

    public ServiceManager(String serviceId, GenerationsMapping mapping, GenerationSelector selector) {
        this.serviceId = serviceId;
        this.mapping = mapping;
        this.selector = selector;
    }

    /** A handler in use by a query; it counts its users until they release it. */
    public static class RefcountedEndpoint {
        private final LambdaEndpointHandler<?> handler;
        private final GenerationsMapping mapping;
        /**
         * The number of acquires not yet released. It is atomic so that concurrent queries can
         * raise and lower it.
         */
        private final AtomicInteger refs = new AtomicInteger();

        public RefcountedEndpoint(LambdaEndpointHandler<?> handler, GenerationsMapping mapping) {
            this.handler = handler;
            // The mapping in force when the handler was registered, handed back to queries by
            // getActiveMapping.
            this.mapping = mapping;
        }

        public LambdaEndpointHandler<?> getHandler() {
            return handler;
        }

        public GenerationsMapping getActiveMapping() {
            return mapping;
        }
    }

    void addGeneration(String generationId, LambdaServiceConfig config) {
        configs.put(generationId, config);
        endpoints.put(generationId, new HashMap<>());
    }

    void addEndpoint(String generationId, String endpointId, LambdaEndpointHandler<?> handler) {
        // addGeneration must already have run for this id; otherwise get returns null and put
        // throws NullPointerException. Every wrapper shares the service's mapping.
        endpoints.get(generationId).put(endpointId, new RefcountedEndpoint(handler, mapping));
    }

    public String getServiceId() {
        return serviceId;
    }

    /** Config of the first generation of the mapping (used for access checks). */
    public LambdaServiceConfig getConfig() {
        // An inactive service, such as one built with a null mapping, has no config to return.
        if (!isActive()) {
            throw new IllegalArgumentException("No generation is active on service " + serviceId);
        }
        // Uses the generation of the mapping's first entry, whatever the probabilities. For
        // example, with entries v2 (0.9) and v1 (0.1) it returns v2's config.
        return configs.get(mapping.entries.get(0).generation);
    }

    public boolean isActive() {
        return !configs.isEmpty();
    }

    public GenerationsMapping getCurrentGenerationsMapping() {
        return mapping;
    }

    /**
     * A forced generation wins over the selector. An unknown forced generation gives
     * IllegalArgumentException, an unknown endpoint NotFoundException.
     */
    public RefcountedEndpoint acquireEndpoint(String endpointId, @Nullable PredictionQueryDispatch dispatch) {
        String generationId;
        // An empty forcedGeneration counts as not forced, so the selector decides.
        if (dispatch != null && StringUtils.isNotEmpty(dispatch.forcedGeneration)) {
            generationId = dispatch.forcedGeneration;
            // Only generations added to this manager can be forced; any other id fails here with a
            // clear message.
            if (!endpoints.containsKey(generationId)) {
                throw new IllegalArgumentException("Generation " + generationId + " is not active on service " + serviceId);
            }
        } else {
            // The dispatch, which may be null, is passed on to the selector.
            generationId = selector.select(dispatch);
        }
        RefcountedEndpoint re = endpoints.get(generationId).get(endpointId);
        if (re == null) {
            throw new NotFoundException("Endpoint " + endpointId + " not found in service " + serviceId + " (generation " + generationId + ")");
        }
        // The count is raised only after the endpoint is found, so a failed lookup leaves nothing
        // to release.
        re.refs.incrementAndGet();
        return re;
    }

    /**
     * Undoes one acquireEndpoint. Pair each acquire with exactly one release.
     */
    public void releaseEndpoint(RefcountedEndpoint re) {
        re.refs.decrementAndGet();
    }

    /**
     * Destroys every handler of every generation, whatever its use count.
     */
    void destroy() {
        for (Map<String, RefcountedEndpoint> gen : endpoints.values()) {
            for (RefcountedEndpoint re : gen.values()) {
                re.handler.destroy();
            }
        }
    }
}
