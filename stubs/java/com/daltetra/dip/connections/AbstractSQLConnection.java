// Stand-in for the platform's SQL connection: JDBC url and credentials, plus where managed tables go.
package com.daltetra.dip.connections;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLDialect;

/** Generic JDBC connection; the dialect is the ANSI one (double-quoted identifiers). */
public class AbstractSQLConnection extends DSSConnection {
    public static class SQLManagedDatasetNamingRule {
        public String catalog;
        public String schemaName;
    }

    public static class Params {
        public String url;
        public String user;
        public String password;
        public SQLManagedDatasetNamingRule namingRule = new SQLManagedDatasetNamingRule();
    }

    public Params params = new Params();

    public Params getParams() {
        return params;
    }

    public SQLDialect getDialect() {
        return new SQLDialect();
    }

    @Override
    public boolean isProperSQL() {
        return true;
    }

    public SQLConnectionProvider.SQLConnectionData getConnectionData_NT(DSSAuthCtx authCtx, Object unused) {
        return new SQLConnectionProvider.SQLConnectionData(this);
    }
}
