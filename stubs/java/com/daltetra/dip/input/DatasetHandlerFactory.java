// Stand-in for the platform's dataset handler registry: sets up managed SQL datasets on a connection.
package com.daltetra.dip.input;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;

public class DatasetHandlerFactory {
    /** Handler metadata for datasets stored on a connection type (all types here are SQL). */
    public static class Meta {
        private final DSSConnection.Type type;

        Meta(DSSConnection.Type type) {
            this.type = type;
        }

        /** Makes the dataset a SQL dataset on the connection, placed by the connection's naming rule; the table is left to the caller. */
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection connection, Object unused) {
            AbstractSQLConnection.SQLManagedDatasetNamingRule rule = ((AbstractSQLConnection) connection).getParams().namingRule;
            AbstractSQLDatasetHandler.AbstractSQLConfig cfg = new AbstractSQLDatasetHandler.AbstractSQLConfig();
            cfg.connection = connection.name;
            cfg.catalog = rule.catalog;
            cfg.schema = rule.schemaName;
            dataset.withType(type.name()).setParams(cfg);
        }
    }

    public static Meta getMeta(DSSConnection.Type type) {
        return new Meta(type);
    }
}
