// Stand-in for the platform's Spring MVC controller base: JSON request bodies, error responses and audited calls.
package com.daltetra.common.server;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.server.MalformedRequestException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;

public class DKUControllerBase {
    @Autowired
    private AuditTrailService auditTrailService;

    /** Runs before every handler: a call of a method marked @AuditedCall emits one event with the marker's key/value pairs. */
    @ModelAttribute
    public void auditCall(HttpServletRequest req) {
        Object handler = req.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
        AuditedCall call = handler instanceof HandlerMethod ? ((HandlerMethod) handler).getMethodAnnotation(AuditedCall.class) : null;
        if (call != null) {
            AuditTrailService.EmittableAuditObj event = auditTrailService.emittable("generic", null);
            for (int i = 0; i + 1 < call.value().length; i += 2) {
                event.with(call.value()[i], call.value()[i + 1]);
            }
            event.emit();
        }
    }

    /** The body parsed as JSON; an empty or malformed body is a MalformedRequestException (HTTP 400). */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T ret = getRequestBodyAsOrNull(req, clazz);
        if (ret == null) {
            throw new MalformedRequestException("Empty request body");
        }
        return ret;
    }

    /** Like getRequestBodyAs, but an empty body gives null. */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            T ret = JSON.parse(body, clazz);
            return ret instanceof JsonNull ? null : ret;
        } catch (JsonParseException e) {
            throw new MalformedRequestException("Malformed JSON request body: " + e.getMessage());
        }
    }

    /** Clears status and buffered body, keeping the headers already set. */
    protected void resetResponseButKeepHeaders(HttpServletResponse resp) throws IOException {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : resp.getHeaderNames()) {
            headers.put(name, new ArrayList<>(resp.getHeaders(name)));
        }
        resp.reset();
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            for (String v : h.getValue()) {
                resp.addHeader(h.getKey(), v);
            }
        }
    }

    /** Writes {"errorType": class simple name, "message": message} with the given status. */
    protected void sendErrorFromThrowableNoStack(Throwable t, int status, HttpServletResponse resp) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("errorType", t.getClass().getSimpleName());
        err.addProperty("message", t.getMessage());
        resp.setStatus(status);
        resp.setContentType("application/json; charset=utf-8");
        resp.getWriter().write(JSON.json(err));
    }
}
