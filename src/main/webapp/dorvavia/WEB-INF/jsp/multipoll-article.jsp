<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><c:set var="poll" value="${m.local.content._data}"/><div class="article poll">
<h2>${m.local.content.title.value}</h2>
<c:forEach var="question" items="${poll.questions}"><form method="post" action="${pageContext.request.contextPath}/poll/vote.jsp">
<p>${question.question}</p>
<input type="hidden" name="ppid" value="${poll.contentId.contentId.contentIdString}"/>
<input type="hidden" name="question" value="${question.id}"/>
<c:forEach var="option" items="${question.options}"><label><input type="radio" name="option" value="${option.id}"/> ${option.label}</label>
</c:forEach><input type="submit" value="Vote"/>
</form>
</c:forEach></div>
