/*
 * Joins each row of a message with a table loaded from a lookup resource, through one connection
 * kept open from construction until close(). The constructor finds the table loaded for the
 * service generation, builds a parameterised query with one equality per key column and opens the
 * connection. process() runs that query once for each row that is not ignored and writes the
 * result columns into the row. The table must already be loaded when the step is built.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dataload.LoadedDataMapping;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Left-joins the message's rows with a bundled resource table: each non-ignored row gets the
 * resource's non-key columns from the first matching resource row (nulls when none matches).
 * Holds its own connection to the bundled connection until close().
 */
public class SQLLeftJoinEnrichStep {
    private final PredictionFeaturesLeftJoinMapping mapping;
    private final SQLConnectionProvider.SQLConnectionWrapper conn;
    private final String sql;
    /**
     * Resource columns used as join keys; they are never copied into rows.
     */
    private final Set<String> keyColumns = new HashSet<>();

    public SQLLeftJoinEnrichStep(PredictionFeaturesLeftJoinMapping mapping, ServiceGenContext ctx) throws Exception {
        this.mapping = mapping;
        LoadedDataMapping.DataGen dg = SpringUtils.getInstance().getBean(DataLoadManager.class)
                .getMapped(ctx.getServiceId(), mapping.lookupResource, ctx.getGenerationId());
        // With no loaded mapping for this resource in this generation, building the step fails.
        if (dg == null) {
            throw new IllegalStateException("Resource " + mapping.lookupResource + " is not loaded for " + ctx.getServiceId() + "/" + ctx.getGenerationId());
        }
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData(DSSAuthCtx.newNone(), DataLoadManager.BUNDLED_CONNECTION);
        SQLDialect dialect = connData.getDialect();
        AbstractSQLConnection.SQLManagedDatasetNamingRule rule = connData.getConnection().getParams().namingRule;
        List<String> conds = new ArrayList<>();
        for (PredictionFeaturesLeftJoinMapping.KeyEltMatching kem : mapping.on) {
            conds.add(dialect.quoteIdentifier(kem.resourceLookupCol) + " = ?");
            keyColumns.add(kem.resourceLookupCol);
        }
        // Example: one key matching query column cust to resource column id gives SELECT * FROM
        // <table> WHERE the quoted id = ?, with the row's cust value bound as parameter 1.
        sql = "SELECT * FROM " + dialect.getQuotedTableFullName(rule.catalog, rule.schemaName, dg.tableLike)
                + " WHERE " + String.join(" AND ", conds);
        conn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null);
    }

    public void process(PipelineMessage pm) throws SQLException {
        // One prepared statement is reused for every row of the message.
        try (PreparedStatement ps = conn.connection.prepareStatement(sql)) {
            for (int i = 0; i < pm.table.rows.size(); i++) {
                // Rows already ignored before prediction are neither queried nor changed.
                if (pm.prePredictIgnoreReasons.get(i) != null) continue;
                MemRow row = pm.table.rows.get(i);
                for (int k = 0; k < mapping.on.size(); k++) {
                    // Parameter k+1 takes the query column of key k, in the same order as the
                    // WHERE conditions; getOrCreateColumn adds the column when the table lacks it.
                    ps.setString(k + 1, row.get(pm.table.getOrCreateColumn(mapping.on.get(k).queryColumn)));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    // Only the first matching row is read; when nothing matches, every non-key
                    // column is still written to the row, as null.
                    boolean found = rs.next();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        String name = md.getColumnLabel(c);
                        // SQL types are recorded for every result column, key columns included,
                        // whether or not a row matched.
                        pm.columnsSQLTypes.put(name, md.getColumnType(c));
                        if (keyColumns.contains(name)) continue;
                        String value = found ? rs.getString(c) : null;
                        // H2 gives booleans as "TRUE"/"FALSE"; EndpointUtils takes "true"/"false".
                        row.put(pm.table.getOrCreateColumn(name), value != null && md.getColumnType(c) == Types.BOOLEAN ? value.toLowerCase() : value);
                    }
                }
            }
        }
        // Ends the read transaction.
        conn.commit();
    }

    public void close() {
        try {
            conn.close();
        } catch (SQLException e) {
            logger.warn("Could not close lookup connection", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.enrich");
}
