/*
 * Runs getWebService.jsp end to end against servers this class starts on loopback. There is one
 * plain HTTP server with SOAP, echo, slow and failing endpoints, and three HTTPS servers:
 * server-only, mutual, and one whose certificate client.jks does not trust. A forwarding proxy
 * runs beside them. Keystores are made fresh with keytool before the services start. Each test
 * builds the browser's JSON with request, soap and secure, posts it through page(), then reads
 * answer() or event(). The SOAP handler keeps the last request in static fields, which @Before
 * clears.
 */
package com.seldetia.studio.backendlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * The web service job: getWebService.jsp posted the JSON the voice browser sends, against services
 * on loopback. HTTPS calls use client.jks (client key and trusted server certificate), or
 * unknown-trust.jks, which trusts the other server.
 */
public class WebServicePageTest {

	/**
	 * One password for every keystore and private key the tests create.
	 */
	private static final String PASS = "changeit";
	private static final File STORES = new File("target/harness/stores").getAbsoluteFile();
	/**
	 * Kept so stopServices can stop every server that start() launched.
	 */
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Written by proxy threads and read by the test thread, hence copy-on-write lists.
	 */
	private static final List<String> proxied = new CopyOnWriteArrayList<String>();
	private static final List<String> proxyAuthorizations = new CopyOnWriteArrayList<String>();
	/**
	 * Ports picked by the system when each server binds to port 0.
	 */
	private static int http, https, mutual, unknown, proxyPort;
	private static ServerSocket proxy;
	/**
	 * volatile because handler threads write these and the test thread reads them. soapBody being
	 * null means no SOAP request has arrived since clear().
	 */
	private static volatile String soapBody;
	private static volatile Headers soapHeaders;

	@BeforeClass
	public static void startServices() throws Exception {
		// Old stores are deleted first, because keytool -genkeypair fails when the alias already
		// exists in the keystore.
		STORES.mkdirs();
		for (File old : STORES.listFiles())
			old.delete();
		for (String alias : new String[] { "server", "client", "unknown" })
			keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=127.0.0.1, O=composer test " + alias, "-ext", "san=ip:127.0.0.1,dns:localhost",
					"-keystore", alias + ".jks", "-keypass", PASS);
		// Trust wiring: client.jks gets the server certificate so ServerAuthentication accepts
		// server.jks servers. server-trust.jks gets the client certificate so the mutual server
		// accepts the client key. unknown-trust.jks holds only the unknown certificate.
		keytool("-exportcert", "-alias", "server", "-keystore", "server.jks", "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "client.jks");
		keytool("-exportcert", "-alias", "client", "-keystore", "client.jks", "-file", "client.cer");
		keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.cer", "-keystore", "server-trust.jks");
		keytool("-exportcert", "-alias", "unknown", "-keystore", "unknown.jks", "-file", "unknown.cer");
		keytool("-importcert", "-noprompt", "-alias", "unknown", "-file", "unknown.cer", "-keystore", "unknown-trust.jks");

		// Records the headers and body, then echoes the whole text content of the SOAP Body inside
		// Seen. Three parameters Main St, 12345 and Springfield come back as Main
		// St12345Springfield, and the default request gives A-17.
		HttpHandler soap = exchange -> {
			soapHeaders = exchange.getRequestHeaders();
			soapBody = read(exchange.getRequestBody());
			Document request = parse(soapBody, true);
			String seen = request.getElementsByTagNameNS("*", "Body").item(0).getTextContent().trim();
			reply(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<r:ServiceReply xmlns:r=\"urn:reply\"><r:Seen>" + seen + "</r:Seen></r:ServiceReply></s:Body></s:Envelope>");
		};
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/soap", soap);
		// Parameters come from the query for GET and from the body otherwise. The reply names the
		// method, path, decoded parameters and decoded Basic credentials; substring(6) skips the
		// text Basic and its space.
		plain.createContext("/svc", exchange -> {
			String params = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
					: read(exchange.getRequestBody());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ URLDecoder.decode(params, "UTF-8") + " as "
					+ new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8));
		});
		// Sleeps three seconds, longer than the timeout failuresRaiseEvents sets.
		plain.createContext("/slow", exchange -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				return;
			}
			reply(exchange, 200, "late");
		});
		// Answers 500 with a body whose text the page must carry into its fault event.
		plain.createContext("/fail", exchange -> reply(exchange, 500, "<fault>service 'broke'</fault>"));
		http = start(plain);
		// The HTTPS server and the unknown server do not ask for a client certificate; the mutual
		// server requires one.
		https = start(https("server", false, soap));
		mutual = start(https("server", true, soap));
		unknown = start(https("unknown", false, soap));
		startProxy();
	}

	@AfterClass
	public static void stopServices() throws Exception {
		for (HttpServer server : servers)
			server.stop(0);
		// Closing the server socket makes accept throw, which ends the acceptor thread.
		proxy.close();
	}

	@Before
	public void clear() {
		soapBody = null;
		proxied.clear();
		proxyAuthorizations.clear();
	}

	/**
	 * Runs the JDK keytool in STORES, adding the shared store password and the JKS type. Reading
	 * the merged output to the end before waitFor keeps the process from blocking on a full pipe;
	 * that output becomes the failure message when the exit code is not 0.
	 */
	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		for (String arg : args)
			command.add(arg);
		command.add("-storepass");
		command.add(PASS);
		command.add("-storetype");
		command.add("JKS");
		Process process = new ProcessBuilder(command).directory(STORES).redirectErrorStream(true).start();
		String output = read(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
	}

	/**
	 * Every HTTPS server presents the key of the given alias and trusts server-trust.jks, which
	 * holds only the client certificate. needClientAuth decides whether a client certificate is
	 * demanded.
	 */
	private static HttpsServer https(String alias, boolean needClientAuth, HttpHandler handler) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store(alias + ".jks"), PASS.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store("server-trust.jks"));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				params.setNeedClientAuth(needClientAuth);
			}
		});
		server.createContext("/soap", handler);
		return server;
	}

	private static KeyStore store(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(STORES, name))) {
			store.load(in, PASS.toCharArray());
		}
		return store;
	}

	private static int start(HttpServer server) {
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/* A proxy that forwards plain requests and tunnels CONNECT, noting each first line */
	private static void startProxy() throws Exception {
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		proxyPort = proxy.getLocalPort();
		Thread acceptor = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread, so a blocked accept cannot keep the JVM alive after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Reads the request head one byte at a time up to the blank line, so nothing past the head is
	 * consumed. It records the first line and the Proxy-Authorization value, or none. For CONNECT
	 * the client gets a 200 before raw bytes flow; otherwise the head is replayed to the server.
	 * Two copy loops then pump each direction until close.
	 */
	private static void tunnel(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// ISO-8859-1 maps each byte to one character, so the end check sees the bytes exactly.
			while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
				head.write(in.read());
			String text = head.toString("ISO-8859-1");
			String first = text.split("\r\n")[0];
			proxied.add(first);
			// 21 is the length of Proxy-Authorization: with its trailing space; the value runs to
			// the end of that line.
			proxyAuthorizations.add(text.contains("Proxy-Authorization: ")
					? text.substring(text.indexOf("Proxy-Authorization: ") + 21).split("\r\n")[0] : "none");
			String[] parts = first.split(" ");
			boolean connect = parts[0].equals("CONNECT");
			URI target = new URI(connect ? "https://" + parts[1] : parts[1]);
			try (Socket server = new Socket(target.getHost(), target.getPort())) {
				if (connect)
					c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
				else
					server.getOutputStream().write(head.toByteArray());
				Thread upstream = new Thread(() -> copy(in, server));
				upstream.start();
				copy(server.getInputStream(), c);
				// Joining makes both directions finish before the sockets close.
				upstream.join();
			}
		} catch (Exception e) {
			// the caller sees the connection close
		}
	}

	private static void copy(InputStream in, Socket to) {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				to.getOutputStream().write(buffer, 0, n);
			// shutdownOutput passes end of stream to the other side while the reverse direction
			// stays open.
			to.shutdownOutput();
		} catch (Exception e) {
			// closed by the other side
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		// The exact body length is sent, so the client gets a Content-Length rather than chunked
		// data.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Namespace-aware parsing is needed for getElementsByTagNameNS. The page's reply is parsed
	 * without it, so its tag names are matched as written. Any parse failure becomes an assertion
	 * error carrying the XML.
	 */
	private static Document parse(String xml, boolean namespaces) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaces);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new AssertionError(xml, e);
		}
	}

	/* The JSON the voice browser posts, with every field the page reads */
	private static JSONObject request(String protocol, String url) {
		JSONObject json = new JSONObject();
		String[] empty = { "UserName", "Password", "KeyStorePass", "KeyStoreFilePath", "PrivateKeyPass",
				"PrivateKeyAlias", "CertAlias", "SOAPActionURI", "targetNameSpaceUri", "Timeout", "CustomPrefix",
				"CustomSOAPEnvFileName", "VariableScope", "proxyHost", "proxyUserName", "proxyPassword",
				"AppStateString", "UserTypeVars", "Parameters", "CustomHeaders", "MethodName" };
		for (String name : empty)
			json.put(name, "");
		return json.put("Protocol", protocol).put("WebUrl", url).put("SSLauthenticationType", "Anonymous")
				.put("AuthenAccess", "None").put("SigAlgorithm", "RSA").put("NameSpaceMap", "{}")
				.put("EnableNSPrefix", "true").put("PrefixForChildTags", "true").put("enableProxy", false)
				.put("proxyPort", 0);
	}

	/**
	 * Calls Lookup in urn:lookup with Account A-17, the value the SOAP handler echoes. Parameters
	 * is in the parenthesised form here, while soapEnvelopeIsGeneratedFromTheRequest sends a bare
	 * array, so the page is expected to take both.
	 */
	private static JSONObject soap(String url) {
		return request("SOAP", url).put("MethodName", "Lookup").put("targetNameSpaceUri", "urn:lookup")
				.put("NameSpaceMap", "{\"Lookup\":\"urn:lookup\"}")
				.put("Parameters", "([{\"name\":\"Account\",\"value\":\"A-17\"}])");
	}

	/**
	 * Points both trust and key store at client.jks, which holds the client key and the server
	 * certificate; the key store is given as a folder plus a file name.
	 */
	private static JSONObject secure(JSONObject json, String authentication) {
		return json.put("SSLauthenticationType", authentication)
				.put("trustStoreLocation", new File(STORES, "client.jks").getPath()).put("trustStorePassword", PASS)
				.put("SSLKeyStoreLocation", STORES.getPath()).put("SSLcertifcateStoreName", "client.jks")
				.put("SSLkeyStorePassword", PASS).put("SSLprivateKeyPassword", PASS).put("SSLcertificateAlias", "client")
				.put("SSLkeyAlgorithm", "RSA");
	}

	/* Posts to the page; gives the VoiceXML, checked to be a well-formed document */
	private static Element page(JSONObject json) throws Exception {
		String reply = PageHarness.post("getWebService.jsp", "application/json",
				json.toString().getBytes(StandardCharsets.UTF_8));
		// PageHarness puts the content type and a newline before the body; the header must be
		// text/xml in UTF-8, and the rest is parsed.
		assertTrue(reply, reply.startsWith("text/xml;charset=UTF-8"));
		return parse(reply.substring(reply.indexOf('\n') + 1), false).getDocumentElement();
	}

	/* The answer that the page hands to the voice application, or null where it raised an event */
	private static String answer(Element vxml) {
		assertEquals("value", ((Element) vxml.getElementsByTagName("var").item(0)).getAttribute("name"));
		Element ret = (Element) vxml.getElementsByTagName("return").item(0);
		// A return with an event attribute means the page raised an event instead of returning a
		// result.
		if (ret.hasAttribute("event"))
			return null;
		assertEquals("result", ret.getAttribute("namelist"));
		return ((Element) vxml.getElementsByTagName("var").item(0)).getAttribute("expr");
	}

	private static String event(Element vxml) {
		return ((Element) vxml.getElementsByTagName("return").item(0)).getAttribute("event");
	}

	@Test
	public void httpGetAndPostSendParametersAndBasicAuthentication() throws Exception {
		// A non-ASCII letter, a space and an ampersand check encoding on the way out and decoding
		// at the service.
		JSONArray params = new JSONArray().put(new JSONObject().put("name", "city").put("value", "São Paulo & co"));
		JSONObject get = request("HTTPGET", "http://127.0.0.1:" + http + "/svc").put("MethodName", "weather")
				.put("Parameters", "(" + params + ")").put("AuthenAccess", "HTTPBasicAuthentication")
				.put("UserName", "ivr").put("Password", "pa:ss");
		// For GET, MethodName is appended to the URL path. The colon inside the password survives,
		// because the echo decodes the whole Basic value.
		assertEquals("'GET /svc/weather city=São Paulo & co as ivr:pa:ss\\n'", answer(page(get)));
		// put changes get itself. POST with an empty MethodName goes to the bare URL and sends the
		// parameters in the body.
		JSONObject post = get.put("Protocol", "HTTPPOST").put("MethodName", "");
		assertEquals("'POST /svc city=São Paulo & co as ivr:pa:ss\\n'", answer(page(post)));
	}

	@Test
	public void soapEnvelopeIsGeneratedFromTheRequest() throws Exception {
		// Dotted names nest, so Addr.Street and Addr.Zip share one Addr element; the ns1 prefix
		// puts City in the namespace mapped for ns1.
		JSONArray params = new JSONArray().put(new JSONObject().put("name", "Addr.Street").put("value", "Main St"))
				.put(new JSONObject().put("name", "Addr.Zip").put("value", "12345"))
				.put(new JSONObject().put("name", "ns1:City").put("value", "Springfield"));
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap").put("MethodName", "GetWeather")
				.put("NameSpaceMap", "{\"GetWeather\":\"urn:weather\",\"ns1\":\"urn:city\"}").put("CustomPrefix", "w")
				.put("Parameters", params.toString()).put("SOAPActionURI", "urn:weather#GetWeather")
				.put("CustomHeaders", "({\"X-Call-Id\":\"call-42\"})");
		String answer = answer(page(json));
		// The expected text has the reply's element prefixes removed but keeps the namespace
		// declaration.
		assertTrue(answer, answer.contains("<ServiceReply xmlns:r=\"urn:reply\"><Seen>Main St12345Springfield</Seen>"));

		assertEquals("urn:weather#GetWeather", soapHeaders.getFirst("SoapAction"));
		assertEquals("call-42", soapHeaders.getFirst("X-Call-Id"));
		Element method = (Element) parse(soapBody, true).getElementsByTagNameNS("urn:weather", "GetWeather").item(0);
		// CustomPrefix w becomes the prefix of the method element.
		assertEquals("w:GetWeather", method.getTagName());
		assertEquals(1, method.getElementsByTagNameNS("urn:weather", "Addr").getLength());
		Element addr = (Element) method.getElementsByTagNameNS("urn:weather", "Addr").item(0);
		assertEquals("Main St", addr.getElementsByTagNameNS("urn:weather", "Street").item(0).getTextContent());
		assertEquals("12345", addr.getElementsByTagNameNS("urn:weather", "Zip").item(0).getTextContent());
		assertEquals("ns1:City", method.getElementsByTagNameNS("urn:city", "City").item(0).getNodeName());
	}

	@Test
	public void soapParametersNestByPathWithOrWithoutAMethodNamespace() throws Exception {
		// Both paths share ns1:Addr but split at Home and Work, so they must give two branches
		// under one Addr.
		JSONArray params = new JSONArray().put(new JSONObject().put("name", "ns1:Addr.Home.Street").put("value", "Main St"))
				.put(new JSONObject().put("name", "ns1:Addr.Work.Street").put("value", "Mill Rd"));
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap").put("MethodName", "GetWeather")
				.put("NameSpaceMap", "{\"GetWeather\":\"urn:weather\",\"ns1\":\"urn:city\"}").put("PrefixForChildTags", "false")
				.put("Parameters", params.toString());
		assertTrue(answer(page(json)).contains("<Seen>Main StMill Rd</Seen>"));
		Document sent = parse(soapBody, false);
		// With PrefixForChildTags false the children are found by plain tag name.
		assertEquals("Mill Rd", ((Element) sent.getElementsByTagName("Work").item(0)).getElementsByTagName("Street").item(0)
				.getTextContent());

		// An empty namespace map must still give a working request.
		json = soap("http://127.0.0.1:" + http + "/soap").put("NameSpaceMap", "{}");
		assertTrue(answer(page(json)).contains("<Seen>A-17</Seen>"));
	}

	@Test
	public void soapMessageLevelBasicAuthenticationAddsTheHeaderBlock() throws Exception {
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap")
				.put("AuthenAccess", "SOAPMessageLevelBasicAuthentication").put("UserName", "ivr").put("Password", "s3cret");
		assertTrue(answer(page(json)).contains("A-17"));
		Document sent = parse(soapBody, true);
		Element basic = (Element) sent.getElementsByTagNameNS("http://soap-authentication.org/basic/2001/10/", "BasicAuth")
				.item(0);
		assertEquals("ivr", basic.getElementsByTagName("Name").item(0).getTextContent());
		assertEquals("s3cret", basic.getElementsByTagName("Password").item(0).getTextContent());
		// Message-level authentication goes in a header block of the SOAP message, never in an
		// HTTP Authorization header.
		assertNull(soapHeaders.getFirst("Authorization"));
	}

	@Test
	public void soapDigitalSignatureSignsTheBody() throws Exception {
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap")
				.put("AuthenAccess", "SOAPDigitalSignatureAuthentication")
				.put("KeyStoreFilePath", new File(STORES, "client.jks").getPath()).put("KeyStorePass", PASS)
				.put("PrivateKeyAlias", "client").put("PrivateKeyPass", PASS);
		assertTrue(answer(page(json)).contains("A-17"));
		Document sent = parse(soapBody, true);
		String ds = "http://www.w3.org/2000/09/xmldsig#";
		Element signature = (Element) sent.getElementsByTagNameNS(ds, "Signature").item(0);
		String bodyId = ((Element) sent.getElementsByTagNameNS("*", "Body").item(0)).getAttributeNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
		// The signature's Reference must point at the wsu:Id given to the Body, which shows the
		// body is what was signed.
		assertEquals("#" + bodyId, ((Element) signature.getElementsByTagNameNS(ds, "Reference").item(0)).getAttribute("URI"));
	}

	@Test
	public void customEnvelopeFileTakesAppStateAndUserTypeValues() throws Exception {
		// Written under files(), so the page finds it at /WEB-INF/soap/balance.xml.
		File envelope = new File(PageHarness.files(), "WEB-INF/soap/balance.xml");
		envelope.getParentFile().mkdirs();
		Files.write(envelope.toPath(), ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<b:Balance xmlns:b=\"urn:balance\"><b:Caller>$AppState.ani$</b:Caller><b:Pin>$pin$</b:Pin></b:Balance>"
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap").put("CustomSOAPEnvFileName", "/WEB-INF/soap/balance.xml")
				.put("VariableScope", "AppState.").put("AppStateString", "({\"ani\":\"5551234\"})")
				.put("UserTypeVars", "({\"pin\":\"9876\"})");
		// $AppState.ani$ is VariableScope plus an app-state key, so it takes ani from
		// AppStateString, and $pin$ takes its value from UserTypeVars.
		assertTrue(answer(page(json)).contains("<Seen>55512349876</Seen>"));
		// With no app state the app-state placeholder stays as written, while the user-type value
		// is still filled in.
		assertTrue(answer(page(json.put("AppStateString", ""))).contains("<Seen>$AppState.ani$9876</Seen>"));
	}

	@Test
	public void httpsChecksTheServerAgainstTheTrustStoreAndPresentsTheClientKey() throws Exception {
		JSONObject json = secure(soap("https://127.0.0.1:" + mutual + "/soap"), "MutualAuthentication");
		assertTrue(answer(page(json)).contains("A-17"));
		json = secure(soap("https://127.0.0.1:" + https + "/soap"), "ServerAuthentication");
		assertTrue(answer(page(json)).contains("A-17"));
		// Reset here so the null check below concerns only the call to the unknown server.
		soapBody = null;
		json = secure(soap("https://127.0.0.1:" + unknown + "/soap"), "ServerAuthentication");
		assertEquals("error.webservice", event(page(json)));
		assertNull("nothing was sent to a server the trust store doesn't know", soapBody);
		// The same request succeeds once its trust store holds the unknown certificate.
		json.put("trustStoreLocation", new File(STORES, "unknown-trust.jks").getPath());
		assertTrue("each call uses its own trust store", answer(page(json)).contains("A-17"));
	}

	@Test
	public void soapGoesThroughTheProxyPlainAndTunnelled() throws Exception {
		JSONObject json = soap("http://127.0.0.1:" + http + "/soap").put("enableProxy", true)
				.put("proxyHost", "127.0.0.1").put("proxyPort", proxyPort).put("proxyUserName", "ivr")
				.put("proxyPassword", "by:pass");
		// The expected header is Basic plus the Base64 of user:password, with the colon inside the
		// password kept.
		String credentials = "Basic " + Base64.getEncoder().encodeToString("ivr:by:pass".getBytes(StandardCharsets.UTF_8));
		assertTrue(answer(page(json)).contains("A-17"));
		// Plain HTTP through a proxy sends the absolute URL in the request line.
		assertEquals("POST http://127.0.0.1:" + http + "/soap HTTP/1.1", proxied.get(0));
		assertEquals(credentials, proxyAuthorizations.get(0));
		proxied.clear();
		proxyAuthorizations.clear();
		// HTTPS through the proxy must open a CONNECT tunnel that carries the same credentials.
		json = secure(json.put("WebUrl", "https://127.0.0.1:" + https + "/soap"), "ServerAuthentication");
		assertTrue(answer(page(json)).contains("A-17"));
		assertEquals("CONNECT 127.0.0.1:" + https + " HTTP/1.0", proxied.get(0));
		assertEquals(credentials, proxyAuthorizations.get(0));
		assertTrue(proxied.toString(), proxied.size() == 2 && proxied.get(1).startsWith("CONNECT 127.0.0.1:" + https));
	}

	@Test
	public void failuresRaiseEvents() throws Exception {
		// An empty WebUrl gives the nourl event.
		assertEquals("error.webservice.nourl", event(page(request("HTTPGET", ""))));
		JSONObject unsigned = soap("http://127.0.0.1:" + http + "/soap")
				.put("AuthenAccess", "SOAPDigitalSignatureAuthentication").put("KeyStoreFilePath", "no-such.jks");
		// A missing keystore stops the signing step, so the generic event is raised and nothing is
		// sent.
		assertEquals("error.webservice", event(page(unsigned)));
		assertNull("no request without its SOAP message", soapBody);
		// Timeout 1 is shorter than the endpoint's three-second sleep.
		Element slow = page(soap("http://127.0.0.1:" + http + "/slow").put("Timeout", "1"));
		assertEquals("error.webservice.timeout", event(slow));
		Element fault = page(request("HTTPGET", "http://127.0.0.1:" + http + "/fail"));
		assertEquals("error.webservice.fault", event(fault));
		// A 500 reply gives the fault event, and its message must carry the service's response
		// body.
		assertTrue(((Element) fault.getElementsByTagName("return").item(0)).getAttribute("message")
				.contains("<fault>service 'broke'</fault>"));
	}
}
