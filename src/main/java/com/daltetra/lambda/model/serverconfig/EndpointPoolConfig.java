/*
 * Pool sizes and limits for one endpoint, defaulting to 1, 2, 4 and 8, with a 10000 ms timeout.
 */
package com.daltetra.lambda.model.serverconfig;

public class EndpointPoolConfig {
    public int floor = 1;
    public int cruise = 2;
    public int ceil = 4;
    public int queue = 8;
    /** ms */
    public int timeout = 10000;
}
