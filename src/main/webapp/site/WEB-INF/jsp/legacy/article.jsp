<%@ page contentType="text/html; charset=UTF-8" %><%-- The legacy dispatcher's article: the policy of the output template context ("dorvavia"). --%><html>
<head><title>${dorvavia.policy.getChildValue('title')}</title></head>
<body class="legacy">
<h1>${dorvavia.policy.getChildValue('title')}</h1>
<p>${dorvavia.policy.getChildValue('body')}</p>
</body>
</html>
