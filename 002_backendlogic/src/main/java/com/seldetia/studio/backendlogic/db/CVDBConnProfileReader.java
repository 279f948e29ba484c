/*
 * Loads a database connection profile from a properties resource of the web application and maps
 * each key onto a CVDBConnProfile. A caller builds the reader with the profile name and servlet
 * context, calls readFile(), then getConnProfile(); before a successful readFile() the profile is
 * null. Keys that start with custom. are copied, with the prefix removed, into the profile's
 * custom JDBC parameter map.
 */
package com.seldetia.studio.backendlogic.db;

import com.seldetia.studio.backendlogic.BackendLogManager;
import com.seldetia.studio.querybuilder.model.CVDBConnProfile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.Logger;

/* Reads the connection profile WEB-INF/db/<dbName>.properties; custom JDBC parameters are the
 * keys custom.<name> */
public class CVDBConnProfileReader {

	private static final Logger logger = BackendLogManager.getLogger("dbRequest");
	private static final String CUSTOM_PREFIX = "custom.";

	private final String dbName;
	private final ServletContext context;
	private CVDBConnProfile connProfile;

	public CVDBConnProfileReader(String dbName, ServletContext context) {
		this.dbName = dbName;
		this.context = context;
	}

	/**
	 * Throws FileNotFoundException when the resource is absent, and IllegalArgumentException from
	 * DBType.valueOf when type names no enum constant. On any failure connProfile keeps its
	 * previous value, because it is assigned only at the end.
	 */
	public void readFile() throws Exception {
		String file = "/WEB-INF/db/" + dbName + ".properties";
		logger.info("CVDBConnProfileReader.readFile() in: " + file);
		Properties props = new Properties();
		// getResourceAsStream returns null for a missing resource instead of throwing, so the
		// absence is turned into an exception here.
		InputStream in = context.getResourceAsStream(file);
		if (in == null)
			throw new FileNotFoundException("Connection profile not found: " + file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		CVDBConnProfile profile = new CVDBConnProfile();
		// An absent or blank type leaves the profile type null, so getDriverClass and getJDBCURL
		// return null. A value such as oracle is upper-cased to match the constant ORACLE.
		String type = props.getProperty("type", "").trim();
		if (type.length() > 0)
			profile.setType(CVDBConnProfile.DBType.valueOf(type.toUpperCase()));
		profile.setHostname(props.getProperty("hostname"));
		profile.setPort(props.getProperty("port"));
		profile.setDatabase(props.getProperty("database"));
		profile.setUsername(props.getProperty("username"));
		profile.setPassword(props.getProperty("password"));
		// parseBoolean gives true only for the text true in any case, so a missing key or any
		// other value means false; the same holds for secured, trustCer and matchCrtSubject.
		profile.setPooled(Boolean.parseBoolean(props.getProperty("pooled")));
		profile.setDataSourceName(props.getProperty("dataSourceName"));
		// The empty default keeps the JNDI namespace non-null, matching the field's own default.
		profile.setJNDINamespace(props.getProperty("JNDINamespace", ""));
		profile.setSecured(Boolean.parseBoolean(props.getProperty("secured")));
		profile.setTrustCer(Boolean.parseBoolean(props.getProperty("trustCer")));
		profile.setTrustStore(props.getProperty("trustStore"));
		profile.setTrustStoreType(props.getProperty("trustStoreType"));
		profile.setTrustStorePassword(props.getProperty("trustStorePassword"));
		profile.setMatchCrtSubject(Boolean.parseBoolean(props.getProperty("matchCrtSubject")));
		profile.setHostNameInCrt(props.getProperty("hostNameInCrt"));
		// Example: custom.loginTimeout=30 puts loginTimeout mapped to 30 into the profile's map,
		// filled in place through its getter.
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(CUSTOM_PREFIX))
				profile.getCustomParametersJDBCMap().put(key.substring(CUSTOM_PREFIX.length()), props.getProperty(key));
		}
		// Assigned last, so callers never see a half-filled profile.
		connProfile = profile;
		logger.info("CVDBConnProfileReader.readFile() out");
	}

	public CVDBConnProfile getConnProfile() {
		return connProfile;
	}
}
