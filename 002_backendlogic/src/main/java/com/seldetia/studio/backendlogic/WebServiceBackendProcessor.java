/*
 * Forwards one web-service call, described by a JSON request body, and returns the service's
 * reply. The call can be an HTTP GET, a form POST or a SOAP envelope, sent through an optional
 * HTTP proxy and an optional custom TLS setup. The methods pass their results through instance
 * fields, so they must run in this order: parseRequest fills the settings, formURI sets url,
 * formHTTPMessage uses url to open con and write the body, connectToURL sets responseCode,
 * readWebServiceresponse reads con according to that code, and disconnectConnection releases it.
 * For HTTPS with a non-anonymous SSL type, a probe handshake runs first and its socket factory is
 * reused for the real connection. The inner trust manager adds each unknown server certificate to
 * the loaded trust store. The remaining methods build VoiceXML closing fragments and escape XML
 * text.
 */
package com.seldetia.studio.backendlogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every setting, the open connection and the response code live in instance fields, so each step
 * reads what an earlier step stored instead of receiving it as an argument.
 */
public class WebServiceBackendProcessor {

	
	// Constants definitions
	private static final String SOAP				= "SOAP";
	private static final String HTTP_POST_METHOD 	= "POST";
	private static final String HTTP_GET_METHOD 	= "GET";

	private static final Logger logger = BackendLogManager.getLogger("getWebService");
	private static final String UTF_8_ENCODING_TYPE = "UTF-8";
	private static final String HTTP_SOAP_ACTION_HEADER ="SoapAction";
	private static final String HTTP_CONNECTION_HEADER_VALUE_CLOSE ="Close";
	private static final String HTTP_CONNECTION_HEADER ="Connection";
	private static final String HTTP_DEF_CONTENT_TYPE_TEXT_XML ="text/xml;charset=UTF-8";
	private static final String HTTP_CONTENT_TYPE_APP_URL_ENCODED ="application/x-www-form-urlencoded;charset=UTF-8";
	private static final String HTTP_CONTENT_TYPE_HEADER ="Content-Type";
	private static final String HTTP_CONTENT_LENGTH_HEADER ="Content-Length";
	private static final String HTTP_POST = "HTTPPOST";
	private static final String HTTP_GET = "HTTPGET";
	private static final String HTTP_AUTHEN_HEADER_PREFIX_BASIC= "Basic ";
	private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";
	private static final String HTTP_PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
	private static final String SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION = "SOAPSignatureWithHTTPBasicAuthentication";
	private static final String HTTP_BASIC_AUTHENTICATION = "HTTPBasicAuthentication";
	private static final String SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION = "SOAPMessageLevelBasicAuthentication";
	
	/**
	 * The string settings start as "" rather than null, so the equals checks in formURI and
	 * formHTTPMessage still run when parseRequest stopped before reading a key.
	 */
	private String webUrl 			= "";
	private String methodName 		= "";
	/**
	 * URL-encoded name=value pairs joined by "&", built in parseRequest; formURI uses it as the
	 * GET query string and formHTTPMessage writes it as the HTTPPOST body.
	 */
	private String parameters 		= "";
	private String protocol			= "";
	private String authenAccess		= "";
	private String userName			= "";
	private String password			= "";
	private String soapActionURI 	= "";
	private String targetNameSpace 	= "";
	private String keyStorePass;
	private String keyStoreFilePath;
	private String privateKeyPass;
	private String privateKeyAlias;
	private String certAlias;
	private String sigAlgorithm;
	/**
	 * Seconds as text, read only on the SOAP path; any integer other than -1 overrides both
	 * millisecond timeouts passed to formHTTPMessage.
	 */
	private String timeout;		
	private JSONObject namespacePrefixMap;
	/**
	 * Insertion order follows the request array; a repeated name keeps its first position but
	 * takes the last value, while parameters still carries both pairs.
	 */
	private Map<String, String>parameterMap = new LinkedHashMap<String, String> ();
	private String jsonString;
	private String headerJsonString;
	private JSONArray jsonArray;
	private JSONObject jsonObj;
	private String nsJsonStr;
	/**
	 * These three defaults apply unless the SOAP branch of parseRequest reads EnableNSPrefix,
	 * PrefixForChildTags and CustomPrefix.
	 */
	private boolean methodNameSoapPrefix = true;
	private boolean addPrefixForChildTags = true;
	private String customPrefix = "p";
	
	/**
	 * Values replace $<variableScope><key>$ markers in a custom SOAP envelope; null when
	 * AppStateString was empty.
	 */
	private JSONObject appStateJSON;
	
	/**
	 * Values replace $<key>$ markers in a custom SOAP envelope, after the app state markers.
	 */
	private JSONObject userTypeVarsJSON;
	
	
	/**
	 * Path resolved against the servlet context in fetchCustomSOAPEnvMsg; when non-empty, it takes
	 * precedence over the generated SOAP envelope.
	 */
	private String customSOAPEnv;
	private String variableScope;
	
	
	private boolean enableProxy;
	private String proxyHost;
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;
	
	
	//HTTPS Configuration
	private String trustStoreLocation;
	private String trustStorePassword;
	private final String HTTPS_PROTOCOL_PREFIX = "https://";
	
	
	
	private String sslAuthenticationType;
	private String sslCertificateAlias;
	private String sslKeyStoreLocation;
	private String sslCertifcateStoreName;
	private String sslKeyAlgorithm;
	private String sslKeyStorePassword;
	private String sslprivateKeyPassword;
	

	/**
	 * Null until formHTTPMessage opens it; connectToURL and readWebServiceresponse use it without
	 * a null check.
	 */
	private HttpURLConnection con 	= null;
	private URL url 				= null;
	private KeyStore ks;
	/**
	 * Set only by doSSLServerCertificateAuthentication; when non-null, formHTTPMessage installs it
	 * on the HTTPS connection so the request uses the same trust and key stores as the probe.
	 */
	private SSLSocketFactory sslSocketFactory;

	/**
	 * Stays 0 until connectToURL runs, and becomes 500 when connecting fails.
	 */
	private int responseCode		= 0;	
	/**
	 * Becomes true for every response code other than 200, including the 500 set after a failed
	 * connect.
	 */
	private boolean isSOAPFault		= false;
	
	private HttpServletRequest request;
	
	private WebServiceSOAPRequest wsSoapRequest = null;
	
	/**
	 * With this constructor request stays null, so parseRequest only logs the resulting failure
	 * and fetchCustomSOAPEnvMsg throws.
	 */
	public WebServiceBackendProcessor(){
		  logger.info("WebServiceBackendProcessor() empty constructor");
	}
	
	public WebServiceBackendProcessor(HttpServletRequest pageRequest){
		  logger.info("WebServiceBackendProcessor() constructor");
		  logger.debug("Pagerequest: " + pageRequest.toString());
		  request = pageRequest;
	}
	
	
	 /**
	  * Reads the trust store keys, plus the client key store keys under MutualAuthentication, and
	  * writes them into JVM-wide system properties that every later default TLS connection in the
	  * process reads. sslAuthenticationType must already be set, as parseRequest does before
	  * calling here. A missing key raises a JSONException with a fixed message; parseRequest
	  * catches it, so the rest of parsing is skipped.
	  */
	 public void doSSLInit(JSONObject requestJson) throws JSONException{
		 
		 try{
			
		String keyStorePath = null;
		trustStoreLocation 			= requestJson.getString("trustStoreLocation");
		trustStorePassword 			= requestJson.getString("trustStorePassword"); 
		
		
		
		if(sslAuthenticationType!=null && sslAuthenticationType.equalsIgnoreCase("MutualAuthentication")){
			sslKeyStoreLocation 		= requestJson.getString("SSLKeyStoreLocation");
			sslKeyStorePassword 		= requestJson.getString("SSLkeyStorePassword");
			sslCertificateAlias 		= requestJson.getString("SSLcertificateAlias");
			sslCertifcateStoreName 		= requestJson.getString("SSLcertifcateStoreName");
			sslKeyAlgorithm				= requestJson.getString("SSLkeyAlgorithm");
			sslprivateKeyPassword		= requestJson.getString("SSLprivateKeyPassword");
			    
			// The directory and file name are joined, e.g. "/keys" and "client.jks" give
			// "/keys/client.jks".
			File keyStore = new File(sslKeyStoreLocation,sslCertifcateStoreName);
			keyStorePath = keyStore.getPath();
		
		logger.info("HTTPs SSL Key Store Complete Path :"+keyStorePath);
		logger.info("HTTPs SSL Key Store Location :"+sslKeyStoreLocation);
		logger.info("HTTPs SSL Certificate Alias :"+sslCertificateAlias);
		logger.info("HTTPs SSL Certificate Store Name :"+sslCertifcateStoreName);
		logger.info("HTTPs SSL Key Algorithm :"+sslKeyAlgorithm);
		}
		
		// SSL debugging log
	    System.setProperty("javax.net.debug", "ssl");
		
		// Enabled client SSL protocols
		System.setProperty("jdk.tls.client.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		    
		// Setup the Trust Store for establishing the Peer SSL connection.
		System.setProperty("javax.net.ssl.trustStore", trustStoreLocation );
		System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
					
	    // Without mutual authentication, the trust store and its password are also registered as
	    // the key store.
	    System.setProperty("javax.net.ssl.keyStore", (sslAuthenticationType!=null && sslAuthenticationType.equalsIgnoreCase("MutualAuthentication")?keyStorePath:trustStoreLocation));
	    System.setProperty("javax.net.ssl.keyStorePassword", (sslAuthenticationType!=null && sslAuthenticationType.equalsIgnoreCase("MutualAuthentication")?sslKeyStorePassword:trustStorePassword));
	}catch(JSONException jex)
	{
		throw new JSONException("Error in processing request. 'Trust Store Location / Password' is not configured properly ") ;
	}
}
	
	
	/**
	 * Returns null until formURI has succeeded.
	 */
	public URL getURL(){
		return this.url;
	}
	
	/**
	 * Reads the whole body as UTF-8 JSON and copies its keys into fields. Keys read with getString
	 * are required, while optString yields "" for absent keys. Any failure is logged and not
	 * rethrown, so fields read before the failing key keep their values and later ones stay at
	 * their defaults. Callers notice only later, e.g. formURI returns null when WebUrl was never
	 * read.
	 */
	public void parseRequest(){
		  logger.info("WebServiceBackendProcessor.parseRequest() in");
		  try {
			  
			  // This must come before getReader, because the servlet request ignores a character
			  // encoding set after the reader has been obtained.
			  request.setCharacterEncoding(UTF_8_ENCODING_TYPE);
			  BufferedReader reader = request.getReader();
			  StringWriter writer = new StringWriter();
	
			  logger.info(request.getContentType());

			  char[] buffer = new char[256];
			  int read;

			  // Copies the body in 256-character chunks until read returns -1 at end of stream.
			  while ((read = reader.read(buffer)) != -1) {
				  writer.write(buffer, 0, read);
			  }
	
			  String jsonStr = writer.toString();		  
			  logger.debug("jsonStr length = " + jsonStr.length());			
			  JSONObject requestJson = new JSONObject(jsonStr);
		  
			  webUrl 						= requestJson.getString("WebUrl");
			  protocol					= requestJson.getString("Protocol");
			  
			  sslAuthenticationType		= requestJson.getString("SSLauthenticationType");
			  logger.info("HTTPs SSL Authentication Type :"+sslAuthenticationType);
			  
			 // Trust store keys are read only for https URLs whose type is not exactly "Anonymous"
			 // (case-sensitive); formHTTPMessage uses the same test, so trustStorePassword is set
			 // whenever the probe needs it.
			 if(this.webUrl.startsWith(HTTPS_PROTOCOL_PREFIX) && sslAuthenticationType!=null && !sslAuthenticationType.equals("Anonymous")){
				  doSSLInit(requestJson);
				  logger.info("Trust Store Password :****");
				  logger.info("Trust Store Location :"+trustStoreLocation);
			  }
			  
			  protocol					= requestJson.getString("Protocol");  
			  authenAccess				= requestJson.getString("AuthenAccess");
					  
			  // Credentials are read only for these three modes; absent keys give "" through
			  // optString.
			  if (authenAccess.equals(HTTP_BASIC_AUTHENTICATION) || authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION) ||
					  authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)){
				  userName				= requestJson.optString("UserName");
				  password				= requestJson.optString("Password");				
			  }
			  
			  // Every SOAP-only key except Timeout is required, so a SOAP request without, e.g.,
			  // proxyHost fails here even when enableProxy is false.
			  if (protocol.equalsIgnoreCase(SOAP)){ 
				  keyStorePass 			= requestJson.getString("KeyStorePass");
				  keyStoreFilePath 		= requestJson.getString("KeyStoreFilePath");
				  privateKeyPass 		= requestJson.getString("PrivateKeyPass");
				  privateKeyAlias 		= requestJson.getString("PrivateKeyAlias");				 
				  certAlias 			= requestJson.getString("CertAlias");									 
				  sigAlgorithm 			= requestJson.getString("SigAlgorithm");
				  soapActionURI 		= requestJson.getString("SOAPActionURI");
				  targetNameSpace 		= requestJson.getString("targetNameSpaceUri");
				  timeout 				= requestJson.optString("Timeout");
				  nsJsonStr				= requestJson.getString("NameSpaceMap");
				  namespacePrefixMap	= new JSONObject(nsJsonStr);
				  
				  // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
				  methodNameSoapPrefix	= Boolean.parseBoolean(requestJson.getString("EnableNSPrefix"));
				  addPrefixForChildTags	= Boolean.parseBoolean(requestJson.getString("PrefixForChildTags"));
				  customPrefix 			= requestJson.getString("CustomPrefix");
				  customSOAPEnv			= requestJson.getString("CustomSOAPEnvFileName");
				  variableScope			= requestJson.getString("VariableScope");
				  
				  enableProxy			= requestJson.getBoolean("enableProxy");
				  proxyHost				= requestJson.getString("proxyHost");
				  proxyPort				= requestJson.getInt("proxyPort");
				  proxyUserName			= requestJson.getString("proxyUserName");
				  proxyPassword			= requestJson.getString("proxyPassword");
				  
				  
				  String appStateStr=requestJson.getString("AppStateString");
				  // A value wrapped like "({...})" loses its first and last characters before
				  // parsing; an empty string leaves appStateJSON null and turns off app state
				  // substitution.
				  if(appStateStr!= null && appStateStr.length() > 0){
					  if(appStateStr.startsWith("(")){
						  appStateStr=appStateStr.substring(1, appStateStr.length()-1);
					  }					
					  appStateJSON = new JSONObject(appStateStr);
				  }
				  
				  // This has its own try so that a missing or malformed UserTypeVars only skips
				  // those variables instead of aborting the parse.
				  try{
					  String userTypeVarsStr=requestJson.getString("UserTypeVars");
					  if(userTypeVarsStr!= null && userTypeVarsStr.length() > 0){
						  				
						  	if(userTypeVarsStr.startsWith("(")){
						  		userTypeVarsStr=userTypeVarsStr.substring(1, userTypeVarsStr.length()-1);
						  	}	
						  	
						  	userTypeVarsJSON = new JSONObject(userTypeVarsStr);
					  }
				  }catch(Exception e){					
					    logger.info("User type variables 'UserTypeVars' not present in the Query.");
				  }
	    	  }
			  // MethodName is required for every protocol, and it is read only after the SOAP
			  // block has succeeded.
			  methodName 		= requestJson.getString("MethodName");
				  
			  String params = requestJson.optString("Parameters");
			  logger.debug("Parameters passed in JSON string: " + params);
			  
			  // Note that the Parameters is wrapped within braces, remove the wrapping parenthesis when we process it
			  if (params.startsWith("(")){
				  jsonString =params.substring(1, params.length()-1);
			  } else {
				  jsonString =params;				  
			  }
			  
			  // Each array element must be an object with "name" and "value"; e.g. [{"name":"a
			  // b","value":"x&y"}] adds "a+b=x%26y" to parameters, since URLEncoder turns a space
			  // into "+", while parameterMap keeps the raw "a b" -> "x&y".
			  if (jsonString.length()>0){			
				  jsonArray = new JSONArray(jsonString);
			
				  String name		= null;
				  String value		= null;
				  JSONObject jObj	= null;
				  for (int i = 0; i < jsonArray.length(); i++) {						   
					  jObj = jsonArray.getJSONObject(i);
					  // The "&" goes before every pair except the first, so two pairs give
					  // "a=1&b=2".
					  if (!this.parameters.equals("")){
						  this.parameters = parameters + "&";
					  }
					  name = jObj.getString("name");	
					  value = jObj.getString("value");							      
					  this.parameters = parameters + URLEncoder.encode(name, UTF_8_ENCODING_TYPE) + "="
					   + URLEncoder.encode(value, UTF_8_ENCODING_TYPE);
					  
					  parameterMap.put(name, value);
				  }
				
				  logger.debug("parameters = " + parameters);
			  }
			  
			  //custom headers
			  String headerParams = requestJson.optString("CustomHeaders");
			  logger.info("Parameters custom passed in JSON string: " + headerParams);
			  
			  // Note that the Parameters is wrapped within braces, remove the wrapping parenthesis when we process it
			  if (headerParams.startsWith("(")){
				  // The unwrapped text is parsed as a JSON object only later in formHTTPMessage,
				  // and only on the SOAP path.
				  headerJsonString =headerParams.substring(1, headerParams.length()-1);
			  } else {
				  headerJsonString =headerParams;				  
			  }
			  
			  logger.info("Headers passed in JSON Header string: " + headerJsonString);
		  
		  }catch (JSONException jex){
			  logger.error("parseRequest exception:JSONex: " + jex.getMessage());
			  logger.error(BackendLogManager.printStackTrace(jex));
		  }catch (IOException ie){
			  logger.error("parseRequest exception:IOex: " + ie.getMessage());
			  logger.error(BackendLogManager.printStackTrace(ie));				
		  }catch (Exception ex){
			  logger.error("parseRequest exception:Common: " + ex.getMessage());
			  logger.error(BackendLogManager.printStackTrace(ex));				
		  }
		  
		  logger.info("WebServiceBackendProcessor.parseRequest() out");
	}	
	
	public URL formURI(){
		
		logger.info("WebServiceBackendProcessor.formURI() in");	

		  try{
			  if (methodName.length() > 0){
	
				  if (protocol.equalsIgnoreCase(HTTP_GET)){
					  url = new URL(webUrl + "/" + methodName + "?" + parameters);	
				  } else if (protocol.equalsIgnoreCase(HTTP_POST)){

					  url = new URL(webUrl + "/" + methodName);	
				  } else {
					  url = new URL(webUrl);	
				  }
			  } else {
				  if (protocol.equalsIgnoreCase(HTTP_GET)){
					  url = new URL(webUrl + "?" + parameters);		  
				  } else {
					  url = new URL(webUrl);						  
				  }
			  }
		  } catch (Exception ex){
			  logger.info("WebServiceBackendProcessor.formURI() out null");	
			  return null;
		  }
		    
		  logger.info("url: " + url.toString());	
		  logger.info("WebServiceBackendProcessor.formURI() out");
		  
		  return url;
	}
	
	/**
	 * Builds a TLS context from the trust store (and a client key manager under
	 * MutualAuthentication) and stores its socket factory for formHTTPMessage. It then runs one
	 * handshake against the target host, either directly or through a proxy CONNECT tunnel, and
	 * closes the socket. The handshake checks the server chain and lets ComposerTrustManager
	 * record it; failures are logged and rethrown. url must already be set by formURI.
	 */
	private void doSSLServerCertificateAuthentication() throws Exception{
		
		 logger.debug("WebServiceBackendProcessor.doSSLCertificateAuthentication() in");
		
		 try{
		
		File trustStoreFile = new File(trustStoreLocation);
		KeyManager[] keyManagers = null;
		String[] urlParts = this.url.toString().split(":");
		int SSLPort = 443;
		if(urlParts.length==2){SSLPort=443;}
		else
		{SSLPort=Integer.parseInt(urlParts[2].trim().split("\\D")[0]);}
		
		
		// When trustStoreLocation is not a file, the JRE's cacerts is loaded instead, still with
		// trustStorePassword; checkServerTrusted never writes back in that case because it tests
		// the same path.
		if(!trustStoreFile.isFile()){
		char SEP = File.separatorChar;
		File dir = new File(System.getProperty("java.home") + SEP
						+ "lib" + SEP + "security");
		trustStoreFile = new File(dir, "cacerts");
			}
		
		char[] trustStorePasswordChars =trustStorePassword.toCharArray();
		logger.debug("Loading Client KeyStore " + trustStoreFile + "...");
		InputStream in = new FileInputStream(trustStoreFile);
		ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
		ks.load(in, trustStorePasswordChars);
		} finally {
		in.close();
		}
		
		
		if(sslAuthenticationType!=null && sslAuthenticationType.equals("MutualAuthentication")){
	
      	  // Under MutualAuthentication the key manager is built from the SSL key store settings
      	  // and checkClientCertificate runs before its key manager is taken; otherwise keyManagers
      	  // stays null.
      	  ComposerX509KeyManager keyManager = new ComposerX509KeyManager(sslKeyAlgorithm,sslCertificateAlias,sslCertifcateStoreName,sslKeyStoreLocation,sslKeyStorePassword,sslprivateKeyPassword,logger);
          keyManager.checkClientCertificate();
          keyManagers= new KeyManager[] {keyManager.getSunX509KeyManager()};
          
	}
				
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		
		// The first trust manager of the default algorithm, built over ks, is wrapped, so a server
		// chain must pass the default check before ComposerTrustManager adds it to ks.
		X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
		ComposerTrustManager composerTm = new ComposerTrustManager(defaultTm);
		
		sslContext.init(keyManagers, new TrustManager[]{ composerTm }, null);
		
		
		SSLSocketFactory factory = sslContext.getSocketFactory();
		// the request's connection uses this factory too, with the trust and key stores of this request
		sslSocketFactory = factory;
		
		
		// The socket opened here is only used for the handshake; the request itself goes over the
		// connection that formHTTPMessage opens.
		Socket tunnel = null;
		SSLSocket sslSocket = null;
		
		if(enableProxy){
			logger.debug("Establishing socket connection via proxy tunnelling to access the secure web server : "+HTTPS_PROTOCOL_PREFIX+url.getHost()+":"+SSLPort);
		/*
		 * Proxy Details Initiation
		 * */
		logger.debug("Proxy Tunnel -"+proxyHost+"-"+proxyPort);
		tunnel = new Socket(proxyHost, proxyPort);
		
		logger.debug(tunnel.toString());
		doTunnelHandshake(tunnel, url.getHost(), SSLPort);
		logger.debug("Tunnel hanshake  with Proxy is success :'"+proxyHost+"':'"+proxyPort+"'");
		logger.debug("Tunneling SSL through configured proxy to the logical peer destination :'"+url.getHost()+"':'"+SSLPort+"'");
		// The TLS socket is layered over the tunnel with autoClose true, so closing sslSocket also
		// closes the proxy socket.
		sslSocket = (SSLSocket) factory.createSocket(tunnel, url.getHost(), SSLPort, true);
		}else{
			logger.debug("Opening socket to  "+HTTPS_PROTOCOL_PREFIX +url.getHost()+":"+SSLPort+"...");
			sslSocket = (SSLSocket) factory.createSocket(url.getHost(), SSLPort);
		}
		
		// The 10-second read timeout bounds how long startHandshake waits for the server.
		sslSocket.setSoTimeout(10000);
		logger.debug("Starting SSL handshake...");
		sslSocket.startHandshake();
		sslSocket.close();
		logger.debug("SSL handshake is completed succesfully !!");
		logger.debug("WebServiceBackendProcessor.doSSLCertificateAuthentication() out");
		
		
			}catch(Exception ssle){		
			// Rethrowing makes formHTTPMessage fail before it opens con.
			logger.error("WebServiceBackendProcessor SSL Exception :"+ssle.getMessage());
			logger.debug("WebServiceBackendProcessor.doSSLCertificateAuthentication() out");
			throw ssle;
			}
		}
	
	/**
	 * Sends an HTTP/1.0 CONNECT for host:port on the raw proxy socket and reads the proxy's reply
	 * header. It throws IOException on end of stream or when the status line lacks "200 connection
	 * established". On success the socket carries bytes straight to the target and is ready for
	 * TLS.
	 */
	private void doTunnelHandshake(Socket tunnel, String host, int port)
	throws IOException
	{
		logger.debug("WebServiceBackendProcessor.doTunnelHandshake() IN");
		logger.debug("Obtaining proxy tunnel outputstream");
		OutputStream out = tunnel.getOutputStream();
		StringBuilder tunnelCommand=new StringBuilder();
		tunnelCommand.append("CONNECT ")
        .append(host).append(":").append(port)
        .append(" HTTP/1.0\r\n")
        .append("Host: ")
        .append(host).append(":").append(port)
        .append("\r\n")
        .append("Proxy-Connection: Keep-Alive")
        .append("\r\n");
		
		 logger.debug("CONNECT COMMAND - "+tunnelCommand);
		 // the proxy credentials of this request, added after the command is logged
		 if(proxyUserName!=null && !proxyUserName.isEmpty()){
			 tunnelCommand.append(HTTP_PROXY_AUTHORIZATION_HEADER).append(": ").append(proxyAuthorization()).append("\r\n");
		 }
		 // The empty line ends the CONNECT header block; the proxy does not answer until it
		 // arrives.
		 tunnelCommand.append("\r\n");
		 byte[]b ;
		 try {
             b = tunnelCommand.toString().getBytes("ASCII7");
         } catch (UnsupportedEncodingException ignored) {
             // Fall back to the platform default encoding
             logger.debug("Encoding notsupported exception -"+ignored.getMessage());
             b = tunnelCommand.toString().getBytes();
         }
		 logger.debug("CONNECT command being sent to PROXY...");
		 out.write(b);
		 out.flush();
         byte[] reply = new byte[200];
         int replyLen = 0;
         int newlinesSeen = 0;
         boolean headerDone = false;     /* Done on first newline */
         logger.debug("Obtaining proxy tunnel input stream..");
         InputStream in = tunnel.getInputStream();

         // Reads byte by byte until two "\n" follow each other, with "\r" ignored, i.e. through
         // the blank line that ends the header. Only the first line, up to 200 bytes, is kept:
         // "HTTP/1.0 200 Connection established\r\n\r\n" keeps "HTTP/1.0 200 Connection
         // established".
         while (newlinesSeen < 2) {
             int i = in.read();
             if (i < 0) {
            	 logger.debug("Unexpected EOF from proxy");
                 throw new IOException("Unexpected EOF from proxy");
             }
             if (i == '\n') {
                 headerDone = true;
                 ++newlinesSeen;
             } else if (i != '\r') {
                 newlinesSeen = 0;
                 if (!headerDone && replyLen < reply.length) {
                     reply[replyLen++] = (byte) i;
                 }
             }
         }
         String replyStr;
         try {
             replyStr = new String(reply, 0, replyLen, "ASCII7");
         } catch (UnsupportedEncodingException ignored) {
             logger.debug("Unsupported Encoding exception "+ignored.getMessage());
             replyStr = new String(reply, 0, replyLen);
         }

         // Lower-case to prevent case-sensitive issues.
         if (replyStr.toLowerCase().indexOf(
                 "200 connection established") == -1) {
             logger.debug("Unable to tunnel through "
                                   + proxyHost + ":" + proxyPort
                                   + ".  Proxy returns \"" + replyStr + "\"");
             throw new IOException("Unable to tunnel through "
                                   + proxyHost + ":" + proxyPort
                                   + ".  Proxy returns \"" + replyStr + "\"");
         }
         logger.debug("WebServiceBackendProcessor.doTunnelHandshake() Out");
		 // tunneling Handshake was successful!
	}
	
	/**
	 * Opens con to url and writes the request body; initTimeout and fetchTimeout are millisecond
	 * values as text. The steps are: the optional SSL probe, opening the connection (through the
	 * proxy or directly), timeouts, socket factory, Basic Authorization header, and then the body
	 * per protocol. GET writes nothing, and its request goes out in connectToURL. Errors are
	 * logged and rethrown.
	 */
	public void formHTTPMessage(String initTimeout, String fetchTimeout) throws Exception {
		
		logger.info("WebServiceBackendProcessor.formHTTPMessage() in");
		// The probe must run before the socket factory check below, since it is what sets
		// sslSocketFactory.
		if(this.webUrl.startsWith(HTTPS_PROTOCOL_PREFIX))
		{
				
		logger.info("url: " + url.toString() );
		
		/*
		 * Implementing HTTPs SSL Server certificate authentication
		 * */
		if(sslAuthenticationType!=null && !sslAuthenticationType.equals("Anonymous")){
			doSSLServerCertificateAuthentication();
		}
		}
		  
	try {
		  /*
		   * Proxy Details Initiation
		   * */
		  
		
		  if(enableProxy){
			  // openConnection(Proxy) routes only this connection through the proxy, and the
			  // Proxy-Authorization header is added to it.
			  InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
		  	  Proxy webProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
		  	  con = (HttpURLConnection)url.openConnection(webProxy);
		  		  	      
		  	  if(proxyUserName!=null && !proxyUserName.isEmpty()){
		  		// the credentials of this request go with this connection only
		  		con.setRequestProperty(HTTP_PROXY_AUTHORIZATION_HEADER, proxyAuthorization());
		  	      }	
		  	  }else{
		  		 logger.info(" NO PROXY ");
		  	  		con = (HttpURLConnection)url.openConnection();
		  	  }
		  
		  // This runs after con exists, since it sets con's own timeouts, and before anything
		  // connects.
		  setTimeoutConfigurations(initTimeout, fetchTimeout);
		  if (sslSocketFactory != null && con instanceof HttpsURLConnection){
			  ((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
		  }
		    

		  // "u" and "p" give "Authorization: Basic dTpw". SOAPMessageLevelBasicAuthentication
		  // sends no such header; its credentials go only to WebServiceSOAPRequest.
		  if (authenAccess.equals(HTTP_BASIC_AUTHENTICATION) ||
				  authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)){
			  
			  StringBuilder sb = new StringBuilder();
			  sb.append(userName).append(":").append(password);
			  String encodedAuthenDetails = sb.toString();
	
			  logger.info("encodedAuthenDetails: " + userName + ":****");
			  byte[] bytes = encodedAuthenDetails.getBytes();
			  String encodedString = new String(Base64.encodeBase64(bytes));
			  con.setRequestProperty(HTTP_AUTHORIZATION_HEADER, HTTP_AUTHEN_HEADER_PREFIX_BASIC + encodedString);
			  logger.info("encodedString: ****");
		  }
		  // HTTPPOST writes parameters as the body; every protocol other than HTTPGET and HTTPPOST
		  // takes the SOAP path.
		  if (!protocol.equalsIgnoreCase(HTTP_GET)){
			  if (protocol.equalsIgnoreCase(HTTP_POST)){
				  
				  logger.info("INISDE HTTP_POST: ");
				  // doOutput is needed for getOutputStream; HttpURLConnection then switches its
				  // default GET method to POST. Requesting the stream also connects, so no header
				  // can be added after it.
				  con.setDoOutput(true);				  
	
				  PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), UTF_8_ENCODING_TYPE));
				  out.print(parameters);				  
				  out.close();
				
			  } else {
				  
					logger.debug("tns"+targetNameSpace+"method"+methodName+"Pmap"+parameterMap+"authAcc"+authenAccess+"UserName"+userName+"Pwd"+"****"+"NsPrefix"+namespacePrefixMap);

				  wsSoapRequest = new WebServiceSOAPRequest(targetNameSpace, methodName, parameterMap, authenAccess, userName, password,namespacePrefixMap);
				  
				  String postData = null;
				  
				  // Any failure while reading or filling the custom envelope falls back to the
				  // generated one, e.g. a null request, a path with a ".." segment or an
				  // unreadable file.
				  if(customSOAPEnv!=null && customSOAPEnv.length()>0){
					  
					  try{
						 String customSOAPEnvMsg = fetchCustomSOAPEnvMsg();
						 postData = processCustomSOAPEnvMsg(customSOAPEnvMsg);						 
					  }catch(Exception e){
						  logger.info(e.getMessage());
						  logger.info("Custom SOAP Envelope fetch failed, going with the defailt SOAP generation");
						  postData = wsSoapRequest.generateSOAPRequest(keyStorePass, keyStoreFilePath, privateKeyPass, privateKeyAlias, certAlias,
	  							sigAlgorithm,methodNameSoapPrefix,addPrefixForChildTags,customPrefix);
					  }				  
				  }else{				
				  	postData = wsSoapRequest.generateSOAPRequest(keyStorePass, keyStoreFilePath, privateKeyPass, privateKeyAlias, certAlias,
						sigAlgorithm,methodNameSoapPrefix,addPrefixForChildTags,customPrefix);
				  }
				  
				  if (postData==null){
					  throw new Exception("SOAP message could not be created");
				  }
	
				  // All request properties below must be set before getOutputStream connects;
				  // setRequestProperty on a connected HttpURLConnection throws
				  // IllegalStateException.
				  con.setDoOutput(true);
				  
				  con.setRequestProperty(HTTP_CONTENT_LENGTH_HEADER, String.valueOf(postData.length()));				  
				  
				  con.setRequestProperty(HTTP_CONTENT_TYPE_HEADER, HTTP_DEF_CONTENT_TYPE_TEXT_XML);					  
				  con.setRequestProperty(HTTP_CONNECTION_HEADER, HTTP_CONNECTION_HEADER_VALUE_CLOSE);					  
								
				  // An empty action sends the header value as two double-quote characters, a
				  // quoted empty string.
				  if (soapActionURI.isEmpty()){														
					  con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, "\"\"");					 					  
				  }  else {						
					  con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, soapActionURI);					  
				  }
				  
				
					  try {
						  // Custom headers are applied after the fixed ones, so a key such as
						  // "Content-Type" replaces the value set above. A JSON error stops the
						  // loop, keeps headers already set and lets the request continue.
						  if (headerJsonString!=null && headerJsonString.length()>0){
							  jsonObj = new JSONObject(headerJsonString);
							  Iterator<?> i = jsonObj.keys();
							  while(i.hasNext()) {
									String key = (String) i.next();
									String header= jsonObj.getString(key);
									logger.info("Custom:"+key +header);
									con.setRequestProperty(key, header);
								}	
							  
						  }
							 
					} catch (JSONException je) {
						logger.error("Custom Header exception: " + je.getMessage());
						logger.error(BackendLogManager.printStackTrace(je));
					}
				  
					  
					  
				  PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), UTF_8_ENCODING_TYPE));				  
				  out.print(postData);
				  // the basic authentication header carries the password, so that message is not logged
				  if (!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
					  logger.debug("soapMessage: "+ postData);
				  out.close();
			}		  
		  }
		  }catch (SocketTimeoutException ste)
		  {
			// Timeouts are logged and rethrown here, separately from the other exceptions below.
			logger.error(BackendLogManager.printStackTrace(ste));
			logger.error("SocketTimeout Error in Form HTTP Message."+ste.getMessage());
			throw ste;
		  }
		  
		  catch (Exception ex) {
			logger.error(BackendLogManager.printStackTrace(ex));
			logger.error("Error in Form HTTP Message.");
			throw ex;
		  }
		  logger.info("WebServiceBackendProcessor.formHTTPMessage() out");
	}
	
	/**
	 * Reads the custom envelope file, resolved through the servlet context's getRealPath, as
	 * UTF-8. getSession creates a session when the request has none. Each line is appended with
	 * "\n", so "\r\n" endings become "\n" and the last line always ends in a newline.
	 */
	public String fetchCustomSOAPEnvMsg() throws IOException{
			
			StringBuilder sb = new StringBuilder();
	
		    ServletContext sc = request.getSession().getServletContext();
		    
		    // the file stays inside the web application
		    if (customSOAPEnv.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
		    	// The pattern matches ".." only as a whole path segment bounded by "/", "\" or the
		    	// ends, so "../a.xml" and "a/../b.xml" are refused while "a..b.xml" is accepted.
		    	throw new IOException("Custom SOAP envelope path leaves the web application: " + customSOAPEnv);
		    }
		    String fileWithPath = sc.getRealPath(customSOAPEnv);
		    
		    File file = new File(fileWithPath);
		    
		    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8_ENCODING_TYPE))) {
		    
		    String line = null;
		    
		    while ((line = br.readLine()) != null) {
		        sb.append(line).append('\n');
		    }		    
		    }
		    
		    return sb.toString();
	}
	
	
	/**
	 * Substitutes request values into the envelope text. With variableScope "app" and app state
	 * {"id":"7"}, "$appid$" becomes "7"; user variable {"n":"x"} turns "$n$" into "x".
	 * quoteReplacement inserts "$" and "\" in values literally, while variableScope and keys enter
	 * the pattern as regex text. On an exception, the text replaced so far is returned.
	 */
	public String processCustomSOAPEnvMsg(String customSOAPEnvMsg){
	
		String output = customSOAPEnvMsg;
		try{
			if(appStateJSON != null)
			for(Iterator<?> it = appStateJSON.keys(); it.hasNext();){
				String key = (String) it.next();
				String value = appStateJSON.getString(key);
				String pattern = "\\$"+variableScope+key+"\\$";
				output = output.replaceAll(pattern, Matcher.quoteReplacement(value));
			}
			
			
			if(userTypeVarsJSON != null){
				for(Iterator<?> it = userTypeVarsJSON.keys(); it.hasNext();){
					String key = (String) it.next();
					String value = userTypeVarsJSON.getString(key);
					String pattern = "\\$"+key+"\\$";
					output = output.replaceAll(pattern, Matcher.quoteReplacement(value));					
				}
			}
			
		}catch(Exception e){
			logger.error("Error in processing custom SOAP Env"+e.getMessage());
		}
		
		return output;
	}
	
	/**
	 * A Timeout of "30" sets both timeouts to 30000 ms; "-1", empty or non-numeric text keeps the
	 * caller's values. Those must be integer millisecond strings, otherwise the error is only
	 * logged and con keeps its default timeouts.
	 */
	private void setTimeoutConfigurations(String initTimeout, String fetchTimeout){
		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() in");

		try {

			// timeout is only read on the SOAP path, so it is null for HTTPGET and HTTPPOST.
			if (timeout != null && timeout.trim().length() > 0) {
				try {
					int temptout = Integer.parseInt(timeout);
					if (temptout != -1) {
						initTimeout = Integer.toString(temptout * 1000);
						fetchTimeout = Integer.toString(temptout * 1000);
					}
				} catch (NumberFormatException nfe) {
				}
			}

			con.setConnectTimeout(Integer.valueOf(initTimeout));
			con.setReadTimeout(Integer.valueOf(fetchTimeout));
		} catch (Exception e) {
			logger.error("Error in setTimeoutConfigurations.");
			logger.error(BackendLogManager.printStackTrace(e));
		}
		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() out");
	}
	
	/**
	 * connect opens the GET connection; for POST and SOAP getOutputStream already connected, and a
	 * second connect is ignored. getResponseCode then waits for the status line. A timeout sets
	 * 500 and is rethrown, while other failures set 500 and return normally.
	 */
	public void connectToURL() throws SocketTimeoutException {
		
		logger.info("WebServiceBackendProcessor.connectToURL() in");
		  try {
			  con.connect();
			  responseCode = con.getResponseCode();
		  } catch (SocketTimeoutException ste)
		  {
				responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
				logger.error("Socket connectToURL exception: "+ste.getMessage());
				throw ste;
		  }
		  catch (Exception ex){
			  responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			  logger.error("connectToURL exception: "+ex.getMessage());				 
		  }
		  logger.info("WebServiceBackendProcessor.connectToURL() out");
		
	}
	
	/**
	 * A 200 response is read from the input stream; any other code sets the fault flag and reads
	 * the error stream. Lines are joined with "\n" and URL-decoded. Other failures return null,
	 * including a null error stream, and the reader is closed in finally.
	 */
	public String readWebServiceresponse() throws SocketTimeoutException{
		  logger.info("WebServiceBackendProcessor.readWebServiceresponse() in");
		  
		  BufferedReader bf = null;
		  String postData = null;
		  
		  try {
			  logger.info("Response Code - " + responseCode);

			  if (responseCode == HttpURLConnection.HTTP_OK){
				  logger.info("readWebServiceresponse OK");
				   bf = new BufferedReader(new InputStreamReader(con.getInputStream(),UTF_8_ENCODING_TYPE));
			  } else {
				  isSOAPFault = true;
				  logger.error("readWebServiceresponse NOT OK: " + responseCode+":"+con.getRequestMethod()+":"+con.getResponseMessage());
				  bf = new BufferedReader(new InputStreamReader(con.getErrorStream(),UTF_8_ENCODING_TYPE));				
			  }
			  
			  StringBuffer sb = new StringBuffer();  
			  String line = null;
				
			  while ((line = bf.readLine()) != null){
				  sb.append(line + "\n");
			  }
				  
			  try{
				  // Turning "+" into "%2b" first keeps plus signs that URLDecoder would otherwise
				  // turn into spaces: "a+b%20c" decodes to "a+b c". Text the decoder rejects, such
				  // as a trailing "100%", is returned undecoded.
				  postData = URLDecoder.decode(sb.toString().replaceAll("\\+", "%2b"), UTF_8_ENCODING_TYPE);
				  logger.debug("postData: " + postData);
			  } catch (Exception e){
				  logger.error(BackendLogManager.printStackTrace(e));
				  postData = sb.toString();
			  }
	
		  }catch (SocketTimeoutException ste){
					logger.error("SocketTimeOut readWebServiceresponse exception:"+ste.getMessage());
					throw ste;
		  } catch (Exception ex){
			  logger.error("readWebServiceresponse exception:"+ex.getMessage());
			  postData = null; 
		  } finally {
			  if (bf != null){
				  try {
					bf.close();
				} catch (IOException ioe) {
					logger.warn("Failed to close reader", ioe);
				}
			  }
		  }
		  logger.info("WebServiceBackendProcessor.readWebServiceresponse() out");		  
		  return postData;
	}
	
	/**
	 * Only the SOAP path creates wsSoapRequest, so for GET and POST the message is returned
	 * unchanged.
	 */
	public String processSOAPMessage(String soapMessage) {
		logger.info("WebServiceBackendProcessor.processSOAPMessage() in");
		logger.debug("value: " + soapMessage);

		String postData = soapMessage;
		if (wsSoapRequest != null) {
			postData = wsSoapRequest.processSOAPMessage(soapMessage);		
		}
		
		logger.debug("data: " + postData);
		logger.info("WebServiceBackendProcessor.processSOAPMessage() out");
		return postData;
	}	
	
	
	public String replaceXMLChars(String inputString){
	
		logger.info("WebServiceBackendProcessor.replaceXMLChars() in");
		logger.debug("value: " + inputString);
		// "&" is replaced first so the ampersands of the entities added afterwards are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c". Single quotes are left as they are.
		String outputString = inputString.replace("&", "&amp;");
		outputString = outputString.replace(">", "&gt;");
		outputString = outputString.replace("<", "&lt;");
		outputString = outputString.replace("\"", "&quot;");
		logger.debug("data: " + outputString);
	    logger.info("WebServiceBackendProcessor.replaceXMLChars() out");

		return outputString;
	}	
		
	/**
	 * Returns fixed VoiceXML text that declares a result variable with expr "value", returns it
	 * from a block, and closes a form and vxml element opened before this text.
	 */
	public String formReturnTag(String data){

		logger.info("WebServiceBackendProcessor.formReturnTag() in");
		logger.debug("value: " + data);
		StringBuffer sb = new StringBuffer();

		sb.append("<var name='result' expr=\"value\"/>");
		sb.append("<block>");
		sb.append("<return namelist='result'/>");
		sb.append("</block></form>");
		sb.append("</vxml>");

		logger.debug("returnData: " + sb.toString());	    
		logger.info("WebServiceBackendProcessor.formReturnTag() out");
		
		return sb.toString();
	}

	/**
	 * Does nothing when formHTTPMessage never opened a connection.
	 */
	public void disconnectConnection(){
		
		logger.info("WebServiceBackendProcessor.disconnectConnection() in");
		 if (con != null) {
			 con.disconnect();
		 }
		 logger.info("WebServiceBackendProcessor.disconnectConnection() out");
		
	}
	 
	/**
	 * Builds a fragment whose return element raises the given event with the given message. It
	 * begins with two single quotes, a double quote and "/>", so it forms valid markup only after
	 * text that leaves an attribute value open. It then closes a form and vxml element opened
	 * earlier.
	 */
	public String raiseVXMLException (String exception, String message){	
		
		logger.info("WebServiceBackendProcessor.raiseVXMLException() in");
	
		logger.info("exception: " + exception + ", message: " + message);
		 
		StringBuffer sb = new StringBuffer();
		 
		sb.append("''");
		sb.append("\"/>");
		sb.append("<block>");
		sb.append("<return event='");
		sb.append(exception);
		sb.append("'");
		sb.append(" message='");
		sb.append(message);
		sb.append("'");
		sb.append("/>");
		sb.append("</block></form>");
		sb.append("</vxml>");
		
		logger.debug("sb: " + sb.toString());
		logger.info("WebServiceBackendProcessor.raiseVXMLException() out");
		
		return sb.toString();
	}

	/* The Proxy-Authorization value for this request's proxy user */
	private String proxyAuthorization() {
		// User "u" with password "p" gives "Basic dTpw"; the bytes come from the platform default
		// charset, and both the CONNECT tunnel and the proxied connection use this value.
		return HTTP_AUTHEN_HEADER_PREFIX_BASIC + new String(Base64.encodeBase64((proxyUserName + ":" + proxyPassword).getBytes()));
	}

	public boolean isSOAPFault() {
		logger.info("WebServiceBackendProcessor.isSOAPFault(): " + this.isSOAPFault);
		return isSOAPFault;
	}

	/**
	 * Wraps the default trust manager: each check is delegated first, and accepted server chains
	 * are added to the keystore ks that the outer instance loaded. Because sslSocketFactory
	 * carries this manager, the probe handshake and the real request can both update the store.
	 */
	private class ComposerTrustManager implements X509TrustManager {

		private final X509TrustManager tm;
		private X509Certificate[] chain;

		ComposerTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		/**
		 * Returns an empty issuer list whatever ks holds.
		 */
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		public void checkClientTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			this.chain = chain;
			tm.checkClientTrusted(chain, authType);
		}

		/**
		 * A CertificateException from the delegate rejects the chain before anything is added.
		 * After it passes, each certificate whose RFC 2253 subject name, such as
		 * "CN=host,O=Example", is not yet an alias in ks is added under that name. Errors while
		 * adding or storing are only logged, so they never fail the handshake.
		 */
		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
			
			logger.debug("ComposerTrustManager.checkServerTrusted() in");
			
			this.chain = chain;
			
			tm.checkServerTrusted(chain, authType);
			
			try	{
				
				boolean dirty = false;
				String name;
				for (X509Certificate cert : chain){
					name = cert.getSubjectX500Principal().getName(
							X500Principal.RFC2253);
					logger.debug("Verifying Server Certificate info -"+name);
					if (!ks.containsAlias(name)){
						dirty = true;
						ks.setCertificateEntry(name, cert);
						logger.debug("Added certificate to keystore using alias '"+ name + "'");
					}
				}
				
				// only a trust store file that was loaded is updated; no other file is made
				if (dirty && new File(trustStoreLocation).isFile()){
				
					// The whole ks is written over the trust store file with trustStorePassword,
					// so later loads see the added entries.
					File file = new File(trustStoreLocation);
					
					OutputStream out = new FileOutputStream(file);
					logger.debug("Storing updated keystore to - '"+file+ "'");
					try {
					ks.store(out,
								trustStorePassword.toCharArray());
					} finally {
					out.close();
					}
				}
				else{
					logger.debug("Skipping update to keystore!");
				}
			} catch (Exception exp){
				logger.error("checkServerTrusted exception:" + exp.getMessage());				 
			}
			logger.debug("ComposerTrustManager.checkServerTrusted() out");
		}
	}	
}
