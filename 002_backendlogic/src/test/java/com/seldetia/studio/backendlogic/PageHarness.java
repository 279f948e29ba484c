/*
 * Runs one embedded Tomcat per JVM and lets tests post to the webapp's pages over loopback HTTP.
 * start() returns at once when the server already runs, and post() calls it, so tests need not
 * start the server themselves. stop() tears the server down and clears the static reference, so
 * the next start() builds a fresh one. dbUrl() and db() give tests a direct PostgreSQL connection
 * set by composer.db.* system properties.
 */
package com.seldetia.studio.backendlogic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the application from src/main/webapp in an embedded Tomcat 9, as the voice browser's host,
 * with one more folder (files()) laid over the webapp for the files a test writes.
 */
public final class PageHarness {

	/**
	 * Shared by every test in the JVM; non-null only while the server runs.
	 */
	private static Tomcat tomcat;
	private static Context context;
	private static final File BASE = new File("target/harness").getAbsoluteFile();

	private PageHarness() {
	}

	/**
	 * synchronized so that concurrent callers create at most one server.
	 */
	public static synchronized Context start() throws Exception {
		if (tomcat != null)
			return context;
		files().mkdirs();
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(BASE, "tomcat").getPath());
		// Port 0 lets the operating system pick a free port, which post() reads back through
		// getLocalPort.
		tomcat.setPort(0);
		// Naming is enabled so the webapp's JNDI lookups work inside the embedded server.
		tomcat.enableNaming();
		// getConnector creates the default connector; without it Tomcat would serve no HTTP.
		tomcat.getConnector();
		context = tomcat.addWebapp("/composerBackend", new File("src/main/webapp").getAbsolutePath());
		WebResourceRoot resources = new StandardRoot(context);
		// Files under files() are served at the same paths. As post resources, they are searched
		// after the webapp directory itself.
		resources.addPostResources(new DirResourceSet(resources, "/", files().getPath(), "/"));
		context.setResources(resources);
		((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
		tomcat.start();
		return context;
	}

	public static synchronized void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
			// Clearing the reference lets the next start() build a new server instead of returning
			// the destroyed context.
			tomcat = null;
		}
	}

	/** The folder laid over the webapp root: a file written at files()/WEB-INF/db/x is /WEB-INF/db/x. */
	public static File files() {
		return new File(BASE, "webapp");
	}

	public static String post(String page, String contentType, byte[] body) throws Exception {
		start();
		int port = tomcat.getConnector().getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/composerBackend/" + page)
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		// For a status of 400 or more getInputStream throws, so the error stream is read to return
		// the body of error pages too.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			reply.write(buffer, 0, n);
		// The result is the Content-Type header, a newline, then the body as UTF-8; callers split
		// it at the first newline.
		return con.getContentType() + "\n" + reply.toString("UTF-8");
	}

	/** Posts the name/value pairs as an URL-encoded form. */
	public static String postForm(String page, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are read two at a time as name and value, so ("a", "1", "b", "x y") gives
		// a=1&b=x+y.
		for (int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return post(page, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String dbUrl() {
		// Each part of the URL can be overridden by its own composer.db.* system property.
		return "jdbc:postgresql://" + System.getProperty("composer.db.host", "localhost") + ":"
				+ System.getProperty("composer.db.port", "5432") + "/" + System.getProperty("composer.db.name", "composer")
				+ "?user=" + System.getProperty("composer.db.user", "composer") + "&password="
				+ System.getProperty("composer.db.password", "composer");
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection(dbUrl());
	}
}
