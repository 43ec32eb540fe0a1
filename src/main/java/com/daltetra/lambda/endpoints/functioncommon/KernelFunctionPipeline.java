/*
 * Owns one started function kernel per pooled pipeline, together with its link and a private
 * temporary work folder. The constructor creates the link, the work folder and the code-path list
 * first, so that a subclass constructor can hand them to its kernel before calling start().
 * start() then sends the start request over the link and checks the reply. destroy() closes the
 * link, kills the kernel and deletes the work folder, and start() calls it itself on any failure.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.kernels.AbstractKernel;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One started function kernel with its link and work folder. The code paths are the entries of the
 * endpoint's lib/ folder; subclasses pick the kernel and its start request.
 */
public abstract class KernelFunctionPipeline<K extends AbstractKernel> implements PoolablePipeline {
    protected final ResponderKernelLink link;
    protected final AutoDelete workDir;
    protected final List<String> codePaths = new ArrayList<>();
    /**
     * Set only by start(), so getKernel() returns null before that.
     */
    private K kernel;

    protected KernelFunctionPipeline(ServiceGenContext ctx, String endpointId, String workDirPrefix) throws IOException {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        // The eight random characters keep the folders of several pipelines of the same endpoint
        // apart.
        workDir = SpringUtils.getInstance().getBean(LambdaContext.class).getTempFolder(workDirPrefix + SecretKeyGenerator.generate(8));
        File lib = ctx.getFileInEndpointFolder(endpointId, "lib");
        if (lib.isDirectory()) {
            // Absolute paths of the direct entries of lib/; the list stays empty when lib/ is not
            // a directory.
            for (File f : lib.listFiles()) codePaths.add(f.getAbsolutePath());
        }
    }

    /** Starts the kernel and has it load the function; on failure everything is released. */
    protected void start(K kernel, Object startRequest) throws Exception {
        // Stored before starting so that destroy() in the catch blocks can kill a half-started
        // kernel.
        this.kernel = kernel;
        try {
            kernel.start();
            PyFunctionKernel.StartResponse started = link.execute(startRequest, PyFunctionKernel.StartResponse.class, "Failed to initiate function server");
            if (!started.ok) {
                throw new Exception("Failed to start function kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // The kernel converts the link failure into the IOException that is rethrown after
            // cleanup.
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            destroy();
            throw fe;
        } catch (Exception e) {
            destroy();
            throw e;
        }
    }

    public K getKernel() {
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

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.function");
}
