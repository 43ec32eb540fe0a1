package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.functioncommon.KernelFunctionPipeline;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.util.List;

/**
 * One started R function kernel. The kernel loads the endpoint's code.R; each entry of its lib/
 * folder is a library folder on R_LIBS.
 */
public class RFunctionPipeline extends KernelFunctionPipeline<RFunctionKernel> {
    public RFunctionPipeline(RFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        super(ctx, config.id, "lambda-rfunc-");
        start(new RFunctionKernel(link, ctx, codePaths, ctx.getFileInEndpointFolder(config.id, "R-env-live"), workDir, false, null),
                new RFunctionKernel.StartRequest(config.functionName, config.passArgumentsAsList, ctx.getFileInEndpointFolder(config.id, "code.R"), List.of()));
    }
}
