/*
 * Base for endpoint handlers: holds the endpoint's config, and after init the service generation
 * context and that endpoint's server-side config. It builds the per-response context and audit
 * events, while subclasses supply the message type, the query type and teardown. init must run
 * before newContext or createEvent, because both read the context it stores. The audit service and
 * lambda context are filled by Spring injection, so they are null unless the instance has been
 * autowired.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {

   protected final C config;

   /**
    * Looked up by endpoint id during init; null before then.
    */
   protected EndpointServerSideConfig serverEndpointConfig;
   protected ServiceGenContext context;

   @Autowired
   protected AuditTrailService auditTrailService;
   @Autowired
   protected LambdaContext lmContext;

   public LambdaEndpointHandler(C config) {
      this.config = config;
   }

   /**
    * Subclasses that override this should call it first, since it is what sets context and
    * serverEndpointConfig.
    */
   public void init(ServiceGenContext context) throws Exception {
      this.context = context;
      serverEndpointConfig = context.getServerEndpointConfig(config.id);
   }

   public abstract void destroy();

   /**
    * Copies the endpoint id plus the current service and generation ids, so a response names the
    * exact deployment that produced it.
    */
   public ResponseElements.Context newContext() {
      ResponseElements.Context c = new ResponseElements.Context();
      c.endpointId = config.id;
      c.serviceId = context.getServiceId();
      c.serviceGeneration = context.getGenerationId();
      return c;
   }

   protected abstract String getMessageType();

   protected abstract String getQueryType();

   /**
    * Key under which logged inputs are stored in the audit event; subclasses may override it to
    * rename the field.
    */
   protected String getInputPropertyName() {
      return "input";
   }

   /**
    * Returns empty when query logging is off, so callers emit only what this hands back. Routing
    * key and extra metadata come from the endpoint's active mapping; timing, API context and error
    * are added only when non-null. Inputs and outputs each have their own config switch, and
    * outputs come through a callback because only the subclass knows their shape.
    */
   protected Optional<AuditTrailService.EmittableAuditObj> createEvent(ServiceManager.RefcountedEndpoint re,
         JsonObject input,
         Consumer<AuditTrailService.EmittableAuditObj> addOutputToEmittableObject,
         Exception error, Object timing, ResponseElements.Context apiContext) {

      LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();

      if (!al.logQueries)
         return Optional.empty();

      AuditTrailService.EmittableAuditObj auditEvent = auditTrailService.emittable("apinode-query", re.getActiveMapping().auditRoutingKey)
            .with("msgType", getMessageType())
            .with("apinodeQueryType", getQueryType())
            .with("serviceId", context.getServiceId())
            .with("endpointId", config.id)
            .with("serviceGenerationId", context.getGenerationId())
            .withAll(re.getActiveMapping().auditMetadata);

      if (timing != null) {
         auditEvent.with("timing", JSON.toJsonObject(timing));
      }
      if (apiContext != null) {
         auditEvent.with("apiContext", JSON.toJsonObject(apiContext));
      }

      if (al.logInputs && input != null) {
         auditEvent.with(getInputPropertyName(), input);
      }

      if (al.logOutputs && addOutputToEmittableObject != null) {
         addOutputToEmittableObject.accept(auditEvent);
      }

      // Only the exception message is recorded, not its type or stack trace.
      if (error != null) {
         auditEvent.with("error", error.getMessage());
      }

      return Optional.of(auditEvent);
   }

}
