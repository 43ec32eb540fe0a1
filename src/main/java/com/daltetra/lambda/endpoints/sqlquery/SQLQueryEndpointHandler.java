/*
 * Serves an endpoint that runs a configured list of SQL queries in order on one pooled database
 * connection, binding each query's parameters from fields of the JSON input and collecting
 * columns, rows and update counts per query. The constructor resolves connection data once, init
 * tunes the pool after the base class is set up, and destroy closes the pool. run borrows a
 * connection, executes every query, optionally commits after each one, returns the connection,
 * then builds the API context and, when configured, emits an audit record. The pool's factory
 * opens connections and checks idle ones with a constant select written in the connection's
 * dialect.
 */
package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryEndpointHandler extends LambdaEndpointHandler<SQLQueryEndpointConfig>{
	
	        
	@Autowired
	protected LambdaContext lmContext;
    @Autowired
    private AuditTrailService auditTrailService;
	
    /**
     * Resolved once with a no-auth context; every query runtime and the factory's validation query
     * use it, the latter only for its SQL dialect.
     */
    private final SQLConnectionProvider.SQLConnectionData connData;
    
    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) throws IOException, SQLException {
        super(config);
        // The @Autowired fields are filled by this call; init then asserts that lmContext was set.
        SpringUtils.getInstance().autowire(this);
        connData = SQLConnectionProvider.getConnectionData(DSSAuthCtx.newNone(), config.connection);
    }
    
    @Override
    public final void init(ServiceGenContext context) throws Exception{
    	super.init(context);
    	assert(lmContext != null);    
    	
		// With LIFO off, the longest-idle connection is borrowed first, so use rotates across the
		// pool.
		connectionsPool.setLifo(false);
        // Connections are not checked on borrow or return, only by the periodic idle run enabled
        // below, so a broken connection is dropped only when that run reaches it.
        connectionsPool.setTestOnBorrow(false);
        connectionsPool.setTestOnReturn(false);
        connectionsPool.setTestWhileIdle(true);
        // Once maxPooledConnections are borrowed, borrowObject waits until one is returned instead
        // of failing.
        connectionsPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        connectionsPool.setMinEvictableIdleTimeMillis(serverEndpointConfig.sql.connectionsEvictionTimeMS);
        connectionsPool.setTimeBetweenEvictionRunsMillis(serverEndpointConfig.sql.evictionIntervalMS);	        
        connectionsPool.setMaxActive(serverEndpointConfig.sql.maxPooledConnections);
    }       
    
	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint");
		try {
			connectionsPool.close();
		} catch (Exception e) {
			logger.error("Failed to destroy endpoint", e);
		}		
	}

	public static class QueryResultColumn {
		public String name;
		public String type;
		
		public QueryResultColumn(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
	
	public static class QueryResult {
		public List<QueryResultColumn> columns = new ArrayList<>();
		public List<Object[]> rows = new ArrayList<>();
		public long updatedRows;
	}
	
	public static class QueriesResult {
		public List<QueryResult> results = new ArrayList<>();
		public ResponseElements.Context apiContext;
	}

    /**
     * One request runs all queries on a single borrowed connection and returns one QueryResult per
     * query in config order; any failing query aborts the rest and no partial results are
     * returned.
     */
    public QueriesResult run(JsonObject input, ServiceManager.RefcountedEndpoint re) throws Exception {
        QueriesResult ret = new QueriesResult();
        long startN = System.nanoTime();
        
		// Counted before any work, so failed requests are metered too; the timer below covers
		// borrowing and all queries but not auditing.
		APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
		try (DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
			SQLConnectionProvider.SQLConnectionWrapper wrapper = connectionsPool.borrowObject();
			try {
				for (SQLQueryEndpointConfig.SQLQueryEndpointQuery eq : config.queries) {
					List<Object> paramValues = new ArrayList<>();
					for (SQLQueryEndpointConfig.SQLQueryEndpointParam queryParam: eq.inputParameters) {
						JsonElement value = input.get(queryParam.name);
						// A key missing from the input binds SQL null. For example, params [id,
						// name] with input {"id":5} give [5, null].
						if (value == null) {
							paramValues.add(null);
						} else if (value instanceof JsonPrimitive) {
							JsonPrimitive jp = (JsonPrimitive)value;
							if (jp.isNumber()) {
								paramValues.add(jp.getAsNumber());
							} else if (jp.isBoolean()) {
								paramValues.add(jp.getAsBoolean());
							} else {
								paramValues.add(jp.getAsString());
							}
						} else {
							throw new IllegalArgumentException("Bad value kind for parameter " + queryParam.name);
						}
					}

					QueryParams queryParams = new QueryParams();
					queryParams.sql = eq.query;
					SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, paramValues, connData, wrapper, DSSAuthCtx.newNone(), null);
					logger.info("Run query " + queryParams.sql + "\nwith params " + JSON.json(paramValues));
					try {
						runtime.init(eq.maxResults);
						// Only page 0 is fetched; a maxResults of zero or less means no row limit,
						// as Integer.MAX_VALUE.
						QueryRunResult qrr = runtime.getPage(0, eq.maxResults > 0 ? eq.maxResults : Integer.MAX_VALUE, null);
						// Failures reported in the result rather than thrown are turned into an
						// exception, so the remaining queries are skipped.
						if (qrr.errorMessage != null) {
							throw new SQLException("Query failed: " + qrr.errorMessage);
						}
						QueryResult qr = new QueryResult();
						for (QueryRunResult.ScriptRunResultColumn origColumn : qrr.columns) {
							qr.columns.add(new QueryResultColumn(origColumn.name, origColumn.type));
						}
						// Rows arrive as String arrays and are stored unchanged in the Object[]
						// list.
						for (String[] origRow : qrr.rows) {
							qr.rows.add(origRow);
						}
						qr.updatedRows = qrr.updatedRows;
						ret.results.add(qr);
					} finally {
						// Runs even when the query fails, before the connection is handed back.
						runtime.close(false, false);
					}
					// Without postCommit, no commit is issued here; later queries in the list run
					// on the same connection.
					if (eq.postCommit) {
						logger.debug("Committing as requested by query");
						wrapper.commit();
					}
				}
			} finally {
				// In a finally block so a failed query never keeps a pool slot.
				connectionsPool.returnObject(wrapper);
			}
		}
		
		ret.apiContext = newContext();
		JsonObject timing = new JsonObject();
		// Elapsed time in microseconds: 2,500,000 ns gives 2500.
		timing.addProperty("totalProcessing", (System.nanoTime() - startN) / 1000L);

		// Queries may return data, so audit them when configured
		LambdaServerConfig.AuditLog auditLog = lmContext.getAuditConfig();
		// Audit failures are only logged; the query results are still returned.
		if(auditLog.logQueries) {
			try{
				AuditTrailService.EmittableAuditObj auditObj = auditTrailService.emittable("apinode-query", re.getActiveMapping().auditRoutingKey)
						.with("msgType", "sql-query")
						.with("apinodeQueryType", "sql-query")
						.with("serviceId", context.getServiceId())
						.with("endpointId", config.id)
						.with("serviceGenerationId", context.getGenerationId())
						.with("timing", timing)
						.with("apiContext", JSON.parse(JSON.json(ret.apiContext), JsonObject.class))
						.withAll(re.getActiveMapping().auditMetadata);
				if (auditLog.logInputs) {
					auditObj.with("input", input);
				}
				if (auditLog.logOutputs) {
					auditObj.get().add("results", JSON.toJsonArray(ret.results));
				}
				auditObj.emit();
			}catch (Exception e){
				logger.warn("failed to log queries",e);
			}
		}
        return ret;
    }
    
    @Override
    protected String getMessageType() {
        return "sql-query";
    }

    @Override
    protected String getQueryType() {
        return "sql-query";
    }

    /**
     * Must be declared above connectionsPool: field initializers run in textual order, so the pool
     * would otherwise receive a null factory.
     */
    private final PoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper> connectionFactory = new BasePoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper>() {
        @Override
        public SQLConnectionProvider.SQLConnectionWrapper makeObject() throws Exception {
            logger.info("Creating a new SQL connection");
            // Every new connection is opened with a no-auth context from the endpoint's configured
            // connection.
            return SQLConnectionProvider.newConnection(config.connection, DSSAuthCtx.newNone(), null);
        }

        @Override
        public void activateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Activate SQLServer connection");
        }

        @Override
        public void destroyObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Destroy SQL connection");
            connection.close();
        }

        @Override
        public void passivateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
            logger.debug("Passivate SQL connection");
        }

        @Override 
        public boolean validateObject(SQLConnectionProvider.SQLConnectionWrapper connection) {
        	logger.debug("Validate SQL connection");
        	ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.select(ef.cst(1));    
            // Builds a select of the constant 1 in the target dialect so the probe is valid on
            // that database.
            String sqlQuery = qb.toSQL(SQLQueryEndpointHandler.this.connData.getDialect());
        	try (Statement statement = connection.createStatement()){           
        		statement.execute(sqlQuery);
        		return true;
        	}
        	catch (SQLException e) {
        		logger.info("SQL connection is not functional, dropping it", e);
        		return false;
        	}
        }
    };
        
    private GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper> connectionsPool = new GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper>(connectionFactory);
    
    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");
}
