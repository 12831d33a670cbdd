<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><c:set var="poll" value="${m.local.content._data}"/><div class="article poll">
<h2>${m.local.content.title.value}</h2>
<form method="post" action="${pageContext.request.contextPath}/poll/vote.jsp">
<p>${poll.question.question}</p>
<input type="hidden" name="ppid" value="${poll.contentId.contentId.contentIdString}"/>
<c:forEach var="option" items="${poll.question.options}"><label><input type="radio" name="option" value="${option.id}"/> ${option.label}</label>
</c:forEach><input type="submit" value="Vote"/>
</form>
<img class="result" src="${pageContext.request.contextPath}/pollchart?ppid=${poll.contentId.contentId.contentIdString}" alt="results"/>
</div>
