<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/statistics.tld" prefix="stat" %>
<html>
<head><title>Statistics</title></head>
<body>
<stat:context id="context">
<p><stat:categories var="category">${category} </stat:categories></p>
<stat:barChart width="640" height="400"/>
<table border="1">
<stat:table id="table">
<tr><stat:tableRow id="row"><td><stat:tableCell/></td></stat:tableRow></tr>
</stat:table>
</table>
</stat:context>
</body>
</html>
