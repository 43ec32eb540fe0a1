// Stand-in for the platform's JDBC connection provider: opens connections to the connections of ConnectionsDAO.
package com.daltetra.dip.connections;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLConnectionProvider {
    public static class SQLConnectionData {
        private final AbstractSQLConnection connection;

        public SQLConnectionData(AbstractSQLConnection connection) {
            this.connection = connection;
        }

        public AbstractSQLConnection getConnection() {
            return connection;
        }

        public SQLDialect getDialect() {
            return connection.getDialect();
        }

        public DSSConnection.Type getType() {
            return connection.getType();
        }
    }

    /** One JDBC connection, not in auto-commit mode. */
    public static class SQLConnectionWrapper implements AutoCloseable {
        public final Connection connection;

        public SQLConnectionWrapper(Connection connection) {
            this.connection = connection;
        }

        public Statement createStatement() throws SQLException {
            return connection.createStatement();
        }

        public void commit() throws SQLException {
            connection.commit();
        }

        @Override
        public void close() throws SQLException {
            connection.close();
        }
    }

    public static SQLConnectionData getConnectionData(DSSAuthCtx authCtx, String connectionName) {
        ConnectionsDAO dao = SpringUtils.getInstance().getBean(ConnectionsDAO.class);
        return ((AbstractSQLConnection) dao.getMandatoryConnection(authCtx, connectionName)).getConnectionData_NT(authCtx, null);
    }

    public static SQLConnectionWrapper newConnection(String connectionName, DSSAuthCtx authCtx, Object unused) throws SQLException {
        return newConnection(getConnectionData(authCtx, connectionName), authCtx, unused);
    }

    public static SQLConnectionWrapper newConnection(SQLConnectionData data, DSSAuthCtx authCtx, Object unused) throws SQLException {
        AbstractSQLConnection.Params p = data.getConnection().getParams();
        Connection c = DriverManager.getConnection(p.url, p.user, p.password);
        c.setAutoCommit(false);
        return new SQLConnectionWrapper(c);
    }
}
