// Stand-in for the platform's Oracle connection: a SQL connection whose dialect enforces Oracle identifier rules.
package com.daltetra.dip.connections;

import com.daltetra.dip.sql.OracleSQLDialect;

public class OracleConnection extends AbstractSQLConnection {
    @Override
    public OracleSQLDialect getDialect() {
        return new OracleSQLDialect();
    }
}
