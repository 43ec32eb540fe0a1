// Stand-in for the platform's cluster usage status; this node runs no cluster, so it carries nothing.
package com.daltetra.dip.resourceusage.k8s;

public class KubernetesClusterUsageStatus {
}
