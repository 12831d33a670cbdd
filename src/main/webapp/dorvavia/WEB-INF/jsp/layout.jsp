<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><%@ taglib prefix="p" uri="http://www.dorvavia.com/taglib/preview" %><html>
<head><title>${m.context.site.bean.name}</title><link rel="stylesheet" href="${pageContext.request.contextPath}/static/site.css"/><p:preview-head><c:if test="${m.request.preview.inInteractivePreviewMode}">
<script type="text/javascript" src="${pageContext.request.contextPath}/cm/script/preview.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/cm/script/keyboardShortcuts.js"></script></c:if></p:preview-head></head>
<body>
<p class="greeting">${m.local.greeting}</p>
<ul class="navigation">
<c:forEach var="subPage" items="${m.context.site.bean.subPages.referredContentIds}"><li><a href="<dv:link path="\${m.context.site.bean.contentId.contentId.contentIdString}" content="\${subPage}"/>">${m.context.site.bean.CMServer.getPolicy(subPage).name}</a></li>
</c:forEach></ul>
<h1>${m.context.page.bean.name}</h1>
<c:if test="${not empty m.local.content.main._data}"><r:render policy="${m.local.content.main._data}"/></c:if>
<p>${rs.get('footer')}</p>
<p:preview-foot><c:if test="${m.request.preview.inInteractivePreviewMode}"><iframe class="previewToolbar" src="${pageContext.request.contextPath}/cm/toolbar" style="position:fixed;top:0;right:0;width:14em;height:4em;border:1px solid #999;background:#fff"></iframe></c:if></p:preview-foot>
</body>
</html>
