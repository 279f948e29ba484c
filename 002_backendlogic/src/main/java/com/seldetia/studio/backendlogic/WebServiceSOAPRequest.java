/*
 * Builds an outgoing SOAP request from a flat map of parameter keys and text values, and turns the
 * body of an incoming SOAP response into an XML string without prefixes. generateSOAPRequest reads
 * the method name, parameters, authentication mode and namespace map stored by the constructor. It
 * turns each key into a chain of elements under one method element, then adds either a
 * basic-authentication header or a WS-Security signature made by signSOAPEnvelope from a JKS
 * keystore. processSOAPMessage hands a response to getSoapMessage, which parses it and serializes
 * its body children after removePrefix has stripped their prefixes.
 */
package com.seldetia.studio.backendlogic;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.Logger;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each instance holds one request's settings; soapPrefix is the only field generateSOAPRequest
 * changes, and a new value stays for later calls on the same object.
 */
public class WebServiceSOAPRequest {

	/**
	 * The prefix of this request's method namespace; a non-empty newPrefix replaces it.
	 */
	private String soapPrefix = "p";
	private static final Logger logger = BackendLogManager.getLogger("getWebService");

	/**
	 * authenAccess is compared against these three modes; any other value adds no header and no
	 * signature.
	 */
	private static final String SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION = "SOAPMessageLevelBasicAuthentication";
	private static final String SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION = "SOAPSignatureWithHTTPBasicAuthentication";
	private static final String SOAP_DIGITAL_SIGNATURE_AUTHENTICATION = "SOAPDigitalSignatureAuthentication";

	private static final String SIG_ALGORITHM_DSA = "DSA";
	private static final String JKS_KEYSTORE_TYPE = "JKS";
	private static final String MUST_UNDERSTAND_ATTR_VALUE = "1";
	private static final String MUST_UNDERSTAND_ATTR = "mustUnderstand";
	private static final String BASIC_AUTH_PASSWORD_TAG = "Password";
	private static final String BASIC_AUTH_NAME_TAG = "Name";
	private static final String HTTP_SOAP_AUTHENTICATION_ORG_BASIC_NS = "http://soap-authentication.org/basic/2001/10/";
	private static final String BASIC_AUTH_HEADER_PREFIX = "h";
	private static final String BASIC_AUTH_HEADER = "BasicAuth";
	/**
	 * Keys are either "path" or "prefix:path", where path is dot-separated element names such as
	 * "Address.City"; the value becomes the text of the last element.
	 */
	private Map<String, String> parameters = new LinkedHashMap<String,String>();

	private String methodName = "";
	private String authenAccess = "";
	private String userName = "";
	private String password = "";

	/**
	 * Maps the method name and each key prefix to a namespace URI; a null map makes the first
	 * lookup throw, and generateSOAPRequest then returns null.
	 */
	private JSONObject namespacePrefixMap;

	/**
	 * The parameter map is stored as given, so its iteration order sets the order of the generated
	 * elements and decides which keys count as neighbours when paths are shared.
	 */
	public WebServiceSOAPRequest(String serviceName, String methodName, Map<String,String> parameters, String authenAccess,
			String userName, String password, JSONObject nsPrefixMap) {

		logger.info("WebServiceSOAPRequest() constructor");
		this.parameters = parameters;
		this.methodName = methodName;
		this.authenAccess = authenAccess;
		this.userName = userName; 
		this.password = password;
		this.namespacePrefixMap = nsPrefixMap;

	}
	/**
	 * Generates SOAP request
	 * @return String
	 */

	public String generateSOAPRequest(String keyStorePwd, String keyStoreFilePath,
			String privateKeyPwd, String privateKeyAlias, 
			String certAlias, String sigAlgorithm,
			boolean nsEnabled, boolean prefixedChild, String newPrefix) {

		// Returns the serialized request as a UTF-8 string, or null for a missing method name or
		// when any step throws, since the catch below only logs.
		logger.info("WebServiceSOAPRequest.generateSOAPRequest() in");
		ByteArrayOutputStream bout = null;
		FileInputStream fis = null;

		try {

			MessageFactory messageFactory = MessageFactory.newInstance();
			SOAPMessage soapReq = messageFactory.createMessage();
			SOAPEnvelope envelope = soapReq.getSOAPPart().getEnvelope();

			// This check runs after the factory has already created an empty message, which is
			// simply dropped.
			if(methodName == null || methodName.trim().length() ==0)
			{
				return null;
			}

			// A method name missing from the namespace map leaves methodNS empty, so the method
			// element and unprefixed keys get no namespace.
			String methodNS = null;
			try{
				methodNS =  namespacePrefixMap.getString(methodName);
			}
			catch(JSONException jsono){
				 logger.info(jsono.getMessage() + " Setting Method Name namespace as empty");
				 methodNS = "";
			}

			// The prefix given with this request replaces the default.
			if(newPrefix != null && newPrefix.trim().length()>0){
				soapPrefix = newPrefix;
			}

			// The prefix is declared on the envelope, not on the method element, so every
			// descendant can use it.
			if(nsEnabled){

				if(methodNS != null && methodNS.length()>0)
				{
					//Method element is namespace qualified - Use prefix for the method. Example: <p:GetWeather xmlns:p="http://ns.example/ws">
					envelope.addNamespaceDeclaration(soapPrefix, methodNS);
				}
			}

			SOAPHeader header = envelope.getHeader();
			SOAPBody body = envelope.getBody();

			SOAPBodyElement soapElement = null;
			Name reqName = null;

			try{

				// Three outcomes: prefixed name when nsEnabled, default-namespace name when not,
				// and a plain local name when there is no method namespace.
				if(methodNS != null && methodNS.length()>0){

					if(nsEnabled){
						//Method element is namespace qualified - Use prefix for the method. Example: <p:GetWeather xmlns:p="http://ns.example/ws">
						reqName = envelope.createName(methodName,soapPrefix,null);

					}
					else{
						//Method element is not namespace qualified - Don't use prefix for the method but include name space in the method name. 
						//Example: <GetWeather xmlns="http://ns.example/ws">
						//          <root>_________</root>
						//        </GetWeather>
						reqName = envelope.createName(methodName,"",methodNS);
					}
				}
				else{
					reqName = envelope.createName(methodName);
				}

			}
			catch(Exception e){
				// If creating the qualified name fails, the method element falls back to an
				// unqualified name instead of aborting the request.
				reqName = envelope.createName(methodName);
			}

			soapElement = body.addBodyElement(reqName);

			String key;
			String value;
			Iterator<String> iter = parameters.keySet().iterator();

			// prevKey holds the previous key's path (after any prefix was stripped) so consecutive
			// keys can be compared segment by segment.
			String prevKey = "";
			// prefixedParent is the last top-level element this loop created; it lets a following
			// key find it even when the name lookup below misses it.
			SOAPElement prefixedParent = null;

			//Construct Parameter Elements 
			logger.info("Constructing params");

			while(iter.hasNext()){
				SOAPElement parent = null;

				key = iter.next();
				value = parameters.get(key);

				String prefix = null;
				String ns = null;

				// Only a key with exactly one colon counts as prefixed; a key with none, or with
				// two or more colons, takes the unprefixed branch further down with the colons
				// kept in the names.
				StringTokenizer colString = new StringTokenizer(key,":");
				logger.debug("KEY:" + key+"_"+value);

				//If the key has prefix , use prefix specific namespace
				if(colString.countTokens()==2){

					prefix = colString.nextToken();

					try{
						// An unknown prefix throws JSONException and leaves ns null, so the
						// elements for this key are built without a namespace.
						ns = namespacePrefixMap.getString(prefix);
						// When the key's namespace equals the method namespace, the key's own
						// prefix is swapped for soapPrefix so one namespace is not declared under
						// two prefixes.
						if(nsEnabled && prefixedChild){
							//Method and parameter element is namespace qualified - Use prefix for the elements. 
							//Example: <p:GetWeather xmlns:p="http://ns.example/ws"><p:CityName>Birmingham</p:CityName><p:CountryName>US</p:CountryName></p:GetWeather>
							if(!ns.equals(methodNS)){
								envelope.addNamespaceDeclaration(prefix,ns);
							}
							else{
								prefix = soapPrefix;
							}
						}

					}
					catch(JSONException jsoe){
						ns = null;
					}
					logger.info("prefix:" + prefix+"_"+ns);
	
					// From here on key is the path without its prefix, and that stripped form is
					// what ends up in prevKey.
					key = colString.nextToken();
					// Both tokenizers have their first segment consumed together, so the walk
					// below compares second segments onward.
					StringTokenizer dotTokenPrev = new StringTokenizer(prevKey,".");
					StringTokenizer dotToken = new StringTokenizer(key,".");

					if(dotToken.hasMoreTokens()){
						String tag = dotToken.nextToken();
						if(dotTokenPrev.hasMoreTokens()){
							dotTokenPrev.nextToken();
						}
						NodeList nl = null;
						// Both lookups search every descendant of the method element, not just its
						// direct children, so the first element with that name at any depth
						// becomes the parent.
						if(ns !=null){
							nl = soapElement.getElementsByTagNameNS(ns, tag);
						}
						else{
							nl = soapElement.getElementsByTagName(tag);
						}
						// If the first segment was found by lookup, every remaining segment is
						// created afresh below it, so "a.b.x" then "a.b.y" gives two b elements
						// under one a; only the prefixedParent branch reuses deeper levels.
						if (nl.getLength() > 0) {
							parent = (SOAPElement)nl.item(0);
						}
						else if (prefixedParent!=null && prefixedParent.getTagName().equals(tag)) {
							parent=prefixedParent;
							// Both paths are walked in step while they match, descending into
							// existing children. At the first differing segment, or where no such
							// child exists, a new child is created and the rest of the path goes
							// below it. The comparison uses prevKey, so only keys that come
							// straight after each other share deeper levels.
							while(dotToken.hasMoreTokens() && dotTokenPrev.hasMoreTokens()){
	
								String tagNext=dotToken.nextToken();
								String tagPrevNext=dotTokenPrev.nextToken();
								SOAPElement child=null;
								if(tagNext.equals(tagPrevNext)){
									Iterator cIter = parent.getChildElements();
									while(cIter.hasNext() && child==null) {
										Object node=cIter.next();
										if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(tagNext))
											child=(SOAPElement)node;
									}
								}
								if(child!=null){
									parent=child;
								}
								else {
									parent = parent.addChildElement(tagNext);
									// the paths part here: the rest of this key is added below
									dotTokenPrev = new StringTokenizer("");
								}
							}
						}
						else{
							// Only a newly created first-level element gets a namespace choice
							// here; with nsEnabled off, the key's namespace becomes the element's
							// default namespace with no prefix.
							if(ns != null){
								if(nsEnabled){
									if(methodNS !=null && methodNS.equals(ns)){
										//Use prefix 
										if(prefixedChild){
											parent = soapElement.addChildElement(tag, soapPrefix, ns);
										}
										else{
											parent = soapElement.addChildElement(tag);
										}

									}
									else{
										if(prefixedChild){
											parent = soapElement.addChildElement(tag,prefix,ns);
										}
										else{
											parent = soapElement.addChildElement(tag);
										}
									}
								}
								else{
									parent = soapElement.addChildElement(tag,"",ns);
								}
							}
							else {
								if(nsEnabled && prefixedChild){
									parent = soapElement.addChildElement(tag,soapPrefix);
								}
								else{
									parent = soapElement.addChildElement(tag);
								}
							}
							// Reset only when a new top-level element is made, so a run of keys
							// under the same root keeps pointing at it.
							prefixedParent = parent;
						}
	
						// Remaining segments after the shared or found part are always new
						// elements, qualified the same way as their first-level parent.
						while(dotToken.hasMoreTokens()){
							String tag1=dotToken.nextToken();
							if(nsEnabled){
								if(methodNS !=null && methodNS.equals(ns)){
									if(prefixedChild){
										parent = parent.addChildElement(tag1, soapPrefix, ns);
									}
									else{
										parent = parent.addChildElement(tag1);
									}
								}
								else{
									if(prefixedChild){
										parent = parent.addChildElement(tag1,prefix,ns);
									}
									else{
										parent = parent.addChildElement(tag1,"",ns);
									}
								}
							}
							else{
								parent = parent.addChildElement(tag1);
							}
	
						}
					}
					else if(ns != null){
						// Path without dots or with only dots ends here; with prefixedChild and a
						// foreign namespace, only the prefix is passed, relying on the declaration
						// added on the envelope above.
						if(nsEnabled){
							if(methodNS !=null && methodNS.equals(ns)){
								if(prefixedChild){
									parent = soapElement.addChildElement(key, soapPrefix, ns);
								}
								else{
									parent = soapElement.addChildElement(key);
								}
							}
							else if(prefixedChild){
								parent = soapElement.addChildElement(key,prefix);
							}
							else{
								parent = soapElement.addChildElement(key,"",ns);
							}
						}
						else{
							parent = soapElement.addChildElement(key,"",ns);
						}
					}
					else if(nsEnabled && prefixedChild){
						parent = soapElement.addChildElement(key,soapPrefix);
					}
					else {
						parent = soapElement.addChildElement(key);
					}
					
					parent.addTextNode(value);
					// Stored after the text is added, so the next key compares against this key's
					// full path.
					prevKey = key;
				}
				else{
					//Unprefixed keys use the namespace of the method name
					ns = methodNS;

					// Same flow as the prefixed branch, but ns is always methodNS, so only a
					// non-empty method namespace with nsEnabled and prefixedChild turns on
					// soapPrefix qualification.
					StringTokenizer dotToken = new StringTokenizer(key,".");
					StringTokenizer dotTokenPrev = new StringTokenizer(prevKey,".");

					if(dotToken.hasMoreTokens()){
						String tag = dotToken.nextToken();
						if(dotTokenPrev.hasMoreTokens()){
							dotTokenPrev.nextToken();
						}
						// For example, with methodNS "urn:x" and both flags on, the key "Order.Id"
						// looks up Order in urn:x and creates p:Order and p:Id when it is absent.
						NodeList nl = null;
						// with no method namespace there is nothing to prefix the children with
						if(nsEnabled && prefixedChild && ns.length()>0){
							nl = soapElement.getElementsByTagNameNS(ns, tag);
						}
						else{
							nl = soapElement.getElementsByTagName(tag);
						}
						if (nl.getLength() > 0) {
							parent = (SOAPElement)nl.item(0);
						}
						else if (prefixedParent!=null && prefixedParent.getLocalName().equals(tag)) {
							// Unlike the prefixed branch, the test above uses the local name, so a
							// p:Order element still matches the segment "Order"; new children on a
							// differing path get soapPrefix when qualification applies.
							parent=prefixedParent;
							while(dotToken.hasMoreTokens() && dotTokenPrev.hasMoreTokens()){
	
								String tagNext=dotToken.nextToken();
								String tagPrevNext=dotTokenPrev.nextToken();
								SOAPElement child=null;
								if(tagNext.equals(tagPrevNext)){
									Iterator cIter = parent.getChildElements();
									while(cIter.hasNext() && child==null) {
										Object node=cIter.next();
										if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(tagNext))
											child=(SOAPElement)node;
									}
								}
								if(child!=null){
									parent=child;
								}
								else {
									if(nsEnabled && prefixedChild && ns.length()>0){
										parent = parent.addChildElement(tagNext, soapPrefix, ns);
									}
									else{
										parent = parent.addChildElement(tagNext);
									}
									// the paths part here: the rest of this key is added below
									dotTokenPrev = new StringTokenizer("");
								}
							}
						}

						else{
							// Creating a new first-level element here makes it the prefixedParent
							// for the following key.
							if(nsEnabled && prefixedChild && ns.length()>0){
								parent = soapElement.addChildElement(tag, soapPrefix, ns);
							}
							else {
								parent = soapElement.addChildElement(tag);
							}
							prefixedParent = parent;
						}
	
						while(dotToken.hasMoreTokens()){
							String tag1=dotToken.nextToken();
							if(nsEnabled && prefixedChild && ns.length()>0){
								parent = parent.addChildElement(tag1, soapPrefix, ns);
							}
							else{
								parent = parent.addChildElement(tag1);
							}
						}
					}
					else {
						// Reached only for a key made up of dots alone, which tokenizes to
						// nothing.
						parent = soapElement.addChildElement(key);
					}
					parent.addTextNode(value);
					prevKey = key;

				}

			}

			//creating header for adding HTTP Basic user name and password when SOAPMessageLevelBasicAuthentication is selected
			if(authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION)) {
				// The header sits in its own namespace under the "h" prefix, separate from the
				// method namespace.
				Name basicAuthHeaderName = envelope.createName(BASIC_AUTH_HEADER, BASIC_AUTH_HEADER_PREFIX, HTTP_SOAP_AUTHENTICATION_ORG_BASIC_NS);
				SOAPHeaderElement headerBody = header.addHeaderElement(basicAuthHeaderName);
				// mustUnderstand is added with an unqualified name, so it carries no envelope
				// prefix.
				Name mustUnderstandName = envelope.createName(MUST_UNDERSTAND_ATTR);
				headerBody.addAttribute(mustUnderstandName, MUST_UNDERSTAND_ATTR_VALUE);
				// Name and Password children are added with plain names, holding the constructor's
				// user name and password as text.
				SOAPElement nameElement = headerBody.addChildElement(BASIC_AUTH_NAME_TAG);
				nameElement.addTextNode(this.userName);
				SOAPElement passwordElement = headerBody.addChildElement(BASIC_AUTH_PASSWORD_TAG);
				passwordElement.addTextNode(password);
			}
			else if(authenAccess.equals(SOAP_DIGITAL_SIGNATURE_AUTHENTICATION) || 
					authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)){

				String sigAlgDSA = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
				String sigAlgRSA="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
				String sigAlgo = sigAlgDSA;

				// Any sigAlgorithm other than exactly "DSA" selects RSA-SHA1. A null sigAlgorithm
				// throws here and the method returns null.
				if(sigAlgorithm.equals(SIG_ALGORITHM_DSA)){
					sigAlgo = sigAlgDSA;
				}
				else{
					sigAlgo = sigAlgRSA;
				}

				// Both signature modes need keyStoreFilePath and keyStorePwd; a null password or
				// unreadable file throws and the method returns null.
				KeyStore ks = KeyStore.getInstance(JKS_KEYSTORE_TYPE);
				fis = new FileInputStream(keyStoreFilePath);
				ks.load(fis, keyStorePwd.toCharArray());
				// The signed message built by signSOAPEnvelope replaces soapReq, so the body and
				// header built above are written out only through the signed document.
				soapReq = signSOAPEnvelope(envelope, ks, privateKeyAlias, privateKeyPwd,sigAlgo);

			}

			// Logging uses the platform default charset while the returned string is decoded as
			// UTF-8; both read the same bytes.
			bout = new ByteArrayOutputStream();
			if(soapReq!=null){
				soapReq.writeTo(bout);
				// The basic authentication header carries the password, so that message is not logged
				if(!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
					logger.info("\nGenerated SOAP: " + bout.toString() + "\n");
				logger.info("Soap Message Generation: SUCCESS");
				return bout.toString("UTF-8");
			}
			else{
				logger.error("\nGenerated SOAP ERROR: " + bout.toString() + "\n");
				return null;
			}

		} catch (Exception e) {
			// The exception is logged and swallowed, so callers see only the null returned at the
			// end.
			logger.error("Error in Generating Soap Message: generateSOAPRequest()");
			logger.error(BackendLogManager.printStackTrace(e));
		}
		finally{

			// Closing in finally covers the keystore stream on both success and failure; closing
			// the byte stream has no effect on its content.
			try{
				if(fis!=null){
					fis.close();
				}
				if(bout !=null){
					bout.close();
				}
			}
			catch(IOException ioe){
				logger.error("Error in Generating Soap Message: generateSOAPRequest()");
				logger.error(BackendLogManager.printStackTrace(ioe));
			}

			logger.info("WebServiceSOAPRequest.generateSOAPRequest() out");

		}

		return null;

	}

	/**
	 * Processes SOAP message
	 * @param message
	 * @return String
	 */

	public String processSOAPMessage(String message) {

		// The full incoming message is logged before parsing.
		logger.info("WebServiceSOAPRequest.processSOAPMessage()");
		logger.info("message: " + message);
		return getSoapMessage(message);

	}

	/**
	 * Extracts Response SOAP part
	 * @param message
	 * @return String
	 */

	public String getSoapMessage(String message){
		// Returns the last body child serialized without prefixes, an empty string for an empty
		// body, or the exception message if parsing or serializing fails.
		logger.info("Entered getSoapMessage()");
		String response="";
		try {
			MessageFactory fact = MessageFactory.newInstance();
			SOAPMessage soapMsg = fact.createMessage();
			SOAPPart part = soapMsg.getSOAPPart();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so the SOAP part can recognise the envelope, header
			// and body by their namespaces.
			dbf.setNamespaceAware(true);
			// SOAP messages carry no DTD; refuse one to keep external entities out
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(message)));
			DOMSource dom = new DOMSource(doc);

			// Replacing the part's content with the parsed DOM lets the SAAJ accessors below read
			// the response.
			part.setContent(dom);

			SOAPEnvelope envelope = part.getEnvelope();
			SOAPBody body = envelope.getBody();

			// A fault is only logged; its body child is still serialized and returned like any
			// other result.
			if (body.hasFault()) {
				logger.info("getSoapMessage: SOAP fault response received: " + body.toString());
			}
			// Children can include non-element nodes such as whitespace text, which the switch
			// skips.
			Iterator cIter = body.getChildElements();

			while (cIter.hasNext()) {
				Node node = (Node) cIter.next();

				removePrefix(node);
				OutputFormat format = new OutputFormat();
				StringWriter stringOut = new StringWriter();

				XMLSerializer serial = new XMLSerializer(stringOut, format);

				// A fresh serializer per child means each iteration overwrites response, so with
				// several children only the last one is returned.
				switch(node.getNodeType()) {
				case Node.DOCUMENT_FRAGMENT_NODE: {
					serial.serialize((DocumentFragment) node);
					break;
				}
				case Node.DOCUMENT_NODE: {
					serial.serialize((Document) node);
					break;
				}
				case Node.ELEMENT_NODE: {
					serial.serialize((Element) node);
					break;
				}
				default: {
					logger.info("Node type is neither doc, element nor doc fragment, skipping the serialization: " + node.toString());
					continue;
				}
				}
				response=stringOut.toString();
			}
		}catch (Exception ex) {
			// Callers get the exception text instead of XML, so an error can't be told apart from
			// a response by type alone.
			return ex.getMessage();

		}
		logger.info("Exit getSoapMessage()");
		return response;             
	}

	/**
	 * Signs SOAP envelope
	 * @param envelope
	 * @param keyStore
	 * @param keyAlias
	 * @param privateKeyPwd
	 * @param digSigAlgo
	 * @return SOAPMessage
	 */

	public static SOAPMessage signSOAPEnvelope(SOAPEnvelope envelope, KeyStore keyStore,
			String keyAlias, String privateKeyPwd, String digSigAlgo) throws Exception {
		// Signs the document that owns the envelope in place with a WS-Security header and wraps
		// the signed DOM in a new SOAPMessage; any failure propagates to the caller.
		logger.info("Entered signSOAPEnvelope()\n");

		WSSecSignature wsSecSignature = new WSSecSignature();
		wsSecSignature.setUserInfo(keyAlias, privateKeyPwd); //User name and password for private key in keystore
		// The signature carries the full X.509 certificate as its key identifier rather than a
		// reference to it.
		wsSecSignature.setKeyIdentifierType(WSConstants.X509_KEY_IDENTIFIER);
		wsSecSignature.setSignatureAlgorithm(digSigAlgo);

		// The owner document is changed in place, so the caller's envelope also gains the security
		// header.
		Document doc = envelope.getOwnerDocument();

		Merlin merlin = new Merlin();
		// Merlin reads the private key and certificate for keyAlias from this already-loaded
		// keystore.
		merlin.setKeyStore(keyStore);

		WSSecHeader secHeader = new WSSecHeader();
		// The security header must exist in the document before build adds the signature into it.
		secHeader.insertSecurityHeader(doc);
		Document signedDoc = wsSecSignature.build(doc, merlin, secHeader);

		DOMSource domSource = new DOMSource(signedDoc);
		// Content is set from the signed DOM so the returned message matches what was signed.
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		SOAPPart messageSoapPart = message.getSOAPPart();
		messageSoapPart.setContent(domSource);

		message.writeTo(new ByteArrayOutputStream());
		logger.info("\n Exit signSOAPEnvelope() \n");
		return message;
	}

	/**
	 * Removes prefix from the response SOAP 
	 * @param node
	 */

	private static void removePrefix(Node node) {
		// Clears prefixes on this node and every descendant reached through child nodes;
		// attributes are not child nodes, so attribute prefixes stay.
		logger.info("WebServiceSOAPRequest.removePrefix() in");
		if (node.getPrefix() != null) {
			node.setPrefix(null);
		}

		// Text nodes have no prefix, so only elements are changed here; children with children of
		// their own are handled by recursion.
		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getPrefix() != null) {
				n.setPrefix(null);
			}

			// Recursion depth follows element nesting, so a very deep response nests this many
			// calls.
			if (n.hasChildNodes()) {
				removePrefix(n);
			}
		}
		logger.info("WebServiceSOAPRequest.removePrefix() out");
	}

}
