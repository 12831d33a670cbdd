<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.ContentId,com.dorvavia.cm.ContentIdFactory,com.dorvavia.cm.ExternalContentId,com.dorvavia.cm.client.CmClient,com.dorvavia.cm.policy.PolicyCMServer,com.dorvavia.community.comment.*,com.dorvavia.community.list.ContentIdListSlice,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.user.server.Caller,com.dorvavia.user.server.jsp.UserFactory" %><%--
 The comments on an article (article=ID). POST text: a logged-in user comments (a
 p.moderation.Comment beside the article). GET start, count: a page of the comments, newest first,
 and the start of the next page (-1 after the last). --%><%
    CmClient client = InternalApplicationUtil.getCmClient(application);
    PolicyCMServer cmServer = client.getPolicyCMServer();
    ContentId article = ContentIdFactory.createContentId(request.getParameter("article"));
    CommentList comments = new CommentListFactory().create(client, article);
    if ("POST".equals(request.getMethod())) {
        Caller caller = (Caller) UserFactory.getInstance().getUserAndCallerIfPresent(request, response)[1];
        if (caller == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Log in first (POST /login)");
            return;
        }
        Caller previousCaller = cmServer.getCurrentCaller();
        cmServer.setCurrentCaller(caller);
        try {
            CommentPolicy comment = (CommentPolicy) cmServer.createContent(1,
                cmServer.getContent(article).getSecurityParentId(), new ExternalContentId("p.moderation.Comment"));
            comment.setText(request.getParameter("text"));
            comment.setComponent("comment", "author", caller.getLoginName());
            comment.setComponent("comment", "authorUserId", caller.getUserId().getPrincipalIdString());
            comment.setComponent("comment", "authorIP", request.getRemoteAddr());
            comment.commit();
            comments.addFirst(comment.getContentId().getContentId());
            out.println(comment.getContentId().getContentId().getContentIdString());
        } finally {
            cmServer.setCurrentCaller(previousCaller);
        }
        return;
    }
    String start = request.getParameter("start");
    String count = request.getParameter("count");
    ContentIdListSlice slice = comments.getSlice(start == null ? 0 : Integer.parseInt(start),
        count == null ? 10 : Integer.parseInt(count));
    for (ContentId id : slice.getContentIds()) {
        CommentPolicy comment = (CommentPolicy) cmServer.getPolicy(id);
        out.println(comment.getAuthor() + ": " + comment.getText());
    }
    out.println("next " + slice.getNextSliceStartIndex());
%>
