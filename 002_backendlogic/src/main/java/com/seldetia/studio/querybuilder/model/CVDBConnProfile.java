/*
 * Holds the settings of one database connection and derives the driver class and JDBC URL from
 * them. CVDBConnProfileReader calls the setters once per key; getJDBCURL reads the fields at call
 * time, so any setter called later changes the next URL it builds. Only the two DBType constants
 * give a driver class or a URL; a null type gives null for both.
 */
package com.seldetia.studio.querybuilder.model;

import java.util.HashMap;
import java.util.Map;

/* A database connection profile, as read from WEB-INF/db/<db_name>.properties */
public class CVDBConnProfile {

	/**
	 * Each constant carries the JDBC driver class name that getDriverClass returns for the
	 * profile's type.
	 */
	public enum DBType {
		ORACLE("oracle.jdbc.OracleDriver"), MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver");

		private final String driverClass;

		DBType(String driverClass) {
			this.driverClass = driverClass;
		}
	}

	private DBType type;
	private String hostname;
	private String port;
	private String database;
	private String username;
	private String password;
	private boolean pooled;
	private String dataSourceName;
	/**
	 * Empty rather than null by default, the same default the reader applies when the key is
	 * missing.
	 */
	private String JNDINamespace = "";
	private boolean secured;
	private boolean trustCer;
	private String trustStore;
	private String trustStoreType;
	private String trustStorePassword;
	private boolean matchCrtSubject;
	private String hostNameInCrt;
	/**
	 * Starts empty and is filled in place by the reader through the getter;
	 * setCustomParametersJDBCMap replaces the map object itself.
	 */
	private Map<String, String> customParametersJDBCMap = new HashMap<String, String>();

	public String getDriverClass() {
		// Null when no type was set, for example when the properties file had no type key.
		return type == null ? null : type.driverClass;
	}

	/* Built from the current type, host, port and database, so runtime overrides take effect */
	public String getJDBCURL() {
		// Oracle: when secured, a TCPS descriptor naming the database as SERVICE_NAME; otherwise
		// the thin form, so host db1, port 1521 and database ORCL give
		// jdbc:oracle:thin:@//db1:1521/ORCL. A null field appears in the URL as the text null.
		if (type == DBType.ORACLE) {
			if (secured)
				return "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=" + hostname + ")(PORT=" + port
						+ "))(CONNECT_DATA=(SERVICE_NAME=" + database + ")))";
			return "jdbc:oracle:thin:@//" + hostname + ":" + port + "/" + database;
		}
		if (type == DBType.MSSQL) {
			StringBuilder url = new StringBuilder("jdbc:sqlserver://").append(hostname).append(":").append(port)
					.append(";databaseName=").append(database).append(";encrypt=").append(secured);
			// The certificate options are added only for a secured connection. Within that case,
			// the trust store and the host name in the certificate are added only when they are
			// non-empty.
			if (secured) {
				url.append(";trustServerCertificate=").append(trustCer);
				if (trustStore != null && trustStore.length() > 0)
					url.append(";trustStore=").append(trustStore).append(";trustStorePassword=").append(trustStorePassword);
				if (hostNameInCrt != null && hostNameInCrt.length() > 0)
					url.append(";hostNameInCertificate=").append(hostNameInCrt);
			}
			return url.toString();
		}
		// Reached only when type is null, since DBType has just the two constants tested above.
		return null;
	}

	public DBType getType() {
		return type;
	}

	public void setType(DBType type) {
		this.type = type;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPooled() {
		return pooled;
	}

	public void setPooled(boolean pooled) {
		this.pooled = pooled;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getJNDINamespace() {
		return JNDINamespace;
	}

	public void setJNDINamespace(String JNDINamespace) {
		this.JNDINamespace = JNDINamespace;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public boolean isTrustCer() {
		return trustCer;
	}

	public void setTrustCer(boolean trustCer) {
		this.trustCer = trustCer;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStoreType() {
		return trustStoreType;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public boolean isMatchCrtSubject() {
		return matchCrtSubject;
	}

	public void setMatchCrtSubject(boolean matchCrtSubject) {
		this.matchCrtSubject = matchCrtSubject;
	}

	public void setHostNameInCrt(String hostNameInCrt) {
		this.hostNameInCrt = hostNameInCrt;
	}

	public Map<String, String> getCustomParametersJDBCMap() {
		return customParametersJDBCMap;
	}

	public void setCustomParametersJDBCMap(Map<String, String> customParametersJDBCMap) {
		this.customParametersJDBCMap = customParametersJDBCMap;
	}
}
