/*
 * Builds one poolable pipeline for a custom R prediction endpoint. Enrichment mappings are set up
 * first, then one resource path for each referenced managed folder and the entries of the
 * endpoint's lib folder. Last comes a prediction step over code.R, which is initialized at once.
 * destroy tears down the step before the base class cleanup.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomRPredictionPipeline extends PoolablePipelineWithEnrich {

    public CustomRPredictionStep predict;

    public CustomRPredictionPipeline(CustomRPredictionEndpointConfig config,
                                     ServiceGenContext context) throws Exception {

        initEnrichMappings(config.enrichMapping, context);

        List<String> resourceFoldersPaths = new ArrayList<>();
        // Every managed folder reference is resolved to an absolute path, in config order. An
        // empty list gives no resource paths.
        for (String mfRef : config.managedFolderRefs) {
            resourceFoldersPaths.add(context.getManagedFolderFolder(mfRef).getAbsolutePath());
        }

        // The lib folder is found as endpoint-<id>/lib under the base folder. When it is not a
        // directory, no code paths are passed, and only its direct entries are listed.
        File endpointFolder = new File(context.getBaseFolder(), "endpoint-" + config.id);
        File codePathsFolder = new File(endpointFolder, "lib");
        List<String> codePaths = new ArrayList<>();
        if (codePathsFolder.isDirectory()) {
            for (File f : codePathsFolder.listFiles())
                codePaths.add(f.getAbsolutePath());
        }

        predict = new CustomRPredictionStep(
                config,
                context,
                context.getFileInEndpointFolder(config.id, "code.R"),
                resourceFoldersPaths,
                codePaths);
        predict.init();
    }

    @Override
    public void destroy() {
        predict.destroy();
        super.destroy();
    }
}
