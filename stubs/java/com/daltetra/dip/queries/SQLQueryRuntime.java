// Stand-in for the platform's SQL query runner: runs one parameterized statement on a given connection.
package com.daltetra.dip.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.security.DSSAuthCtx;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL errors do not throw: they roll back the connection's open transaction and are reported in
 * QueryRunResult.errorMessage.
 */
public class SQLQueryRuntime {
    private final QueryParams queryParams;
    private final List<Object> params;
    private final SQLConnectionProvider.SQLConnectionWrapper wrapper;
    private PreparedStatement statement;
    private boolean hasResultSet;
    private String errorMessage;

    public SQLQueryRuntime(QueryParams queryParams, List<Object> params, SQLConnectionProvider.SQLConnectionData connData,
                           SQLConnectionProvider.SQLConnectionWrapper wrapper, DSSAuthCtx authCtx, Object unused) {
        this.queryParams = queryParams;
        this.params = params;
        this.wrapper = wrapper;
    }

    /** Prepares and executes the statement with the parameters bound in order; maxResults > 0 caps the rows. */
    public void init(int maxResults) throws SQLException {
        try {
            statement = wrapper.connection.prepareStatement(queryParams.sql);
            if (maxResults > 0) statement.setMaxRows(maxResults);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i) instanceof Number ? new BigDecimal(params.get(i).toString()) : params.get(i));
            }
            hasResultSet = statement.execute();
        } catch (SQLException e) {
            fail(e);
        }
    }

    /** Rows offset..offset+count of the result set, or the update count of an update. */
    public QueryRunResult getPage(int offset, int count, Object unused) throws SQLException {
        QueryRunResult ret = new QueryRunResult();
        try {
            if (errorMessage == null && !hasResultSet) {
                ret.updatedRows = statement.getUpdateCount();
            } else if (errorMessage == null) {
                ResultSet rs = statement.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    QueryRunResult.ScriptRunResultColumn col = new QueryRunResult.ScriptRunResultColumn();
                    col.name = md.getColumnLabel(c);
                    col.type = md.getColumnTypeName(c);
                    ret.columns.add(col);
                }
                for (long r = 0; r < (long) offset + count && rs.next(); r++) {
                    if (r < offset) continue;
                    String[] row = new String[md.getColumnCount()];
                    for (int c = 0; c < row.length; c++) row[c] = rs.getString(c + 1);
                    ret.rows.add(row);
                }
            }
        } catch (SQLException e) {
            fail(e);
        }
        ret.errorMessage = errorMessage;
        return ret;
    }

    public void close(boolean unused1, boolean unused2) throws SQLException {
        if (statement != null) statement.close();
    }

    private void fail(SQLException e) throws SQLException {
        errorMessage = e.getMessage();
        wrapper.connection.rollback();
    }
}
