/*
 * Python kernel used by function endpoints, together with the JSON message shapes exchanged with
 * it. There is a start request/response that names the code file, the resource folders and the
 * function, and a per-call request/response. The kernel runs the module returned by
 * getPythonModule.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class PyFunctionKernel extends AbstractLambdaPythonKernel {


    public PyFunctionKernel(ResponderKernelLink link, ServiceGenContext context, String endpointId, List<String> userCodeImports, File codeEnvFolder, File workDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // The kernel id combines the "pyfunc" prefix, the service id and the endpoint id, so
        // endpoints of one service get distinct ids.
        super(link,context, endpointId, userCodeImports, codeEnvFolder, workDir, impersonate, cGrouppableProcessType, createPythonKernelId("pyfunc", context.getServiceId(), endpointId));
    }

    protected String getPythonModule() {
        return "daltetra.apinode.predict.functionserver";
    }

    public static class StartRequest {
        public final String codeFilePath;
        public final List<String> resourceFolderPaths;
        public final String functionName;

        public StartRequest(String functionName, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            // Stored as an absolute path, so it resolves the same whatever the kernel's working
            // directory is.
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    public static class FunctionRequest {
        public JsonObject params;
        public String usedAPIKey;
        public JsonObject httpRequestMetadata;
    }

    /**
     * When ok is false, reason holds the message and error may carry the Python exception details;
     * execTimeUS is timed inside the kernel, and isRespCustom may be null.
     */
    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        public JsonElement resp;
        public Boolean isRespCustom;
        public long execTimeUS;
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    }
}
