<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><html class="mobile">
<head><title>${m.context.site.bean.name} (mobile)</title></head>
<body>
<h1>${m.context.page.bean.name}</h1>
<c:if test="${not empty m.local.content.main._data}"><r:render policy="${m.local.content.main._data}"/></c:if>
</body>
</html>
