<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title>Installation</title></head>
<body><h1>The application is not installed</h1>
<p>Set <code>Installed = true</code> in <code>wak.dic</code> once its data source and the database are ready.</p>
</body></html>
