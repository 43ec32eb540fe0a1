// Stand-in for the platform's compute usage reporting contract.
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

public interface ComputeResourceUsageReportingService {
    void reportStart(ComputeResourceUsage usage);

    void reportUpdate(ComputeResourceUsage usage);

    void reportComplete(ComputeResourceUsage usage);

    void reportK8SClusterStatus(KubernetesClusterUsageStatus status);
}
