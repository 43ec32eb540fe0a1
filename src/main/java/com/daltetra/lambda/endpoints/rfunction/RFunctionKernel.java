package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.kernels.AbstractKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.List;

/**
 * R kernel process (stubs/r/functionserver.R) serving R functions and custom R predictions. User code
 * paths go on R_LIBS; impersonate and the cgroup process type are not used by this node.
 */
public class RFunctionKernel extends AbstractKernel {
    private final List<String> userCodePaths;

    public RFunctionKernel(ResponderKernelLink link, ServiceGenContext context, List<String> userCodePaths, File codeEnvFolder,
                           AutoDelete workDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, context, null, codeEnvFolder, workDir, "r-" + context.getServiceId() + "-" + SecretKeyGenerator.generate(6));
        this.userCodePaths = userCodePaths;
    }

    @Override
    protected void configure(ProcessBuilder pb) {
        pb.command(interpreter("Rscript", "Rscript"), new File(stubsFolder("r"), "functionserver.R").getAbsolutePath());
        pb.environment().put("R_LIBS", String.join(File.pathSeparator, userCodePaths));
    }

    public static class StartRequest {
        public final String functionName;
        public final boolean passArgumentsAsList;
        public final String codeFilePath;
        public final List<String> resourceFolderPaths;

        public StartRequest(String functionName, boolean passArgumentsAsList, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            this.passArgumentsAsList = passArgumentsAsList;
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    /** resp is the function's result (null for NULL); execTimeUS is the time spent in it. */
    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        public JsonElement resp;
        public long execTimeUS;
    }
}
