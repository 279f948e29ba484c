<%@ page import="com.seldetia.studio.backendlogic.db.CVDBBackendHandler" trimDirectiveWhitespaces="true" %><% CVDBBackendHandler.handleRequest(request, response, application); %>
