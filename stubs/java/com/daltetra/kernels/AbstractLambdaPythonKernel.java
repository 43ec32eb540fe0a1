// Stand-in for the platform's Python kernel: runs `python -m <module>` with the stand-ins and user code on PYTHONPATH.
package com.daltetra.kernels;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.lambda.ServiceGenContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** impersonate and the cgroup process type are accepted for the callers but not used by this node. */
public abstract class AbstractLambdaPythonKernel extends AbstractKernel {
    private final List<String> userCodeImports;

    public AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext context, String endpointId, List<String> userCodeImports,
                                      File codeEnvFolder, File workDir, boolean impersonate,
                                      GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType, String kernelId) {
        super(link, context, endpointId, codeEnvFolder, workDir, kernelId);
        this.userCodeImports = userCodeImports;
    }

    /** e.g. pyfunc-svc-ep-x7Qa2b: the random suffix tells pooled kernels of one endpoint apart. */
    public static String createPythonKernelId(String type, String serviceId, String endpointId) {
        return type + "-" + serviceId + "-" + endpointId + "-" + SecretKeyGenerator.generate(6);
    }

    protected abstract String getPythonModule();

    @Override
    protected void configure(ProcessBuilder pb) {
        pb.command(interpreter("python", "python3"), "-m", getPythonModule());
        List<String> path = new ArrayList<>();
        path.add(stubsFolder("python"));
        path.addAll(userCodeImports);
        pb.environment().put("PYTHONPATH", String.join(File.pathSeparator, path));
    }
}
