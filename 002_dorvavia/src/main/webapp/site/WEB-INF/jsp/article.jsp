<%@ page contentType="text/html; charset=UTF-8" %><div class="article">
<h2>${m.local.content.title.value}</h2>
<p>${m.local.content.body.value}</p>
</div>
