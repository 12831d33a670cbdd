<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><div class="queue">
<h3>${m.local.content.title}</h3>
<c:forEach var="entry" items="${m.local.content['default'].list}"><r:render policy="${entry.content._data}"/>
</c:forEach></div>
