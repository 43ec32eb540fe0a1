/*
 * Base class for API controllers that writes JSON replies with version headers and turns any
 * exception from a handler into an HTTP status and body. Successful replies go through writeJSON,
 * which sets the headers first and then writes either the JSON body or an empty 204. Failures
 * reach resolveException, which logs them and calls sendError. sendError clears the uncommitted
 * response and picks a status through an instanceof chain where the first matching branch wins.
 * Kernel errors raised by the two custom Python exception classes keep their own status code and
 * JSON body.
 */
package com.daltetra.lambda.server;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.EndpointUnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public class LambdaAPIControllerBase extends DKUControllerBase {
    
    /**
     * Writes the body {"ok": true} through writeJSON, so the version headers are set too.
     */
    protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject obj = new JsonObject();
        obj.addProperty("ok", true);
        writeJSON(resp, obj);
    }
    
   /**
    * Read once, when the class is loaded, and sent on every response as the DSS-Version header.
    */
   static final String dssVersion = ApplicationConfigurator.getDSSVersion().product_version;
    
    private static final boolean PRETTY_RESULTS = false;
    
    /**
     * Must run before the status or body is written, because headers cannot be added once the
     * response is committed.
     */
    public static void setHeader(HttpServletResponse resp) {
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-APINode-API-Version", "1");

    }
    
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        // A null payload gives a 204 with no body, but the headers above are still set.
        if (data == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }
    
    /**
     * The message becomes the body of a 400 reply, since sendError maps MalformedRequestException
     * to SC_BAD_REQUEST.
     */
    protected void require(boolean test, String msg) {
        if (!test) {
            throw new MalformedRequestException(msg);
        }
    }

    /**
     * The request body, or a member of it, as clazz; a member of the wrong JSON type is a
     * MalformedRequestException, as a malformed body is.
     */
    protected <T> T parseRequestBodyAs(JsonElement body, Class<T> clazz) {
        // Only JsonParseException is turned into a 400; any other exception from JSON.parse
        // propagates and ends as a 500 unless a branch in sendError matches it.
        try {
            return JSON.parse(body, clazz);
        } catch (JsonParseException e) {
            throw new MalformedRequestException("Malformed JSON request body: " + e.getMessage());
        }
    }
    
    /**
     * Spring routes every Throwable thrown by this controller's handler methods here.
     */
    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        if (e instanceof UnauthorizedException 
                || e instanceof SocketBlockLinkKernelException 
                || e instanceof NonFatalCustomApiException) {
            // Only the message is logged for these, without the stack trace
            logger.errorV("API call '" + req.getRequestURI() + "' failed: %s", e.getLocalizedMessage());
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        }
        
        // A failure while writing the error, such as an IOException on the writer, is logged and
        // swallowed so the handler still returns.
        try {
            sendError(e, resp);
        } catch(Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
        return null; // returned 'null' to indicate we've completely handled the error
    }
    

    private void sendError(Throwable e, HttpServletResponse resp) throws IOException {
        // Once committed, the status and headers can no longer change, so the partial response is
        // left as it is.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            return;
        }
        // Reached only on an uncommitted response, which the check above ensures.
        resetResponseButKeepHeaders(resp);
        
        // Order matters: an exception that is an instance of two listed types gets the status of
        // the earlier branch.
        if (e instanceof NotLoggedInException || e instanceof NotAuthenticatedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_UNAUTHORIZED, resp);
        } else if (e instanceof SecurityException || e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_FORBIDDEN, resp);
        } else if (e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_METHOD_NOT_ALLOWED, resp);
        } else if (e instanceof IllegalArgumentException) {
            // Covers, for example, the "No generation is active" error from LambdaOpenAPIService
            // when it reaches a controller.
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_BAD_REQUEST, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_NOT_FOUND, resp);
        } else if (e instanceof EndpointUnavailableException) {
        	sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_SERVICE_UNAVAILABLE, resp);
        } else if (e instanceof APIError.APIErrorException) {
            // The API error is serialized as-is in the response body
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("application/json");
            // Status 500, with the wrapped APIError serialized by a new Gson instance instead of
            // JSON.json.
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException)e).error));
        } else if (e instanceof ApplicativeException) {
            // Status 400, with an APIError body that carries the exception's message, title, code
            // and payload.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException)e).getTitle();
            ae.code = ((ApplicativeException)e).code;
            ae.payload = ((ApplicativeException)e).payload;
            resp.getWriter().write(JSON.json(ae));

        } else if (e instanceof SocketBlockLinkKernelException || e instanceof NonFatalCustomApiException) {
            // Special error that aims at returning fully-formatted custom HTTP errors, that can
            // potentially be customized by Python API implementations
            SocketBlockLinkInteraction.SocketBlockLinkKernelError error =
                    e instanceof SocketBlockLinkKernelException ? ((SocketBlockLinkKernelException)e).error
                            : ((NonFatalCustomApiException)e).getError();

            // An error whose Python class is not one of the two custom classes, or that has no
            // status code, falls through to a plain 500. Example: class DkuCustomApiException with
            // customHttpStatusCode 429 gives status 429 and the error as JSON.
            if (hasCustomApiExceptionError(error)) {
                // Return error without stack traces
                int statusCode = error.customHttpStatusCode != null ? error.customHttpStatusCode : 500;
                resp.setStatus(statusCode);
                resp.setContentType("application/json");
                String jsonError = JSON.json(error);
                // If JSON.json returns null, an empty body is written with the status already set.
                resp.getWriter().write(jsonError != null ? jsonError : "");
            } else {
                // A kernel error without a custom status, or a NonFatalCustomApiException built
                // with a null error, ends here as a 500.
                sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
            }
        } else {
            sendErrorFromThrowableNoStack(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, resp);
        }
    }
    
    /**
     * Returns true only for a non-null error that has a status code and whose Python class name is
     * one of the two literals; a null class name gives false, because equals is called on the
     * literal.
     */
    private boolean hasCustomApiExceptionError(SocketBlockLinkInteraction.SocketBlockLinkKernelError error)  throws IOException {
        if (error == null || error.customHttpStatusCode == null) {
            return false;
        }
        String errorClassName = error.getPythonExceptionClassName();
        if ("DkuCustomApiException".equals(errorClassName) || "DkuCustomApiExceptionWithRequestedRuntimeKill".equals(errorClassName)) {
            return true;
        }
        return false;
    }
    
    /**
     * Instance-method form of the static writeJSON, with the same headers and the same null-to-204
     * rule.
     */
    protected void writeJSON2(HttpServletResponse resp, Object obj) throws IOException {
        writeJSON(resp, obj);
    }
    

    /**
     * Static, so every controller that extends this base shares this logger.
     */
    static DKULogger logger = DKULogger.getLogger("dku.lambda.api");
    
}
