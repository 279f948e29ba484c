/*
 * Collects the parameters of one HTTP request, handling both multipart form posts and URL-encoded
 * ones. parseRequest must run first: through saveParam it fills the json field with the
 * application state text and fills the additionalParams map. After that, getState parses the text
 * into a JSONObject and getAdditionalParams hands out the map. Each instance holds the data of a
 * single request and is not synchronized.
 */
package com.seldetia.studio.backendlogic;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GVPHttpRequestProcessor {
  private static final Logger logger = BackendLogManager.getLogger("dbRequest");

  private HttpServletRequest request;
  private String json;
  private Map<String, String> additionalParams;

  public GVPHttpRequestProcessor(final HttpServletRequest request) {
    logger.info("GVPHttpRequestProcessor() constructor");
    this.request = request;
    additionalParams = new HashMap<String, String>();
  }

  public void parseRequest() throws Exception {
    try {
      logger.info("GVPHttpRequestProcessor.parseRequest() in");
      // Multipart bodies need the fileupload parser; all other requests use the container's
      // parameter map.
      if(ServletFileUpload.isMultipartContent(request)) {
        parseMultiPart();
      } else {
        parseURLEncoded();
      }
      logger.info("GVPHttpRequestProcessor.parseRequest() out");
    } catch (Exception e) {
      // Any failure, including the GVPAppBackendException thrown by parseURLEncoded, is wrapped in
      // a new GVPAppBackendException.
      throw new GVPAppBackendException("Could not parse the request and POST data", e);
    }
  }

  private void parseMultiPart() throws FileUploadException {
    logger.info("GVPHttpRequestProcessor.parseMultiPart() in");
    // Only form fields are kept and file parts are skipped; values are decoded as UTF-8, with the
    // platform default charset as a fallback.
    ServletFileUpload upload = new ServletFileUpload(
        new DiskFileItemFactory());
    List<FileItem> items = upload.parseRequest(request);
    for (FileItem item : items) {
      if(item.isFormField()) {
        String name = item.getFieldName();
        String value;
        try {
          value = item.getString("UTF-8");
        } catch ( UnsupportedEncodingException e ) {
          value = item.getString();
        }
        saveParam(name, value);
      }
    }
    logger.info("GVPHttpRequestProcessor.parseMultiPart() out");
  }

  @SuppressWarnings("rawtypes")
  private void parseURLEncoded() throws GVPAppBackendException {
    logger.info("GVPHttpRequestProcessor.parseURLEncoded() in");
    Map parameterMap = request.getParameterMap();
    if (parameterMap == null)
      return;
    Set keys = parameterMap.keySet();
    Iterator itr = keys.iterator();
    while (itr.hasNext()) {
      Object key = itr.next();
      Object values = parameterMap.get(key);
      if (values instanceof String[]) {
        // Only the first value of a repeated parameter is kept.
        String value = ((String[]) values)[0];
        saveParam((String) key, value);
      } else {
        throw new GVPAppBackendException("Parameter map invalid");
      }
    }
    logger.info("GVPHttpRequestProcessor.parseURLEncoded() out");
  }

  private void saveParam(String param, String value) {
    // values are not logged: ConnPropString and connString may carry passwords
    logger.debug("GVPHttpRequestProcessor.saveParam(param: '" + param + "') in");
    
    // When the value starts with "(", its first and last characters are dropped before parsing, so
    // ({"a":1}) becomes {"a":1}; the raw value still goes into the map.
    if ( param.equals("AppStateString") ) {
      /* AppState */
      if ( value.startsWith( "(" ) ) {
        json = value.substring(1, value.length()-1);
      } else {
        json = value;
      }
      additionalParams.put( param, value );
    } else {
      if ( param.startsWith("AppState.") ) {
        // Strips the 9-character "AppState." prefix, so "AppState.user" is stored as "user"; a
        // later parameter with the same resulting name overwrites an earlier one.
        param = param.substring( 9 );
      }
      additionalParams.put( param, value );
    }
    
    logger.info("GVPHttpRequestProcessor.saveParam() out" );     
  }

  public JSONObject getState() {
    logger.info("GVPHttpRequestProcessor.getState() in" );
    // The text is parsed anew on each call; blank or invalid text gives null rather than an
    // exception.
    if (json == null || json.trim().length() == 0) {
      logger.info("GVPHttpRequestProcessor.getState() out null" );
      return null;
    }
    try {
      JSONObject jsonObject = new JSONObject(json);
      logger.debug("GVPHttpRequestProcessor.getState() out jsonObject: " + jsonObject.toString());
      return jsonObject;
    } catch (Exception e) {
      logger.error( BackendLogManager.printStackTrace( e ) );
      return null;
    }
  }
  
  public Map<String,String> getAdditionalParams() {
    logger.debug("GVPHttpRequestProcessor.getAdditionalParams() additionalParams: " + additionalParams.keySet());
    // Returns the map this instance holds, so changes a caller makes are visible to later calls.
    return additionalParams;
  }
}
