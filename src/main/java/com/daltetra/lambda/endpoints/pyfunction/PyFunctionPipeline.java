package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.functioncommon.KernelFunctionPipeline;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.util.List;

/**
 * One started Python function kernel. The kernel loads the endpoint's code.py, with each entry of
 * its lib/ folder on the Python path.
 */
public class PyFunctionPipeline extends KernelFunctionPipeline<PyFunctionKernel> {
    public PyFunctionPipeline(PyFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        super(ctx, config.id, "lambda-pyfunc-");
        start(new PyFunctionKernel(link, ctx, config.id, codePaths, ctx.getFileInEndpointFolder(config.id, "python-env-live"), workDir, false, null),
                new PyFunctionKernel.StartRequest(config.functionName, ctx.getFileInEndpointFolder(config.id, "code.py"), List.of()));
    }
}
