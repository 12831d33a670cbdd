<%-- The help popup's page (cm/app OHelpPopupWidget, shown by script/dorvavia-ui.js's PopupWindow):
     Help.jsp?title=&heading=&body=&styleDir=, each value URL-encoded twice; the body is the help's HTML. --%><%@
page contentType="text/html; charset=UTF-8" import="java.net.URLDecoder" %><%!
    static String param(javax.servlet.ServletRequest request, String name, boolean html) throws java.io.IOException {
        String value = request.getParameter(name);
        value = value == null ? "" : URLDecoder.decode(value, "UTF-8");
        return html ? value : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
%><!DOCTYPE html>
<html><head><title><%= param(request, "title", false) %></title>
<link rel="stylesheet" type="text/css" href="<%= param(request, "styleDir", false) %>/dorvavia.css"></head>
<body class="help"><h2><%= param(request, "heading", false) %></h2>
<%= param(request, "body", true) %>
</body></html>
