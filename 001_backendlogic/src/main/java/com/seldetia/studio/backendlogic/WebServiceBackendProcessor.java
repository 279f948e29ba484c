/*
 * Forwards a web service call described in a JSON request body to a remote HTTP GET, HTTP POST or
 * SOAP endpoint, and returns the reply as text or as VoiceXML fragments. A caller runs
 * parseRequest, formURI, formHTTPMessage, connectToURL and readWebServiceresponse in that order on
 * one instance, then disconnectConnection. Each step reads fields the step before it set: formURI
 * fills url, formHTTPMessage opens con from url, and connectToURL sets the responseCode that
 * readWebServiceresponse checks. Most steps catch their own exceptions and only log them, so a
 * failed step leaves fields at their defaults and the next step falls back or fails in turn.
 */
package com.seldetia.studio.backendlogic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceBackendProcessor {
	private static final String SOAP = "SOAP";
	private static final String HTTP_POST_METHOD = "POST";
	private static final String HTTP_GET_METHOD = "GET";
	private static final Logger logger = BackendLogManager.getLogger("getWebService");
	private static final String UTF_8_ENCODING_TYPE = "UTF-8";
	private static final String HTTP_SOAP_ACTION_HEADER = "SoapAction";
	private static final String HTTP_CONNECTION_HEADER_VALUE_CLOSE = "Close";
	private static final String HTTP_CONNECTION_HEADER = "Connection";
	private static final String HTTP_DEF_CONTENT_TYPE_TEXT_XML = "text/xml;charset=UTF-8";
	private static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
	private static final String HTTP_CONTENT_LENGTH_HEADER = "Content-Length";
	private static final String HTTP_POST = "HTTPPOST";
	private static final String HTTP_GET = "HTTPGET";
	private static final String HTTP_AUTHEN_HEADER_PREFIX_BASIC = "Basic ";
	private static final String HTTP_AUTHORIZATION_HEADER =  "Authorization";
	private static final String HTTP_PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";
	private static final String SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION = "SOAPMessageLevelBasicAuthentication";
	private static final String SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION = "SOAPSignatureWithHTTPBasicAuthentication";
	private static final String HTTP_BASIC_AUTHENTICATION = "HTTPBasicAuthentication";
	
	/**
	 * Empty-string defaults let formURI and formHTTPMessage call equals and length without null
	 * checks even when parseRequest stops early; the key store fields below have no default and
	 * stay null then.
	 */
	private String webUrl = "";
	private String methodName = "";
	/**
	 * URL-encoded query string built by parseRequest, for example "a=1&b=2", sent as the GET query
	 * or the POST body; it is appended to, so a second parseRequest call extends the earlier
	 * string.
	 */
	private String parameters = "";
	private String protocol = "";
	private String authenAccess = "";
	private String userName = "";
	private String password = "";
	private String soapActionURI = "";
	private String targetNameSpace = "";
	private String keyStorePass;
	private String keyStoreFilePath;
	private String privateKeyPass;
	private String privateKeyAlias;
	private String certAlias;
	private String sigAlgorithm;
	private String timeout;
	private JSONObject namespacePrefixMap;
	
	/**
	 * Insertion order keeps parameters in the order they were sent; a repeated name keeps its
	 * first position but takes the last value, while parameters still holds both pairs.
	 */
	private Map<String, String> parameterMap = new LinkedHashMap<String, String>();
	private String jsonString;
	private String headerJsonString;
	private JSONArray jsonArray;
	private JSONObject jsonObj;
	private String nsJsonStr;
	
	/**
	 * These three keep their defaults unless the protocol is SOAP, because only that branch of
	 * parseRequest overwrites them.
	 */
	private boolean methodNameSoapPrefix=true;
	private boolean addPrefixForChildTags=true;
	private String customPrefix="p";
	private JSONObject appStateJSON;
	private JSONObject userTypeVarsJSON;
	private String customSOAPEnv;
	private String variableScope;
	private boolean enableProxy;
	private String proxyHost;
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;
	
	/**
	 * con is opened by formHTTPMessage and read by connectToURL, readWebServiceresponse and
	 * disconnectConnection; responseCode stays 0 until connectToURL runs.
	 */
	private HttpURLConnection con = null;
	private URL url = null;
	private int responseCode = 0;
	private boolean isSOAPFault = false;
	private HttpServletRequest request;

	/**
	 * Built only on the SOAP branch of formHTTPMessage; while it is null, processSOAPMessage
	 * returns its input unchanged.
	 */
	private WebServiceSOAPRequest wsSoapRequest = null;

	public WebServiceBackendProcessor(HttpServletRequest request) {
		logger.info("WebServiceBackendProcessor() constructor");
		logger.info("Pagerequest: " + request.toString());
		this.request = request;
	}

	/**
	 * Reads the whole body as one JSON object and copies its keys into fields; getString throws
	 * JSONException for a missing key, and because one catch covers the whole body, every field
	 * after the failing key keeps its default.
	 */
	public void parseRequest() {
		logger.info("WebServiceBackendProcessor.parseRequest() in");

		try {
			this.request.setCharacterEncoding(UTF_8_ENCODING_TYPE);
			BufferedReader br = request.getReader();
			StringWriter sw = new StringWriter();
			logger.info(request.getContentType());

			// Reads 256 characters at a time until read returns -1, so a body of any length is
			// collected in full.
			char[] buff = new char[256];
			int byteRead;

			while (true) {
				logger.info("READING BUFFER ENTRY");
				byteRead = br.read(buff);
				if(byteRead == -1) {
					break;
				}
				
				sw.write(buff, 0, byteRead);
			}

			String jsonStr = sw.toString();
			logger.info("jsonStr length = " + jsonStr.length());
			
			JSONObject jsonObj = new JSONObject(jsonStr);
			
			webUrl=jsonObj.getString("WebUrl");
			protocol  = jsonObj.getString("Protocol");
			authenAccess = jsonObj.getString("AuthenAccess");
			// Credentials are read only for the three basic-authentication modes, and optString
			// yields "" when a key is absent.
			if(authenAccess.equals(HTTP_BASIC_AUTHENTICATION) || authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION)
					|| authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)) {
				userName = jsonObj.optString("UserName");
				password = jsonObj.optString("Password");
			}

			// Every SOAP key here is required except Timeout, so a request missing, say, proxyPort
			// stops before MethodName and Parameters are read.
			if (protocol.equalsIgnoreCase(SOAP))
			{
				keyStorePass = jsonObj.getString("KeyStorePass");
				keyStoreFilePath = jsonObj.getString("KeyStoreFilePath");
				privateKeyPass = jsonObj.getString("PrivateKeyPass");
				privateKeyAlias = jsonObj.getString("PrivateKeyAlias");
				certAlias = jsonObj.getString("CertAlias");
				sigAlgorithm = jsonObj.getString("SigAlgorithm");
				soapActionURI = jsonObj.getString("SOAPActionURI");
				targetNameSpace = jsonObj.getString("targetNameSpaceUri");				
				timeout = jsonObj.optString("Timeout");
				nsJsonStr = jsonObj.getString("NameSpaceMap");
				namespacePrefixMap = new JSONObject(nsJsonStr);
				// parseBoolean gives true only for "true" in any case; "yes", "1" or "" all give
				// false.
				methodNameSoapPrefix = Boolean.parseBoolean(jsonObj.getString("EnableNSPrefix"));
				addPrefixForChildTags = Boolean.parseBoolean(jsonObj.getString("PrefixForChildTags"));
				customPrefix = jsonObj.getString("CustomPrefix");
				customSOAPEnv = jsonObj.getString("CustomSOAPEnvFileName");
				variableScope = jsonObj.getString("VariableScope");
				enableProxy = jsonObj.getBoolean("enableProxy");
				proxyHost = jsonObj.getString("proxyHost");
				proxyPort = jsonObj.getInt("proxyPort");
				proxyUserName = jsonObj.getString("proxyUserName");
				proxyPassword = jsonObj.getString("proxyPassword");
				
				String appStateStr = jsonObj.getString("AppStateString");
				// Wrapping parentheses are dropped by cutting the first and last character, so
				// "({\"k\":\"v\"})" becomes {"k":"v"}; the last character is cut whatever it is.
				if(appStateStr != null && appStateStr.length() > 0) {
					if(appStateStr.startsWith("("))
						appStateStr = appStateStr.substring(1, appStateStr.length()-1);
					appStateJSON = new JSONObject(appStateStr);
				}
				
				// A separate try keeps a missing or malformed UserTypeVars from aborting the rest
				// of the parse; userTypeVarsJSON then stays null.
				try {
				 String userTypeVarsJSONStr = jsonObj.getString("UserTypeVars");
				 if(userTypeVarsJSONStr != null && userTypeVarsJSONStr.length() > 0) {
					 if(userTypeVarsJSONStr.startsWith("("))
						 userTypeVarsJSONStr = userTypeVarsJSONStr.substring(1, userTypeVarsJSONStr.length()-1);
					 userTypeVarsJSON = new JSONObject(userTypeVarsJSONStr);
					}
				} catch (Exception e){
					logger.info("User type variables 'UserTypeVars' not present in the Query.");
				}
				
			}
			methodName = jsonObj.getString("MethodName");
			
			String parametersStr = jsonObj.optString("Parameters");
			logger.info("Parameters passed in JSON string: " + parametersStr);
			
			// Same parenthesis stripping as above; an absent Parameters key gives "" and the loop
			// below is skipped.
			if(parametersStr.startsWith("("))
				jsonString = parametersStr.substring(1, parametersStr.length()-1);
			else
				jsonString = parametersStr;
			
			if (jsonString.length() > 0)
			{
				jsonArray = new JSONArray(jsonString);
				JSONObject obj = null;
				String name = null;
				String value = null;
				// Each entry must be an object with both name and value; for [{"name":"a
				// b","value":"1&2"}] the loop produces "a+b=1%262" in parameters and a b -> 1&2 in
				// parameterMap.
				for (int i = 0; i < jsonArray.length(); i++)
				{
					obj = jsonArray.getJSONObject(i);
					if (!parameters.equals(""))
						parameters += "&";

					name = obj.getString("name");
					value = obj.getString("value");
					parameters += URLEncoder.encode(name, UTF_8_ENCODING_TYPE) + "=" + URLEncoder.encode(value, UTF_8_ENCODING_TYPE);
					parameterMap.put(name,value);
				}
				logger.info("parameters = " + parameters);
			}
			
			// Stored unparsed; formHTTPMessage turns it into request headers only when it builds a
			// SOAP message.
			String headerJsonStr = jsonObj.optString("CustomHeaders");
			logger.info("Parameters custom passed in JSON string: " + headerJsonStr);
			
			if(headerJsonStr.startsWith("("))
				headerJsonString = headerJsonStr.substring(1, headerJsonStr.length()-1);
			else
				headerJsonString = headerJsonStr;
			
			logger.info("Headers passed in JSON Header string: " + headerJsonString);			
		}
		catch (JSONException jsonex) {
			logger.error("parseRequest exception:JSONex: " + jsonex.getMessage());
			logger.error(BackendLogManager.printStackTrace(jsonex));
		}
		catch (IOException ioex) {
			logger.error("parseRequest exception:IOex: " + ioex.getMessage());
			logger.error(BackendLogManager.printStackTrace(ioex));
		} catch (Exception ex) {
			logger.error("parseRequest exception:Common: " + ex.getMessage());
			logger.error(BackendLogManager.printStackTrace(ex));
		}
		logger.info("WebServiceBackendProcessor.parseRequest() out");
	}

	public URL formURI() {
		logger.info("WebServiceBackendProcessor.formURI() in");
		try {
			if(methodName.length() > 0) {

				if(protocol.equalsIgnoreCase(HTTP_GET)){
					url = new URL(webUrl +"/" + methodName + "?" + parameters);
				} else if(protocol.equalsIgnoreCase(HTTP_POST)){
					url = new URL(webUrl +"/" + methodName);
				} else {
					url = new URL(webUrl);
				}
			} else {
				if(protocol.equalsIgnoreCase(HTTP_GET)){
					url = new URL(webUrl+ "?" + parameters);
				} else {
					url = new URL(webUrl);
				}
			}
		}
		catch (Exception mex) {
			logger.info("WebServiceBackendProcessor.formURI() out null");
			return null;
		}
		logger.info("url: " + url.toString());
		logger.info("WebServiceBackendProcessor.formURI() out");
		return url;
	}

	/**
	 * Opens con from the url field set by formURI and writes the request body; with a null url the
	 * resulting exception is caught here, con stays null, and connectToURL later reports 500.
	 */
	public void formHTTPMessage(String defaultTimeoutTime, String defaultReadTimeout) {
		logger.info("WebServiceBackendProcessor.formHTTPMessage() in");
		try {
			if (enableProxy) {
				Proxy proxy = null;
				InetSocketAddress proxyInet = new InetSocketAddress(proxyHost, proxyPort);
				proxy = new Proxy(Proxy.Type.HTTP, proxyInet);
				con = (HttpURLConnection) url.openConnection(proxy);
				
				if((proxyUserName != null) && !proxyUserName.isEmpty()){
					// the credentials of this request go with this connection only
					con.setRequestProperty(HTTP_PROXY_AUTHORIZATION_HEADER, HTTP_AUTHEN_HEADER_PREFIX_BASIC
							+ new String(Base64.encodeBase64((proxyUserName + ":" + proxyPassword).getBytes())));
				}
				
			} else {
				con = (HttpURLConnection) url.openConnection();
			} 
			// Timeouts are applied right after opening and before any header or body is written.
			setTimeoutConfigurations(defaultTimeoutTime,defaultReadTimeout);
			// The header value is Base64 of "user:password"; for "u" and "p" the bytes of "u:p"
			// encode to "dTpw", giving "Basic dTpw".
			if(authenAccess.equals(HTTP_BASIC_AUTHENTICATION)
					|| authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)) {
				String authenticationDetails = userName + ":" + password;
				logger.info("encodedAuthenDetails: " + userName);

				byte[] authenticationBytes = authenticationDetails.getBytes();
				String encodedString = new String(Base64.encodeBase64(authenticationBytes));
				con.setRequestProperty(HTTP_AUTHORIZATION_HEADER,
						HTTP_AUTHEN_HEADER_PREFIX_BASIC + encodedString);
			}
			if(protocol.equalsIgnoreCase(HTTP_GET)){
				con.setRequestMethod( HTTP_GET_METHOD );
			} else if (protocol.equalsIgnoreCase(HTTP_POST)){
				con.setRequestMethod( HTTP_POST_METHOD );
				// setDoOutput must precede getOutputStream; closing the writer flushes the encoded
				// parameters as the body.
				con.setDoOutput(true);
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(con.getOutputStream(),UTF_8_ENCODING_TYPE));
				pw.print(parameters);
				pw.close();
			} else {
				// Any protocol other than HTTPGET or HTTPPOST reaches this branch, while
				// parseRequest fills the SOAP-only fields just when the protocol equals SOAP,
				// ignoring case.
				logger.info("tns"+ targetNameSpace+"method"+methodName+"Pmap"+parameterMap+"authAcc"+authenAccess+"UserName"+userName+"NsPrefix"+namespacePrefixMap);
				wsSoapRequest = new WebServiceSOAPRequest(targetNameSpace, methodName,
						parameterMap, authenAccess, userName, password, namespacePrefixMap);
				String soapMessage;
				// A custom envelope file, if named, replaces the generated one; any failure
				// reading or filling it falls back to the generated SOAP request.
				if(customSOAPEnv != null && customSOAPEnv.length() > 0){
					try {
						String soapEnv = fetchCustomSOAPEnvMsg();
						soapMessage = processCustomSOAPEnvMsg(soapEnv);
					} catch (Exception fcse) {
						logger.info(fcse.getMessage());
						logger.info("Custom SOAP Envelope fetch failed,"
								+ " going with the defailt SOAP generation");
						soapMessage = wsSoapRequest.generateSOAPRequest(
								keyStorePass,
								keyStoreFilePath,
								privateKeyPass,
								privateKeyAlias,
								certAlias,
								sigAlgorithm,methodNameSoapPrefix,addPrefixForChildTags,customPrefix);
					}
				} else {
					soapMessage = wsSoapRequest.generateSOAPRequest(
							keyStorePass,
							keyStoreFilePath,
							privateKeyPass,
							privateKeyAlias,
							certAlias,
							sigAlgorithm,methodNameSoapPrefix,addPrefixForChildTags,customPrefix);
				}
				
				// Method and headers are set before getOutputStream is called; the custom headers
				// come after the fixed ones, so a custom header with the same name replaces the
				// fixed value.
				if (soapMessage != null) {
					con.setRequestMethod(HTTP_POST_METHOD);
					con.setDoOutput(true);

					con.setRequestProperty(HTTP_CONTENT_LENGTH_HEADER,
							String.valueOf(soapMessage.length()));

					con.setRequestProperty(HTTP_CONTENT_TYPE_HEADER, HTTP_DEF_CONTENT_TYPE_TEXT_XML);

					con.setRequestProperty(HTTP_CONNECTION_HEADER, HTTP_CONNECTION_HEADER_VALUE_CLOSE);
					// An empty action is sent as two literal quote characters rather than as an
					// empty header value.
					if (soapActionURI.isEmpty()) {
						con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, "\"\"");
					} else {
						con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, soapActionURI);
					}

					try {
						if(headerJsonString != null && headerJsonString.length() > 0) {

							jsonObj = new JSONObject(headerJsonString);

							for(Iterator<?> iterator = jsonObj.keys(); iterator.hasNext();) {
								String headerName = (String)iterator.next();
								String headerValue = jsonObj.getString(headerName);
								logger.info("Custom:" + headerName + headerValue);

								con.setRequestProperty(headerName, headerValue);
							}
						}
					} catch(JSONException jsone) {
						logger.error("Custom Header exception: " + jsone.getMessage());
						logger.error(BackendLogManager.printStackTrace(jsone));
					}

					PrintWriter pw = new PrintWriter(new OutputStreamWriter(con.getOutputStream(),UTF_8_ENCODING_TYPE));
					pw.print(soapMessage);

					// the basic authentication header carries the password, so that message is not logged
					if (!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
						logger.info("soapMessage: " + soapMessage);
					pw.close();

				}
				else
					throw new Exception("SOAP message could not be created");
			}
		}
		catch (Exception ex) {
			logger.error(BackendLogManager.printStackTrace(ex));
			logger.error("Error in Form HTTP Message.");
		}
		logger.info("WebServiceBackendProcessor.formHTTPMessage() out");
	}
	
	/**
	 * Resolves customSOAPEnv against the web application root through getRealPath and returns the
	 * file read as UTF-8, adding "\n" after every line, the last one included; the regex rejects a
	 * ".." path segment, so "a/../b.xml" fails while "a..b.xml" passes.
	 */
	public String fetchCustomSOAPEnvMsg() throws IOException{
		BufferedReader in = null;
		String soapEnv = null;
		StringBuilder sb = new StringBuilder();
		ServletContext context = request.getSession().getServletContext();
		// the file stays inside the web application
		if (this.customSOAPEnv.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?"))
			throw new IOException("Custom SOAP envelope path leaves the web application: " + this.customSOAPEnv);
		String absoluteDiskPath = context.getRealPath(this.customSOAPEnv);
		File file = new File(absoluteDiskPath);
		in  = new BufferedReader (
				new InputStreamReader(new FileInputStream(file),UTF_8_ENCODING_TYPE));
		try {
		while((soapEnv = in.readLine()) != null){
			sb.append(soapEnv).append('\n');
		}
		} finally {
		in.close();
		}
		return sb.toString();
	}
	
	/**
	 * Replaces $<variableScope><key>$ with each app state value and $<key>$ with each user type
	 * value; with variableScope "S_", key "id" and value "42", "$S_id$" becomes "42".
	 * quoteReplacement keeps $ and \ in values literal, and an exception partway returns the text
	 * substituted up to that point.
	 */
	public String processCustomSOAPEnvMsg(String soapEnv){
		String soapMessage =  soapEnv;
		String pattern;
		String value;
		try{
		if(appStateJSON != null)
		for(Iterator<?> i = appStateJSON.keys(); i.hasNext();){
			String key = (String) i.next();
			value = appStateJSON.getString(key);
			pattern = "\\$" + this.variableScope + key + "\\$";
			soapMessage = soapMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
		}
		if(userTypeVarsJSON != null){
			for(Iterator<?> it = userTypeVarsJSON.keys(); it.hasNext();){
				String key = (String) it.next();
				value = userTypeVarsJSON.getString(key);
				pattern = "\\$" + key + "\\$";
				soapMessage = soapMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
			}
		}
		} catch (Exception pcsee){
			logger.error("Error in processing custom SOAP Env" + pcsee.getMessage());
		}
		return soapMessage;
	}

	/**
	 * A numeric Timeout in seconds overrides both defaults, which are already milliseconds: "30"
	 * sets 30000 for connect and read, while "-1", blank or non-numeric keeps the defaults. A
	 * non-numeric default makes valueOf throw, and then neither timeout is set.
	 */
	private void setTimeoutConfigurations(String defaultTimeout, String defaultReadTimeoutStr) {
		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() in");
		try {
			// timeout comes from the web service query and overrides the defaults.
			if (timeout != null && timeout.trim().length() > 0) {
				try {
					int tempTimeout = Integer.parseInt(timeout);

					// A timeout of -1 keeps the defaults.
					// All conversions from seconds to milliseconds will happen here.
					if (tempTimeout != -1) {
						defaultTimeout = Integer.toString(tempTimeout * 1000);
						defaultReadTimeoutStr = Integer.toString(tempTimeout * 1000);
					}
				} catch (NumberFormatException nonInt) {
					// Default time out remains assigned.
				}
			}
			int defaultTimeoutMilli = Integer.valueOf(defaultTimeout);
			int defaultReadtimeoutMilli = Integer.valueOf(defaultReadTimeoutStr);

			con.setConnectTimeout(defaultTimeoutMilli);
			con.setReadTimeout(defaultReadtimeoutMilli);
		} catch (Exception exx) {
			logger.error("Error in setTimeoutConfigurations.");
			logger.error(BackendLogManager.printStackTrace(exx));
		}
		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() out");
	}
	
	/**
	 * Any failure to connect or read the status is mapped to 500, so readWebServiceresponse takes
	 * its error-stream path.
	 */
	public void connectToURL() {
		logger.info("WebServiceBackendProcessor.connectToURL() in");
		try {
			con.connect();
			responseCode = con.getResponseCode();
		}
		catch (Exception e) {
			responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			logger.error("connectToURL exception: " + e.getMessage());
		}
		logger.info("WebServiceBackendProcessor.connectToURL() out");
	}
	
	/**
	 * Reads the body for a 200 response and the error stream otherwise, marking isSOAPFault; a
	 * null error stream throws, which is caught, and null is returned.
	 */
	public String readWebServiceresponse() {
		logger.info("WebServiceBackendProcessor.readWebServiceresponse() in");
		String postDataValue = null;
		BufferedReader responseInput = null;
		try {
			if (responseCode == HttpServletResponse.SC_OK) {
				logger.info("readWebServiceresponse OK");
				responseInput = new BufferedReader(new InputStreamReader(con.getInputStream(),"utf-8"));
			 }else {
				isSOAPFault=true;
				logger.error("readWebServiceresponse NOT OK: " + responseCode + ":" + con.getResponseMessage());		
				responseInput = new BufferedReader(new InputStreamReader(con.getErrorStream(),"utf-8"));
			}
				
			StringBuffer response = new StringBuffer();
			String inputLine = null;
			while ((inputLine = responseInput.readLine()) != null) {
				response.append(inputLine + "\n");
			}
		
			try {
				// Plus signs are first rewritten to %2b so decoding keeps them as "+" instead of
				// turning them into spaces; a stray "%" makes decode throw, and the raw text is
				// returned instead.
				postDataValue = URLDecoder.decode(
					response.toString().replaceAll("\\+", "%2b"), UTF_8_ENCODING_TYPE);

				logger.debug("postData: " + postDataValue);
			} catch (Exception ede) {
				logger.error(BackendLogManager.printStackTrace(ede));
				postDataValue = response.toString();
			}
		}
		catch (Exception ex) {
			logger.error("readWebServiceresponse exception:" + ex.getMessage());
			postDataValue = null;
		} finally {
			if(responseInput != null) {
				try {
					responseInput.close();
				} catch (IOException ioe) {
					logger.warn("Failed to close reader", ioe);
				}
			}
		}
		logger.info("WebServiceBackendProcessor.readWebServiceresponse() in");
		return postDataValue;
	}

	/**
	 * Delegates to the SOAP request object only when formHTTPMessage built one; otherwise the
	 * message comes back as given.
	 */
	public String processSOAPMessage(String message) {
		logger.info("WebServiceBackendProcessor.processSOAPMessage() in");

		logger.info("value: " + message);
		
		String data = message;
		if (wsSoapRequest != null) {
			data = wsSoapRequest.processSOAPMessage(message);
		}

		logger.info("data: " + data);
		logger.info("WebServiceBackendProcessor.processSOAPMessage() out");

		return data;
	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again;
	 * "a<b&c" becomes "a&lt;b&amp;c".
	 */
	public String replaceXMLChars(String value) {
		logger.info("WebServiceBackendProcessor.replaceXMLChars() in");

		logger.info("value: " + value);		
		value = value.replace("&", "&amp;");
		value = value.replace(">", "&gt;");
		value = value.replace("<", "&lt;");
		value = value.replace("\"", "&quot;");

		logger.info("data: " + value);
		logger.info("WebServiceBackendProcessor.replaceXMLChars() out");

		return value;
	}

	/**
	 * Emits fixed closing markup that assigns the expression value to result, returns it in a
	 * block, and closes the form and vxml elements.
	 */
	public String formReturnTag(String returnVal) {
		logger.info("WebServiceBackendProcessor.formReturnTag() in");

		logger.info("value: " + returnVal);
		StringBuffer sb = new StringBuffer();
		sb.append("<var name='result' expr=\"value\"/>");		
		sb.append(    "<block>");
		sb.append(		"<return namelist='result'/>");
		sb.append(    "</block></form>");
		sb.append("</vxml>");
		
		logger.info("returnData: " + sb.toString());
		logger.info("WebServiceBackendProcessor.formReturnTag() out");

		return sb.toString();
	}
	
	public void disconnectConnection() {
		logger.info("WebServiceBackendProcessor.disconnectConnection() in");
		if (con != null)
			con.disconnect();
		logger.info("WebServiceBackendProcessor.disconnectConnection() out");
	}
	
	/**
	 * The output opens with '' followed by "/> and ends with </vxml>, so it forms valid markup
	 * only after text that leaves an attribute value open; event and message are inserted between
	 * single quotes as given, with no escaping.
	 */
	public String raiseVXMLException(String exceptionEvent, String message) {
		logger.info("WebServiceBackendProcessor.raiseVXMLException() in");

		logger.info("exception: " + exceptionEvent + ", message: " + message);
		StringBuffer sb = new StringBuffer();

		sb.append("''");
		sb.append("\"/>");	
		sb.append("<block>");
		sb.append("<return event='");
		sb.append(exceptionEvent);
		sb.append("'");
		sb.append(" message='");
		sb.append(message);
		sb.append("'");
		sb.append("/>");
		sb.append("</block></form>");
		sb.append("</vxml>");

		logger.info("sb: " + sb.toString());
		logger.info("WebServiceBackendProcessor.raiseVXMLException() out");
		return sb.toString();
	}
	
	/**
	 * True after any non-200 response, which includes the 500 that connectToURL sets on connection
	 * failure, not only SOAP fault replies.
	 */
	public boolean isSOAPFault() {
		logger.info("WebServiceBackendProcessor.isSOAPFault(): "+isSOAPFault);
		return isSOAPFault;
	}
}
