/*
 * Once the application is ready, scans the node's services folder and builds a ServiceManager for
 * each service directory, then unloads bundled data whose generation folder is gone. For each
 * service it reads state.json; then, for each generation in the mapping, it reads config.json,
 * loads the generation's data, builds and initialises each endpoint handler, and gathers health
 * checks. The checks are registered only after every generation succeeds. Loaded managers live in
 * a concurrent map that the lookup methods read, and on shutdown each manager destroys its
 * handlers.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.health.HealthCheck;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dataload.LoadedDataMapping;
import com.daltetra.lambda.dispatch.GenerationSelectorFactory;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.health.HealthChecksBuilder;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Loads every service of <node>/services once the node is up. A service that fails to load
 * (e.g. an invalid generations mapping) is logged and skipped; the others still load.
 */
public class ServicesService {
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private DataLoadManager dataLoadManager;
    @Autowired
    private IEndpointFactory endpointFactory;

    /**
     * A service appears here only after loading fully, so a failed one stays absent and lookups
     * for it give NotFoundException.
     */
    private final Map<String, ServiceManager> services = new ConcurrentHashMap<>();

    /** services/<svc>/state.json */
    public static class ServiceState {
        public String mainEndpointId;
        public GenerationsMapping generationsMapping;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void loadAll() {
        // listFiles returns null when the folder is missing or unreadable; in that case no service
        // loads.
        File[] dirs = lambdaContext.getFile("services").listFiles(File::isDirectory);
        if (dirs != null) {
            // Sorted by name so services load in a fixed order; for example, models, idle and
            // functions load as functions, idle, models.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                loadService(dir.getName());
            }
        }
        // Runs after every service load attempt, whether it succeeded or not.
        unloadDataOfRemovedGenerations();
    }

    private void loadService(String serviceId) {
        // The handlers initialised so far for this service, kept so a later failure can destroy
        // them.
        List<LambdaEndpointHandler<?>> initialised = new ArrayList<>();
        try {
            ServiceState state = readState(serviceId);
            GenerationsMapping mapping = state.generationsMapping;
            if (mapping == null) { // no generation activated: the service is known, but not active
                // Registered anyway, so lookups find the service and getConfig reports it inactive
                // instead of a lookup failing with 404.
                services.put(serviceId, new ServiceManager(serviceId, null, null));
                return;
            }
            // The selector is built from the same mapping whose generations are loaded below.
            ServiceManager sm = new ServiceManager(serviceId, mapping, GenerationSelectorFactory.build(mapping));
            Map<String, HealthCheck> checks = new HashMap<>();
            for (GenerationsMapping.Entry entry : mapping.entries) {
                String gen = entry.generation;
                ServiceGenContext ctx = new ServiceGenContext(lambdaContext, serviceId, gen);
                // A missing file or invalid JSON throws, and the whole service is skipped.
                LambdaServiceConfig config = JSON.parse(Files.readString(new File(ctx.getBaseFolder(), "config.json").toPath()), LambdaServiceConfig.class);
                // The generation's bundled data is loaded before its endpoint handlers are built
                // and initialised.
                dataLoadManager.loadServiceGeneration(serviceId, gen, ctx.getBaseFolder(), config);
                sm.addGeneration(gen, config);
                for (LambdaEndpointConfig epc : config.endpoints) {
                    LambdaEndpointHandler<?> handler = endpointFactory.build(epc, ctx);
                    // init runs before the handler is added to initialised, so a handler whose
                    // init throws is not in the cleanup list below.
                    handler.init(ctx);
                    initialised.add(handler);
                    sm.addEndpoint(gen, epc.id, handler);
                    logger.infoV("Endpoint %s/%s (gen %s) initialised", serviceId, epc.id, gen);
                }
                // putIfAbsent keeps the first generation's check for each name; for example, if v1
                // and v2 both yield "reg-java-0", v1's check stays.
                for (Map.Entry<String, HealthCheck> e : HealthChecksBuilder.buildForService(serviceId, config).entrySet()) {
                    checks.putIfAbsent(e.getKey(), e.getValue());
                }
            }
            // Each check is registered as <service>/<name>, such as models/reg-java-0, and only
            // after all generations have loaded.
            checks.forEach((name, check) -> lambdaContext.getHealthChecks().register(serviceId + "/" + name, check));
            // Put last, so a service is never visible half-loaded.
            services.put(serviceId, sm);
            logger.infoV("Service %s loaded", serviceId);
        } catch (Exception e) {
            // Logs and moves on; the service is left out of the map.
            logger.error("Service " + serviceId + " could not be loaded and is skipped: " + e.getMessage(), e);
            // Destroys the handlers of every generation that had initialised before the failure.
            for (LambdaEndpointHandler<?> handler : initialised) {
                handler.destroy();
            }
        }
    }

    /** Drops the bundled data of generations whose folder is gone. */
    private void unloadDataOfRemovedGenerations() {
        try {
            File mappingFile = lambdaContext.getFile("loaded-data-mapping.json");
            // A set of [serviceId, genId] pairs in insertion order, so a pair listed twice is
            // unloaded only once.
            Set<List<String>> gone = new LinkedHashSet<>();
            for (LoadedDataMapping.DataGen dg : new CachedJSONFile<>(mappingFile, LoadedDataMapping.class).get().mappings) {
                // A generation counts as removed when services/<svc>/gens/<gen> is no longer a
                // directory, even though the mapping file still lists it.
                if (!lambdaContext.getFile("services", dg.serviceId, "gens", dg.genId).isDirectory()) {
                    gone.add(List.of(dg.serviceId, dg.genId));
                }
            }
            for (List<String> sg : gone) {
                dataLoadManager.unloadServiceGeneration(sg.get(0), sg.get(1));
            }
        } catch (Exception e) {
            logger.error("Could not unload data of removed generations", e);
        }
    }

    @PreDestroy
    public void destroy() {
        for (ServiceManager sm : services.values()) {
            sm.destroy();
        }
    }

    public ServiceState readState(String serviceId) throws IOException {
        // Reads services/<svc>/state.json; an unreadable file throws IOException to the caller.
        return JSON.parse(Files.readString(lambdaContext.getFile("services", serviceId, "state.json").toPath()), ServiceState.class);
    }

    /** NotFoundException (404) for a service that is not loaded. */
    public ServiceManager getServiceManager(String serviceId) {
        // The map holds every service that loaded, including inactive ones.
        ServiceManager sm = services.get(serviceId);
        if (sm == null) {
            throw new NotFoundException("Service not found: " + serviceId);
        }
        return sm;
    }

    /**
     * The same lookup as getServiceManager, throwing NotFoundException for an unknown id.
     */
    public ServiceManager getServiceManagerCheck(String serviceId) {
        return getServiceManager(serviceId);
    }

    /** For routes that name no service: the node must hold exactly one. */
    public ServiceManager getUniqueServiceManagerCheckExistence() {
        // Inactive services count too; for example, three loaded services give
        // IllegalStateException.
        if (services.size() != 1) {
            throw new IllegalStateException("This route needs exactly one service on the node, but there are " + services.size() + " services");
        }
        // With exactly one entry, the iterator's first value is that service.
        return services.values().iterator().next();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.services");
}
