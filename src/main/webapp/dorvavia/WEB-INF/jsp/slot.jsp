<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><div class="slot" data-content="${m.local.content._data.contentId.contentId.contentIdString}" data-slot="${m.local.content._data.policyName}">
<c:forEach var="element" items="${m.local.content.slotElements.list}"><div class="element" data-content="${element.contentId.contentId.contentIdString}"><r:render policy="${element.content._data}"/></div>
</c:forEach></div>
