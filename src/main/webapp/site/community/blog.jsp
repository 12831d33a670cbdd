<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.ContentId,com.dorvavia.cm.ContentIdFactory,com.dorvavia.cm.ExternalContentId,com.dorvavia.cm.client.CmClient,com.dorvavia.cm.policy.PolicyCMServer,com.dorvavia.community.blog.*,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.siteengine.standard.content.ContentBasePolicy,com.dorvavia.user.server.Caller,com.dorvavia.user.server.jsp.UserFactory" %><%--
 The blog of a page (blog=PAGE ID). POST title, body: a logged-in user posts an article to
 it. GET: its archive, the months that have posts, and with year and month (0-11) the posts of that
 month, newest first. --%><%
    CmClient client = InternalApplicationUtil.getCmClient(application);
    PolicyCMServer cmServer = client.getPolicyCMServer();
    ContentId blog = ContentIdFactory.createContentId(request.getParameter("blog"));
    BlogPostList posts = new BlogPostListFactory().create(client, blog);
    if ("POST".equals(request.getMethod())) {
        Caller caller = (Caller) UserFactory.getInstance().getUserAndCallerIfPresent(request, response)[1];
        if (caller == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Log in first (POST /login)");
            return;
        }
        Caller previousCaller = cmServer.getCurrentCaller();
        cmServer.setCurrentCaller(caller);
        try {
            ContentBasePolicy post = (ContentBasePolicy) cmServer.createContent(1, blog,
                new ExternalContentId("p.siteengine.IT.Article"));
            post.setName(request.getParameter("title"));
            post.setComponent("title", "value", request.getParameter("title"));
            post.setComponent("body", "value", request.getParameter("body"));
            post.commit();
            posts.addPost(post.getContentId().getContentId());
            out.println(post.getContentId().getContentId().getContentIdString());
        } finally {
            cmServer.setCurrentCaller(previousCaller);
        }
        return;
    }
    for (BlogYear year : posts.getBlogYears()) {
        for (BlogMonth month : year.getMonths()) {
            out.println("month " + month.getYear() + " " + month.getMonth());
        }
    }
    if (request.getParameter("month") != null) {
        for (ContentId id : posts.getSliceByMonth(Integer.parseInt(request.getParameter("year")),
                 Integer.parseInt(request.getParameter("month")), 100).getContentIds()) {
            out.println(id.getContentIdString() + " " + ((ContentBasePolicy) cmServer.getPolicy(id)).getChildValue("title"));
        }
    }
%>
