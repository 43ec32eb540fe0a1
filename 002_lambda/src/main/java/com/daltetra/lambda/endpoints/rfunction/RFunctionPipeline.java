package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One started R function kernel with its link and work folder. The kernel loads the endpoint's
 * code.R; each entry of its lib/ folder is a library folder on R_LIBS.
 */
public class RFunctionPipeline implements PoolablePipeline {
    private final ResponderKernelLink link;
    private final RFunctionKernel kernel;
    private final AutoDelete workDir;

    public RFunctionPipeline(RFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        workDir = SpringUtils.getInstance().getBean(LambdaContext.class).getTempFolder("lambda-rfunc-" + SecretKeyGenerator.generate(8));
        List<String> codePaths = new ArrayList<>();
        File lib = ctx.getFileInEndpointFolder(config.id, "lib");
        if (lib.isDirectory()) {
            for (File f : lib.listFiles()) codePaths.add(f.getAbsolutePath());
        }
        kernel = new RFunctionKernel(link, ctx, codePaths, ctx.getFileInEndpointFolder(config.id, "R-env-live"),
                workDir, false, null);
        try {
            kernel.start();
            RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(config.functionName, config.passArgumentsAsList,
                    ctx.getFileInEndpointFolder(config.id, "code.R"), List.of());
            RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
            if (!started.ok) {
                throw new Exception("Failed to start function kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            destroy();
            throw fe;
        } catch (Exception e) {
            destroy();
            throw e;
        }
    }

    public RFunctionKernel getKernel() {
        return kernel;
    }

    public ResponderKernelLink getLink() {
        return link;
    }

    @Override
    public void destroy() {
        try {
            link.close();
        } catch (IOException e) {
            logger.warn("Failed to close function kernel link", e);
        }
        kernel.killWithoutMercy();
        workDir.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.rfunction");
}
