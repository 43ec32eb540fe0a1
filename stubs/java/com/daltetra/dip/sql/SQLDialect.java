// Stand-in for the platform's SQL dialect: ANSI identifier quoting (as H2 uses).
package com.daltetra.dip.sql;

import java.util.ArrayList;
import java.util.List;

public class SQLDialect {
    public String quoteIdentifier(String id) {
        return "\"" + id.replace("\"", "\"\"") + "\"";
    }

    /** Quoted catalog.schema.table, leaving out a null or empty catalog or schema. */
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        List<String> parts = new ArrayList<>();
        for (String p : new String[] { catalog, schema }) {
            if (p != null && !p.isEmpty()) parts.add(quoteIdentifier(p));
        }
        parts.add(quoteIdentifier(table));
        return String.join(".", parts);
    }
}
