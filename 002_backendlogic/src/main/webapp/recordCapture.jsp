<%@ page contentType="text/xml;charset=UTF-8" trimDirectiveWhitespaces="true"
	import="com.seldetia.studio.backendlogic.RecordCapturingBackendProcessor" %><%!
	/* a script string literal that is safe inside an XML attribute */
	static String literal(String s) {
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("&", "&amp;").replace("<", "&lt;")
				.replace("\"", "&quot;") + "'";
	}
%><%
	RecordCapturingBackendProcessor processor = new RecordCapturingBackendProcessor(request);
	processor.parseRequest();
%><?xml version="1.0" encoding="UTF-8"?>
<vxml version="2.1" xmlns="http://www.w3.org/2001/vxml">
<form>
<var name="result" expr="<%= literal(processor.result) %>"/>
<var name="recFileName" expr="<%= literal(processor.recFileName) %>"/>
<block><return namelist="result recFileName"/></block>
</form>
</vxml>
