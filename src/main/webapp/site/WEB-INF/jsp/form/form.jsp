<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><%-- FormController's view: the form's fields, each rendered by its own controller (mode legacy). --%><html>
<head><title><c:out value="${model.policy.name}"/></title></head>
<body class="form">
<h1><c:out value="${model.policy.name}"/></h1>
<c:forEach var="error" items="${model.errors}"><p class="error"><c:out value="${error.errorMessage}"/></p>
</c:forEach><c:if test="${model.isViewMode}"><p class="submitted">Thank you, your form was sent.</p>
</c:if><form method="post" action="">
<c:forEach var="field" items="${model.formPolicies}"><dv:render policy="\${field}"/>
</c:forEach><c:if test="${!model.isViewMode}"><input type="submit" value="<c:out value="${model.policy.submitButtonLabel}"/>"/>
</c:if></form>
</body>
</html>
