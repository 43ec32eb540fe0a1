// Stand-in for the platform's SQL expression builder: only constants are needed here.
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;

public abstract class ExpressionBuilder {
    public abstract String toSQL(SQLDialect dialect);

    public static class ExpressionBuilderFactory {
        public ExpressionBuilder cst(int value) {
            return new ExpressionBuilder() {
                @Override
                public String toSQL(SQLDialect dialect) {
                    return Integer.toString(value);
                }
            };
        }
    }
}
