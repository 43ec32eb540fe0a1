/*
 * Copies a service generation's bundled dataset resources into tables on the connection named by
 * BUNDLED_CONNECTION, and drops those tables on unload. It tracks which service, resource and
 * generation went to which table in a JSON mapping file. loadServiceGeneration reads the mapping
 * and skips resources already mapped. It streams each remaining resource into a new SQL table
 * through loadToSQL, saves the mapping, then indexes the lookup columns used by endpoint
 * enrichment joins. unloadServiceGeneration drops each mapped table through unloadSQL and unmaps
 * it. init must run first, and the synchronized public methods keep each read, change and write of
 * the mapping to one call at a time per instance.
 */
package com.daltetra.lambda.dataload;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.misc.LambdaCodes;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.sql.Statement;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DataLoadManager {
    /**
     * Both load and unload fetch the connection by this name.
     */
    public static final String BUNDLED_CONNECTION = "___dku_bundled";
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private PasswordEncryptionService cryptoService;

    /**
     * Only readMapping and saveMapping touch this mapping, which is re-read at the start of each
     * public call.
     */
    private CachedJSONFile<LoadedDataMapping> cache;

    @PostConstruct
    public void init() {
        cache = new CachedJSONFile<>(lambdaContext.getFile("loaded-data-mapping.json"), LoadedDataMapping.class);
    }

    /**
     * Only BUNDLED_TOCONNECTION resources are loaded; BUNDLED_INTERNAL throws, and other packaging
     * types fall through the switch untouched. The mapping is saved only after the loop completes,
     * so if a later resource throws, tables loaded earlier in this call are not recorded.
     */
    public synchronized void loadServiceGeneration(String serviceId, String generationId, File serviceGenDir, LambdaServiceConfig config) throws Exception {
        // Collect all indices to add on SQL tables at the end
        ListMultimap<String, String> indices = MultimapBuilder.linkedHashKeys().linkedListValues().build();

        logger.infoV("Loading data resources for %s-%s", serviceId, generationId);
        LoadedDataMapping mapping = readMapping();
        logger.infoV("Existing mapping: %s", JSON.log(mapping));

        DSSConnection conn;
        // A NullPointerException during lookup leaves conn null. The error is raised only once a
        // resource actually needs loading, so a generation with nothing left to load succeeds
        // without the connection.
        try {
            conn = connectionsDAO.getConnection(getAuthCtx(), BUNDLED_CONNECTION);
            if (conn instanceof ConnectionWithEncryptedFields) {
                ((ConnectionWithEncryptedFields) conn).decryptFields(getAuthCtx(), cryptoService);
            }
        } catch (NullPointerException npe) {
            conn = null;
        }

        for (DatasetResource dr : config.datasetResources) {
            switch (dr.packagingType) {
            case BUNDLED_INTERNAL:
                throw new Error("Not implemented yet");
            case BUNDLED_TOCONNECTION:
                // A non-null entry means a table already holds this resource for this generation.
                // Index collection below also runs only for resources loaded in this call.
                LoadedDataMapping.DataGen dg = mapping.getMapped(serviceId, dr.resourceId, generationId);
                if (dg != null) {
                    logger.infoV("Resource %s - %s already loaded for generation %s", serviceId, dr.resourceId, generationId);
                    continue;
                }
                if (conn == null) {
                    throw new CodedException(LambdaCodes.ERR_LAMBDA_NO_BUNDLED_CONNECTION, "No connection for bundled data in the dev server, please contact your administrator");
                }

                if (conn.isProperSQL()) {
                    File dataDir = new File(serviceGenDir, "datasets/" + dr.resourceId);

                    // Dots are replaced with underscores, so service "svc", resource "a.b" and
                    // generation "g1" give "svc_a_b_g1".
                    String destTable = serviceId + "_" + dr.resourceId.replace('.', '_') + "_" + generationId;
                    if (conn instanceof OracleConnection) {
                        // On Oracle, the rewritten identifier is what gets loaded, indexed and
                        // stored in the mapping.
                        destTable = ((OracleConnection) conn).getDialect().makeCompliantIdentifier(destTable, 5, "_");
                    }

                    loadToSQL(getAuthCtx(), dr, dataDir, conn, destTable);

                    // Add index on all lookup columns of enrichment mappings
                    for (LambdaEndpointConfig epc : config.endpoints) {
                        if (epc instanceof PredictionEndpointConfigBase) {
                            for (PredictionFeaturesLeftJoinMapping ljm : ((PredictionEndpointConfigBase) (epc)).enrichMapping) {
                                // Only enrichment mappings that look up this resource contribute,
                                // and each key pair queues its resource-side column for the new
                                // table.
                                if (!dr.resourceId.equals(ljm.lookupResource)) continue;
                                for (PredictionFeaturesLeftJoinMapping.KeyEltMatching kem : ljm.on) {
                                    indices.put(destTable, kem.resourceLookupCol);
                                }
                            }
                        }
                    }

                    // This change lives in memory until saveMapping runs after the loop.
                    mapping.setMapping(serviceId, dr.resourceId, generationId, destTable);
                } else {
                    throw new Error("Non-SQL bundled connection is not handled");
                }
                break;
            }
        }

        logger.infoV("Updating mapping: %s", JSON.log(mapping));
        saveMapping(mapping);

        if (!indices.isEmpty()) {
            // Entries exist only if some resource went through the SQL branch, which requires a
            // non-null, proper-SQL conn.
            assert conn instanceof AbstractSQLConnection;
            logger.infoV("Adding indices for resources of %s-%s", serviceId, generationId);
            AbstractSQLConnection sqlc = (AbstractSQLConnection) conn;
            SQLConnectionProvider.SQLConnectionData connData = sqlc.getConnectionData_NT(getAuthCtx(), null);
            // For these types the method returns after the mapping is saved, leaving the data
            // loaded but unindexed.
            switch (connData.getType()) {
            case VERTICA:
            case TERADATA:
            case GREENPLUM:
                // No indices are created on these databases
                return;
            }

            SQLDialect dialect = connData.getDialect();
            try (SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, getAuthCtx(), null)) {
                try (Statement st = jdbcConn.createStatement()) {
                    // The counter runs across every index in this call, so two columns on table T
                    // yield idx_T_0 and idx_T_1.
                    int i = 0;
                    for (Map.Entry<String,String> index : indices.entries()) {
                        // A failed index is logged and skipped, and the loop goes on to the next
                        // index.
                        try {
                            String indexName = "idx_" + index.getKey();
                            if (dialect instanceof OracleSQLDialect) {
                                indexName = ((OracleSQLDialect) dialect).makeCompliantIdentifier(indexName, "_" + i++);
                            } else {
                                indexName = indexName + "_" + i++;
                            }
                            AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connData.getConnection().getParams().namingRule;
                            // The table is qualified with the catalog and schema from the
                            // connection's naming rule, the same rule unloadSQL uses for DROP
                            // TABLE.
                            st.execute("CREATE INDEX " + dialect.quoteIdentifier(indexName) + " ON " + dialect.getQuotedTableFullName(namingRule.catalog, namingRule.schemaName, index.getKey()) + " (" + dialect.quoteIdentifier(index.getValue()) + ");");
                        } catch (Exception e) {
                            logger.warn("Could not create index for lookup column " + index.getValue() + " on " + index.getKey(), e);
                        }
                    }
                }
                // A single commit covers every index statement of the call.
                jdbcConn.commit();
            }
        }
    }

    /**
     * Drops each table of the generation and then unmaps it. The mapping is saved once at the end,
     * even after a throw, so tables already dropped are unmapped.
     */
    public synchronized void unloadServiceGeneration(String serviceId, String generationId) throws Exception {
        LoadedDataMapping mapping = readMapping();
        try {
            for (LoadedDataMapping.DataGen dg : mapping.getAllForServiceGen(serviceId, generationId)) {
                logger.infoV("Unloading data: %s", JSON.log(dg));
                assert dg.genId.equals(generationId);
                assert dg.serviceId.equals(serviceId);

                // Unlike the load path, this lookup uses getMandatoryConnection, and it is
                // repeated for each mapped entry.
                DSSConnection conn = connectionsDAO.getMandatoryConnection(getAuthCtx(), BUNDLED_CONNECTION);
                if (conn.isProperSQL()) {
                    // The entry is unmapped only after the drop returns, so an entry whose drop
                    // threw stays mapped.
                    unloadSQL((AbstractSQLConnection) conn, dg.tableLike);
                    mapping.unmap(serviceId, dg.resourceId, generationId);
                } else {
                    throw new Error("Bundling to non-SQL is not handled");
                }
            }
        } finally {
            saveMapping(mapping);
        }
    }

    private static DSSAuthCtx getAuthCtx() {
        // Every caller gets a fresh context from newNone.
        return DSSAuthCtx.newNone();
    }

    /**
     * Returns null when the resource has no table for this generation.
     */
    public synchronized LoadedDataMapping.DataGen getMapped(String serviceId, String resourceId, String generationId) throws IOException {
        LoadedDataMapping mapping = readMapping();
        return mapping.getMapped(serviceId, resourceId, generationId);
    }

    private void saveMapping(LoadedDataMapping mapping) throws IOException {
        cache.write(mapping);
    }

    private LoadedDataMapping readMapping() throws IOException {
        return cache.get();
    }

    private void unloadSQL(AbstractSQLConnection conn, String destTable) throws Exception {
        SQLConnectionProvider.SQLConnectionData connData = conn.getConnectionData_NT(getAuthCtx(), null);
        // The connection inside the connection data is decrypted before a JDBC connection is
        // opened with it.
        if (connData.getConnection() instanceof ConnectionWithEncryptedFields) {
            ((ConnectionWithEncryptedFields) connData.getConnection()).decryptFields(getAuthCtx(), cryptoService);
        }
        try (SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, getAuthCtx(), null)) {
            try (Statement st = jdbcConn.createStatement()) {
                AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connData.getConnection().getParams().namingRule;
                // The mapped table is dropped with the same catalog and schema qualification used
                // at load time.
                st.execute("DROP TABLE " + connData.getDialect().getQuotedTableFullName(namingRule.catalog, namingRule.schemaName, destTable));
            }
            // The drop is committed before the wrapper closes.
            jdbcConn.commit();
        }
    }

    private void loadToSQL(AuthCtx authCtx, DatasetResource resource, File resourceDataDir, DSSConnection conn, String destTable) throws Exception {
        logger.infoV("Starting to load resource %s to connection %s, table %s", resource.resourceId, conn.name, destTable);

        // Prepare target dataset
        Dataset targetDataset = Dataset.fromSerialized("XXX.target", resource.dssDataset);
        // Managed-dataset params for this connection type are filled first, and the next line then
        // overrides the table with destTable.
        DatasetHandlerFactory.getMeta(conn.getType()).fillManagedDatasetParams(targetDataset, conn, null);
        targetDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).table = destTable;
        targetDataset.fixupSchemaPerDatasetConstraint(targetDataset.getSchema(), conn);
        // The filled params are written back into resource.dssDataset, so the caller's resource
        // carries the SQL table settings after this call.
        resource.dssDataset.setParams(targetDataset.getParams());

        // Stream to SQL
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        // In OVERWRITE mode the stream replaces any existing content of the target.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, targetDataset, new Partition(null),
                scf, new WarningsContext(), Output.WriteMode.OVERWRITE);
        ProcessorOutput out = streamer.getAsOutput();

        // The source reads the files under resourceDataDir using the target's schema, so the
        // column layouts match.
        Dataset inputDataset = new Dataset().withType("Filesystem").withFullName("XXX.source");
        FilesystemDatasetConfig fdc = new FilesystemDatasetConfig();
        fdc.path = resourceDataDir.getAbsolutePath();
        inputDataset.setParams(fdc);
        inputDataset.setSchema(targetDataset.getSchema());
        inputDataset.setFormatType(resource.bundledFormatType);

        // The format type comes from the resource, but the format params are always the standard
        // tab-separated Excel CSV config.
        inputDataset.setFormatParams(CSVFormatConfig.getStandardTabExcelFormat());

        // Pushes every row from the source files through out on the current thread.
        UniversalSingleThreadPusher.push(authCtx, inputDataset, null, out, scf, srf);

        logger.info("done, closing");
        // Tells the streamer that no rows follow, and runs only after push has returned.
        out.lastRowEmitted();
    }

    /**
     * Shared by every method here, including the index warnings that carry the failing exception.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.dataloadmanager");
}
