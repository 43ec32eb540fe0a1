/*
 * Runs a custom R prediction model in a separate kernel process reached through a request/response
 * link. init creates the link and a fresh temporary work directory, starts the kernel, and sends a
 * start request naming the user function and code; if the kernel does not answer ok, everything is
 * released and the error is rethrown. process then sends each query item to the kernel as its own
 * round trip and turns each reply into a classification or regression result. destroy closes the
 * link, kills the kernel and deletes the work directory; init must be called before process.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Code prediction step. This one caters for all queries in the same call,
 * sending each query separately to the code kernel.
 */
public class CustomRPredictionStep implements PredictionStep {
    private final CustomRPredictionEndpointConfig ep;
    private final ServiceGenContext ctx;
    private final File codePath;
    private final List<String> resourceFoldersPaths;
    private final List<String> userCodePaths;

    /**
     * Set by init and reset to null by cleanupResources; destroy checks them for null so it can
     * run after a failed init.
     */
    private RFunctionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;

    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    public CustomRPredictionStep(CustomRPredictionEndpointConfig ep, ServiceGenContext ctx, File codePath, List<String> resourceFoldersPaths, List<String> userCodePaths) {
        // Autowiring runs first because this object is built with new, so without it the injected
        // fields below stay null for init and process.
        SpringUtils.getInstance().autowire(this);
        this.ep = ep;
        this.ctx = ctx;
        this.codePath = codePath;
        this.resourceFoldersPaths = resourceFoldersPaths;
        this.userCodePaths = userCodePaths;
    }

    public void init() throws Exception {
        // The link is keyed with a freshly generated secret and is created before the kernel,
        // which is given it at construction.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));

        // The endpoint's R environment folder is passed to the kernel as its code environment.
        File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "R-env-live");

        // The generated suffix gives every step instance its own work directory name.
        kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-R-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());

        try {
            // Start communication kernel: it will take care of running the query for us
            kernel = new RFunctionKernel(link, ctx, userCodePaths, codeEnvFolder, kernelWorkDir,
                    ApplicationConfigurator.isDevLambdaServer(),
                    ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null
            );
            kernel.start();

            // The start request names the user function, whether arguments go as a single list,
            // the model code path and the resource folders.
            RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(ep.userFunctionName,
                    ep.passArgumentsAsList,
                    codePath, resourceFoldersPaths);
            RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class,
                    "Failed to initiate function server");
            // The kernel answered but reported failure; the generic catch below still releases
            // resources before this propagates.
            if (!started.ok) {
                throw new Exception("Failed to start custom prediction kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // The kernel's log tail is attached before cleanup kills the process, and the link
            // failure is turned into a process-died IOException when the kernel has exited.
            e.withLogTail(kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            cleanupResources();
            throw fe;
        } catch (Exception e) {
            cleanupResources();
            throw e;
        }
    }

    /**
     * Each resource is released in its own try so one failure does not stop the others; nulling
     * the fields afterwards makes a later destroy skip the already released resources.
     */
    protected void cleanupResources() {
        try {
            link.close();
        } catch (Exception ex) {
            logger.error("Failed to close custom prediction kernel link", ex);
        }

        try {
            kernel.killWithoutMercy();
        } catch (Exception ex) {
            logger.error("Failed to cleanup custom prediction kernel", ex);
        }

        try {
            kernelWorkDir.close();
        } catch (Exception e) {
            logger.error("Error cleaning kernel work directory", e);
        }

        link = null;
        kernel = null;
        kernelWorkDir = null;
    }

    /**
     * Payload sent over the link for each item: the function arguments plus the API key used for
     * the query, if any.
     */
    static class RFunctionRequest {
        Map<String, Object> params;
        String usedAPIKey;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        PredictionResponse resp = new PredictionResponse();

        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            MultiplePredictionQuery.Item itemToPredict = message.itemsToPredict.get(i);

            // Items flagged before prediction get an ignored result carrying that reason, without
            // a kernel call.
            if (message.prePredictIgnoreReasons.get(i) != null) {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                resp.results.add(item);
                continue ;
            }

            // Numbers become doubles and booleans stay booleans; other primitives become strings,
            // and arrays, objects and JSON null become their JSON text. Example: {"age": 42, "ok":
            // true, "tags": [1,2]} gives 42.0, true and "[1,2]".
            Map<String, Object> arguments = Maps.newHashMap();
            for (Map.Entry<String, JsonElement> e: itemToPredict.features.entrySet()) {
                JsonElement v = e.getValue();
                if (v instanceof JsonPrimitive pv) {
                    if (pv.isNumber()) {
                        arguments.put(e.getKey(), pv.getAsNumber().doubleValue());
                    } else if (pv.isBoolean()) {
                        arguments.put(e.getKey(), pv.getAsBoolean());
                    } else {
                        arguments.put(e.getKey(), pv.getAsString());
                    }
                } else {
                    arguments.put(e.getKey(), v.toString());
                }
            }

            // When SQL column types are known, each table column's value in row i is converted by
            // its type and overwrites the feature; a column with no SQL type keeps an existing
            // feature value, and is otherwise converted with a null type.
            if (!message.columnsSQLTypes.isEmpty()) {
                for (MemColumn memCol : message.table.columnsList) {
                    Integer sqlType = message.columnsSQLTypes.get(memCol.getName());
                    if (sqlType == null && arguments.containsKey(memCol.getName())) {
                        continue;
                    }
                    String value = message.table.rows.get(i).get(memCol);
                    arguments.put(memCol.getName(), EndpointUtils.getSQLValue(value, sqlType));
                }
            }

            RFunctionRequest kernelReq = new RFunctionRequest();
            kernelReq.params = arguments;
            if (message.apiKey != null) {
                // The stored API key goes through the config-key decryption before the R code sees
                // it.
                kernelReq.usedAPIKey = passwordEncryptionService.ensureDecryptedWithConfigKey(message.apiKey.key);
            }

            RFunctionKernel.FunctionResponse kernelRet;
            try {
                logger.debugV("Sending request %s to kernel %s", kernelReq.params, kernel.getId());

                // One blocking round trip per item, so batch time grows with the item count.
                kernelRet = link.execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run prediction");

                logger.debugV("Got response to request %s from kernel %s", kernelReq.params, kernel.getId());
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }

            logger.trace(() -> "Kernel returned " + JSON.log(kernelRet));
            if (!kernelRet.ok) {
                throw new Exception(kernelRet.reason);
            }
            JsonElement ret = kernelRet.resp;
            // Overwritten for every item, so it ends up holding the last item's kernel execution
            // time.
            resp.timing.functionInternal = kernelRet.execTimeUS;

            // A scalar reply is the prediction itself: as a string label for classification,
            // otherwise parsed as a double. Example: "yes" gives label "yes" and 3.5 gives 3.5,
            // while a non-numeric reply for regression throws. A missing reply marks the item as
            // ignored by the model.
            if (ret == null || !ret.isJsonObject()) {
                if (ret != null) {
                    if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
                        PredictionResponse.ClassificationResponseItem classificationItem = new PredictionResponse.ClassificationResponseItem();
                        classificationItem.prediction = ret.getAsString();
                        resp.results.add(classificationItem);
                    } else {
                        PredictionResponse.RegressionResponseItem regressionItem = new PredictionResponse.RegressionResponseItem();
                        regressionItem.prediction = ret.getAsDouble();
                        resp.results.add(regressionItem);
                    }
                } else {
                    PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                    item.ignored = true;
                    item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
                    resp.results.add(item);
                }
            } else {
                // An object reply is read as a complete result item, so the R function can return
                // fields beyond the prediction.
                if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
                    resp.results.add(JSON.parse(ret, PredictionResponse.ClassificationResponseItem.class));
                } else {
                    resp.results.add(JSON.parse(ret, PredictionResponse.RegressionResponseItem.class));
                }
            }
        }
        return resp;
    }

    @Override
    public void destroy() {
        if (link != null) {
            try {
                link.close();
                kernel.killWithoutMercy();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
        }

        if (kernel != null) {
            kernel.killNoWaitNoException(false);
        }

        if (kernelWorkDir != null) {
            kernelWorkDir.close();
        }
    }

    /**
     * Shared by all instances and used for kernel lifecycle and per-request logging.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
