<%@ page contentType="text/html; charset=UTF-8" import="com.dorvavia.statistics.presentation.servlet.ReportContext,org.apache.commons.lang.StringEscapeUtils" %><%@ taglib uri="/WEB-INF/statistics.tld" prefix="stat" %>
<html>
<head><title>Statistics</title>
<script type="text/javascript">
/* The report links (stat:linkToReport): setReport names the report, URL-encoded as ReportContext reads it, and
   submitTheForm shows it in the page's category and type. */
function setReport(report) {
    document.forms.report.rep.value = report;
}

function submitTheForm() {
    document.forms.report.submit();
}
</script>
</head>
<body>
<stat:context id="context">
<% ReportContext context = (ReportContext) pageContext.getAttribute("context"); String[] reports = context.getReports(); %>
<form name="report" action="index.jsp">
<input type="hidden" name="cat" value="<%= StringEscapeUtils.escapeHtml(context.getCategory()) %>"/>
<input type="hidden" name="type" value="<%= StringEscapeUtils.escapeHtml(context.getReportType()) %>"/>
<input type="hidden" name="rep"/>
</form>
<p><stat:categories var="category">${category} </stat:categories></p>
<p><% for (int i = 0; reports != null && i < reports.length; i++) { pageContext.setAttribute("report", reports[i]); %><stat:linkToReport item="${report}"><%= StringEscapeUtils.escapeHtml(reports[i]) %></stat:linkToReport> <% } %></p>
<stat:barChart width="640" height="400"/>
<table border="1">
<stat:table id="table">
<tr><stat:tableRow id="row"><td><stat:tableCell/></td></stat:tableRow></tr>
</stat:table>
</table>
</stat:context>
</body>
</html>
