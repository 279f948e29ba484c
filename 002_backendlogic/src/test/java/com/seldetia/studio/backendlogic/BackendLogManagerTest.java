/*
 * Checks three behaviours of BackendLogManager. A database request page must log to the default
 * rolling file under catalina.home, and XMLChange must rewrite only the layout patterns of a
 * log4j2 configuration file. getLogger must still give a logger when the WebSphere install root is
 * set. The first test runs the whole webapp through PageHarness; the others call the manager
 * directly.
 */
package com.seldetia.studio.backendlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/* Where the backend logs: the built-in rolling file, the pattern rewrite done on WebSphere, and
 * WebSphere without server.root */
public class BackendLogManagerTest {

	/**
	 * The layout XMLChange is expected to write into every pattern, whether it is given as a
	 * nested Pattern element or as a pattern attribute.
	 */
	private static final String PATTERN = "[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %m%n";

	@Test
	public void withoutConfigurationFileThePagesLogToTheDefaultRollingFile() throws Exception {
		// The nanoTime marker makes the query text unique, so the log match cannot hit a line left
		// by an earlier run.
		String marker = "log-marker-" + System.nanoTime();
		String reply = PageHarness.postForm("dbRequest.jsp", "db_name", "composerDB", "db_query", "select '" + marker + "'");
		assertTrue(reply, reply.contains(marker));
		File log = new File(System.getProperty("catalina.home"), "logs/default_composer.log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The (?s) flag lets .* cross line ends. The middle requires an INFO line from logger
		// dbRequest whose message is dbQuery: followed by the query and a newline.
		assertTrue(text, text.matches("(?s).*\\[INFO \\] [-0-9]+ [:.0-9]+ \\[[^]]+\\] dbRequest - dbQuery: select '" + marker
				+ "'\n.*"));
	}

	@Test
	public void xmlChangeRewritesRollingFileAndConsolePatternsOnly() throws Exception {
		File file = new File("target/harness/was/log4j2.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<Configuration status=\"WARN\"><Appenders>"
				+ "<RollingFile name=\"file\" fileName=\"app.log\" filePattern=\"app-%i.log\">"
				+ "<PatternLayout><Pattern>%m%n</Pattern></PatternLayout>"
				+ "<Policies><SizeBasedTriggeringPolicy size=\"1 MB\"/></Policies></RollingFile>"
				+ "<Console name=\"console\"><PatternLayout pattern=\"%m%n\"/></Console>"
				+ "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"file\"/></Root></Loggers></Configuration>")
						.getBytes(StandardCharsets.UTF_8));

		// XMLChange edits the file in place, so the test parses the file again to see the result.
		BackendLogManager.XMLChange(file.getPath());

		Document changed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// The file layout uses a nested Pattern and the console layout an attribute; both must now
		// hold PATTERN while the file name, size policy and appender reference stay as written.
		assertEquals(PATTERN, changed.getElementsByTagName("Pattern").item(0).getTextContent());
		assertEquals(PATTERN, ((Element) changed.getElementsByTagName("PatternLayout").item(1)).getAttribute("pattern"));
		Element rolling = (Element) changed.getElementsByTagName("RollingFile").item(0);
		assertEquals("app.log", rolling.getAttribute("fileName"));
		assertEquals("1 MB",
				((Element) changed.getElementsByTagName("SizeBasedTriggeringPolicy").item(0)).getAttribute("size"));
		assertEquals("file", ((Element) changed.getElementsByTagName("AppenderRef").item(0)).getAttribute("ref"));

		// The second file swaps the two forms between the appenders, so the rewrite cannot depend
		// on which appender uses which form.
		Files.write(file.toPath(), ("<Configuration><Appenders><RollingFile name=\"file\" fileName=\"app.log\">"
				+ "<PatternLayout pattern=\"%m%n\"/></RollingFile><Console name=\"console\">"
				+ "<PatternLayout><Pattern>%m%n</Pattern></PatternLayout></Console></Appenders></Configuration>")
						.getBytes(StandardCharsets.UTF_8));
		BackendLogManager.XMLChange(file.getPath());
		changed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		assertEquals(PATTERN, ((Element) changed.getElementsByTagName("PatternLayout").item(0)).getAttribute("pattern"));
		assertEquals(PATTERN, changed.getElementsByTagName("Pattern").item(0).getTextContent());
	}

	@Test
	public void onWebSphereWithoutServerRootTheLoggerIsStillGiven() throws Exception {
		// The manager checks its configuration according to the static configurationChecked flag.
		// Clearing the flag by reflection makes getLogger run that check again, now with
		// was.install.root set.
		Field checked = BackendLogManager.class.getDeclaredField("configurationChecked");
		checked.setAccessible(true);
		String home = System.getProperty("catalina.home");
		System.setProperty("was.install.root", new File("target/harness/was").getAbsolutePath());
		try {
			checked.setBoolean(null, false);
			assertNotNull(BackendLogManager.getLogger("was"));
			// The logger must come back without catalina.home being replaced.
			assertEquals(home, System.getProperty("catalina.home"));
		} finally {
			System.clearProperty("was.install.root");
			// Restoring the flag in finally keeps later tests from running the check again after
			// the property is cleared.
			checked.setBoolean(null, true);
		}
	}
}
