// Stand-in for the platform's compute usage record: what ran, where, and from when to when.
package com.daltetra.dip.resourceusage;

public class ComputeResourceUsage {
    public String id;
    public String type;
    public long pid;
    public long startTime;
    public Long endTime;
    public String serviceId;
    public String endpointId;
}
