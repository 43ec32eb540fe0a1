// Stand-in for the platform's audit trail: sends every emitted event to the configured targets.
package com.daltetra.dip.security.audit;

import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Targets are built on the first emit, so that a factory with injected fields is ready by then.
 * A target that fails to build is logged and skipped; a target that fails to send only logs.
 */
public class AuditTrailService {
    private static final DKULogger logger = DKULogger.getLogger("dku.audit.service");

    private final List<AuditTrailTargetSettings> settings;
    private final IAuditTrailTargetFactory factory;
    private List<AuditTarget> targets;

    public AuditTrailService(List<AuditTrailTargetSettings> settings, IAuditTrailTargetFactory factory) {
        this.settings = settings == null ? List.of() : settings;
        this.factory = factory;
    }

    private synchronized List<AuditTarget> getTargets() {
        if (targets == null) {
            targets = new ArrayList<>();
            for (AuditTrailTargetSettings s : settings) {
                try {
                    targets.add(factory.build(s));
                } catch (Exception e) {
                    logger.warn("Failed to build audit target " + (s == null ? null : s.type), e);
                }
            }
        }
        return targets;
    }

    public EmittableAuditObj emittable(String topic, String routingKey) {
        AuditObj obj = new AuditObj(topic);
        if (routingKey != null) {
            obj.with("routingKey", routingKey);
        }
        return new EmittableAuditObj(obj);
    }

    public void emit(AuditObj obj) {
        for (AuditTarget target : getTargets()) {
            try {
                target.send(obj.get());
            } catch (Exception e) {
                logger.warn("Failed to send audit event to " + target.getClass().getSimpleName(), e);
            }
        }
    }

    /** An event that knows the service it is emitted through. */
    public class EmittableAuditObj {
        private final AuditObj obj;

        EmittableAuditObj(AuditObj obj) {
            this.obj = obj;
        }

        public EmittableAuditObj with(String key, String value) {
            obj.with(key, value);
            return this;
        }

        public EmittableAuditObj with(String key, JsonElement value) {
            obj.with(key, value);
            return this;
        }

        /** Copies every member of all; null adds nothing. */
        public EmittableAuditObj withAll(JsonObject all) {
            if (all != null) {
                for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                    obj.with(e.getKey(), e.getValue());
                }
            }
            return this;
        }

        public JsonObject get() {
            return obj.get();
        }

        public void emit() {
            AuditTrailService.this.emit(obj);
        }
    }
}
