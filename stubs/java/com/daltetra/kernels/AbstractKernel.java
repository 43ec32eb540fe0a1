// Stand-in for the platform's kernel process base: a local interpreter process that talks over a ResponderKernelLink.
package com.daltetra.kernels;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Starts the process with DKU_KERNEL_PORT / DKU_KERNEL_SECRET of its link, keeps the last lines of
 * its merged stdout/stderr, and reports its compute usage at start and at exit.
 */
public abstract class AbstractKernel {
    private static final DKULogger logger = DKULogger.getLogger("dku.kernels");
    private static final int LOG_TAIL_LINES = 100;

    private final ResponderKernelLink link;
    private final ServiceGenContext context;
    private final String endpointId;
    private final File codeEnvFolder;
    private final File workDir;
    private final String id;
    private final ArrayDeque<String> logTail = new ArrayDeque<>();
    private Process process;

    protected AbstractKernel(ResponderKernelLink link, ServiceGenContext context, String endpointId, File codeEnvFolder, File workDir, String id) {
        this.link = link;
        this.context = context;
        this.endpointId = endpointId;
        this.codeEnvFolder = codeEnvFolder;
        this.workDir = workDir;
        this.id = id;
    }

    /** Sets the command of the process, and any environment it needs beyond the link's. */
    protected abstract void configure(ProcessBuilder pb);

    /** The code env's own interpreter (bin/name) if it has one, else the fallback from the PATH. */
    protected String interpreter(String name, String fallback) {
        File f = new File(codeEnvFolder, "bin/" + name);
        return f.canExecute() ? f.getAbsolutePath() : fallback;
    }

    /** A folder of the kernel-side stand-ins: system property apinode.stubs, else ./stubs. */
    protected static String stubsFolder(String sub) {
        return new File(System.getProperty("apinode.stubs", "stubs"), sub).getAbsolutePath();
    }

    public String getId() {
        return id;
    }

    public void start() throws IOException {
        ProcessBuilder pb = new ProcessBuilder().directory(workDir).redirectErrorStream(true);
        pb.environment().put("DKU_KERNEL_PORT", String.valueOf(link.getPort()));
        pb.environment().put("DKU_KERNEL_SECRET", link.getSecret());
        configure(pb);
        logger.infoV("Starting kernel %s: %s", id, pb.command());
        Process p = pb.start();
        process = p;

        ComputeResourceUsage usage = new ComputeResourceUsage();
        usage.id = id;
        usage.type = "LOCAL_PROCESS";
        usage.pid = p.pid();
        usage.startTime = System.currentTimeMillis();
        usage.serviceId = context.getServiceId();
        usage.endpointId = endpointId;
        reporting().reportStart(usage);

        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    logger.debugV("[%s] %s", id, line);
                    synchronized (logTail) {
                        logTail.addLast(line);
                        if (logTail.size() > LOG_TAIL_LINES) logTail.removeFirst();
                    }
                }
            } catch (IOException e) {
                logger.debugV("Stopped reading output of kernel %s: %s", id, e);
            }
            p.onExit().join();
            logger.infoV("Kernel %s exited with code %d", id, p.exitValue());
            usage.endTime = System.currentTimeMillis();
            reporting().reportComplete(usage);
        }, "kernel-" + id);
        reader.setDaemon(true);
        reader.start();
    }

    private static ComputeResourceUsageReportingService reporting() {
        return SpringUtils.getInstance().getBean(ComputeResourceUsageReportingService.class);
    }

    public String getLogTail() {
        synchronized (logTail) {
            return String.join("\n", logTail);
        }
    }

    /** An IOException for a failed exchange, saying the process died if it has (or does within a second). */
    public IOException maybeRethrowAsProcessDied(SocketBlockLinkException e) {
        e.withLogTail(this);
        boolean died;
        try {
            died = process != null && process.waitFor(1, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            died = false;
        }
        return new IOException(died ? "Kernel process " + id + " died with exit code " + process.exitValue() + ": " + e.getMessage() : e.getMessage(), e);
    }

    /** Kills the process and waits for it to end. */
    public void killWithoutMercy() {
        if (process != null) process.destroyForcibly().onExit().join();
    }

    /** Kills the process without waiting; the flag is not used by this node. */
    public void killNoWaitNoException(boolean ignored) {
        if (process != null) process.destroyForcibly();
    }
}
