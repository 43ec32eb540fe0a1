// Stand-in for the platform's dataset writer: streams rows into the SQL table of a SQL dataset.
package com.daltetra.dip.dataflow.exec.stream;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.warnings.WarningsContext;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ToDatasetStreamer {
    private final Dataset dataset;
    private final StreamColumnFactory columnFactory;

    private ToDatasetStreamer(Dataset dataset, StreamColumnFactory columnFactory) {
        this.dataset = dataset;
        this.columnFactory = columnFactory;
    }

    public static ToDatasetStreamer newWithAutoBucketing(AuthCtx authCtx, Dataset dataset, Partition partition,
            StreamColumnFactory columnFactory, WarningsContext warnings, Output.WriteMode mode) {
        return new ToDatasetStreamer(dataset, columnFactory);
    }

    /**
     * Replaces the dataset's table by an empty one typed from the schema. Rows are inserted with
     * parameters (empty values as NULL) and committed when the last row has been emitted.
     */
    public ProcessorOutput getAsOutput() throws Exception {
        AbstractSQLDatasetHandler.AbstractSQLConfig cfg = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
        SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData(DSSAuthCtx.newNone(), cfg.connection);
        SQLDialect dialect = connData.getDialect();
        String table = dialect.getQuotedTableFullName(cfg.catalog, cfg.schema, cfg.table);
        List<SchemaColumn> columns = dataset.getSchema().columns;
        List<String> defs = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (SchemaColumn c : columns) {
            defs.add(dialect.quoteIdentifier(c.name) + " " + c.type.sqlType);
            marks.add("?");
        }

        SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null);
        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute("CREATE TABLE " + table + " (" + String.join(", ", defs) + ")");
        }
        PreparedStatement insert = conn.connection.prepareStatement("INSERT INTO " + table + " VALUES (" + String.join(", ", marks) + ")");
        return new ProcessorOutput() {
            @Override
            public void emitRow(StreamRowFactory.StreamRow row) throws Exception {
                for (int i = 0; i < columns.size(); i++) {
                    String v = row.get(columnFactory.column(columns.get(i).name));
                    insert.setString(i + 1, v == null || v.isEmpty() ? null : v);
                }
                insert.addBatch();
            }

            @Override
            public void lastRowEmitted() throws Exception {
                try (conn) {
                    insert.executeBatch();
                    insert.close();
                    conn.commit();
                }
            }
        };
    }
}
