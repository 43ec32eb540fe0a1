// Stand-in for the platform's query parameters: the SQL text to run.
package com.daltetra.dip.queries;

public class QueryParams {
    public String sql;
}
