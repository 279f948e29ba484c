/*
 * Answers one HTTP request by running a single SQL query or stored procedure against the database
 * named in the request and writing the outcome as JSON. handleRequest reads the query, database
 * name, timeout, connection overrides and stored-procedure parameter specs from the request's
 * additional parameters. It loads the connection profile, optionally patches it, and submits
 * fetchData to an executor bounded by the timeout. fetchData opens a connection through
 * getConnection, binds parameters, executes, collects rows and output parameters into a map, and
 * closes everything. Every failure path ends in handleError, which writes an errorMsg JSON body
 * unless the response is already committed.
 */
package com.seldetia.studio.backendlogic.db;

import com.seldetia.composer.storedprocedurehelper.model.CVDBProcParam;
import com.seldetia.studio.backendlogic.BackendLogManager;
import com.seldetia.studio.backendlogic.GVPHttpRequestProcessor;
import com.seldetia.studio.querybuilder.model.CVDBConnProfile;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CVDBBackendHandler {

   
    /**
     * Namespace looked up for pooled connections when the profile's JNDI namespace is blank.
     */
    private static final String JAVA_COMP_ENV = "java:comp/env";
    private static final Logger logger = BackendLogManager.getLogger("dbRequest");
    /**
     * Sent as errorType so the client can tell a timeout from other failures.
     */
    private static final String ERROR_TYPE_TIMEOUT = "timeout";
    private static final String ERROR_TYPE_CONNECTION = "connectionerror";
    
    /**
     * Seconds to wait for the query when db_timeout is absent, blank or not an integer.
     */
    private static final int DEFAULT_TIMEOUT = 20; 

    /**
     * Entry point: parses the request, builds the query and connection profile, runs fetchData
     * with a timeout, then writes either {db_result_columns, db_result, db_outparams} or an error
     * object.
     */
    public static void handleRequest(HttpServletRequest request, HttpServletResponse response, final ServletContext context) {
        logger.info("CVDBBackendHandler.handleRequest() in");
        response.setContentType("application/json;charset=UTF-8");

        JSONObject jobject = null;
        JSONObject state = null;
        Map<String,String> additionalParams = null;
        JSONObject profileOverride = null;
        String rConnString = null;
       
        
        // If parsing fails, the error is written and nothing else runs, so additionalParams is
        // non-null past this block.
        try {
            GVPHttpRequestProcessor processor = new GVPHttpRequestProcessor(request);
   			processor.parseRequest();
    		jobject = processor.getState();
    		additionalParams = processor.getAdditionalParams();

        } catch (Exception e) {
			logger.error(BackendLogManager.printStackTrace(e));
			handleError("Failed to process request", null,e, response);
			return;
		}

        final String sqlquery = additionalParams.get("db_query");
        final String dbName = additionalParams.get("db_name");
        final String dbQueryType = additionalParams.get("db_query_type");
        
        
        // A raw connString takes precedence; ConnPropString is read only when connString is
        // absent, so the two never apply together.
        if ( additionalParams.containsKey("connString") ) {
        	
        	rConnString = additionalParams.get("connString");
        	
        } else if ( additionalParams.containsKey("ConnPropString") ) {
        	
        	try {
        		String tmp = additionalParams.get("ConnPropString");
        		// The first and last characters are stripped before parsing, so a wrapped value
        		// such as 'X{"port":"1521"}X' parses as {"port":"1521"}; a value shorter than two
        		// characters throws IndexOutOfBoundsException and leaves no override.
        		profileOverride = new JSONObject(tmp.substring(1, tmp.length()-1));
        		logger.info("Override details");
        		logger.info(profileOverride.keySet().toString());
        		
        	} catch (JSONException | IndexOutOfBoundsException e) {
        		profileOverride = null;
        		logger.error(BackendLogManager.printStackTrace(e));
    		}
        	
        }
        	
        String appStatestr = additionalParams.get("AppStateString");
        logger.debug("AppStateString: " + appStatestr);

        List<CVDBProcParam> parameters = new ArrayList<CVDBProcParam>();
        // Parameter specs are read only for stored procedures; for any other query type the list
        // stays empty, which later yields an empty output-parameter map.
        if (dbQueryType != null && dbQueryType.equalsIgnoreCase("StoredProcedure") ) {
        	String spparamliststr = additionalParams.get("sp_param_list");
            logger.debug("sp_param_list: " + spparamliststr);
            // sp_param_list is space-separated, so "a b" yields names a and b; empty tokens from
            // repeated spaces are skipped below.
            String[] spparamlist = spparamliststr != null ? spparamliststr.split(" ") : new String[0];
           
            String paramName = "";
            for (String param: spparamlist) {
               	if(param != null && param.trim().length() > 0) {
               		String paramValueStr = additionalParams.get("sp_param_" + param);
               		
               		// Each sp_param_<name> value is "<paramType>$$<sqlType>" with an optional
               		// "$$<value>"; "$" is escaped because split takes a regex.
               		String paramVals[] = paramValueStr != null ? paramValueStr.split("\\$\\$") : new String[0];
               		// both the parameter type and the SQL type are needed
               		if ( paramVals.length >=2 ) {
               			CVDBProcParam p = new CVDBProcParam(param, CVDBProcParam.getParameterType(paramVals[0]), CVDBProcParam.getSQLType(paramVals[1]));
                   		// A third segment is the parameter value; list order here fixes the bind
                   		// position in fetchData.
                   		if ( paramVals.length > 2 )
                   			p.setParameterValue(paramVals[2]);
                   		
                   		parameters.add(p);
                   		logger.info("Constructed - " + p.toString());
               		}
               	}
            }
       	
        }
        
        String dbtimeoutstr = additionalParams.get("db_timeout");
        int timeout = DEFAULT_TIMEOUT;
         
        // A non-numeric value leaves the 20-second default; -1 means wait without limit.
        if( dbtimeoutstr != null && dbtimeoutstr.trim().length() > 0) {
        	try {
        		timeout = Integer.parseInt(dbtimeoutstr);
        	} catch(NumberFormatException e) {
        		
        	}
        }
        
        Future<HashMap<String, Object>> future = null;
        // Final copy so the anonymous Callable below can capture it.
        final String connString = rConnString;
        try {
        	final String dbqueryStr= getQuery(sqlquery, dbQueryType, appStatestr, context);
            logger.info("dbQuery: " + dbqueryStr);
           
            CVDBConnProfileReader connprofilereader = new CVDBConnProfileReader(dbName, context);
            connprofilereader.readFile();
            final CVDBConnProfile connprofile = connprofilereader.getConnProfile();
        	
	        // Profile overrides are applied only when no raw connection string was given, since a
	        // raw string bypasses the profile's URL and credentials.
	        if ( rConnString ==null)
	        	 overrideValues(connprofile, profileOverride);
	        
	        // Each app-state value is stored as its string form, e.g. 5 becomes "5"; fetchData
	        // resolves IN and INOUT values from this map.
	        final Map<String, String> appStateMap = new HashMap<String,String>();
            
	        if (jobject != null) {
                Iterator<?> itr = jobject.keys();
                String key = "";
                logger.info("App State::");
                while (itr.hasNext()) {
                    key = (String) itr.next();
                    appStateMap.put(key, jobject.get(key) + "");
                    logger.info("\t" + key + ":" + appStateMap.get(key));
                }
	           
	        }
	        
			HashMap<String, Object> dataMap = null;

			try {

				Callable<HashMap<String, Object>> queryCallable = new Callable<HashMap<String, Object>>() {

					@Override
					public HashMap<String, Object> call() throws Exception {
						return fetchData(response, connprofile, dbqueryStr,
								dbQueryType, parameters, appStateMap, connString);
					}
				};
				
				// The executor is shared through the servlet context; when it is absent, a new
				// cached pool is created for this request.
				ExecutorService executor = (ExecutorService) context.getAttribute("COMPOSER_EXECUTOR");
				
				logger.trace("Got executor service from ServletContext - " + executor );
				
				if (executor == null){
					executor = Executors.newCachedThreadPool();
				}
					
				logger.trace("Before DB call, timeout = " + timeout);
				future = executor.submit(queryCallable);
				// future.get with a limit throws TimeoutException after the given seconds; -1
				// blocks until the query finishes.
				if (timeout != -1) {
					dataMap = future.get(timeout, TimeUnit.SECONDS);
				} else {
					dataMap = future.get();
				}
					
			} catch (InterruptedException e) {
				// a query that ran and failed (ExecutionException) is not run again; that is handled below
				logger.error("********* Asychronous execution failed, triggerring the Synchronous execution ***********" + e.getMessage());
				// On interruption the same query runs again on the current thread; its failure is
				// rethrown to the outer catches.
				try {
					dataMap  = fetchData(response, connprofile, dbqueryStr, dbQueryType, parameters, appStateMap, connString);
				} catch(Exception e1) {
					logger.error("********* Synchronous Execution also Failed ***********" + e.getMessage());
					throw e1;
				}
			}
			logger.trace("DB call completed");
			// dataMap is null when fetchData returned early after its thread was interrupted, and
			// then no body is written here.
			if (dataMap != null) {
				List<String> columnLabels = (List<String>) dataMap.get("ResultSetTableHeader");
				List<List<String>> resultSetResults = (List<List<String>>) dataMap.get("ResultSetTable");
				Map<String, String> outputParameters = (Map<String, String>) dataMap.get("OutputParameters");
			
				JSONObject rObj = new JSONObject();
				rObj.put("db_result_columns", columnLabels);
				rObj.put("db_result", resultSetResults);
				
				// db_outparams is added only when some OUT, INOUT or return parameter was read, so
				// plain queries omit it.
				if(outputParameters != null && outputParameters.size() >0 ) {
					rObj.put("db_outparams", outputParameters);
				}
		
		        String jsonString = rObj.toString();
		        logger.info("jsonString: " + jsonString);
		        
		        // The check avoids writing after another writer has already committed the
		        // response.
		        if(!response.isCommitted()){
		        response.getWriter().print(jsonString);
		        response.flushBuffer();
		        }
            }

        } catch (SQLException e) {
            // Reached from the synchronous path or query building; the asynchronous path delivers
            // SQLException wrapped in ExecutionException.
            logger.error(BackendLogManager.printStackTrace(e));
			handleError("Database error occurred: ", null,e, response);
	
        }catch (TimeoutException e) {
            logger.trace("DB call timed out");
            logger.error(BackendLogManager.printStackTrace(e));

            // cancel(true) interrupts the worker thread, which fetchData notices between rows and
            // stops reading.
            if ( future!= null && !future.cancel(true))
            	logger.warn("Failed to cancel thread after timeout");
            
            handleError("The query timed out: ", ERROR_TYPE_TIMEOUT,e, response);
        } catch (ExecutionException e) {
            logger.error(BackendLogManager.printStackTrace(e));
            // The callable's real exception is the cause; SQL and connection failures are
            // unwrapped so the client sees the same messages as on the synchronous path.
            if(e.getCause() instanceof SQLException) {
            	handleError("Database error occured: ", null,(SQLException) e.getCause(), response);
            } else if(e.getCause() instanceof CVDBBackendConnectionException) {
            	handleError("Database connection failed", ERROR_TYPE_CONNECTION, ((CVDBBackendConnectionException)e.getCause()).getCause() , response);
            } else
            	handleError("Unknown error occured: ", null,e,response);
            
        } catch (CVDBBackendConnectionException e) {
            // The wrapper's cause, not the wrapper, is reported so the message carries the driver
            // or naming error text.
            logger.error(BackendLogManager.printStackTrace(e));
            handleError("Database connection failed", ERROR_TYPE_CONNECTION, e.getCause(), response);
        } catch (Exception e) {
            logger.error(BackendLogManager.printStackTrace(e));
            handleError("Unknown error occurred: ", null,e,response);
        } 

        logger.info("CVDBBackendHandler.handleRequest() out");
    }
	
	/**
	 * Returns a connection either from a JNDI DataSource (pooled profile) or from DriverManager,
	 * wrapping any failure in CVDBBackendConnectionException; returns null for non-pooled profile
	 * types other than ORACLE and MSSQL when no raw string is given.
	 */
	private static Connection getConnection(HttpServletResponse response,CVDBConnProfile connProfile, String rConnString) throws CVDBBackendConnectionException {
		logger.info("CVDBBackendHandler.getConnection() in");

		String dbUrl = connProfile.getJDBCURL();
		String dbUser = connProfile.getUsername();
		String dbPassword = connProfile.getPassword();
		String dbDriverClass = connProfile.getDriverClass();
		String jndiNamespace =connProfile.getJNDINamespace();
		
		boolean isPooled = connProfile.isPooled();
		logger.info("isPooled: " + isPooled);

	    try {
	    	
	    	
	    	// A pooled profile ignores rConnString and the URL and credentials; only the namespace
	    	// and data source name are used.
	    	if (isPooled) {
	    		
	    		String dataSourceName = connProfile.getDataSourceName();
		    	Context initCtx = new InitialContext();
		    	
		    	logger.info("CVDBBackendHandler - jndiNamespace: " + jndiNamespace );
		    	
		    	if(jndiNamespace.trim().length() <=0 ){
		    		jndiNamespace=JAVA_COMP_ENV;
		    	}
		    	
		    	// Two-step lookup: the namespace context first, then the data source name inside
		    	// it.
		    	Context ctx = (Context) initCtx.lookup(jndiNamespace);
		    	
		    	DataSource dataSource = (DataSource) ctx.lookup(dataSourceName);
		    	logger.info("CVDBBackendHandler.getConnection() out");	
		    	return dataSource.getConnection();
	    	
	    	}else {
	    		
    	    // The profile's driver class is loaded even when a raw connection string is used, so
    	    // it must still name a loadable class.
    	    Class.forName(dbDriverClass);
        	logger.info("CVDBBackendHandler.getConnection() out");	
        	
        	
        	if ( rConnString != null ) {
        		// The regex masks the value after "password=" up to the next ; or &, e.g.
        		// "host;password=abc;db=x" logs as "host;password=****;db=x".
        		logger.info("using user specified url : " + rConnString.replaceAll("(?i)(password=)[^;&]*", "$1****"));
				return DriverManager.getConnection(rConnString);
        	}
					
            Connection conn;
			logger.debug("dbUrl: " + dbUrl.replaceAll("(?i)(password=)[^;&]*", "$1****") + ", dbUser: " + dbUser + ", dbPassword: ****" + ", dbDriverClass: " + dbDriverClass);
            // Only ORACLE and MSSQL are built from the profile's URL; ORACLE passes credentials
            // and SSL settings as Properties, MSSQL passes user and password directly.
            switch(connProfile.getType()) {
	            case ORACLE:
	            		Properties connProps = new Properties();
	            		connProps.put("user", dbUser);
	    	        	connProps.put("password", dbPassword);
	    	        	
	    	        	//Adding SSL support for Oracle
	    	        	if (connProfile.isSecured())
	    	        	{
	    	        		// A profile that trusts the certificate sets a fixed cipher-suite list
	    	        		// instead of trust-store properties.
	    	        		if (connProfile.isTrustCer())
	    	        		{
	    	        			connProps.setProperty("oracle.net.ssl_cipher_suites", "(SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, SSL_DH_anon_WITH_RC4_128_MD5,SSL_DH_anon_WITH_DES_CBC_SHA)");
	    	        		}
	    	        		else
	    	        		{
	    	        			connProps.put("javax.net.ssl.trustStore", connProfile.getTrustStore());
	    	        			connProps.put("javax.net.ssl.trustStoreType", connProfile.getTrustStoreType());
	    	        			connProps.put("javax.net.ssl.trustStorePassword", connProfile.getTrustStorePassword());
	    	        		}
	    	        		// Server DN matching is requested only when the profile asks the
	    	        		// certificate subject to match.
	    	        		if (connProfile.isMatchCrtSubject())
	    	        			connProps.put("oracle.net.ssl_server_dn_match", "yes");
	    	        	}
	    	        	
	            		// Custom JDBC parameters are added last, so a key such as user or password
	            		// replaces the value set above.
	            		if (!connProfile.getCustomParametersJDBCMap().isEmpty()) {
	            			logger.info("oracle ");
				          Map<String, String> map = connProfile.getCustomParametersJDBCMap();
				          Set allKeys = map.keySet();
				          for (Iterator iterator = allKeys.iterator(); iterator.hasNext();) {
				        	  String key = (String) iterator.next();
				        	  logger.info("adding custom : " + key);
				        	  connProps.put(key, map.get(key));
				          }
	            		}					          
	            		
	            		conn = DriverManager.getConnection(dbUrl,connProps);
	        	       	break;
	            case MSSQL:
	            		conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
	            		break;
	           	default:
	                return null;
            }
            return conn;
           }
        } catch (Exception e) {
            // Both naming failures and SQL failures are wrapped so callers can report them as
            // connection errors.
            logger.error(BackendLogManager.printStackTrace(e));
            /* This exception can be a "instanceof SQLException" or can be a exception due to name look up */
            throw new CVDBBackendConnectionException(e);
        }
    }
	
	
	/**
	 * Marks failures to obtain a connection, letting handleRequest report them with errorType
	 * connectionerror instead of as query errors.
	 */
	private static class CVDBBackendConnectionException extends Exception {

		private static final long serialVersionUID = 1L;

		public CVDBBackendConnectionException(Throwable e) {
			super(e);
		}

	}

	
	/**
	 * Delegates to CVDBQueryReader, built from the raw query, its type, the servlet context and
	 * the app-state string.
	 */
	private static String getQuery(String db_query, String db_query_type,
			String appStatestr, ServletContext context) throws Exception {
			CVDBQueryReader queryreader = new CVDBQueryReader(db_query,db_query_type,context,appStatestr);
		return queryreader.getQuery();
	}
	
	
	/**
	 * Writes {"errorMsg": errorMsg + " " + cause message} with errorType when non-null, then
	 * flushes; does nothing once the response is committed.
	 */
	private static void handleError(String errorMsg, String errorType, Throwable e, HttpServletResponse response) {
		logger.info("CVDBBackendHandler.handleError() in");
		
		if ( response.isCommitted() ) {
			logger.trace("Response already committed, skipping error message.");
			return;
		}
		
        try {
            try {
                // The message is the caller's prefix plus the throwable's message, e.g. "The query
                // timed out:  null" when the exception has no message.
                JSONObject jobject = new JSONObject();
                jobject.put("errorMsg", errorMsg + " " + e.getMessage());
                if ( errorType != null )
                	jobject.put("errorType", errorType);
                
                logger.debug("json: " + jobject.toString());
                response.getWriter().print(jobject.toString());
                          
            } catch (JSONException e1) {
                // A literal fallback body is sent if the JSON object cannot be built.
                logger.error("{errorMsg:'Server error'}");
                response.getWriter().print("{errorMsg:'Server error'}");
            } finally {
                // Flushing in finally commits the response on both the normal and fallback paths.
                response.flushBuffer();
            }
        } catch (IOException e1) {
            logger.error("CVDBBackendHandler failed");
            logger.error(BackendLogManager.printStackTrace(e1));
        }
        logger.info("CVDBBackendHandler.handleError() out");
	}
	
	
	/**
	 * Copies known keys from the override JSON onto the profile, then merges customParameters into
	 * its JDBC parameter map; a null override leaves the profile unchanged.
	 */
	private static void overrideValues(CVDBConnProfile connProfile, JSONObject profileOverride) {
		
		if(profileOverride == null) return;
	
		JSONObject customparams = null;
		logger.info(profileOverride.keySet().toString());
		
		// All scalar keys share one try, so a JSONException on one key skips the keys after it
		// while keeping those already applied.
		try {
			if(profileOverride.has("database")) {
				connProfile.setDatabase(profileOverride.getString("database"));
			}
			
			if(profileOverride.has("hostname")) {
				connProfile.setHostname(profileOverride.getString("hostname"));
			}
			
			if(profileOverride.has("port")) {
				connProfile.setPort(profileOverride.getString("port"));
			}
			
			if(profileOverride.has("username")) {
				connProfile.setUsername(profileOverride.getString("username"));
			}
			
			if(profileOverride.has("password")) {
				connProfile.setPassword(profileOverride.getString("password"));	
			}
			
			if(profileOverride.has("trustStoreLocation")) {
				connProfile.setTrustStore(profileOverride.getString("trustStoreLocation"));	
			}
			
			if(profileOverride.has("trustStorePassword")) {
				connProfile.setTrustStorePassword(profileOverride.getString("trustStorePassword"));	
			}
			
			if(profileOverride.has("hostnameInCertificate")) {
				connProfile.setHostNameInCrt(profileOverride.getString("hostnameInCertificate"));	
			}
			
			if(profileOverride.has("jndinamepsace")) {
				connProfile.setJNDINamespace(profileOverride.getString("jndinamepsace"));	
			}
			
		
		}catch(JSONException e)  {
			logger.error("Overriding runtime connection properties failed");
			logger.error(BackendLogManager.printStackTrace(e));
		}
		
		// getJSONObject throws when customParameters is missing or not an object; that is logged
		// and the method returns with only scalar overrides applied.
		try {
			 customparams = profileOverride.getJSONObject("customParameters");
		} catch(JSONException e) {
			logger.error("Overriding runtime connection properties custom parameters failed");
			logger.error(BackendLogManager.printStackTrace(e));
			customparams = null;
		}
		
		if(customparams == null) {
			return;
		}
		
		@SuppressWarnings("rawtypes")
		Iterator it = customparams.keys();
        String key = "";
        
        // Entries are merged into the profile's existing map, so profile parameters not named in
        // the override remain.
        Map<String, String> cMap = connProfile.getCustomParametersJDBCMap();
        
        while (it.hasNext()) {
        	try {
        		key = (String) it.next();
	        	// A failure on one key skips only that key; the loop continues with the rest.
	        	cMap.put(key,customparams.getString(key));
               
        	} catch (JSONException e) {
        		logger.error("Overriding runtime connection properties custom parameters failed");
    			logger.error(BackendLogManager.printStackTrace(e));
    		}
        
            
        }
        connProfile.setCustomParametersJDBCMap(cMap);
		
		
	}


	/**
	 * Runs the query on one connection and returns a map with ResultSetTableHeader, ResultSetTable
	 * and OutputParameters; returns null if interrupted while reading rows, and always closes the
	 * result set, statement and connection.
	 */
	private static HashMap<String, Object> fetchData(HttpServletResponse response,
			CVDBConnProfile connProfile, final String dbquery, final String dbQueryType, final List<CVDBProcParam> parameters, final Map<String, String> appStateMap, String connString) 
			throws CVDBBackendConnectionException, SQLException {

		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
	
		 try {
			 logger.info("CVDBBackendHandler queryCallable.call() in");
	         
			 // getConnection returns null for unsupported profile types, in which case no
			 // statement is prepared.
			 conn = getConnection(response, connProfile, connString);
	         
			 if (conn != null) {
	        	 stmt = conn.prepareCall(dbquery);
	         }
	         
			 HashMap<String, Object> res  = new HashMap<String, Object>();
	        
	         // Binding happens only for stored procedures; other queries execute with no
	         // parameters set.
	         if (dbQueryType != null && dbQueryType.equalsIgnoreCase("StoredProcedure") ) { 
	         	
	         	// With a return parameter, placeholder 1 is reserved for it, so other parameters
	         	// shift by one until the return parameter is reached.
	         	boolean returnValueExists = false;
	         	for (int i = 0; i< parameters.size(); i++){
	         		if (parameters.get(i).getParameterType()==DatabaseMetaData.procedureColumnReturn){
	         			returnValueExists = true;
	         		}
	         	}
	         	int parameterCountOffset = 0;
	         	if (returnValueExists){
	         		parameterCountOffset = 1;
	         	}
	         	logger.info("indexOffset: " + parameterCountOffset);
	             // Example: [IN a, RETURN r] binds a at index 2 and registers r at 1; [RETURN r,
	             // IN a] registers r at 1, resets the offset, and binds a at index 2 as its list
	             // position.
	             for(int i=1;i<=parameters.size();i++) {
		           	CVDBProcParam p = parameters.get(i-1);
		           	switch(p.getParameterType()) {
		           	case DatabaseMetaData.procedureColumnIn:
		           		logger.info("DatabaseMetaData.procedureColumnIn");
		           		
		           		Object value = p.getParameterValueObject(appStateMap);
		           		if(value != null) {
		           			stmt.setObject((i+parameterCountOffset), value);
		           		} else {
		           			stmt.setNull(i + parameterCountOffset, p.getDataType());
		           		}
		           		break;
		           	case DatabaseMetaData.procedureColumnReturn:
	           			logger.info("DatabaseMetaData.procedureColumnReturn");
	           			// The return value is always placeholder 1, whatever its position in the
	           			// list.
	           			stmt.registerOutParameter(1, p.getDataType());
		           		// Parameters after the return entry already count it in their list
		           		// position, so the shift is dropped.
		           		parameterCountOffset = 0;
		           		break;
		           	case DatabaseMetaData.procedureColumnInOut:
		           		logger.info("DatabaseMetaData.procedureColumnInOut");
		           		value = p.getParameterValueObject(appStateMap);
		           		if(value != null) {
		           			stmt.setObject((i+parameterCountOffset), value);
		           		} else {
		           			stmt.setNull(i + parameterCountOffset, p.getDataType());
		           		}
		           		stmt.registerOutParameter((i + parameterCountOffset), p.getDataType());
		           		break;
		           	case DatabaseMetaData.procedureColumnOut:
		           		logger.info("DatabaseMetaData.procedureColumnOut");
		           		stmt.registerOutParameter((i + parameterCountOffset), p.getDataType());
		           		break;
		           	default:
		           		logger.info("default");
		           	}
	           	}
	            // The fetch size is set only on the stored-procedure path.
	            stmt.setFetchSize(50);
	        }
            
            // When the first result is an update count, getMoreResults is called until a result
            // set becomes current or getUpdateCount reports -1, meaning no results remain.
            if (!stmt.execute()) {
            	
                while (!stmt.getMoreResults() && (stmt.getUpdateCount() != -1)) {
                    // there are more results
                }
            }
            
            
            // rs is null when the statement produced no result set, and then the row lists stay
            // empty.
            rs = stmt.getResultSet();
            
       
            logger.info("Optimized Logic for Query execution!");
            	
            	List<List<String>> resultSetResults = new ArrayList<List<String>>();
                List<String> row = null;
                List<String> columnLabels = new ArrayList<String>();
            	boolean resultSetExists = false;
            	
   				// Rows and labels are collected only when the current result set has at least one
   				// column.
   				if(rs != null){
   					ResultSetMetaData metaDataRS = rs.getMetaData();
   					if(metaDataRS.getColumnCount() > 0){
   						resultSetExists = true;
   						logger.info("resultSetExists");
   					}
   				}
            	
                if(resultSetExists){
	            	// Column labels come from the statement's metadata and are read in order from
	            	// 1 to columnCount.
	            	ResultSetMetaData resultsetMetadata = stmt.getMetaData();
	                int columnCount = resultsetMetadata.getColumnCount();
	                
	                for (int i = 1; i <= columnCount; i++) {
	                    columnLabels.add(resultsetMetadata.getColumnLabel(i));
	                    logger.info("columnLabels.add('"+resultsetMetadata.getColumnLabel(i)+"')");
	                }
	                
	                if (rs != null) {
	                    while (rs.next()) {
	                    	
	                    	// Thread.interrupted clears the flag; an interrupt from cancel after a
	                    	// timeout ends reading and returns null.
	                    	if(Thread.interrupted()) {
	                    		logger.trace("Thread interrupted, returning");
	                    		return null;
	                    	}
	                    	
	                        row = new ArrayList<String>();
	                        
	                        for (int i = 0; i < columnCount; i++) {

	                         // Every column is read as a string, so SQL NULL appears as a null
	                         // entry in the row.
	                         String colValue=  rs.getString(i + 1);
	                            
	                            row.add(colValue);
	                        }
	                        resultSetResults.add(row);
	                    }
	                }
   				}
            
          // Output values are read after the result set is consumed, using the same offset rule as
          // binding.
          HashMap<String, String> outputParameterValuesMap= new HashMap<String, String>();
           String returnValue = null;
            
           boolean returnValueExists = false;
         	for (int i = 0; i< parameters.size(); i++){
         		if (parameters.get(i).getParameterType()==DatabaseMetaData.procedureColumnReturn){
         			returnValueExists = true;
         			logger.info("returnValueExists");
         		}
         	}
         	int parameterCountOffset = 0;
         	if (returnValueExists){
         		parameterCountOffset = 1;
         	}
        	  
           // Only INOUT, OUT and return entries are read; IN and unknown types leave outParamValue
           // null and add nothing.
           for(int i=1;i<=parameters.size();i++) {
      			 CVDBProcParam p = parameters.get(i-1);
      			 String outParamValue = null;
      			 switch(p.getParameterType()) {
      			 case DatabaseMetaData.procedureColumnInOut:
      			 case DatabaseMetaData.procedureColumnOut:
      				 logger.info("DatabaseMetaData.procedureColumnOut");
      				 // Concatenating with "" turns a null result into the string "null", so
      				 // outParamValue is never null here and replaces the "NULL" placeholder below.
      				 outParamValue = stmt.getObject((i + parameterCountOffset))+"";
      				 outputParameterValuesMap.put(p.getParameterName(), "NULL");
      				 break;
      			 case DatabaseMetaData.procedureColumnReturn:
      				logger.info("DatabaseMetaData.procedureColumnReturn");
      				// The return value is read from placeholder 1, matching its registration.
      				outParamValue = stmt.getObject(1)+"";
           			outputParameterValuesMap.put(p.getParameterName(), "NULL");
           			
      				// Same reset as during binding, so later parameters are read at their list
      				// position.
      				parameterCountOffset = 0;
      				
      			 	break;
          		 default:
         			 logger.info("default");
      			 }
      			 
      			 if(outParamValue != null)
      				outputParameterValuesMap.put(p.getParameterName(), outParamValue);
      			 }
           
           // Keys must match those handleRequest reads: ResultSetTableHeader, ResultSetTable and
           // OutputParameters.
           res.put("ResultSetTableHeader", columnLabels);
            res.put("ResultSetTable", resultSetResults);
            res.put("OutputParameters", outputParameterValuesMap);	
            
            logger.debug("Result Data::"+ res.toString());
             logger.info("CVDBBackendHandler queryCallable.call() out");
             return res;
             
		}catch(CVDBBackendConnectionException e) {
			logger.error("**** Exception during fetch Data **** " + e.getMessage());
			throw e;
		} catch(SQLException e) {
			logger.error("**** Exception during fetch Data **** " + e.getMessage());
			throw e;
		}finally {
            // Each close has its own try so a failure closing one resource does not stop the
            // others from closing.
            try {
            	logger.trace("Closing result set");
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                logger.error(BackendLogManager.printStackTrace(e1));
            }
            try {
            	logger.trace("Closing statement");
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
            	logger.error(BackendLogManager.printStackTrace(e1));
            }
            try {
            	logger.trace("Closing connection");
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e1) {
            	logger.error(BackendLogManager.printStackTrace(e1));
            }
            logger.trace("Done closing stuff");
        }
		
	}
}
