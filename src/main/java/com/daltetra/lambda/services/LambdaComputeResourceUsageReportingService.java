/*
 * Emits the start, update and end of compute resource usage as audit events. Each report re-reads
 * the audit config and emits nothing when logComputeResourceUsage is false. Every event has the
 * type "compute-resource-usage", a msgType naming the phase and the usage serialized to a JSON
 * object. Kubernetes cluster status reports are ignored.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {

    @Autowired
    AuditTrailService auditTrailService;

    @Autowired protected LambdaContext lmContext;

    @Override
    public void reportStart(ComputeResourceUsage usage) {
        LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();
        // The config is read again on every call, so the flag is checked each time rather than
        // once at startup.
        if (!al.logComputeResourceUsage) return;

        // The phase is told apart only by msgType; the topic and the serialized usage are built
        // the same way in all three reports.
        auditTrailService.emit(
                new AuditObj("compute-resource-usage")
                        .with("msgType", "compute-resource-usage-start")
                        .with("computeResourceUsage", JSON.toJsonObject(usage)));
    }

    @Override
    public void reportUpdate(ComputeResourceUsage usage) {
        LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();
        if (!al.logComputeResourceUsage) return;

        // Same gating and shape as reportStart, with msgType "compute-resource-usage-update".
        auditTrailService.emit(
                new AuditObj("compute-resource-usage")
                        .with("msgType", "compute-resource-usage-update")
                        .with("computeResourceUsage", JSON.toJsonObject(usage)));
    }

    @Override
    public void reportComplete(ComputeResourceUsage usage) {
        LambdaServerConfig.AuditLog al = lmContext.getAuditConfig();
        if (!al.logComputeResourceUsage) return;

        // Same gating and shape as reportStart, with msgType "compute-resource-usage-complete".
        auditTrailService.emit(
                new AuditObj("compute-resource-usage")
                        .with("msgType", "compute-resource-usage-complete")
                        .with("computeResourceUsage", JSON.toJsonObject(usage)));
    }

    /**
     * Cluster status is never emitted, whatever the value of logComputeResourceUsage.
     */
    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus status) {
        // no-op
    }
}
