<%@ page contentType="text/xml;charset=UTF-8" trimDirectiveWhitespaces="true"
	import="com.seldetia.studio.backendlogic.WebServiceBackendProcessor, java.net.SocketTimeoutException" %><%!
	/* connect and read timeouts in milliseconds; the request's Timeout (seconds) overrides them for SOAP */
	static final String CONNECT_TIMEOUT = "10000";
	static final String READ_TIMEOUT = "30000";
%><?xml version="1.0" encoding="UTF-8"?>
<vxml version="2.1" xmlns="http://www.w3.org/2001/vxml">
<form>
<var name="value" expr="<%
	WebServiceBackendProcessor processor = new WebServiceBackendProcessor(request);
	try {
		processor.parseRequest();
		if (processor.formURI() == null) {
			out.print(processor.raiseVXMLException("error.webservice.nourl", "No valid web service URL"));
		} else {
			processor.formHTTPMessage(CONNECT_TIMEOUT, READ_TIMEOUT);
			processor.connectToURL();
			String answer = processor.readWebServiceresponse();
			if (answer == null)
				answer = "";
			if (processor.isSOAPFault()) {
				out.print(processor.raiseVXMLException("error.webservice.fault",
						processor.replaceXMLChars(answer).replace("'", "&apos;")));
			} else {
				answer = processor.replaceXMLChars(processor.processSOAPMessage(answer));
				out.print("'" + answer.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")
						+ "'\"/>" + processor.formReturnTag(answer));
			}
		}
	} catch (SocketTimeoutException e) {
		out.print(processor.raiseVXMLException("error.webservice.timeout", "The web service did not answer in time"));
	} catch (Exception e) {
		out.print(processor.raiseVXMLException("error.webservice",
				processor.replaceXMLChars(String.valueOf(e.getMessage())).replace("'", "&apos;")));
	} finally {
		processor.disconnectConnection();
	}
%>
