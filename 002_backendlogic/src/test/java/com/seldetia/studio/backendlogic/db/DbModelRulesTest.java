/*
 * Checks, with no database, the model rules the database job relies on. CVDBProcParam turns
 * parameter-direction and SQL type names into JDBC constants in any letter case, falling back to
 * the unknown direction and OTHER. It also turns a string value into the Java object of its SQL
 * type, first swapping in an app-state entry when the value names one of its keys. CVDBConnProfile
 * builds a driver class and JDBC URL from host, port, database, type and the secured flag.
 */
package com.seldetia.studio.backendlogic.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seldetia.composer.storedprocedurehelper.model.CVDBProcParam;
import com.seldetia.studio.querybuilder.model.CVDBConnProfile;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/* The rules the database job rests on: parameter and SQL type names, values, profile URLs */
public class DbModelRulesTest {

	@Test
	public void parameterAndSqlTypeNamesInAnyCase() {
		assertEquals(DatabaseMetaData.procedureColumnIn, CVDBProcParam.getParameterType("in"));
		assertEquals(DatabaseMetaData.procedureColumnOut, CVDBProcParam.getParameterType("Out"));
		assertEquals(DatabaseMetaData.procedureColumnInOut, CVDBProcParam.getParameterType("INOUT"));
		assertEquals(DatabaseMetaData.procedureColumnReturn, CVDBProcParam.getParameterType("return"));
		assertEquals(DatabaseMetaData.procedureColumnUnknown, CVDBProcParam.getParameterType("sideways"));
		assertEquals(Types.VARCHAR, CVDBProcParam.getSQLType("varchar"));
		assertEquals(Types.TIMESTAMP, CVDBProcParam.getSQLType("TimeStamp"));
		assertEquals(Types.OTHER, CVDBProcParam.getSQLType("NO_SUCH_TYPE"));
	}

	/**
	 * Builds an IN parameter called "p" of the given SQL type. A null value skips
	 * setParameterValue so the unset case can be checked, and appState may be null, as the refusal
	 * test passes.
	 */
	private static Object value(int sqlType, String value, Map<String, String> appState) {
		CVDBProcParam p = new CVDBProcParam("p", DatabaseMetaData.procedureColumnIn, sqlType);
		if (value != null)
			p.setParameterValue(value);
		return p.getParameterValueObject(appState);
	}

	@Test
	public void valuesTakeTheJavaTypeOfTheirSqlTypeAndAppStateVariables() {
		// "balance" is a key here, so it is replaced by "12.50" before conversion. The BigDecimal
		// keeps scale 2, which matters because BigDecimal.equals also compares scale.
		Map<String, String> state = Collections.singletonMap("balance", "12.50");
		assertNull(value(Types.INTEGER, null, state));
		assertEquals(new BigDecimal("12.50"), value(Types.DECIMAL, "balance", state));
		// "balance due" is not a key, so the text is kept literally.
		assertEquals("balance due", value(Types.VARCHAR, "balance due", state));
		// The leading space in " 42" does not stop parsing. The expected 42 autoboxes to Integer,
		// so INTEGER must give an Integer, while BIGINT below must give a Long.
		assertEquals(42, value(Types.INTEGER, " 42", state));
		assertEquals(42L, value(Types.BIGINT, "42", state));
		assertEquals(2.5d, value(Types.DOUBLE, "2.5", state));
		assertEquals(Boolean.TRUE, value(Types.BOOLEAN, "true", state));
		assertEquals(Date.valueOf("2026-12-12"), value(Types.DATE, "2026-12-12", state));
		assertEquals(Timestamp.valueOf("2026-12-12 10:30:00"), value(Types.TIMESTAMP, "2026-12-12 10:30:00", state));
	}

	/**
	 * Even with no app state, unparsable text raises the exception instead of yielding null or
	 * zero.
	 */
	@Test(expected = NumberFormatException.class)
	public void textThatIsNoNumberIsRefusedForANumericType() {
		value(Types.INTEGER, "twelve", null);
	}

	@Test
	public void jdbcUrlsFollowTypeAndSecurity() {
		// A fresh profile has no type, so neither a driver class nor a URL can be derived.
		CVDBConnProfile profile = new CVDBConnProfile();
		assertNull(profile.getDriverClass());
		assertNull(profile.getJDBCURL());
		profile.setHostname("db.local");
		profile.setPort("1521");
		profile.setDatabase("ORCL");
		profile.setType(CVDBConnProfile.DBType.ORACLE);
		assertEquals("oracle.jdbc.OracleDriver", profile.getDriverClass());
		assertEquals("jdbc:oracle:thin:@//db.local:1521/ORCL", profile.getJDBCURL());
		// Secured Oracle drops the //host:port/service form for a TCPS connect descriptor built
		// from the same host, port and service name.
		profile.setSecured(true);
		assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCPS)(HOST=db.local)(PORT=1521))"
				+ "(CONNECT_DATA=(SERVICE_NAME=ORCL)))", profile.getJDBCURL());

		// The type changes on the same profile, so the hostname and database set above carry over
		// and only the port is replaced.
		profile.setType(CVDBConnProfile.DBType.MSSQL);
		profile.setPort("1433");
		profile.setTrustStore("/etc/trust.jks");
		profile.setTrustStorePassword("secret");
		profile.setHostNameInCrt("db.example");
		assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", profile.getDriverClass());
		assertEquals("jdbc:sqlserver://db.local:1433;databaseName=ORCL;encrypt=true;trustServerCertificate=false"
				+ ";trustStore=/etc/trust.jks;trustStorePassword=secret;hostNameInCertificate=db.example",
				profile.getJDBCURL());
		// Unsecured, the URL sets encrypt=false and leaves out every trust-store setting, though
		// they are still stored on the profile.
		profile.setSecured(false);
		assertEquals("jdbc:sqlserver://db.local:1433;databaseName=ORCL;encrypt=false", profile.getJDBCURL());
	}
}
