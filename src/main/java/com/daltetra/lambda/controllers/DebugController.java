/*
 * Serves two GET debug endpoints that write diagnostics straight into the HTTP response: one
 * writes the output of DKUDebugUtils.printAllStacks as text, the other dumps metrics, optionally
 * after a garbage collection. Both call authVerificationService.verifyDebugAccess on the request
 * before producing any output, and both calls are audited under the internal-debug message type.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/*
 * This exposes debugging functionality for the backend 
 */
@Controller
public class DebugController extends LambdaAPIControllerBase {

    private final ApiNodeAuthVerificationService authVerificationService;

    @Autowired
    public DebugController(ApiNodeAuthVerificationService authVerificationService) {
        this.authVerificationService = authVerificationService;
    }

    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/dip/api/debugging/dump-backend-stacks", method = RequestMethod.GET)
    public void getBackendStacks(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authVerificationService.verifyDebugAccess(req);
        // Writes through the response's character writer, so this call does not also use its
        // output stream.
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    /**
     * A missing gc parameter binds to false because the type is a primitive boolean. A missing
     * verbosity falls back to the DEFAULT constant.
     */
    @AuditedCall({ "msgType", "internal-debug" })
    @RequestMapping(value = "/dip/api/debugging/dump-metrics", method = RequestMethod.GET)
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required = false) boolean gc,
                            @RequestParam(required = false, defaultValue = "DEFAULT") DKUDebugUtils.MetricsVerbosity verbosity) throws Exception {
        authVerificationService.verifyDebugAccess(req);
        logger.info("HTTP: requesting metrics dump");
        // This method writes through the output stream instead. Each method uses only one of the
        // two, as a servlet response allows.
        DKUDebugUtils.printMetrics(resp.getOutputStream(), gc, verbosity);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.debug.controller");
}
