<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.ContentIdFactory,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.poll.FraudDetector,com.dorvavia.poll.PollServer,com.dorvavia.poll.policy.SinglePollArticlePolicy" %><%--
 SITE-14: a vote (POST ppid=POLL ARTICLE ID, option=OPTION KEY) from the poll article's form. The
 fraud checks: a referrer (any page: the web application has no PEAR config "pollthinmanager"
 for PollUtil's referrer pattern) and the poll's lock cookie of an earlier vote from this
 browser. The vote goes to the statistics server as a POLL message. --%><%
    if (!"POST".equals(request.getMethod())) {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST ppid=ID&option=KEY");
        return;
    }
    SinglePollArticlePolicy poll = (SinglePollArticlePolicy) InternalApplicationUtil.getCmClient(application)
        .getPolicyCMServer().getPolicy(ContentIdFactory.createContentId(request.getParameter("ppid")));
    String pollId = poll.getSinglePoll().getPollId();
    if (!FraudDetector.isValidReferrer(request, null)) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Vote from the poll's page");
        return;
    }
    if (FraudDetector.isLocked(request, pollId)) {
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        out.println("You have already voted in this poll.");
        return;
    }
    if (PollServer.vote(pollId, poll.getQuestion().getId(), request.getParameter("option"), request, response)) {
        FraudDetector.setLock(request, response, pollId);
        out.println("Thank you for your vote.");
    } else {
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        out.println("Your vote could not be registered.");
    }
%>
