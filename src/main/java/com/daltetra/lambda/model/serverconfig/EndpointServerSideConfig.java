package com.daltetra.lambda.model.serverconfig;

/** Server-side settings of one endpoint; unset fields keep these defaults. */
public class EndpointServerSideConfig {
    public EndpointPoolConfig pool = new EndpointPoolConfig();
    public SQLConfig sql = new SQLConfig();

    public static class SQLConfig {
        public long connectionsEvictionTimeMS = 60000;
        public long evictionIntervalMS = 30000;
        public int maxPooledConnections = 8;
    }
}
