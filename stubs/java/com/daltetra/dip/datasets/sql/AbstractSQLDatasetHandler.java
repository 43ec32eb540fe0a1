// Stand-in for the platform's SQL dataset handler; only its params class is needed.
package com.daltetra.dip.datasets.sql;

public class AbstractSQLDatasetHandler {
    /** Where a SQL dataset lives: connection name, catalog, schema and table. */
    public static class AbstractSQLConfig {
        public String connection;
        public String catalog;
        public String schema;
        public String table;
    }
}
