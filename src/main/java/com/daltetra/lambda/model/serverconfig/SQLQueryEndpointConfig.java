/*
 * SQL endpoint config: a named connection plus a list of queries. Each query carries its input
 * parameter names, a result limit and a post-commit flag.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

public class SQLQueryEndpointConfig extends LambdaEndpointConfig {
    /** Name of a connection of config/connections.json */
    public String connection;
    public List<SQLQueryEndpointQuery> queries = new ArrayList<>();

    public static class SQLQueryEndpointQuery {
        public List<SQLQueryEndpointParam> inputParameters = new ArrayList<>();
        public String query;
        public int maxResults;
        public boolean postCommit;
    }

    public static class SQLQueryEndpointParam {
        public String name;
    }
}
