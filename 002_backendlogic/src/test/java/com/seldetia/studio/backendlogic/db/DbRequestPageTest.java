/*
 * Drives dbRequest.jsp end to end through PageHarness, posting form name/value pairs and parsing
 * the JSON it returns from a PostgreSQL database named by the composerDB profile. createFunctions
 * installs the stored functions and a sequence once, before any test runs. profile writes extra
 * connection profiles into WEB-INF/db of the harness file tree, and closedPort supplies ports with
 * normally no listener, so those profiles fail to connect. The tests cover row results, query
 * files, connString and ConnPropString overrides, stored-procedure out parameters, timeouts and
 * error replies.
 */
package com.seldetia.studio.backendlogic.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldetia.studio.backendlogic.PageHarness;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* The database job: dbRequest.jsp posted as the voice browser does, answered from PostgreSQL */
public class DbRequestPageTest {

	/**
	 * OR REPLACE and IF NOT EXISTS let this run against a database that already holds these
	 * objects. composer_count_and_fail advances the sequence before raising, and PostgreSQL
	 * sequence advances survive the rollback, so the sequence counts how often it really ran.
	 */
	@BeforeClass
	public static void createFunctions() throws Exception {
		try (Connection c = PageHarness.db()) {
			c.createStatement().execute("CREATE OR REPLACE FUNCTION composer_calc(a integer, INOUT b integer, OUT c text)"
					+ " AS $$ BEGIN b := b + a; c := 'sum ' || b; END $$ LANGUAGE plpgsql");
			c.createStatement().execute("CREATE OR REPLACE FUNCTION composer_times(a integer, b integer) RETURNS integer"
					+ " AS $$ BEGIN RETURN a * b; END $$ LANGUAGE plpgsql");
			c.createStatement().execute("CREATE SEQUENCE IF NOT EXISTS composer_runs");
			c.createStatement().execute("CREATE OR REPLACE FUNCTION composer_count_and_fail() RETURNS integer"
					+ " AS $$ BEGIN PERFORM nextval('composer_runs'); RAISE EXCEPTION 'refused after counting'; END $$"
					+ " LANGUAGE plpgsql");
		}
	}

	private static JSONObject dbRequest(String... pairs) throws Exception {
		String reply = PageHarness.postForm("dbRequest.jsp", pairs);
		// The harness reply begins with the content type, and the JSON body starts after the first
		// newline.
		assertTrue(reply, reply.startsWith("application/json"));
		String body = reply.substring(reply.indexOf('\n') + 1);
		// The body must equal its own trim, so the page may not wrap the handler's JSON in any
		// whitespace.
		assertEquals("the page adds nothing to the handler's JSON", body.trim(), body);
		return new JSONObject(body);
	}

	/**
	 * Writes WEB-INF/db/<name>.properties as UTF-8, creating the directory on first use. A later
	 * call with the same name overwrites the file.
	 */
	private static void profile(String name, String text) throws Exception {
		File file = new File(PageHarness.files(), "WEB-INF/db/" + name + ".properties");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Binds an ephemeral port and releases it on return, so normally nothing is listening there.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void pooledProfileReturnsRowsFromPostgres() throws Exception {
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query_type", "Query",
				"db_query", "select 'alpha' as name, 7 as n union all select 'beta', 8 order by 1");
		// Columns keep select order, and every cell comes back as a string, so 7 becomes "7".
		assertEquals("[\"name\",\"n\"]", reply.getJSONArray("db_result_columns").toString());
		assertEquals("[[\"alpha\",\"7\"],[\"beta\",\"8\"]]", reply.getJSONArray("db_result").toString());
	}

	@Test
	public void nonAsciiFormValueComesBackUnchanged() throws Exception {
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query_type", "Query",
				"db_query", "select 'S\u00e3o Paulo \u00e9' as city");
		assertEquals("[[\"S\u00e3o Paulo \u00e9\"]]", reply.getJSONArray("db_result").toString());
	}

	@Test
	public void queryFileUnderWebInfDbIsRun() throws Exception {
		File file = new File(PageHarness.files(), "WEB-INF/db/greeting.sql");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "select 'hello from a file' as greeting".getBytes(StandardCharsets.UTF_8));
		// db_query is a file name here; the handler resolves it under WEB-INF/db and runs the
		// file's SQL.
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query", "greeting.sql");
		assertEquals("[[\"hello from a file\"]]", reply.getJSONArray("db_result").toString());
	}

	@Test
	public void connStringRunsOnTheConnectionItNames() throws Exception {
		// The profile points at a dead port, so getting back the ApplicationName set in connString
		// proves the connString URL was used instead. The & assumes dbUrl already carries a query
		// string.
		profile("viaConnString", "type=MSSQL\nhostname=localhost\nport=" + closedPort() + "\ndatabase=none\n");
		JSONObject reply = dbRequest("db_name", "viaConnString", "db_query_type", "Query",
				"connString", PageHarness.dbUrl() + "&ApplicationName=composerConnString",
				"db_query", "select current_setting('application_name') as app");
		assertEquals("[[\"composerConnString\"]]", reply.getJSONArray("db_result").toString());
	}

	@Test
	public void concurrentRequestsKeepTheirOwnConnString() throws Exception {
		// Forty requests alternate over eight threads. Even ones carry connString and must return
		// rows; odd ones must fall back to the dead profile and report connectionerror, which
		// would fail if one request's connString leaked into another.
		profile("viaConnString", "type=MSSQL\nhostname=localhost\nport=" + closedPort() + "\ndatabase=none\n");
		ExecutorService callers = Executors.newFixedThreadPool(8);
		try {
			List<Future<JSONObject>> replies = new ArrayList<Future<JSONObject>>();
			for (int i = 0; i < 40; i++) {
				String[] pairs = i % 2 == 0
						? new String[] { "db_name", "viaConnString", "db_query", "select 'own' as via", "connString", PageHarness.dbUrl() }
						: new String[] { "db_name", "viaConnString", "db_query", "select 'own' as via" };
				replies.add(callers.submit(() -> dbRequest(pairs)));
			}
			// Futures are read in submission order, so index parity matches the request that was
			// built for it.
			for (int i = 0; i < replies.size(); i++) {
				JSONObject reply = replies.get(i).get();
				if (i % 2 == 0)
					assertEquals(reply.toString(), "[[\"own\"]]", reply.getJSONArray("db_result").toString());
				else
					assertEquals(reply.toString(), "connectionerror", reply.optString("errorType"));
			}
		} finally {
			callers.shutdown();
		}
	}

	@Test
	public void storedProcedureParametersComeBackAsOutParams() throws Exception {
		// sp_param_list names the parameters, separated by spaces, and each sp_param_<name> is
		// DIRECTION$$TYPE$$value, with no value for OUT. With a=5 and b=7 the function gives b=12
		// and c="sum 12", returned as strings keyed by name.
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query_type", "StoredProcedure",
				"db_query", "{call composer_calc(?, ?, ?)}", "sp_param_list", "a b c",
				"sp_param_a", "IN$$INTEGER$$5", "sp_param_b", "INOUT$$INTEGER$$7", "sp_param_c", "OUT$$VARCHAR");
		assertEquals("{\"b\":\"12\",\"c\":\"sum 12\"}", reply.getJSONObject("db_outparams").toString());

		// The RETURN parameter comes first, matching "? =". "factor" is resolved from
		// AppStateString to 4 and y uses lower-case names, so the product is 4*6=24.
		reply = dbRequest("db_name", "composerDB", "db_query_type", "StoredProcedure",
				"db_query", "{? = call composer_times(?, ?)}", "sp_param_list", "product x y",
				"sp_param_product", "RETURN$$INTEGER", "sp_param_x", "IN$$INTEGER$$factor",
				"sp_param_y", "in$$integer$$6", "AppStateString", "({\"factor\":4})");
		assertEquals("{\"product\":\"24\"}", reply.getJSONObject("db_outparams").toString());
	}

	@Test
	public void failingProcedureRunsOnceAndGivesItsError() throws Exception {
		// Reading the sequence with nextval also advances it. The reading before, one failing call
		// and the reading after add up to after = before+2, so any retry of the procedure would
		// show as +3 or more.
		String runs = "select nextval('composer_runs') as n";
		long before = Long.parseLong(dbRequest("db_name", "composerDB", "db_query", runs).getJSONArray("db_result")
				.getJSONArray(0).getString(0));
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query_type", "StoredProcedure",
				"db_query", "{? = call composer_count_and_fail()}", "sp_param_list", "n", "sp_param_n", "RETURN$$INTEGER");
		assertTrue(reply.toString(), reply.getString("errorMsg").contains("refused after counting"));
		long after = Long.parseLong(dbRequest("db_name", "composerDB", "db_query", runs).getJSONArray("db_result")
				.getJSONArray(0).getString(0));
		assertEquals(before + 2, after);
	}

	@Test
	public void slowQueryGivesTimeoutError() throws Exception {
		// A timeout of 1 against a three-second pg_sleep must report timeout rather than a result.
		JSONObject reply = dbRequest("db_name", "composerDB", "db_timeout", "1", "db_query", "select pg_sleep(3)");
		assertEquals("timeout", reply.getString("errorType"));
	}

	@Test
	public void closedSqlServerAndOraclePortsGiveConnectionError() throws Exception {
		profile("sqlServerDown", "type=MSSQL\nhostname=localhost\nport=" + closedPort()
				+ "\ndatabase=composer\nusername=sa\npassword=none\n");
		JSONObject reply = dbRequest("db_name", "sqlServerDown", "db_query", "select 1");
		assertEquals("connectionerror", reply.getString("errorType"));
		// This profile also carries a custom. entry setting an Oracle network connect timeout of
		// 2000.
		profile("oracleDown", "type=ORACLE\nhostname=localhost\nport=" + closedPort()
				+ "\ndatabase=FREEPDB1\nusername=system\npassword=none\ncustom.oracle.net.CONNECT_TIMEOUT=2000\n");
		reply = dbRequest("db_name", "oracleDown", "db_query", "select 1 from dual");
		assertEquals(reply.toString(), "connectionerror", reply.getString("errorType"));
	}

	@Test
	public void connPropStringOverridesTheProfilesHostAndPort() throws Exception {
		profile("sqlServerOverridden", "type=MSSQL\nhostname=localhost\nport=1\ndatabase=composer\n");
		int port = closedPort();
		JSONObject reply = dbRequest("db_name", "sqlServerOverridden", "db_query", "select 1",
				"ConnPropString", "({\"hostname\":\"127.0.0.1\",\"port\":\"" + port + "\"})");
		assertEquals("connectionerror", reply.getString("errorType"));
		assertTrue(reply.getString("errorMsg"), reply.getString("errorMsg").contains("host 127.0.0.1, port " + port));
	}

	@Test
	public void badSqlAndMissingProfileGiveErrorMessages() throws Exception {
		// The SQL error text is passed through, so it names the missing table. For a missing
		// profile, the message names the properties path that was looked up.
		JSONObject reply = dbRequest("db_name", "composerDB", "db_query", "select * from no_such_table");
		assertTrue(reply.toString(), reply.getString("errorMsg").contains("no_such_table"));
		reply = dbRequest("db_name", "noSuchProfile", "db_query", "select 1");
		assertTrue(reply.toString(), reply.getString("errorMsg").contains("WEB-INF/db/noSuchProfile.properties"));
	}
}
