<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><html>
<head><title>${m.context.site.bean.name}</title><link rel="stylesheet" href="${pageContext.request.contextPath}/static/site.css"/><c:forEach var="css" items="${m.local.content.stylesheets}"><link rel="stylesheet" href="<dv:link path="\${m.context.site.bean.contentId.contentId.contentIdString}" content="\${css}"/>"/></c:forEach></head>
<body>
<p class="greeting">${m.local.greeting}</p>
<ul class="navigation">
<c:forEach var="subPage" items="${m.context.site.bean.subPages.referredContentIds}"><li><a href="<dv:link path="\${m.context.site.bean.contentId.contentId.contentIdString}" content="\${subPage}"/>">${m.context.site.bean.CMServer.getPolicy(subPage).name}</a></li>
</c:forEach></ul>
<h1>${m.context.page.bean.name}</h1>
<c:if test="${not empty m.local.content.main._data}"><r:render policy="${m.local.content.main._data}"/></c:if>
<p>${rs.get('footer')}</p>
<%-- the page view (the page's department path and article) to the statistics logger beside the site; none in preview --%><c:catch><c:set var="statisticsQuery" value="${m.request.statisticsContext.logQuery}"/></c:catch><c:if test="${not empty statisticsQuery}"><img src="/statistics-logger/log${statisticsQuery}" width="1" height="1" alt=""/></c:if>
</body>
</html>
