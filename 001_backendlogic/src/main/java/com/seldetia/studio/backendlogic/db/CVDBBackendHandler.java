/*
 * Serves a JSON database request: it reads the query name, connection profile name, query type and
 * stored-procedure parameter specs from the parsed HTTP request, resolves the SQL text and
 * connection profile, and runs the statement on a worker thread so the wait can be bounded by a
 * timeout. The worker opens its own connection, binds and registers procedure parameters, reads
 * each row as strings and gathers output parameters into a map that the request thread turns into
 * the JSON body. Failures end in handleError, which writes an errorMsg object to the same
 * response.
 */
package com.seldetia.studio.backendlogic.db;

import com.seldetia.composer.storedprocedurehelper.model.CVDBProcParam;
import com.seldetia.studio.backendlogic.BackendLogManager;
import com.seldetia.studio.backendlogic.GVPHttpRequestProcessor;
import com.seldetia.studio.querybuilder.model.CVDBConnProfile;

import java.io.IOException;
import java.io.PrintWriter;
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

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; nothing is kept between requests apart from the shared
 * logger.
 */
public class CVDBBackendHandler
{
	/**
	 * Writes to the "dbRequest" logger category from BackendLogManager, so all database request
	 * tracing lands in one place.
	 */
	private static final Logger logger = BackendLogManager.getLogger("dbRequest");

	/**
	 * Sent as the errorType field of the error JSON, so a client can tell a timed-out query from
	 * other errors, which carry no errorType.
	 */
	private static final String ERROR_TYPE_TIMEOUT = "timeout";
	/**
	 * Sent as errorType when getConnection fails to open a connection.
	 */
	private static final String ERROR_TYPE_CONNECTION = "connectionerror";

	// By default, wait for the results 20 seconds
	private static final int DEFAULT_TIMEOUT = 20;

	
	/**
	 * Runs the whole request on the calling thread except the JDBC work, which goes to an
	 * executor; it writes either a result object with db_result_columns, db_result and optionally
	 * db_outparams, or an error object, and returns nothing.
	 */
	public static void handleRequest(HttpServletRequest request, HttpServletResponse response, final ServletContext context)
	{
		logger.info("CVDBBackendHandler.handleRequest() in");

		// Set the response type
		response.setContentType("application/json;charset=UTF-8");

		// These are filled from the additional request parameters once parsing has succeeded.
		String dbName = null;
		String dbQuery = null;
		String dbQueryType = null;
		JSONObject connectionOverrideDetails = null;
		// The db connection string given in the request
		String rConnString = null;
		
		JSONObject jAppState = null;
		// Get all the parameters, etc
		Map<String, Object> additionalParams;
		// If the request cannot be parsed there are no parameters to work with, so an error body
		// is written and the method returns at once.
		try
		{
			GVPHttpRequestProcessor gvpHttpProcessor = new GVPHttpRequestProcessor(request);
			gvpHttpProcessor.parseRequest();

			jAppState = gvpHttpProcessor.getState();

			additionalParams = gvpHttpProcessor.getAdditionalParams();
		}
		catch (Exception e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			handleError("Failed to process request", null, e, response);
			return;
		}

		dbQuery = (String) additionalParams.get("db_query");
		dbName = (String) additionalParams.get("db_name");
		dbQueryType = (String) additionalParams.get("db_query_type");
		
		// An explicit connString takes precedence; when both keys are present, ConnPropString is
		// never parsed and no profile overrides are applied.
		if(additionalParams.containsKey("connString"))
		{
			rConnString = (String) additionalParams.get("connString");
		}
		else if (additionalParams.containsKey("ConnPropString"))
		{
			try
			{
				String connString = (String) additionalParams.get("ConnPropString");
				// One character is stripped from each end before parsing, so the value must be a
				// JSON object wrapped in a single delimiter pair. A value shorter than two
				// characters throws IndexOutOfBoundsException, which is caught and leaves the
				// overrides null.
				connectionOverrideDetails = new JSONObject(connString.substring(1, connString.length() - 1));
				logger.info("Override details");
				logger.info(connectionOverrideDetails.keySet().toString());
			}
			catch (JSONException | IndexOutOfBoundsException e)
			{
				connectionOverrideDetails = null;
				logger.error(BackendLogManager.printStackTrace(e));
			}
		}

		String AppStateString = (String) additionalParams.get("AppStateString");
		logger.info("AppStateString: " + AppStateString);
		List<CVDBProcParam> lstDBProcParams = new ArrayList<CVDBProcParam>();
		// Parameter specs are only built for stored procedures, so for any other query type the
		// list stays empty and the later bind and output loops do nothing.
		if ((dbQueryType != null) && (dbQueryType.equalsIgnoreCase("StoredProcedure")))
		{
			String spParamList = (String) additionalParams.get("sp_param_list");
			logger.info("sp_param_list: " + spParamList);
			// sp_param_list holds space-separated parameter names; repeated spaces give empty
			// tokens, which the trim check below skips.
			String[] splitedSP = spParamList != null ? spParamList.split(" ") : new String[]{};
			String spParamsVal = "";
			for (String s : splitedSP)
			{
				if ((s != null) && (s.trim().length() > 0))
				{
					spParamsVal = (String) additionalParams.get("sp_param_" + s);
					// Each sp_param_<name> value is split on "$$" into parameter type, SQL type
					// and an optional value; for names "a b", the keys sp_param_a and sp_param_b
					// are read. A spec with fewer than two parts is silently dropped.
					String[] spParamsValSplitedVal = spParamsVal != null ? spParamsVal.split("\\$\\$") : new String[]{};
					// Both the parameter type and the SQL type are required
					if (spParamsValSplitedVal.length >= 2)
					{
						CVDBProcParam objCVDBProcParam = new CVDBProcParam(s,
								CVDBProcParam.getParameterType(spParamsValSplitedVal[0]),
								CVDBProcParam.getSQLType(spParamsValSplitedVal[1]));
						if (spParamsValSplitedVal.length > 2)
						{
							objCVDBProcParam.setParameterValue(spParamsValSplitedVal[2]);
						}
						lstDBProcParams.add(objCVDBProcParam);
						logger.info("Constructed - " + objCVDBProcParam.toString());
					}
				}
			}			
		}

		// How long to wait before timing out the DB call
		String timeoutStr = (String) additionalParams.get("db_timeout");
		// Timeout is in seconds; a non-numeric value keeps the default of 20, and -1 means wait
		// without limit.
		int timeout = DEFAULT_TIMEOUT;
		if (timeoutStr != null && timeoutStr.trim().length() > 0)
		{
			try
			{
				timeout = Integer.parseInt(timeoutStr);
			}
			catch (NumberFormatException e)
			{
				// Use default
			}
		}

		// We need to perform the query in a separate thread so we can
		// apply a timeout to it.
		Connection conn = null;
		CallableStatement cstmt = null;
		ResultSet rset = null;
		Future<HashMap<String, Object>> future = null;
		// Any exception from query lookup, profile reading or the executor falls into one of the
		// catches below, each of which writes an error body.
		try
		{
			// The SQL text comes from CVDBQueryReader, given the requested query name, its type
			// and the app state string.
			dbQuery = getQuery(dbQuery, dbQueryType, AppStateString, context);
			logger.info("dbQuery: " + dbQuery);
			CVDBConnProfileReader cvDBConnProfileReader = new CVDBConnProfileReader(dbName, context);
			cvDBConnProfileReader.readFile();
			final CVDBConnProfile cvDBConnProfile = cvDBConnProfileReader.getConnProfile();

			// Apply the connection overrides only when no connection string was given
			if (rConnString == null)
			{
				// Overrides mutate the profile object in place before the worker reads it;
				// overrideValues returns at once when no overrides were parsed.
				overrideValues(cvDBConnProfile, connectionOverrideDetails);
			}

			// Final copies are needed because the anonymous Callable can only capture effectively
			// final locals, and dbQuery is reassigned above.
			final List<CVDBProcParam> fLstDBProcParam = lstDBProcParams;

			// App state values are turned into strings, so a JSON null or a number becomes its
			// text form; the map is passed to each parameter when its input value is resolved.
			final Map<String, String> fAppStateMap = new HashMap<String, String>();
			if (jAppState != null)
			{
				Iterator<?> iAppStatekeys = jAppState.keys();
				String varName = "";
				logger.info("App State::");
				while (iAppStatekeys.hasNext())
				{
					varName = (String) iAppStatekeys.next();
					fAppStateMap.put(varName, jAppState.get(varName) + "");
					logger.info("\t" + varName + ":" + fAppStateMap.get(varName));
				}
			}

			final String fDBQuery = dbQuery;
			final String fConnString = rConnString;
			final String fDBQueryType = dbQueryType;
			
			// Runs on an executor thread and owns the connection, statement and result set it
			// opens, closing them in its finally block. It returns null when the connection could
			// not be opened or the thread was interrupted while reading rows.
			Callable<HashMap<String, Object>> queryCallable = new Callable<HashMap<String, Object>>()
			{

				public HashMap<String, Object> call() throws Exception
				{
					Connection conn = null;
					CallableStatement cstmt = null;
					ResultSet rset = null;

					try
					{
						logger.info("CVDBBackendHandler queryCallable.call() in");
						// On failure getConnection has already written an error body to the
						// response, so returning null here makes handleRequest write nothing
						// further.
						conn = getConnection(response, cvDBConnProfile, fConnString);
						if (conn == null)
						{
							return null;
						}
						// prepareCall is used for plain queries as well as stored procedures, so
						// both go through the same CallableStatement.
						cstmt = conn.prepareCall(fDBQuery);

						HashMap<String, Object> hashObject = new HashMap<String, Object>();
						if ((fDBQueryType != null) && (fDBQueryType.equalsIgnoreCase("StoredProcedure")))
						{
							boolean returnValueExists = false;
							for (int i = 0; i < fLstDBProcParam.size(); i++)
							{
								if (fLstDBProcParam.get(i).getParameterType() == DatabaseMetaData.procedureColumnReturn)
								{
									returnValueExists = true;
								}
							}
							// If any parameter is the return value, JDBC index 1 is reserved for
							// it and the other parameters move up one. Tracing [IN a, RETURN r, IN
							// b]: a binds at 2, r registers at 1 and resets the shift to 0, b
							// binds at 3 because its list position already counts r.
							int idxshift = (returnValueExists ? 1 : 0);
							logger.info("indexOffset: " + idxshift);
							CVDBProcParam cvDBProcParam;
							for (int i = 1; i <= fLstDBProcParam.size(); i++)
							{
								cvDBProcParam = fLstDBProcParam.get(i - 1);
								// Each parameter type decides whether the slot is bound,
								// registered for output or both; types outside these four cases
								// are skipped.
								switch (cvDBProcParam.getParameterType())
								{
									case DatabaseMetaData.procedureColumnIn:
										logger.info("DatabaseMetaData.procedureColumnIn");
										Object paramVal = cvDBProcParam
												.getParameterValueObject(fAppStateMap);
										// A null resolved value is bound with setNull and the
										// parameter's SQL type rather than setObject, since the
										// driver needs the type for a null.
										if (paramVal != null)
										{
											cstmt.setObject(i + idxshift, paramVal);
										}
										else
										{
											cstmt.setNull(i + idxshift,
													cvDBProcParam.getDataType());
										}
										break;
									case DatabaseMetaData.procedureColumnInOut:
										logger.info("DatabaseMetaData.procedureColumnInOut");
										Object inoutparamVal = cvDBProcParam
												.getParameterValueObject(fAppStateMap);
										if (inoutparamVal != null)
										{
											cstmt.setObject(i + idxshift, inoutparamVal);
										}
										else
										{												
											cstmt.setNull(i + idxshift,
													cvDBProcParam.getDataType());
										}
										cstmt.registerOutParameter(i + idxshift,
												cvDBProcParam.getDataType());
										break;
									case DatabaseMetaData.procedureColumnOut:
										logger.info("DatabaseMetaData.procedureColumnOut");
										cstmt.registerOutParameter(i + idxshift,
												cvDBProcParam.getDataType());
										break;
									case DatabaseMetaData.procedureColumnReturn:
										logger.info("DatabaseMetaData.procedureColumnReturn");
										// The return value always uses index 1 regardless of where
										// it sits in the list.
										cstmt.registerOutParameter(1, cvDBProcParam.getDataType());
										idxshift = 0;
										break;
									default:
										logger.info("default");
										break;									
								}
							}

							// Fetch size is only set for stored procedures; plain queries keep the
							// driver default.
							cstmt.setFetchSize(50);
						}

						// execute returns true only when the first result is a ResultSet; only
						// that first result is read.
						boolean resultSetExists = cstmt.execute();
						
						List<List<String>> resultTable = new ArrayList<List<String>>();
						List<String> columnLabels = new ArrayList<String>();						
						if (resultSetExists)
						{
							logger.info("resultSetExists");
							rset = cstmt.getResultSet();

							// Get the column names; column indices start from 1
							ResultSetMetaData rsMetaData = cstmt.getMetaData();
							// Get the number of columns
							int numberOfColumns = rsMetaData.getColumnCount();
							for (int i = 1; i <= numberOfColumns; i++)
							{									
								columnLabels.add(rsMetaData.getColumnLabel(i));
								logger.info("columnLabels.add('" + rsMetaData.getColumnLabel(i) + "')");
							}
							if (rset != null)
							{
								while (rset.next())
								{
									// future.cancel(true) on timeout interrupts this thread;
									// checking here lets the row loop stop early and still close
									// resources in finally. Thread.interrupted also clears the
									// flag.
									if (Thread.interrupted())
									{
										logger.trace("Thread interrupted, returning");
										return null;
									}

									List<String> aResultSetRowData = new ArrayList<String>();
									for (int i = 0; i < numberOfColumns; i++)
									{
										// Every column is read with getString, so all values reach
										// the JSON as strings, with SQL NULL becoming a JSON null
										// entry.
										aResultSetRowData.add(rset.getString(i + 1));
									}
									resultTable.add(aResultSetRowData);
								}
							}
						}
						Map<String, String> outputParams = new HashMap<String, String>();
						String stringVal = null;
						String finalVal = null;
						boolean returnValueExists = false;
						for (int i = 0; i < fLstDBProcParam.size(); i++)
						{
							if (fLstDBProcParam.get(i).getParameterType() == DatabaseMetaData.procedureColumnReturn)
							{
								logger.info("returnValueExists");
								returnValueExists = true;
							}
						}
						// Output values are read with the same index shifting as the binding loop
						// above, so each output parameter is read from the index it was registered
						// at.
						int idxshift = (returnValueExists ? 1 : 0);
						CVDBProcParam cvDBProcParam;
						for (int i = 1; i <= fLstDBProcParam.size(); i++)
						{
							cvDBProcParam = fLstDBProcParam.get(i - 1);
							finalVal = null;
							switch (cvDBProcParam.getParameterType())
							{
								case DatabaseMetaData.procedureColumnInOut:
								case DatabaseMetaData.procedureColumnOut:
									logger.info("DatabaseMetaData.procedureColumnOut");
									// Concatenating with an empty string turns a SQL NULL into the
									// text "null"; since stringVal is never null, the placeholder
									// put below is always replaced by finalVal.
									stringVal = cstmt.getObject(i + idxshift) + "";
									outputParams.put(cvDBProcParam.getParameterName(), "NULL");
									finalVal = stringVal;
									break;
								case DatabaseMetaData.procedureColumnReturn:
									logger.info("DatabaseMetaData.procedureColumnReturn");
									stringVal = cstmt.getObject(1) + "";
									outputParams.put(cvDBProcParam.getParameterName(), "NULL");
									finalVal = stringVal;
									idxshift = 0;
									break;
								default:
									logger.info("default");
									break;
							}
							if (finalVal != null)
							{								
								outputParams.put(cvDBProcParam.getParameterName(), finalVal);
							}
						}

						// These three keys are read back by handleRequest once the future
						// completes.
						hashObject.put("ResultSetTableHeader", columnLabels);
						hashObject.put("ResultSetTable", resultTable);
						hashObject.put("OutputParameters", outputParams);

						logger.info("Result Data::" + hashObject.toString());
						logger.info("CVDBBackendHandler queryCallable.call() out");
						return hashObject;
					}
					finally
					{
						try
						{
							logger.trace("Closing result set");
							if (rset != null)
							{
								rset.close();
							}
						}
						catch (SQLException e)
						{
							logger.error(BackendLogManager.printStackTrace(e));
						}
						try
						{
							logger.trace("Closing statement");
							if (cstmt != null)
							{
								cstmt.close();
							}
						}
						catch (SQLException e)
						{
							logger.error(BackendLogManager.printStackTrace(e));
						}
						try
						{
							logger.trace("Closing connection");
							if (conn != null)
							{
								conn.close();
							}
						}
						catch (SQLException e)
						{
							logger.error(BackendLogManager.printStackTrace(e));
						}
						logger.trace("Done closing stuff");
					}
				}
			};

			// Use the ExecutorService from the ServletContext if one exists,
			// otherwise just create a new one
			ExecutorService executorService = (ExecutorService) context
					.getAttribute("COMPOSER_EXECUTOR");
			logger.trace("Got executor service from ServletContext - " + executorService);
			// Without a shared executor in the context, a new cached thread pool is created for
			// this request.
			if (executorService == null)
			{
				executorService = Executors.newCachedThreadPool();
			}
			HashMap<String, Object> hsResultRowData = null;

			logger.trace("Before DB call, timeout = " + timeout);
			future = executorService.submit(queryCallable);
			// With -1 the request thread blocks until the worker finishes; any other value is
			// passed to future.get as seconds, so 0 or a negative value times out unless the task
			// has already completed.
			if (timeout != -1)
			{
				hsResultRowData = future.get(timeout, TimeUnit.SECONDS);
			}
			else
			{
				hsResultRowData = future.get();
			}
			logger.trace("DB call completed");

			// The query executed, return the results
			if (hsResultRowData != null)
			{
				List<String> columnLabels = (List<String>) hsResultRowData
						.get("ResultSetTableHeader");
				List<List<String>> resultTable = (List<List<String>>) hsResultRowData
						.get("ResultSetTable");
				Map<String, String> outputParams = (Map<String, String>) hsResultRowData
						.get("OutputParameters");
				JSONObject responseObj = new JSONObject();
				responseObj.put("db_result_columns", columnLabels);
				responseObj.put("db_result", resultTable);
				// db_outparams is omitted when there were no output parameters, as for every plain
				// query.
				if (outputParams != null)
				{
					if (outputParams.size() > 0)
					{
						responseObj.put("db_outparams", outputParams);
					}
				}
				String jsonString = responseObj.toString();
				logger.info("jsonString: " + jsonString);
				PrintWriter out = response.getWriter();
				out.print(jsonString);
			}
		}
		catch (SQLException e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			handleError("Database error occurred: ", null, e, response);
		}
		catch (TimeoutException e)
		{
			logger.trace("DB call timed out");
			logger.error(BackendLogManager.printStackTrace(e));
			// cancel(true) interrupts the worker so it can stop at its next row; cancel returns
			// false if the task already finished.
			if (future != null && !future.cancel(true))
			{
				logger.warn("Failed to cancel thread after timeout");
			}
			handleError("The query timed out: ", ERROR_TYPE_TIMEOUT, e, response);
		}
		catch (ExecutionException e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			// The worker's SQLException arrives wrapped; unwrapping it puts the database message
			// in errorMsg instead of the wrapper's text.
			if (e.getCause() instanceof SQLException)
			{
				handleError("Database error occured: ", null, (SQLException) e.getCause(),
						response);
			}
			else
			{
				handleError("Unknown error occured: ", null, e, response);
			}
		}
		catch (Exception e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			handleError("Unknown error occurred: ", null, e, response);
		}

		logger.info("CVDBBackendHandler.handleRequest() out");
	}

	/**
	 * Opens a connection from the profile and returns null after writing a connection error body
	 * when anything throws. Pooled profiles use a JNDI DataSource; others load the driver class
	 * and then use the request connection string if given, else the profile URL by database type.
	 */
	private static Connection getConnection(HttpServletResponse response, CVDBConnProfile cvDBConnProfile,
			String rConnString)
	{
		logger.info("CVDBBackendHandler.getConnection() in");
		String dbUrl = cvDBConnProfile.getJDBCURL();
		String dbUser = cvDBConnProfile.getUsername();
		String dbPassword = cvDBConnProfile.getPassword();
		String dbDriverClass = cvDBConnProfile.getDriverClass();
		// The regex masks any password= value up to the next ';' or '&', case-insensitively;
		// "h;password=abc;db=x" logs as "h;password=****;db=x".
		logger.info("dbUrl: " + String.valueOf(dbUrl).replaceAll("(?i)(password=)[^;&]*", "$1****") + ", dbUser: " + dbUser + ", dbPassword: ****"
				+ ", dbDriverClass: " + dbDriverClass);

		boolean isPooled = cvDBConnProfile.isPooled();
		logger.info("isPooled: " + isPooled);
		Connection conn = null;
		try
		{
			// A pooled profile is looked up under java:comp/env by its data source name; the
			// request connection string is not used on this path.
			if (isPooled)
			{
				String dsJNDIName = cvDBConnProfile.getDataSourceName();
				InitialContext ic;
				ic = new InitialContext();
				Context xmlObjEnv = (Context) ic.lookup("java:comp/env");

				DataSource ds = (DataSource) xmlObjEnv.lookup(dsJNDIName);
				logger.info("CVDBBackendHandler.getConnection() out");
				return ds.getConnection();
			}
			else
			{
				Class.forName(dbDriverClass);
				logger.info("CVDBBackendHandler.getConnection() out");
				// A caller-supplied connection string replaces the profile URL and credentials,
				// but the profile's driver class is still loaded first.
				if (rConnString != null)
				{
					logger.info("using user specified url : " + rConnString.replaceAll("(?i)(password=)[^;&]*", "$1****"));
					return DriverManager.getConnection(rConnString);
				}

				// Only MSSQL and ORACLE profiles open a connection here; any other type returns
				// null without writing an error body, so the request ends with no JSON written.
				switch (cvDBConnProfile.getType())
				{

					case MSSQL :
						conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
						break;
					case ORACLE :
						Properties props = new Properties();
						props.put("user", dbUser);
						props.put("password", dbPassword);

						// For a secured profile, either cipher suite settings or trust store
						// location, type and password are added, depending on isTrustCer.
						if (cvDBConnProfile.isSecured())
						{

							if (cvDBConnProfile.isTrustCer())
							{
								props.setProperty(
										"oracle.net.ssl_cipher_suites",
										"(SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, SSL_DH_anon_WITH_RC4_128_MD5,SSL_DH_anon_WITH_DES_CBC_SHA)");
							}
							else
							{
								props.put("javax.net.ssl.trustStore", cvDBConnProfile
										.getTrustStore());
								props.put("javax.net.ssl.trustStoreType", cvDBConnProfile
										.getTrustStoreType());
								props.put("javax.net.ssl.trustStorePassword", cvDBConnProfile
										.getTrustStorePassword());

							}

							if (cvDBConnProfile.isMatchCrtSubject())
							{
								props.put("oracle.net.ssl_server_dn_match", "yes");
							}

						}

						// Custom JDBC parameters are added last, so a key that matches an earlier
						// property such as user replaces it.
						if (!cvDBConnProfile.getCustomParametersJDBCMap().isEmpty())
						{
							logger.info("oracle ");
							HashMap<String, String> additionalProps = (HashMap<String, String>) cvDBConnProfile
									.getCustomParametersJDBCMap();
							Set<String> addKeys = additionalProps.keySet();
							for (String propKey : addKeys)
							{
								logger.info("adding custom : " + propKey);
								props.put(propKey, additionalProps.get(propKey));
							}
						}
						conn = DriverManager.getConnection(dbUrl, props);
						break;

					default :
						conn = null;
						break;
				}
				return conn;
			}

		}
		catch (Exception e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			handleError("Database connection failed", ERROR_TYPE_CONNECTION, e, response);
			return null;
		}
	}

	/**
	 * Delegates to CVDBQueryReader; any exception it throws reaches the generic catch in
	 * handleRequest.
	 */
	private static String getQuery(String dbQuery, String dbQueryType, String appStateString,
			ServletContext context) throws Exception
	{
		CVDBQueryReader queryReader = new CVDBQueryReader(dbQuery, dbQueryType, context,
				appStateString);
		String queryString = queryReader.getQuery();
		return queryString;
	}

	/**
	 * Writes one JSON object with errorMsg set to the prefix, a space and the exception message,
	 * plus errorType when given. If building the JSON fails, a fixed fallback string is written;
	 * if the writer cannot be obtained, the error is only logged.
	 */
	private static void handleError(String errorPrefix, String errorType, Exception e,
			HttpServletResponse response)
	{
		logger.info("CVDBBackendHandler.handleError() in");
		try
		{
			PrintWriter out = response.getWriter();
			JSONObject responseObj;
			try
			{
				responseObj = new JSONObject();
				responseObj.put("errorMsg", errorPrefix + " " + e.getMessage());
				if (errorType != null)
				{
					responseObj.put("errorType", errorType);
				}
				logger.info("json: " + responseObj.toString());
				out.print(responseObj.toString());
			}
			catch (JSONException e1)
			{
				logger.error("{errorMsg:'Server error'}");
				out.print("{errorMsg:'Server error'}");
			}
		}
		catch (IOException e1)
		{
			logger.error("CVDBBackendHandler failed");
			logger.error(BackendLogManager.printStackTrace(e1));
		}
		logger.info("CVDBBackendHandler.handleError() out");
	}

	/**
	 * Copies each recognized override key onto the profile in place; keys not listed are ignored.
	 */
	private static void overrideValues(CVDBConnProfile cvDBConnProfile,
			JSONObject connectionOverrideDetails)
	{
		if (connectionOverrideDetails == null)
			return;
		logger.info(connectionOverrideDetails.keySet().toString());
		// All scalar overrides share one try, so a JSONException on one key skips the keys after
		// it while those before it stay applied.
		try
		{
			if (connectionOverrideDetails.has("database"))
				cvDBConnProfile.setDatabase(connectionOverrideDetails.getString("database"));
			if (connectionOverrideDetails.has("hostname"))
				cvDBConnProfile.setHostname(connectionOverrideDetails.getString("hostname"));
			if (connectionOverrideDetails.has("port"))
				cvDBConnProfile.setPort(connectionOverrideDetails.getString("port"));
			if (connectionOverrideDetails.has("username"))
				cvDBConnProfile.setUsername(connectionOverrideDetails.getString("username"));
			if (connectionOverrideDetails.has("password"))
				cvDBConnProfile.setPassword(connectionOverrideDetails.getString("password"));
			if (connectionOverrideDetails.has("trustStoreLocation"))
				cvDBConnProfile.setTrustStore(connectionOverrideDetails
						.getString("trustStoreLocation"));
			if (connectionOverrideDetails.has("trustStorePassword"))
				cvDBConnProfile.setTrustStorePassword(connectionOverrideDetails
						.getString("trustStorePassword"));
			if (connectionOverrideDetails.has("hostnameInCertificate"))
				cvDBConnProfile.setHostNameInCrt(connectionOverrideDetails
						.getString("hostnameInCertificate"));
		}
		catch (JSONException e)
		{
			logger.error("Overriding runtime connection properties failed");
			logger.error(BackendLogManager.printStackTrace(e));
		}
		JSONObject jOb = null;
		try
		{
			// An absent customParameters key also throws here and is logged, leaving jOb null so
			// the profile's custom map is untouched.
			jOb = connectionOverrideDetails.getJSONObject("customParameters");
		}
		catch (JSONException e)
		{
			logger.error("Overriding runtime connection properties custom parameters failed");
			logger.error(BackendLogManager.printStackTrace(e));
		}
		if (jOb != null)
		{
			// Override entries are merged into the profile's existing custom map, replacing values
			// for equal keys and keeping the rest; a failing key is logged and the loop continues
			// with the next.
			HashMap<String, String> existingCustomParameters = (HashMap<String, String>) cvDBConnProfile
					.getCustomParametersJDBCMap();
			Iterator<?> iter = jOb.keys();
			while (iter.hasNext())
			{
				try
				{
					String key = (String) iter.next();
					existingCustomParameters.put(key, jOb.getString(key));
				}
				catch (JSONException e)
				{
					logger
							.error("Overriding runtime connection properties custom parameters failed");
					logger.error(BackendLogManager.printStackTrace(e));
				}
			}
			cvDBConnProfile.setCustomParametersJDBCMap(existingCustomParameters);
		}
	}
}
