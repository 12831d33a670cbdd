<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><div class="slot">
<c:forEach var="element" items="${m.local.content.slotElements.list}"><r:render policy="${element.content._data}"/>
</c:forEach></div>
