package com.seldetia.studio.backendlogic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebService Business Object.
 */
public class WebServiceBackendProcessor
{

	/** The SOAP protocol. */
	private final static String SOAP = "SOAP";
	
	/** The HTTP POST method type. */
	private final static String HTTP_POST_METHOD = "POST";
	
	/** The HTTP GET method type. */
	private final static String HTTP_GET_METHOD = "GET";
	
	/** The logger. */
	private static final Logger logger = BackendLogManager.getLogger("getWebService");
	
	/** The UTF-8 encoding type. */
	private static final String UTF_8_ENCODING_TYPE = "UTF-8";
	
	/** The HTTP SOAP action header. */
	private static final String HTTP_SOAP_ACTION_HEADER = "SoapAction";
	
	/** The HTTP connection header value close. */
	private static final String HTTP_CONNECTION_HEADER_VALUE_CLOSE = "Close";
	
	/** The HTTP connection header. */
	private static final String HTTP_CONNECTION_HEADER = "Connection";
	
	/** The HTTP default content type text/xml. */
	private static final String HTTP_DEF_CONTENT_TYPE_TEXT_XML = "text/xml";
	
	/** The HTTP content type header. */
	private static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
	
	/** The HTTP content length header. */
	private static final String HTTP_CONTENT_LENGTH_HEADER = "Content-Length";
	
	/** The HTTP POST protocol. */
	private final static String HTTP_POST = "HTTPPOST";
	
	/** The HTTP GET protocol. */
	private final static String HTTP_GET = "HTTPGET";
	
	/** The HTTP authentication header prefix basic. */
	private static final String HTTP_AUTHEN_HEADER_PREFIX_BASIC = "Basic ";
	
	/** The HTTP authorization header. */
	private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";
	
	/** The SOAP signature with HTTP basic authentication. */
	private final static String SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION = "SOAPSignatureWithHTTPBasicAuthentication";
	
	/** The HTTP basic authentication. */
	private final static String HTTP_BASIC_AUTHENTICATION = "HTTPBasicAuthentication";
	
	/** The SOAP message level basic authentication. */
	private final static String SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION = "SOAPMessageLevelBasicAuthentication";
	
	/** The web service URL. */
	private String webUrl = "";
	
	/** The method name. */
	private String methodName = "";
	
	/** The parameters. */
	private String parameters = "";
	
	/** The protocol. */
	private String protocol = "";
	
	/** The authen access. */
	private String authenAccess = "";
	
	/** The user name. */
	private String userName = "";
	
	/** The password. */
	private String password = "";
	
	/** The soap action uri. */
	private String soapActionURI = ""; 
	
	/** The target name space. */
	private String targetNameSpace = ""; 
	
	/** The key store pass. */
	private String keyStorePass;
	
	/** The key store file path. */
	private String keyStoreFilePath;
	
	/** The private key pass. */
	private String privateKeyPass;
	
	/** The private key alias. */
	private String privateKeyAlias;
	
	/** The cert alias. */
	private String certAlias;
	
	/** The sig algorithm. */
	private String sigAlgorithm;
	
	/** The timeout. */
	private String timeout;
	
	/** The namespace prefix map. */
	private JSONObject namespacePrefixMap;
	
	/** The parameter map. */
	private Map<String, String> parameterMap = new LinkedHashMap<String, String>();
	
	/** The json string. */
	private String jsonString;
	
	/** The header json string. */
	private String headerJsonString;
	
	/** The json array. */
	private JSONArray jsonArray;
	
	/** The json obj. */
	private JSONObject jsonObj;
	
	/** The ns json str. */
	private String nsJsonStr;

	/** The con. */
	private HttpURLConnection con = null;
	
	/** The url. */
	private URL url = null;
	
	/** The response code. */
	private int responseCode = 0;
	
	/** The is soap fault. */
	private boolean isSOAPFault = false;

	/** The request. */
	private HttpServletRequest request;
	
	
	/** The ws soap request. */
	private WebServiceSOAPRequest wsSoapRequest = null;

	/**
	 * Instantiates a new web service backend processor.
	 * 
	 * @param request
	 *            the request
	 */

	public WebServiceBackendProcessor(HttpServletRequest request)
	{
		logger.info("WebServiceBackendProcessor() constructor");
		logger.info("Pagerequest: " + request.toString());
		this.request = request;
	}

	/**
	 * Parses the request.
	 */

	public void parseRequest()
	{

		logger.info("WebServiceBackendProcessor.parseRequest() in");

		JSONObject requestJson;
		
		try
		{

			String data = "";
			// Only one of getReader and getInputStream may be used on a servlet request, so the
			// body must not be read anywhere else before this.
			BufferedReader bReadr = request.getReader();
			StringWriter sWriter = new StringWriter();

			logger.info(request.getContentType());
			char[] charArray = new char[256];
			while (true)
			{
				int data_count;

				logger.info("READING BUFFER ENTRY");
				data_count = bReadr.read(charArray);

				if (data_count != -1)
				{
					sWriter.write(charArray, 0, data_count);
					logger.info("READER BUFFER" + charArray.toString());
				}
				else
				{
					data = sWriter.toString();

					logger.info("jsonStr length = " + data.length());

					// The loop leaves only at end of stream, so the whole body is parsed at once.
					// An empty or invalid body throws JSONException and leaves every field at its
					// default.
					requestJson = new JSONObject(data);

					webUrl = requestJson.getString("WebUrl");
					protocol = requestJson.getString("Protocol");
					authenAccess = requestJson.getString("AuthenAccess");

					// Credentials are read only for these three modes. For any other mode,
					// userName and password stay empty.
					if (authenAccess.equals(HTTP_BASIC_AUTHENTICATION)|| authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION)
							|| authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION))
					{
						userName = requestJson.optString("UserName");
						password = requestJson.optString("Password");
					}
					// For SOAP every key except Timeout is required. A missing one stops parsing,
					// so MethodName, Parameters and CustomHeaders keep their defaults.
					if (protocol.equalsIgnoreCase(SOAP))
					{
						keyStorePass = requestJson
								.getString("KeyStorePass");
						keyStoreFilePath = requestJson.getString(
								"KeyStoreFilePath");
						privateKeyPass = requestJson.getString(
								"PrivateKeyPass");
						privateKeyAlias = requestJson.getString(
								"PrivateKeyAlias");
						certAlias = requestJson.getString(
								"CertAlias");
						sigAlgorithm = requestJson.getString(
								"SigAlgorithm");
						soapActionURI = requestJson.getString(
								"SOAPActionURI");
						targetNameSpace = requestJson.getString(
								"targetNameSpaceUri");
						timeout = requestJson.optString(
								"Timeout");
						nsJsonStr = requestJson
								.getString("NameSpaceMap");
						namespacePrefixMap = new JSONObject(nsJsonStr);
					}
					methodName = requestJson.getString(
							"MethodName");
					String jsonStringParams = requestJson.optString(
							"Parameters");

					logger.info("Parameters passed in JSON string: " + jsonStringParams);

					// The first and last characters are dropped: "([...])" becomes "[...]".
					if (jsonStringParams.startsWith("("))
					{
						jsonString = jsonStringParams.substring(1,jsonStringParams.length() - 1);
					}
					else
					{
						jsonString = jsonStringParams;
					}

					// parse JSON one by one and append to parameters variable
					if (jsonString.length() > 0)
					{
						// Each element needs string "name" and "value" entries. If a name repeats,
						// parameters keeps both pairs, while parameterMap keeps the last value at
						// the first key's position.
						jsonArray = new JSONArray(jsonString);
						JSONObject jsonObj = null;
						String paramValue = null, paramName = null;

						for (int i = 0; i < jsonArray.length(); i++)
						{
							jsonObj = jsonArray.getJSONObject(i);

							// "&" goes only between pairs: a=1 and b="x y" give "a=1&b=x+y".
							if (!parameters.equals(""))
							{
								parameters = parameters + "&";
							}

							paramName = jsonObj.getString("name");
							paramValue = jsonObj.getString("value");
							parameters += URLEncoder.encode(paramName,UTF_8_ENCODING_TYPE)
									+ "="
									+ URLEncoder.encode(paramValue,UTF_8_ENCODING_TYPE);
							
							// put the parameter in the parameterMap
							parameterMap.put(paramName, paramValue);
						}
						logger.info("parameters = " + parameters);
					}
					
					//**********For custom headers******************************
					
					String customHeader = requestJson.optString(
							"CustomHeaders");
					logger.info("Parameters custom passed in JSON string: " + customHeader);

					if (customHeader.startsWith("("))
					{
						headerJsonString = customHeader.substring(1,customHeader.length() - 1);
					}
					else
					{
						headerJsonString = customHeader;
					}
					//**********For custom headers******************************
					logger.info("Headers passed in JSON Header string: " + headerJsonString);
					break;
				}
			}
		}
		catch (JSONException e)
		{
			logger.error("parseRequest exception:JSONex: " + e.getMessage());
			logger.error(BackendLogManager.printStackTrace(e));
		}
		catch (IOException e)
		{
			logger.error("parseRequest exception:IOex: " + e.getMessage());
			logger.error(BackendLogManager.printStackTrace(e));
		}
		catch (Exception e)
		{
			logger.error("parseRequest exception:Common: " + e.getMessage());
			logger.error(BackendLogManager.printStackTrace(e));
		}

		logger.info("WebServiceBackendProcessor.parseRequest() out");
	}

	/**
	 * Form uri.
	 * 
	 * @return the URL
	 */

	public URL formURI()
	{

		logger.info("WebServiceBackendProcessor.formURI() in");

		try
		{

			if (methodName.length() > 0)
			{
				if (protocol.equalsIgnoreCase(HTTP_GET))
				{
					url = new URL(webUrl + "/" + methodName + "?" + parameters);
				}
				else if (protocol.equalsIgnoreCase(HTTP_POST))
				{
					url = new URL(webUrl + "/" + methodName);
				}
				else
				{ // for SOAP call
					url = new URL(webUrl);
				}
			}
			else
			{
				if (protocol.equalsIgnoreCase(HTTP_GET))
				{
					url = new URL(webUrl + "?" + parameters);
				}
				else
				{
					url = new URL(webUrl);
				}
			}
		}
		catch (Exception e)
		{
			// On a malformed URL, null is returned and the url field keeps its earlier value.
			logger.info("WebServiceBackendProcessor.formURI() out null");
			return null;
		}

		logger.info("url: " + url.toString());

		logger.info("WebServiceBackendProcessor.formURI() out");

		return url;
	}

	/**
	 * Form http message.
	 * 
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 */

	public void formHTTPMessage(String connectTimeout, String readTimeout)
	{

		logger.info("WebServiceBackendProcessor.formHTTPMessage() in");

		try
		{
			// This must run after formURI has set url. If url is null, this throws, the outer
			// catch logs it, and con stays null.
			con = (HttpURLConnection) url.openConnection();

			// Timeouts must be set before getOutputStream opens the connection below.
			setTimeoutConfigurations(connectTimeout, readTimeout);

			// SOAPMessageLevelBasicAuthentication gets no Authorization header. Its credentials
			// reach only WebServiceSOAPRequest.
			if (authenAccess.equals(HTTP_BASIC_AUTHENTICATION)
					|| authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION))
			{
				String authenDetails = userName + ":" + password;
				logger.info("encodedAuthenDetails for user: " + userName);

				// The credentials are encoded with the platform default charset. "user:pass"
				// becomes "dXNlcjpwYXNz".
				byte[] encodedBytes = authenDetails.getBytes();
				String encodedString = new String(Base64.encodeBase64(encodedBytes));

				con.setRequestProperty(HTTP_AUTHORIZATION_HEADER,
						HTTP_AUTHEN_HEADER_PREFIX_BASIC + encodedString);
				logger.info("Authorization header set");
			}

			if (protocol.equalsIgnoreCase(HTTP_GET))
			{
				con.setRequestMethod(HTTP_GET_METHOD);
			}
			else if (protocol.equalsIgnoreCase(HTTP_POST))
			{
				con.setRequestMethod(HTTP_POST_METHOD);
				con.setDoOutput(true); // Triggers POST.

				PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream()));
				// parameters is already URL-encoded, so it is written as the form body unchanged.
				out.print(parameters);
				out.close();
			}
			else
			{
				// protocol is SOAP, so form SOAP message and put in post method
				
				logger
						.info("tns" + targetNameSpace + "method" + methodName + "Pmap"
								+ parameterMap + "authAcc" + authenAccess + "UserName"
								+ userName + "Pwd" + "****" + "NsPrefix" + namespacePrefixMap);
				wsSoapRequest = new WebServiceSOAPRequest(targetNameSpace, methodName,
						parameterMap, authenAccess, userName, password, namespacePrefixMap);
				String soapMessage = wsSoapRequest.generateSOAPRequest(keyStorePass,
						keyStoreFilePath, privateKeyPass, privateKeyAlias, certAlias,
						sigAlgorithm);

				// A null message aborts before any method, header or body is written, and the
				// outer catch logs it.
				if (soapMessage == null)
				{
					throw new Exception("SOAP message could not be created");
				}

				// Every request property must be set before getOutputStream is called.
				// HttpURLConnection rejects header changes once the connection is open.
				con.setRequestMethod(HTTP_POST_METHOD);
				con.setDoOutput(true); // Triggers POST.
				con.setRequestProperty(HTTP_CONTENT_LENGTH_HEADER, String.valueOf(soapMessage
						.length()));
				con.setRequestProperty(HTTP_CONTENT_TYPE_HEADER,
						HTTP_DEF_CONTENT_TYPE_TEXT_XML);
				con.setRequestProperty(HTTP_CONNECTION_HEADER,
						HTTP_CONNECTION_HEADER_VALUE_CLOSE);

				if (soapActionURI.isEmpty())
				{
					// With no action URI, the header is sent as a quoted empty string instead of
					// being left out.
					con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, "\"\"");
				}
				else
				{
					con.setRequestProperty(HTTP_SOAP_ACTION_HEADER, soapActionURI);
				}
				//**********for Custom Headers******************************
				Iterator<String> iterator=null;
				try {

				// Custom headers are applied only on the SOAP path. They come after the standard
				// headers, so a custom header with the same name replaces them. Invalid header
				// JSON only skips the custom headers; the SOAP message is still sent.
				if (headerJsonString != null && headerJsonString.length()>0)
				{
					jsonObj = new JSONObject(headerJsonString);
					 iterator = jsonObj.keys();
					
					while (iterator.hasNext()) {
						String headerName = iterator.next();
						String headerValue = jsonObj.getString(headerName);
						logger.info("Custom:"+headerName+headerValue);
						con
								.setRequestProperty(headerName,
										headerValue);
					}
				}
			} catch (JSONException e) {
				logger.error("Custom Header exception: " + e.getMessage());
				logger.error(BackendLogManager.printStackTrace(e));
			}
				//**********for Custom Headers******************************
				PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream()));
				out.print(soapMessage);
				// the basic authentication header carries the password, so that message is not logged
				if (!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
					logger.info("soapMessage: " + soapMessage);
				out.close();
			}
		}
		catch (Exception e)
		{
			logger.error(BackendLogManager.printStackTrace(e));
			logger.error("Error in Form HTTP Message.");
		}

		logger.info("WebServiceBackendProcessor.formHTTPMessage() out");
	}

	/**
	 * Sets the timeout configurations.
	 * 
	 * @param connectTimeout
	 *            the connect timeout
	 * @param readTimeout
	 *            the read timeout
	 */

	private void setTimeoutConfigurations(String connectTimeout, String readTimeout)
	{

		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() in");

		try
		{
			// timeout is only read in the SOAP branch of parseRequest. For HTTPGET and HTTPPOST it
			// stays null, so the caller's values apply.
			if (timeout != null && timeout.trim().length() > 0)
			{
				int time = 0;
				try
				{
					time = Integer.parseInt(timeout);
					if (time != -1)
					{
						// Timeout is in seconds and overrides both caller values: "30" gives 30000
						// ms for connect and read. "-1" or a non-numeric value keeps the caller's
						// values.
						int timeInMillis = time * 1000;
						connectTimeout = Integer.toString(timeInMillis);
						readTimeout = Integer.toString(timeInMillis);
					}
				}
				catch (NumberFormatException e)
				{
					// keep the passed-in timeouts
				}
			}

			// A null or non-numeric argument throws here. So does a negative result, which
			// setConnectTimeout rejects. The catch only logs it, so the connection keeps its
			// default timeouts.
			con.setConnectTimeout(Integer.valueOf(connectTimeout));
			con.setReadTimeout(Integer.valueOf(readTimeout));

		}
		catch (Exception e)
		{

			logger.error("Error in setTimeoutConfigurations.");
			logger.error(BackendLogManager.printStackTrace(e));
		}

		logger.info("WebServiceBackendProcessor.setTimeoutConfigurations() out");
	}

	/**
	 * Connect to url.
	 */

	public void connectToURL()
	{

		logger.info("WebServiceBackendProcessor.connectToURL() in");

		try
		{
			con.connect();
			responseCode = con.getResponseCode();
		}
		catch (Exception e)
		{
			// Any failure to connect or to get a status is recorded as 500. readWebServiceresponse
			// then takes its error-stream path.
			responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			logger.error("connectToURL exception: " + e.getMessage());
		}

		logger.info("WebServiceBackendProcessor.connectToURL() out");
	}

	/**
	 * Read webservice response.
	 * 
	 * @return the string
	 */

	public String readWebServiceresponse()
	{

		logger.info("WebServiceBackendProcessor.readWebServiceresponse() in");

		BufferedReader reader = null;
		String postData = null;

		try
		{

			// Only status 200 counts as success. Any other status, including other 2xx codes,
			// reads the error stream and sets isSOAPFault. If the connection gives no error
			// stream, the read throws and the method returns null.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				logger.info("readWebServiceresponse OK");
				reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
			}
			else
			{
				isSOAPFault = true;
				logger.error("readWebServiceresponse NOT OK: " + responseCode + ":"
						+ con.getResponseMessage());
				reader = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
			}

			StringBuffer responseBuffer = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				// Lines are rejoined with "\n", so the original line endings are replaced and a
				// trailing newline is always added.
				responseBuffer.append(line + "\n");
			}

			// The whole body is URL-decoded, so "%xx" sequences in the service reply are turned
			// into characters. Each "+" is first rewritten to "%2b" so it survives as "+" instead
			// of becoming a space: "a+b%20c" becomes "a+b c". If a "%" is not followed by a valid
			// escape, decoding throws and the raw text is returned instead.
			try
			{
				// protect literal '+' from being decoded to a space
				postData = URLDecoder.decode(responseBuffer.toString().replace("+", "%2b"),
						"UTF-8");
				logger.info("postData: " + postData);
			}
			catch (Exception ex)
			{
				logger.error(BackendLogManager.printStackTrace(ex));
				postData = responseBuffer.toString();

			}

		}
		catch (Exception e)
		{
			logger.error("readWebServiceresponse exception:" + e.getMessage());
			postData = null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					logger.warn("Failed to close reader", e);
				}
			}
		}

		logger.info("WebServiceBackendProcessor.readWebServiceresponse() in");
		return postData;
	}
	
	/**
	 * Process soap message.
	 * 
	 * @param value
	 *            the value
	 * @return the string
	 */

	public String processSOAPMessage(String value)
	{

		logger.info("WebServiceBackendProcessor.processSOAPMessage() in");

		logger.info("value: " + value);
		String data = value;

		// wsSoapRequest is set only on the SOAP path of formHTTPMessage. Otherwise the value is
		// returned unchanged.
		if (wsSoapRequest != null)
		{
			data = wsSoapRequest.processSOAPMessage(value);
		}

		logger.info("data: " + data);

		logger.info("WebServiceBackendProcessor.processSOAPMessage() out");
		return data;
	}

	/**
	 * Replace xml chars.
	 * 
	 * @param value
	 *            the value
	 * @return the string
	 */

	public String replaceXMLChars(String value)
	{

		logger.info("WebServiceBackendProcessor.replaceXMLChars() in");
		logger.info("value: " + value);
		// "&" is replaced first so the entities added afterwards are not escaped again: "a<b&c"
		// becomes "a&lt;b&amp;c". Single quotes are left as they are.
		String data = value.replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;")
				.replace("\"", "&quot;");

		logger.info("data: " + data);

		logger.info("WebServiceBackendProcessor.replaceXMLChars() out");
		return data;
	}

	/**
	 * Form return tag.
	 * 
	 * @param tagName
	 *            the tag name
	 * @return the string
	 */

	public String formReturnTag(String tagName)
	{

		logger.info("WebServiceBackendProcessor.formReturnTag() in");

		logger.info("value: " + tagName);
		StringBuffer returnData = new StringBuffer();
		// tagName is not used. The closing tags assume the caller's markup has already opened vxml
		// and form.
		returnData.append("<var name='result' expr=\"value\"/>");
		returnData.append("<block>");
		returnData.append("<return namelist='result'/>");
		returnData.append("</block></form>");
		returnData.append("</vxml>");

		logger.info("returnData: " + returnData.toString());

		logger.info("WebServiceBackendProcessor.formReturnTag() out");
		return returnData.toString();
	}

	/**
	 * Disconnect connection.
	 */

	public void disconnectConnection()
	{
		logger.info("WebServiceBackendProcessor.disconnectConnection() in");

		// This does nothing when formHTTPMessage never opened a connection.
		if (con != null)
		{
			con.disconnect();
		}

		logger.info("WebServiceBackendProcessor.disconnectConnection() out");
	}

	/**
	 * Raise vxml exception.
	 * 
	 * @param errCat
	 *            the err cat
	 * @param errMsg
	 *            the err msg
	 * @return the string
	 */

	public String raiseVXMLException(String errCat, String errMsg)
	{
		logger.info("WebServiceBackendProcessor.raiseVXMLException() in");
		logger.info("exception: " + errCat + ", message: " + errMsg);

		StringBuffer sb = new StringBuffer();
		// The output starts by finishing a value and attribute that the caller's markup left open.
		// errCat and errMsg are inserted as given.
		sb.append("''");
		sb.append("\"/>");
		sb.append("<block>");
		sb.append("<return event='");
		sb.append(errCat);
		sb.append("'");
		sb.append(" message='");
		sb.append(errMsg);
		sb.append("'");
		sb.append("/>");
		sb.append("</block></form>");
		sb.append("</vxml>");

		logger.info("sb: " + sb.toString());

		logger.info("WebServiceBackendProcessor.raiseVXMLException() out");
		return sb.toString();
	}

	/**
	 * Checks if is SOAP fault.
	 * 
	 * @return true, if is SOAP fault
	 */

	public boolean isSOAPFault()
	{
		logger.info("WebServiceBackendProcessor.isSOAPFault(): " + isSOAPFault);
		return isSOAPFault;
	}
}
