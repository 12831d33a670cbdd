<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><div class="article">
<h2>${m.local.content.title.value}</h2>
<p>${m.local.content.body.value}</p>
<c:forEach var="file" items="${m.local.content._data.listFiles('', true)}"><c:if test="${not file.directory}"><p class="attachment"><a href="<dv:file content="\${m.local.content._data.contentId.contentId}" file="\${file.path}"/>">${file.path}</a></p>
</c:if></c:forEach></div>
