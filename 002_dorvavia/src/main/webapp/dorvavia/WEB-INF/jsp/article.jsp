<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><div class="article">
<h2>${m.local.content.title.value}</h2>
<p>${m.local.content.body.value}</p>
<p class="attachment"><a href="<dv:file content="\${m.local.content._data.contentId.contentId}" file="notes.txt"/>">notes.txt</a></p>
</div>
