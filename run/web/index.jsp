<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>wak</h1><p>Served at <%= new java.util.Date() %> by <%= application.getServerInfo() %></p></body></html>
