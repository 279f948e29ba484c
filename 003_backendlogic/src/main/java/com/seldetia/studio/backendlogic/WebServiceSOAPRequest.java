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

import org.apache.log4j.Logger;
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
 * This class builds the SOAP message for the web service call and decodes the
 * response message
 */
public class WebServiceSOAPRequest {

	private final static Logger logger = BackendLogManager.getLogger("getWebService");
	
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
	private static final String NS_PREFIX = "p";
	private Map<String,String> parameters = new LinkedHashMap<String,String>();
	private String methodName = "";
	private String targetNameSpaceUri = "";
	private String authenAccess = "";
	private String userName = "";
	private String password = "";
	
	private JSONObject namespacePrefixMap;
	
	/**
	 * WebServiceSOAPRequest() constructor. This method will populate the class
	 * members
	 * 
	 * @param nsUri
	 * @param methodName
	 * @param inputParamsMap
	 * @param authenAccess
	 * @param userName
	 * @param password
	 * @param nsPrefixMap
	 */
	public WebServiceSOAPRequest(String nsUri,String methodName,Map<String,String> inputParamsMap,String authenAccess, String userName, String password, JSONObject nsPrefixMap){
		logger.info("WebServiceSOAPRequest() constructor");
		this.parameters = inputParamsMap;
		this.methodName = methodName;
		this.targetNameSpaceUri = nsUri;
		this.authenAccess = authenAccess;
		this.userName = userName;
		this.password = password;
		this.namespacePrefixMap = nsPrefixMap;
	}
	
	/**
	 * This method generates the SOAP message for the web service call
	 * 
	 * @param ksPassword
	 * @param ksPath
	 * @param privateKeyPassword
	 * @param keyAlias
	 * @param certAlias
	 * @param sigAlgorithm
	 * @return
	 */
	public String generateSOAPRequest(String ksPassword,String ksPath,String privateKeyPassword,String keyAlias,String certAlias,String sigAlgorithm){

		logger.info("WebServiceSOAPRequest.generateSOAPRequest() in");
		SOAPMessage msg = null;
		ByteArrayOutputStream soapByteStream = null;
		FileInputStream fis = null;
		try{
			MessageFactory msgFactory = MessageFactory.newInstance();
			msg = msgFactory.createMessage();
			final SOAPPart soapPart = msg.getSOAPPart();
			final SOAPEnvelope soapEnv = soapPart.getEnvelope();
			final SOAPHeader soapheader = soapEnv.getHeader();
			
			SOAPBody soapBody = soapEnv.getBody();
			
			Name bodyName;
			try {
				// The method namespace comes from namespacePrefixMap keyed by the method name. If
				// that entry is absent, the element is created unqualified.
				bodyName = soapEnv.createName(methodName, "", namespacePrefixMap.getString(methodName));
			} catch (JSONException e) {
				bodyName = soapEnv.createName(methodName);
			}
		    SOAPBodyElement ele = soapBody.addBodyElement(bodyName);
		    
		    Iterator<?> iter = parameters.keySet().iterator();
		    
		    String previousName = "";
		    SOAPElement topMostelement = null;
		    logger.info("Constructing params");
		    while(iter.hasNext()){
		    	String key = (String)iter.next();
		    	String value = parameters.get(key);
		    	// A key with exactly one colon is read as "prefix:path", and the prefix is looked
		    	// up in namespacePrefixMap. Keys with no colon, or with two or more colons, fall
		    	// through to the plain dotted-path branch.
		    	StringTokenizer st = new StringTokenizer(key,":");
		    	
		    	logger.info("KEY:" + key + "_"+value);
		    	
		    	if(st.countTokens() == 2){
		    		String nsPrefix = st.nextToken();
		    		String nsUri = null;
		    		try {
		    			// An unknown prefix yields a null URI, and the element is created without
		    			// a namespace.
		    			nsUri = namespacePrefixMap.getString(nsPrefix);
					} catch (JSONException e) {
						nsUri = null;
					}
		    		
		    		logger.info("prefix:"+nsPrefix+"_"+nsUri);
		    		String tagPath = st.nextToken();
		    		StringTokenizer prevStr = new StringTokenizer(previousName,".");
		    		st = new StringTokenizer(tagPath,".");
		    		SOAPElement rootElement = null ;
		    		if(st.hasMoreTokens()){
						String tagName = st.nextToken();
						if(prevStr.hasMoreTokens())
							prevStr.nextToken();
						// A key continues the previous tree only when its first segment matches
						// the current top-level element and the segments line up with the previous
						// key, so keys for one structure must be adjacent in the map's iteration
						// order; an interleaved key starts a fresh top-level element.
						if(topMostelement != null && topMostelement.getTagName().equals(tagName)){
							rootElement = topMostelement;
							// Walks the new path alongside the previous one. While segments match,
							// the existing child is reused; at the first difference a new child is
							// added and the remaining segments are appended below. For example,
							// "a.b.c" followed by "a.b.d" reuses a and b and adds d as a sibling
							// of c.
							while(st.hasMoreTokens() && prevStr.hasMoreTokens()){
								String nextTag = st.nextToken();
								String prevNextTag = prevStr.nextToken();
								SOAPElement child = null;
								if(nextTag.equals(prevNextTag)){
									Iterator<?> rootItr = rootElement.getChildElements();
									while(rootItr.hasNext() && child == null){
										Object node = rootItr.next();
										if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(nextTag))
											child = (SOAPElement)node;
									}
								}
								if(child != null){
									rootElement = child;
								}else{
									rootElement = rootElement.addChildElement(nextTag);
									// the paths part here: the rest of this key is appended below
									prevStr = new StringTokenizer("");
								}
							}
						}else{
		    				// Only the top-level element of a path carries the namespace; deeper
		    				// segments are added without one.
		    				if(nsUri != null)
		    					rootElement = ele.addChildElement(tagName,"",nsUri);
		    				else
		    					rootElement = ele.addChildElement(tagName);
		    				topMostelement = rootElement;
		    			}
						
						while(st.hasMoreTokens()){
							String tName = st.nextToken();
							rootElement = rootElement.addChildElement(tName);
						}
		    			
		    		}else{
		    			if(nsUri != null)
		    				rootElement = ele.addChildElement(tagPath,"",nsUri);
		    			else
		    				rootElement = ele.addChildElement(tagPath);
		    		}
		    		
		    			// The value is attached only to the deepest element of the path, so
		    			// intermediate elements hold children only.
		    			rootElement.addTextNode(value);
		    		previousName = tagPath;
		    	}else{
		    		SOAPElement rootElement = null ;
			    	StringTokenizer tokens = new StringTokenizer(key,".");
			    	StringTokenizer prevStr = new StringTokenizer(previousName,".");
			    	if(tokens.hasMoreTokens()){
						String tagName = tokens.nextToken();
						if(prevStr.hasMoreTokens())
							prevStr.nextToken();
						if(topMostelement != null && topMostelement.getTagName().equals(tagName)){
							rootElement = topMostelement;
							while(tokens.hasMoreTokens() && prevStr.hasMoreTokens()){
								String nextTag = tokens.nextToken();
								String prevTag = prevStr.nextToken();
								SOAPElement child = null;
								if(nextTag.equals(prevTag)){
									Iterator<?> rootItr = rootElement.getChildElements();
									while(rootItr.hasNext() && child == null){
										Object node = rootItr.next();
										if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(nextTag))
											child = (SOAPElement)node;
									}
								}
								if(child != null){
									rootElement = child;
								}else{
									rootElement = rootElement.addChildElement(nextTag);
									// the paths part here: the rest of this key is appended below
									prevStr = new StringTokenizer("");
								}
							}
						}else{
							// Unprefixed keys always create unqualified elements.
							rootElement = ele.addChildElement(tagName);	
		    				topMostelement = rootElement;
							    			
						}
					
						while(tokens.hasMoreTokens()){
							String tName = tokens.nextToken();
							rootElement = rootElement.addChildElement(tName);
						}
					}else{
						rootElement = ele.addChildElement(key);
					}
					rootElement.addTextNode(value);
					previousName = key;
		    	}
		    }
		    
		    /*
			 * SOAP message is generated based on the authentication mechanism
			 * selected
			 */
		    String signAlgorithm = null;
			// Authentication modes are matched by exact string; any other value, including an
			// empty one, produces an unsigned message with no security header. A null authenAccess
			// throws here and the method returns null.
			if(authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION)){
				SOAPHeaderElement basicAuthElement = soapheader.addHeaderElement(soapEnv.createName(BASIC_AUTH_HEADER,BASIC_AUTH_HEADER_PREFIX,HTTP_SOAP_AUTHENTICATION_ORG_BASIC_NS));
				// mustUnderstand="1" requires the receiver to reject the message if it cannot
				// process this header.
				basicAuthElement.addAttribute(soapEnv.createName(MUST_UNDERSTAND_ATTR), MUST_UNDERSTAND_ATTR_VALUE);
				// The user name and password go into the header as plain text nodes.
				basicAuthElement.addChildElement(BASIC_AUTH_NAME_TAG).addTextNode(userName);
				basicAuthElement.addChildElement(BASIC_AUTH_PASSWORD_TAG).addTextNode(password);
			}else if(authenAccess.equals(SOAP_DIGITAL_SIGNATURE_AUTHENTICATION) || authenAccess.equals(SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)){
				String DSASignatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
				String RSASignatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
				
				// Any algorithm name other than exactly "DSA" selects RSA-SHA1, and a null name
				// throws.
				if(sigAlgorithm.equals(SIG_ALGORITHM_DSA))
					signAlgorithm = DSASignatureAlgorithm;
				else
					signAlgorithm = RSASignatureAlgorithm;
				
				// The keystore is always loaded as JKS; the certAlias argument is not used.
				KeyStore keyStore = KeyStore.getInstance(JKS_KEYSTORE_TYPE); // java keystore
				fis = new FileInputStream(ksPath);
				
				// load the keystore into memory
				keyStore.load(fis,ksPassword.toCharArray()); 
				
				// sign the SOAP message
				msg = signSOAPEnvelope(soapEnv, keyStore, keyAlias, privateKeyPassword, signAlgorithm);
			}
			
			soapByteStream = new ByteArrayOutputStream();
			
			// msg is null only if signSOAPEnvelope returned null; exceptions are handled by the
			// catch and also yield null.
			if(msg != null){
				msg.writeTo(soapByteStream);
				
				/*
				 * log the generated SOAP message
				 */
				// the basic authentication header carries the password, so that message is not logged
				if(!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
					logger.info("\nGenerated SOAP: " + soapByteStream.toString() + "\n");
				logger.info("Soap Message Generation: SUCCESS");
				return soapByteStream.toString();
				
			}else{
				/*
				 * log the generated SOAP message
				 */
				logger.error("\nGenerated SOAP ERROR: " + soapByteStream.toString() + "\n");	
				return null;		
			}
		}catch(Exception ex){
			logger.error("Error in Generating Soap Message: generateSOAPRequest()");
			logger.error(BackendLogManager.printStackTrace(ex));
			return null;
		}finally{
			// fis is opened only in the signature branch, so it may be null here.
			try{
				if(fis != null)
					fis.close();
				if(soapByteStream != null)
					soapByteStream.close();
			}catch(IOException e){
				logger.error("Error in Generating Soap Message: generateSOAPRequest()");
				logger.error(BackendLogManager.printStackTrace(e));
			}
			logger.info("WebServiceSOAPRequest.generateSOAPRequest() out");
		}
	}
	
	/**
	 * This method reads the SOAP response
	 * 
	 * @param soapMessage
	 * @return
	 */
	public String processSOAPMessage(String soapMessage) {
		logger.info("WebServiceSOAPRequest.processSOAPMessage()");
		logger.info("message: "+soapMessage);
		
		return getSoapMessage(soapMessage);
	}
	
	/**
	 * This method parses the SOAP response
	 * 
	 * @param response
	 * @return
	 */
	public String getSoapMessage(String response) 
	    {
			logger.info("Entered getSoapMessage()");		
			try {		
				MessageFactory messageFactory = MessageFactory.newInstance();
				SOAPMessage message = messageFactory.createMessage();
				SOAPPart soapPart = message.getSOAPPart();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed so that SAAJ can recognise the envelope and body
				// elements by their namespace.
				dbf.setNamespaceAware(true);
				// do not resolve external entities or DTDs from the response
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = dbf.newDocumentBuilder();
				// A malformed response throws, and the catch returns the exception message instead
				// of XML, so callers cannot tell the two apart by type.
				Document document = builder.parse(new InputSource(new StringReader(response.toString()))); 
				
				// SOAP Part
				DOMSource domSource = new DOMSource(document);
				soapPart.setContent(domSource);
				
				SOAPEnvelope envelope = soapPart.getEnvelope();	
	            SOAPBody body = envelope.getBody();
	            // A fault is only logged; the Fault element is still serialised and returned as
	            // the body content.
	            if(body.hasFault()){
	            	logger.info("getSoapMessage: SOAP fault response received: "+body.toString());
	            }
	            
	       		
	            String xmlResponse = "";
	            Iterator<?> itr = body.getChildElements();
	            
	            // xmlResponse is overwritten on each pass, so when the body has several child
	            // nodes only the last serialisable one is returned. An empty body returns "".
	            while(itr.hasNext()){
	            	Node node = (Node)itr.next();
	            	// Prefixes are stripped before serialisation, so the returned XML has no
	            	// namespace prefixes, although the namespace URIs remain on the nodes.
	            	removePrefix(node);
		            
	            	OutputFormat f=new OutputFormat();
			        StringWriter writer = new StringWriter();
			        XMLSerializer serializer = new XMLSerializer(writer,f);
			        switch(node.getNodeType()) {
			             case Node.DOCUMENT_NODE:
			                    serializer.serialize((Document)node);
			                    break;
			             case Node.ELEMENT_NODE:
			                      serializer.serialize((Element)node);
			                      break;
			             case Node.DOCUMENT_FRAGMENT_NODE:
			                      serializer.serialize((DocumentFragment)node);
			                      break;
			             // Text nodes such as whitespace between body elements land here and are
			             // skipped, which leaves xmlResponse unchanged.
			             default:
			                      logger.info("Node type is neither doc, element nor doc fragment, skipping the serialization: " + node.toString());
			                      continue;                        
			        }   
			        xmlResponse = writer.toString();
	        	
	            }
	            logger.info("Exit getSoapMessage()");
	            return xmlResponse;	
			}catch(Exception e){
				return e.getMessage();
			}
	}
   
	/**
	 * Sign the outgoing SOAP message
	 * 
	 * @param soapElement
	 * @param keyStore
	 * @param keyAlias
	 * @param privateKeyPassword
	 * @param signAlgorithm
	 * @return
	 * @throws Exception
	 */
	public static SOAPMessage signSOAPEnvelope(SOAPEnvelope soapElement, KeyStore keyStore, String keyAlias, String privateKeyPassword, String signAlgorithm) throws Exception{
		logger.info("Entered signSOAPEnvelope()\n");
		
		// create WSS4J object
		WSSecSignature wss = new WSSecSignature();
		
		/*
		 * Set the key alias and private key password for the signing algorithm
		 * (WSS4J)
		 */
		wss.setUserInfo(keyAlias, privateKeyPassword);
		
		/*
		 * Set how to reference the key in the SOAP header
		 */
		wss.setKeyIdentifierType(WSConstants.X509_KEY_IDENTIFIER);
		
		// Set the signature algorithm to use
		wss.setSignatureAlgorithm(signAlgorithm);

		// get documelement of SOAPElement
		Document soapDoc = soapElement.getOwnerDocument();

		// crypto provider backed by the given keystore
		Merlin mer = new Merlin();
		mer.setKeyStore(keyStore);

		/*
		 * Create an empty wss-security header for the Document object; the
		 * signature build needs it to be present in the Document.
		 */
		WSSecHeader secHead = new WSSecHeader();
		// The security header must exist in the document before build, because build writes the
		// signature into it.
		secHead.insertSecurityHeader(soapDoc);

		/*
		 * Build the digtal Signed document
		 */
		Document signedSoapDoc = wss.build(soapDoc, mer, secHead);

		/*
		 * Create a SOAP document to contanier the signed document
		 */
		DOMSource signedDomSource = new DOMSource(signedSoapDoc);
		SOAPMessage signedEmptySOAPmsg = MessageFactory.newInstance().createMessage();
		SOAPPart soapPart = signedEmptySOAPmsg.getSOAPPart();

		/*
		 * add the signed document to the created SOAP Part
		 */
		soapPart.setContent(signedDomSource);

		/*
		 * serialize the signed SOAP message once; the output is discarded
		 */
		signedEmptySOAPmsg.writeTo(new ByteArrayOutputStream());

		logger.info("\n Exit signSOAPEnvelope() \n");
		return signedEmptySOAPmsg;
	}
    
    /**
     * Recursively clears the prefix on this node and all of its descendants. Nodes whose prefix is
     * already null are left as they are.
     */
    private static void removePrefix(Node node){
    	logger.info("WebServiceSOAPRequest.removePrefix() in");
    	if(node.getPrefix() != null){
        	node.setPrefix(null);
        }
        
    	NodeList list = node.getChildNodes();
        for(int i = 0;i< list.getLength();i++){
        	Node n = list.item(i);
        	if(n.getPrefix() != null)
        		n.setPrefix(null);
        	if(n.hasChildNodes())
        		removePrefix(n);
        }
        logger.info("WebServiceSOAPRequest.removePrefix() out");
    }
    
}
