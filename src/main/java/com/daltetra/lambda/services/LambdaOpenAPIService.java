/*
 * Finds the OpenAPI document file for the active generation mapping of a service. It rejects an
 * inactive service with IllegalArgumentException, picks the mapping's OpenAPI generation or else
 * the first entry's, and returns null when the file is missing.
 */
package com.daltetra.lambda.services;

import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class LambdaOpenAPIService {
    @Autowired
    private ServicesService servicesService;

    @Autowired
    private LambdaContext lambdaContext;

    public @Nullable File getOpenAPIDocFileOrNull_Check(String serviceId) throws IOException {
        ServiceManager sm = servicesService.getServiceManager(serviceId);

        final String id = sm.getServiceId();

        // LambdaAPIControllerBase maps this IllegalArgumentException to a 400 reply.
        if (!sm.isActive()) {
            throw new IllegalArgumentException("No generation is active on service " + id);
        }

        GenerationsMapping mapping = sm.getCurrentGenerationsMapping();
        String openAPIGeneration = mapping.openAPIGeneration;
        // Example: a blank openAPIGeneration with entries for generations v3 and then v2 resolves
        // to v3.
        if(StringUtils.isBlank(openAPIGeneration)) {
            // Here, if openAPIGeneration is not set explicitly in the service's config, then we default to using the generation from the first mapping entry.
            openAPIGeneration = mapping.getEntries().get(0).generation;
        }

        // Resolves to services/<id>/gens/<generation>/swagger.json under the context's directory.
        File openAPIDocFile = lambdaContext.getFile("services", id, "gens", openAPIGeneration, "swagger.json");
        // A missing document gives null instead of an exception, so callers must check for it.
        if (openAPIDocFile == null || !openAPIDocFile.exists()) {
            return null;
        } else {
            return openAPIDocFile;
        }
    }

}
