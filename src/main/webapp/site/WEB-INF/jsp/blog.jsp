<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList,java.util.List,com.dorvavia.cm.ContentId,com.dorvavia.cm.client.CmClient,com.dorvavia.community.blog.*,com.dorvavia.community.comment.CommentListFactory,com.dorvavia.community.list.ContentIdListSlice,com.dorvavia.pear.impl.InternalApplicationUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="r" uri="http://www.dorvavia.com/taglib/render" %><%@ taglib prefix="dv" uri="http://www.dorvavia.com/taglib/dorvavia" %><%--
 The blog of the page (its posts as /community/blog.jsp keeps them). The post of the URL (/PAGE/POST) with
 its comments, newest first (start: the next page of them); else the posts of a month (year, month 0-11) or the
 latest, and the archive's months. --%><c:set var="blog" value="${m.context.page.bean.contentId.contentId}"/><c:set var="post" value="${m.context.page.pathAfterPage[0]}"/><c:set var="pagePath" value="${m.context.page.contentPath.getAsArray()}"/><%
    CmClient client = InternalApplicationUtil.getCmClient(application);
    ContentId post = (ContentId) pageContext.getAttribute("post");
    ContentIdListSlice slice;
    if (post != null) {
        String start = request.getParameter("start");
        slice = new CommentListFactory().create(client, post).getSlice(start == null ? 0 : Integer.parseInt(start), 10);
    } else {
        BlogPostList posts = new BlogPostListFactory().create(client, (ContentId) pageContext.getAttribute("blog"));
        pageContext.setAttribute("years", posts.getBlogYears());
        slice = request.getParameter("month") == null ? posts.getSlice(0, 10) : posts.getSliceByMonth(
            Integer.parseInt(request.getParameter("year")), Integer.parseInt(request.getParameter("month")), 100);
    }
    List<Object> items = new ArrayList<Object>();
    for (ContentId id : slice.getContentIds()) {
        items.add(client.getPolicyCMServer().getPolicy(id));
    }
    pageContext.setAttribute("items", items);
    pageContext.setAttribute("next", slice.getNextSliceStartIndex());
%><div class="blog">
<c:choose><c:when test="${not empty post}"><r:render policy="${m.context.page.bean.CMServer.getPolicy(post)}"/>
<h3>Comments</h3>
<c:forEach var="comment" items="${items}"><p class="comment"><c:out value="${comment.author}"/>: <c:out value="${comment.text}"/></p>
</c:forEach><c:if test="${next >= 0}"><p><a href="?start=${next}">Older comments</a></p>
</c:if></c:when><c:otherwise><ul class="posts">
<c:forEach var="entry" items="${items}"><li><a href="<dv:link path="\${pagePath}" content="\${entry.contentId.contentId}"/>"><c:out value="${entry.getChildValue('title')}"/></a></li>
</c:forEach></ul>
<ul class="archive">
<c:forEach var="year" items="${years}"><c:forEach var="month" items="${year.months}"><li><a href="?year=${month.year}&amp;month=${month.month}">${month.year}-${month.month + 1}</a></li>
</c:forEach></c:forEach></ul>
</c:otherwise></c:choose></div>
