/*
 * Turns a flat map of parameter keys into a SOAP request and turns SOAP response text back into
 * plain body XML. generateSOAPRequest creates an operation element named after the method. Each
 * key, in the form "prefix:a.b.c" or "a.b.c", becomes a chain of nested elements under that
 * operation element, with the value as text of the innermost one. Depending on the access type, it
 * then adds a basic authentication header or signs the envelope through signSOAPEnvelope with a
 * key from a JKS store, and returns the message text. getSoapMessage parses a response, strips
 * prefixes via removePrefix and serializes the body content. The namespacePrefixMap and the
 * mutable soapPrefix field are shared across these steps and across calls.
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
 * Builds a SOAP request from flat key/value parameters and an access type, and extracts body
 * content from SOAP responses. An instance keeps the request settings, its soapPrefix included.
 */
public class WebServiceSOAPRequest {
	/**
	 * The constructor replaces this map with the caller's map. Keys are processed in that map's
	 * iteration order, which matters because a key can reuse the element path built for the key
	 * before it.
	 */
	private Map<String,String> parameters = new LinkedHashMap<String,String>();
	private String methodName = ""; 
	private String  authenAccess = "";
	private String  userName = "";
	private String  password = "";
	/**
	 * JSON object mapping the method name and each key prefix to a namespace URI. A missing entry
	 * makes getString throw JSONException, which the code treats as "no namespace".
	 */
	private JSONObject namespacePrefixMap ;
	
	/**
	 * Prefix used for the method's namespace. It is "p" until generateSOAPRequest receives a
	 * non-blank xsdPrefix; the new value then stays on this instance for every later call.
	 */
	private String soapPrefix = "p";
	private static final Logger logger = 
			BackendLogManager.getLogger("getWebService");
	
	/**
	 * authenAccess is compared against these strings with equals. Any other value produces a
	 * message with neither a header nor a signature.
	 */
	private static final String SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION =
			"SOAPMessageLevelBasicAuthentication";
	private static final String SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION =
			"SOAPSignatureWithHTTPBasicAuthentication";
	private static final String SOAP_DIGITAL_SIGNATURE_AUTHENTICATION =
			"SOAPDigitalSignatureAuthentication";
	/**
	 * Only an exact "DSA" selects the DSA-SHA1 signature; every other algorithm name, including
	 * "dsa", selects RSA-SHA1.
	 */
	private static final String SIG_ALGORITHM_DSA = 
			"DSA";
	private static final String JKS_KEYSTORE_TYPE =
			"JKS";
	/**
	 * These constants build the basic authentication header: a BasicAuth element under prefix "h"
	 * in its own namespace, a mustUnderstand attribute of "1", and Name and Password children.
	 */
	private static final String MUST_UNDERSTAND_ATTR_VALUE = "1";
	private static final String MUST_UNDERSTAND_ATTR = "mustUnderstand";
	private static final String BASIC_AUTH_PASSWORD_TAG = "Password";
	private static final String BASIC_AUTH_NAME_TAG = "Name";
	private static final String HTTP_SOAP_AUTHENTICATION_ORG_BASIC_NS = 
			"http://soap-authentication.org/basic/2001/10/";
	private static final String BASIC_AUTH_HEADER_PREFIX = "h";
	private static final String BASIC_AUTH_HEADER = "BasicAuth";

    public WebServiceSOAPRequest(String wsdlURL,String methodName,
                                 Map<String,String> parameters, String authenAccess,
                                 String userName, String password, JSONObject namespacePrefixMap){
    	// Only stores the settings; nothing is checked here. A null map or null authenAccess fails
    	// later inside generateSOAPRequest, where the exception is logged and null is returned.
    	logger.info("WebServiceSOAPRequest() constructor");
    	this.parameters = parameters;
    	this.methodName = methodName;
    	this.authenAccess = authenAccess;
    	this.userName = userName;
    	this.password = password;
    	this.namespacePrefixMap = namespacePrefixMap;
    }
    
    /**
     * This method generates the SOAP request
     * based on the method parameters and Access Control details 
     * specified. Depending on the access type, the message carries
     * a basic authentication header or is digitally signed.
     * 
     * @param keyStorePassword
     * @param keyStorePath
     * @param aliasPassword
     * @param alias
     * @param certAlias
     * @param algorithmName
     * @param qualify
     * @param usePrefix
     * @param xsdPrefix
     * @return String - the generated SOAP message, or null if it could not be generated.
     */
    public String generateSOAPRequest(String keyStorePassword,
    								  String keyStorePath,
    								  String aliasPassword,
    								  String alias,
    								  String certAlias,
    								  String algorithmName,
    								  boolean qualify, 
    								  boolean usePrefix,
    								  String xsdPrefix
    								  )
    {
    	logger.info("WebServiceSOAPRequest.generateSOAPRequest() in");
    	SOAPMessage soapMessage = null;
    	String ns ="";
        ByteArrayOutputStream baos = null ;
        FileInputStream securityStream = null ;
        
        try {
        	
        	// A fresh message per call, so nothing from an earlier request leaks into this
        	// envelope except the soapPrefix field.
        	MessageFactory msgFactory = MessageFactory.newInstance();
            soapMessage = msgFactory.createMessage();
            SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();

            // With a null or blank method name the whole build is skipped and the method falls
            // through to return null.
            if (methodName != null && methodName.trim().length()>0) {
            	try{
            		// The method name is the lookup key for the operation's namespace. A missing
            		// entry leaves ns empty. A null namespacePrefixMap raises
            		// NullPointerException, which the outer catch turns into a null result.
            		ns = namespacePrefixMap.getString(methodName);
            	}catch(JSONException err){
            		logger.info(err.getMessage() + " Setting Method Name namespace as empty");
		            ns = "";
            	}     
            	
            	if (xsdPrefix != null && xsdPrefix.trim().length()>0) {
            		// A non-blank xsdPrefix replaces the default for this request.
            		soapPrefix = xsdPrefix;
            	}
            	
            	// The declaration is placed on the envelope so that the prefixed operation name
            	// and prefixed children below can resolve soapPrefix without repeating the URI.
            	if(qualify && ns != null && ns.length() > 0)
            		envelope.addNamespaceDeclaration(soapPrefix, ns);
           	
	            SOAPHeader header = envelope.getHeader();
	            SOAPBody body = envelope.getBody();
	            
	            Name bodyName = null;
	            
				// Choice of operation name: qualified uses soapPrefix with a null URI, relying on
				// the envelope declaration above; unqualified uses ns as an unprefixed namespace;
				// no ns gives a plain local name. Any failure falls back to the plain name.
				try {
					if (ns != null && ns.length() > 0) {
						if(qualify)
							bodyName = envelope.createName(methodName, soapPrefix, null);
						else
							bodyName = envelope.createName(methodName, "", ns);
		            } else {
		            	bodyName = envelope.createName(methodName);
		            }
				} catch (Exception err) {
					bodyName = envelope.createName(methodName);
				}
					
				SOAPBodyElement operationElement = body.addBodyElement(bodyName);
            
				// Top-level lookups and insertions for every key are made relative to the
				// operation element.
				SOAPElement bodyElement = operationElement;
	            
            	Iterator keysItr = parameters.keySet().iterator();
	                    
            	// prevToken holds the dotted path of the previous key, without its prefix.
            	// prevElement holds the last top-level element created, not one that was reused.
            	// Together they let "order.item.qty" extend the branch built for
            	// "order.item.name".
            	String prevToken = "";
            	SOAPElement prevElement = null;
            	
	            logger.info("Constructing params");
	            while(keysItr.hasNext()) {
	                    
	                String key = (String)keysItr.next();
	                String value = (String)parameters.get(key);
	                    
	                // StringTokenizer skips empty tokens. So "ns1:order.item" yields two tokens
	                // and takes the prefixed branch, while a key with no colon, a leading colon
	                // such as ":a", or two colons such as "a:b:c" takes the unprefixed branch
	                // below.
	                StringTokenizer colString = new StringTokenizer(key,":");
	                logger.info("KEY:" + key + "_" + value);
		            if (colString.countTokens() == 2) {
		            	String prefix = colString.nextToken();
		            	String pns = null;
		            	try{
		            		// When qualify and usePrefix are both set, a prefix whose URI differs
		            		// from the method's is declared on the envelope. A prefix with the
		            		// same URI is swapped for soapPrefix, so one URI keeps one prefix. If
		            		// the lookup fails, pns stays null and the element is created without
		            		// a namespace.
		            		pns = namespacePrefixMap.getString(prefix);
		            		if (qualify && usePrefix) {
			            		if (!pns.equals(ns)) {
			                        envelope.addNamespaceDeclaration(prefix, pns);
			            		} else {
			            			prefix = soapPrefix;
			            		}
		            		}
		            	}catch(JSONException err){
		            		pns = null;
		            	} 
		            	logger.info("prefix:" + prefix + "_" + pns);
		            	String soapChildElName = colString.nextToken();
		            	// The previous path is walked in step with the current one, to find where
		            	// the two branches diverge.
		            	StringTokenizer dotTokenPrev = new StringTokenizer(prevToken, ".");
		            	StringTokenizer dotToken = new
		            			StringTokenizer(soapChildElName,".");
		            	SOAPElement soapChildEl = null;
	                    // The else branch runs only when the path after the colon is made of dots
	                    // alone, because the tokenizer then returns no token.
	                    if (dotToken.hasMoreTokens()) {
	                    	String soapChildElTkn =  dotToken.nextToken();
	                        
	                        // The first token of the previous path is consumed so that both
	                        // tokenizers point at the second level, matching the state of
	                        // dotToken.
	                        if (dotTokenPrev.hasMoreTokens())
	                        	dotTokenPrev.nextToken();
	                        
	                        NodeList nl = null;
	                        // The search covers every descendant of the operation element, not
	                        // just direct children. getElementsByTagName compares the full tag
	                        // name, so it finds only elements whose tag equals the bare token.
	                        if (pns != null) {
	                        	nl = bodyElement.getElementsByTagNameNS(pns, soapChildElTkn);
	                        }else {
	                        	nl = bodyElement.getElementsByTagName(soapChildElTkn);
	                        }
	                        
	                        // If an element exists anywhere, the first one in document order is
	                        // reused, and every remaining token becomes a new child in the loop
	                        // further down.
	                        if (nl.getLength() > 0) {
	                        	soapChildEl = (SOAPElement)nl.item(0);
	                        }else {
	                        	//Check if prev element exists
		                        if(prevElement != null && prevElement.getTagName().equals(soapChildElTkn)) {
		                        	//if exists use it
		                        	soapChildEl = prevElement;
		                        	//Iterate over tokens
		                        	while(dotToken.hasMoreTokens() && dotTokenPrev.hasMoreTokens()) {
		                        		String token = dotToken.nextToken(); 
		                        		SOAPElement child = null;
		                        		if(token.equals(dotTokenPrev.nextToken())){
		                        			Iterator it = soapChildEl.getChildElements();
                                			while(it.hasNext() && child == null){
                                				Object node = it.next();
                                				if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(token))
                                					child = (SOAPElement)node;
                                			}
		                        		}
		                        		if(child != null) {
		                        			soapChildEl = child;
		                        		} else {
		                        			soapChildEl = soapChildEl.addChildElement(token);	
		                        			// the paths part here: the rest of this key is added below
		                        			dotTokenPrev = new StringTokenizer("");
		                        		}
		                        	}
		                        } else {
			                        // A new top-level child is created. If pns is known and
			                        // qualify is set, the element uses soapPrefix when the URI
			                        // equals the method's, and the key's own prefix otherwise;
			                        // with usePrefix off, it gets a plain name. Unqualified
			                        // elements get pns as an unprefixed namespace. Without pns,
			                        // soapPrefix is used only when both qualify and usePrefix are
			                        // set.
			                        if ( pns != null) {
			                            if (qualify) {
			                            	if (ns.equals(pns)) {
			                            		if (usePrefix) {
			                            			soapChildEl = bodyElement.addChildElement(soapChildElTkn, soapPrefix, pns);
			                            		} else {
			                            			soapChildEl = bodyElement.addChildElement(soapChildElTkn);
			                            		}
			                            	} else {
			                            		if (usePrefix) {
			                            			soapChildEl = bodyElement.addChildElement(soapChildElTkn, prefix, pns);
			                            		} else {
			                            			soapChildEl = bodyElement.addChildElement(soapChildElTkn);
			                            		}
			                            	}
			                            } else {
			                            	soapChildEl = 
	                                        bodyElement.addChildElement(soapChildElTkn, "", pns);
			                            }
		                            } else {
			                            if (qualify && usePrefix) {
			                            	soapChildEl = 
			                                bodyElement.addChildElement(soapChildElTkn, soapPrefix);
			                            } else {
			                            	soapChildEl = 
			                                bodyElement.addChildElement(soapChildElTkn);
			                            }
		                            }
		                            // Only newly created top-level elements become prevElement. A
		                            // reused element leaves the previous candidate in place.
		                            prevElement = soapChildEl;
	                            }
	                        }
	                            
	                        // Any tokens still left always become fresh nested children, so
	                        // "order.item.qty" under an existing "order" adds "item" and then
	                        // "qty", each named by the same prefix and namespace rules as the
	                        // top-level element.
	                        while (dotToken.hasMoreTokens()) {
	                        	if (qualify) {
	                        		if (ns.equals(pns)) {
	                        			if (usePrefix) {
	                        				soapChildEl = 
	                        					soapChildEl.addChildElement(dotToken.nextToken(), soapPrefix, pns);
	                        			} else {
	                        				soapChildEl = 
		                        				soapChildEl.addChildElement(dotToken.nextToken());
	                        			}
		                        	} else {
		                        		if (usePrefix) {
		                        			soapChildEl = 
			                        			soapChildEl.addChildElement(dotToken.nextToken(), prefix, pns);
		                        		} else {
		                        			soapChildEl = 
			                        			soapChildEl.addChildElement(dotToken.nextToken(), "", pns);
		                        		}
		                        	}
	                        	} else {
	                        		soapChildEl = 
		                        		soapChildEl.addChildElement(dotToken.nextToken());
	                        	}
	                        }
	                            
	                    } else{
                        	// The whole dots-only path string becomes a single element name,
                        	// placed by the same prefix and namespace rules as the dotted case.
                        	if (pns != null) {
                        		if (qualify) {
                        			if (ns.equals(pns)) {
                        				if (usePrefix) {
                        					soapChildEl =
                        						bodyElement.addChildElement(soapChildElName, soapPrefix, pns);
                        				} else {
                        					soapChildEl =
                    							bodyElement.addChildElement(soapChildElName);
                        				}
                        			} else {
                        				if (usePrefix) {
                        					soapChildEl =
                    							bodyElement.addChildElement(soapChildElName, prefix);
                        				} else {
                        					soapChildEl =
                    							bodyElement.addChildElement(soapChildElName, "", pns);
                        				}
                        			}
                        	     } else {
                        	    	 soapChildEl =
                 							bodyElement.addChildElement(soapChildElName, "", pns);
                        	     }
                        		
                            } else {
                            	if (qualify && usePrefix) {
                            		soapChildEl =
                        				bodyElement.addChildElement(soapChildElName, soapPrefix);
                            	} else {
                            		soapChildEl =
                            			bodyElement.addChildElement(soapChildElName);
                            	}
                            }
	                    }
			            
		            	// The value becomes text of the innermost element. Recording the path
		            	// without its prefix lets the next key compare its path against this one.
		            	soapChildEl.addTextNode(value);
		            	prevToken = soapChildElName;
		            } else {
		            	SOAPElement soapChildEl1 = null;
                    	
                    	StringTokenizer dotToken = new StringTokenizer(key, ".");
		            	StringTokenizer dotTokenPrev = new
		            			StringTokenizer(prevToken,".");
		            	SOAPElement soapChildEl = null;
	                    if (dotToken.hasMoreTokens()) {
	                    	String soapChildElTkn =  dotToken.nextToken();
	                        
	                        if (dotTokenPrev.hasMoreTokens())
	                        	dotTokenPrev.nextToken();
	                        
	                        NodeList nl = null;
	                        // Keys without a prefix are looked up in the method's namespace only
	                        // when both qualify and usePrefix are set and the method has one.
	                        if (qualify && usePrefix && ns.length() > 0) {
	                        	nl = bodyElement.getElementsByTagNameNS(ns, soapChildElTkn);
	                        }else {
	                        	nl = bodyElement.getElementsByTagName(soapChildElTkn);
	                        }
	                        
	                        if (nl.getLength() > 0) {
	                        	soapChildEl = (SOAPElement)nl.item(0);
	                        }else {
	                        	//Check if prev element exists
		                        if(prevElement != null && prevElement.getLocalName().equals(soapChildElTkn)) {
		                        	//if exists use it
		                        	soapChildEl = prevElement;
		                        	//Iterate over tokens
		                        	while(dotToken.hasMoreTokens() && dotTokenPrev.hasMoreTokens()) {
		                        		String token = dotToken.nextToken(); 
		                        		SOAPElement child = null;
		                        		if(token.equals(dotTokenPrev.nextToken())){
		                        			
		                        			Iterator it = soapChildEl.getChildElements();
                                			while(it.hasNext() && child == null){
                                				Object node = it.next();
                                				if(node instanceof SOAPElement && ((SOAPElement)node).getTagName().equals(token))
                                					child = (SOAPElement)node;
                                			}
		                        		}
		                        		if(child != null) {
		                        			soapChildEl = child;
		                        		} else {
		                        			// Here new children in the reuse walk get the method
		                        			// namespace under the same condition as other
		                        			// unprefixed elements, whereas the prefixed branch
		                        			// always adds them with a plain name.
		                        			if (qualify && usePrefix && ns.length() > 0) {
		                        				soapChildEl = soapChildEl.addChildElement(token, soapPrefix, ns);
		                        			} else {
		                        				soapChildEl = soapChildEl.addChildElement(token);
		                        			}
		                        			// the paths part here: the rest of this key is added below
		                        			dotTokenPrev = new StringTokenizer("");
		                        		}
		                        	}
		                        } else {
			                        
		                        	if (qualify && usePrefix && ns.length() > 0) {	
			                        	soapChildEl = bodyElement.addChildElement(soapChildElTkn, soapPrefix, ns);
		                        	} else {
		                        		soapChildEl = bodyElement.addChildElement(soapChildElTkn);
		                        	}
		                            prevElement = soapChildEl;
	                            }
	                        }
	                            
	                        while (dotToken.hasMoreTokens()) {
	                        	if (qualify && usePrefix && ns.length() > 0) {
	                        		soapChildEl = 
	                    				soapChildEl.addChildElement(dotToken.nextToken(), soapPrefix, ns);
	                        	} else {
	                        		soapChildEl = 
	                    				soapChildEl.addChildElement(dotToken.nextToken());
	                        	}
	                        }
	                        soapChildEl.addTextNode(value);
		            	} else{
		            		// Reached for keys made only of dots, or empty keys. The raw key is
		            		// used as the element name under the operation element, and
		            		// prevElement is left unchanged.
		            		soapChildEl1 = bodyElement.addChildElement(key);
	                		soapChildEl1.addTextNode(value);
	                    }
		            	
		            	prevToken = key;
		            }
	            }
	            
	            // Authentication is applied after the body is complete. The signature branch needs
	            // the full body in place, and a null authenAccess throws here and ends in a null
	            // result.
	            if (authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION)) {
	            
	            	 SOAPHeaderElement basicAuthElement =  header.addHeaderElement( 
	 	 	        		 envelope.createName(BASIC_AUTH_HEADER, 
	 	 	        				 BASIC_AUTH_HEADER_PREFIX, HTTP_SOAP_AUTHENTICATION_ORG_BASIC_NS));
	 	 	        
	 	 	        // The attribute name is created without a prefix or namespace, so it is
	 	 	        // written as a plain mustUnderstand attribute on the header element.
	 	 	        basicAuthElement.addAttribute(envelope.createName(
	 	 	        		 MUST_UNDERSTAND_ATTR), MUST_UNDERSTAND_ATTR_VALUE);
	 	 	         
	 	 			SOAPElement userName = basicAuthElement.addChildElement(BASIC_AUTH_NAME_TAG);
	 	 			userName.addTextNode(this.userName);
	 	 	        
	 	 			SOAPElement pwd = basicAuthElement.addChildElement(BASIC_AUTH_PASSWORD_TAG);
	 	 			pwd.addTextNode(this.password);	
	            } else if (authenAccess.equals(SOAP_DIGITAL_SIGNATURE_AUTHENTICATION)
	            		|| authenAccess.equals(
	            				SOAP_SIGNATURE_WITH_HTTP_BASIC_AUTHENTICATION)) {
	            	// The DSA URI is also the initial value, but the if/else below always
	            	// overwrites it. A null algorithmName throws and the method returns null.
	            	String signatureAlg =
							"http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	            	
	            	if(algorithmName.equals(
	 	 	        		 SIG_ALGORITHM_DSA))
	 	 	        	signatureAlg =
	 						"http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	 				else//RSA
	 	 	        	signatureAlg =
	 						"http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	            	
	 	 	        // The keystore is read from a file path with its store password. The stream is
	 	 	        // closed in the finally block, whether or not signing succeeds.
	 	 	        KeyStore jksStore = KeyStore.getInstance(JKS_KEYSTORE_TYPE);
	 	 	        securityStream = new FileInputStream(keyStorePath);
	 	 	        jksStore.load(securityStream, keyStorePassword.toCharArray());
	 	 	        
	 	 	        // Signing returns a new message built from the signed document, which replaces
	 	 	        // soapMessage; the signature-with-HTTP-basic variant adds no credentials to
	 	 	        // the message itself.
	 	 	        soapMessage =  
	 	 	        		WebServiceSOAPRequest.signSOAPEnvelope(envelope, jksStore, alias,
	 	 	        	aliasPassword,signatureAlg);
	            }
	           
	            // The debug log uses the platform default charset, while the returned text is
	            // decoded as UTF-8.
	            baos = new ByteArrayOutputStream();
	            if (soapMessage != null) {
	            	soapMessage.writeTo(baos);
	            	// The basic authentication header carries the password, so that message is not logged
	            	if (!authenAccess.equals(SOAP_MESSAGE_LEVEL_BASIC_AUTHENTICATION))
	            		logger.info("\nGenerated SOAP: " + baos.toString() + "\n");
	            	logger.info("Soap Message Generation: SUCCESS");
	            	return baos.toString("UTF-8");
	            }else {
	            	logger.error("\nGenerated SOAP ERROR: " + baos.toString() + "\n");
	            	return null;
	            }
         }
            // Reached only when the method name was blank, since every path through the build
            // either returns or throws.
            return null;
        } catch (Exception err) {
            // Any exception during building, keystore loading or signing makes the whole request
            // null; callers get no partial message.
            logger.error("Error in Generating Soap Message: generateSOAPRequest()");
            logger.error(BackendLogManager.printStackTrace(err));
            return null;
        } finally {
	        // The keystore stream must be closed here because it is opened mid-try and an
	        // exception can skip any later close.
	        try{
	           	if (securityStream != null)
	           		securityStream.close();
	
	           	if (baos != null)
	           		baos.close();
	          
        	}catch(IOException err){
               	logger.error("Error in Generating Soap Message: generateSOAPRequest()");
               	logger.error(BackendLogManager.printStackTrace(err));
        	}
	        logger.info("WebServiceSOAPRequest.generateSOAPRequest() out");
        }
    }

    /**
	 * This method extracts the content of a SOAP response message.
	 * @param message
	 * @return String
	 */
    public String processSOAPMessage(String message){
    	logger.info("WebServiceSOAPRequest.processSOAPMessage()");
    	// Logs the full response text before delegating; no other processing happens here.
    	logger.info("message: " + message);

        return getSoapMessage(message);
    }
    
    /**
     * This method parses the SOAP Response message and serializes the
     * content of its body with the namespace prefixes removed.
     * 
     * @param message - SOAP Response message
     * @return String - serialized body content, or the error message if parsing fails
     */
    public  String getSoapMessage(String message){
		logger.info("Entered getSoapMessage()");
        try {
        	
        	//Get a SOAP Message and Part
        	MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage soapMessage =factory.createMessage();
            SOAPPart soapRequest = soapMessage.getSOAPPart();

            //Create an instance of DocumentBuilber to get 
            //instance of Document
            DocumentBuilderFactory builderFactory =
            		DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps prefixes and URIs on the parsed nodes, which the SOAP part
            // and removePrefix both rely on.
            builderFactory.setNamespaceAware(true);
            // External general and parameter entities and external DTD loading are switched off,
            // so parsing the response does not read outside resources.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            
            //Create the Document with the generated response.
            Document document = documentBuilder.parse(
            		new InputSource(new StringReader(message.toString())));
           
            //Deploy the SOAP Response
            soapRequest.setContent(new DOMSource(document));
            SOAPEnvelope envelope = soapRequest.getEnvelope();
            SOAPBody soapBody = envelope.getBody();
            // A fault is only logged. The fault element is still serialized and returned like any
            // other body child.
            if (soapBody.hasFault()){
            	logger.info("getSoapMessage: SOAP fault response received: "+
            			soapBody.toString());
            }
            
            //Get the SOAP Response body.
            Iterator bodyElements = soapBody.getChildElements();
            String soapResponse = "";
            while(bodyElements.hasNext()) {
            	org.w3c.dom.Node node = (org.w3c.dom.Node)bodyElements.next();
            	
            	// Prefixes are cleared before serialization, so the output has unprefixed tag
            	// names while the namespace URIs on the nodes stay as they were.
            	removePrefix(node);
            	
            	OutputFormat of = new OutputFormat();
            	StringWriter stringOut = new StringWriter();
	            XMLSerializer serial = new XMLSerializer(stringOut,
	                of);
	            
	            // Body children are normally elements. Other node types, such as whitespace text,
	            // are skipped with continue and leave soapResponse unchanged.
	            switch(node.getNodeType()) {
                    case org.w3c.dom.Node.ELEMENT_NODE: 
                        serial.serialize((Element)node);
                        break;
                    case org.w3c.dom.Node.DOCUMENT_NODE:
                        serial.serialize((Document)node);
                        break;
                    case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
                        serial.serialize((DocumentFragment)node);
                        break;
                    default: 
                    	logger.info("Node type is neither doc, element nor doc " +
            					"fragment, skipping the serialization: "+node.toString());
                    	continue;
                }
	            soapResponse = stringOut.toString();

            }
            
            logger.info("Exit getSoapMessage()");
            return soapResponse;
        }catch(Exception err) {
        	// On any failure the exception message is returned in place of XML. Callers cannot
        	// tell it apart by type, and it is null when the exception carries no message.
        	return err.getMessage();
        }  
 
    }
    
    public static SOAPMessage signSOAPEnvelope(SOAPEnvelope envelope, KeyStore keystore, 
    		String alias, String password, String sigAlgorithm) throws Exception
    {
    	logger.info("Entered signSOAPEnvelope()\n");
    	// The alias and password select the private key in the keystore. The X509 key identifier
    	// puts the signer's certificate into the key info, and the algorithm URI comes from
    	// generateSOAPRequest.
    	WSSecSignature sign = new WSSecSignature();
        sign.setUserInfo(alias, password);
        sign.setKeyIdentifierType(WSConstants.X509_KEY_IDENTIFIER);
        sign.setSignatureAlgorithm(sigAlgorithm);
     
        // The envelope's owner document is signed in place; the caller's message and envelope
        // share that document.
        Document doc = envelope.getOwnerDocument();
        // Merlin wraps the already-loaded keystore, so no crypto properties file is read here.
        Merlin crypto = new Merlin();
        crypto.setKeyStore(keystore);
        
        WSSecHeader secHeader = new WSSecHeader();
        // The security header must exist in the document before build, which places the signature
        // inside it.
        secHeader.insertSecurityHeader(doc);
        // build returns the signed document. Keystore or key errors throw out of this method to
        // the caller's catch.
        Document signedDoc = sign.build(doc, crypto, secHeader);
        
        DOMSource source = new DOMSource(signedDoc);
        SOAPMessage signedMsg = 
        	MessageFactory.newInstance().createMessage();
        // A new message is created from the signed document, so the returned message is
        // independent of the original SOAPMessage object.
        signedMsg.getSOAPPart().setContent(source);
        signedMsg.writeTo(new ByteArrayOutputStream());
        
        logger.info("\n Exit signSOAPEnvelope() \n");
        return signedMsg;
    }
    
    /**
     * Clears the prefix of the node and, recursively, of every descendant node. Attributes are not
     * child nodes, so attribute prefixes and namespace declarations are left untouched.
     */
    private static void  removePrefix(org.w3c.dom.Node node) {
    	logger.info("WebServiceSOAPRequest.removePrefix() in");
    	if(node.getPrefix() != null) {
    		node.setPrefix(null);
    	}

    	NodeList elements = node.getChildNodes();
    	// Each child's prefix is cleared here and again when the recursion reaches it; setting
    	// null twice has no further effect. Nodes without children are not recursed into.
    	for(int i=0; i<elements.getLength(); i++) {
    		org.w3c.dom.Node elementNode = elements.item(i);
    		if(elementNode.getPrefix() != null) {
    			elementNode.setPrefix(null);
    		}
    		if(elementNode.hasChildNodes()) {
    			removePrefix(elementNode);
    		}
    	}
    	logger.info("WebServiceSOAPRequest.removePrefix() out");
	}

}
