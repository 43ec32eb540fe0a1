// Stand-in for the platform's query result page: columns, rows as strings, update count or error message.
package com.daltetra.dip.queries;

import java.util.ArrayList;
import java.util.List;

public class QueryRunResult {
    public static class ScriptRunResultColumn {
        public String name;
        public String type;
    }

    public String errorMessage;
    public List<ScriptRunResultColumn> columns = new ArrayList<>();
    public List<String[]> rows = new ArrayList<>();
    public long updatedRows;
}
