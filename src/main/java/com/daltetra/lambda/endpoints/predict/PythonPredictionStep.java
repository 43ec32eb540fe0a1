/*
 * Runs a Python kernel process that loads a model or custom code and scores batches over a
 * ResponderKernelLink. The constructors only record settings. init() creates the link and the work
 * folder, starts the kernel on the endpoint's python-env-live environment and sends the start
 * request, so it must be called before process(). process() turns the message into a records JSON
 * object, adds request metadata, sends it and converts the reply. destroy() closes the link, kills
 * the kernel and deletes the work folder.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.api.PredictionResponse;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scores a whole batch in a Python kernel process running the given module: the start request is
 * sent once, then each batch goes as one records frame answered by an InternalPredictionResponse.
 */
public class PythonPredictionStep extends AbstractPythonPredictionStep {
    /** What the kernel needs to load its model; unused fields stay null (not serialized). Code paths go on PYTHONPATH. */
    public static class StartRequest {
        public String modelFolder, codeFilePath, modelType;
        public List<String> resourceFolderPaths;
    }

    private final ServiceGenContext ctx;
    private final String endpointId, module;
    private final StartRequest startRequest;
    private final List<String> codePaths;

    /**
     * Link, kernel and work folder are set only by init().
     */
    private ResponderKernelLink link;
    private AbstractLambdaPythonKernel kernel;
    private AutoDelete workDir;

    /**
     * Filled by the autowire call in the constructor.
     */
    @Autowired private LambdaContext lambdaContext;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    public PythonPredictionStep(ServiceGenContext ctx, String endpointId, String module, StartRequest startRequest, List<String> codePaths) {
        SpringUtils.getInstance().autowire(this);
        this.ctx = ctx;
        this.endpointId = endpointId;
        this.module = module;
        this.startRequest = startRequest;
        this.codePaths = codePaths;
    }

    /** Standard model scoring from the endpoint's model folder. */
    public PythonPredictionStep(ServiceGenContext ctx, String endpointId, File modelFolder) {
        // Uses a fixed scoring module and no extra code paths; afterwards only modelFolder of the
        // start request is set, through the final reference shared with the other constructor.
        this(ctx, endpointId, "daltetra.apinode.predict.scoringserver", new StartRequest(), List.of());
        startRequest.modelFolder = modelFolder.getAbsolutePath();
    }

    public void init() throws Exception {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        // The random suffix keeps the folders of several steps of one endpoint apart.
        workDir = lambdaContext.getTempFolder("lambda-pred-py-" + SecretKeyGenerator.generate(8));
        try {
            kernel = new AbstractLambdaPythonKernel(link, ctx, endpointId, codePaths,
                    ctx.getFileInEndpointFolder(endpointId, "python-env-live"), workDir, false, null,
                    AbstractLambdaPythonKernel.createPythonKernelId("pypred", ctx.getServiceId(), endpointId)) {
                // The anonymous subclass only supplies the module this step was built with.
                @Override
                protected String getPythonModule() {
                    return module;
                }
            };
            kernel.start();
            PyFunctionKernel.StartResponse started = link.execute(startRequest, PyFunctionKernel.StartResponse.class, "Failed to start prediction kernel");
            if (!started.ok) {
                throw new Exception("Failed to start prediction kernel: " + started.reason);
            }
        } catch (Exception e) {
            // When the link fails after the kernel exists, the kernel's log tail is attached to
            // the exception before cleanup and rethrow.
            if (e instanceof SocketBlockLinkException se && kernel != null) se.withLogTail(kernel);
            destroy();
            throw e;
        }
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        PreparedRecords records = toRecords(message, null, passwordEncryptionService);
        // The frame carries the API key used, the HTTP request metadata and the advanced Python
        // options alongside the records.
        records.obj.addProperty("usedAPIKey", records.usedAPIKey);
        records.obj.add("httpRequestMetadata", records.httpRequestMetadata);
        records.obj.add("pyPredictionAdvancedOptions", JSON.toJsonObject(message.pyPredictionAdvancedOptions));
        InternalPredictionResponse resp;
        try {
            logger.debugV("Sending %d cells to kernel %s", records.serialized, kernel.getId());
            // One round trip per batch: the whole records object is sent and a single
            // InternalPredictionResponse is read back.
            resp = link.execute(records.obj, InternalPredictionResponse.class, "Failed to run prediction");
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw e;
        }
        return toResponse(message, resp);
    }

    @Override
    public void destroy() {
        try {
            link.close();
        } catch (Exception e) {
            logger.warn("Failed to close prediction kernel link", e);
        }
        // kernel is null when init() failed before building it.
        if (kernel != null) kernel.killNoWaitNoException(false);
        workDir.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.predict.python");
}
