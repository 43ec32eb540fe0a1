// Stand-in for the platform's SELECT builder: a FROM-less select of expressions.
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryBuilder {
    private final List<ExpressionBuilder> selected = new ArrayList<>();

    public SelectQueryBuilder select(ExpressionBuilder expr) {
        selected.add(expr);
        return this;
    }

    public String toSQL(SQLDialect dialect) {
        List<String> parts = new ArrayList<>();
        for (ExpressionBuilder e : selected) parts.add(e.toSQL(dialect));
        return "SELECT " + String.join(", ", parts);
    }
}
