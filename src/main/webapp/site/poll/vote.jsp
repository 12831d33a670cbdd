<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.ContentIdFactory,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.poll.FraudDetector,com.dorvavia.poll.PollServer,com.dorvavia.cm.policy.Policy,com.dorvavia.poll.policy.*" %><%--
 A vote (POST ppid=POLL ARTICLE ID, option=OPTION KEY) from the poll article's form. The
 fraud checks: a referrer (any page: the web application has no PEAR config "pollthinmanager"
 for PollUtil's referrer pattern) and the poll's lock cookie of an earlier vote from this
 browser. The vote goes to the statistics server as a POLL message. A poll article with several
 questions (MultiPollArticlePolicy) takes the key of the question voted in (question=KEY), each
 question with its own lock cookie. --%><%
    if (!"POST".equals(request.getMethod())) {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST ppid=ID&option=KEY");
        return;
    }
    Policy poll = InternalApplicationUtil.getCmClient(application)
        .getPolicyCMServer().getPolicy(ContentIdFactory.createContentId(request.getParameter("ppid")));
    String pollId = null;
    QuestionPolicy question = null;
    String lockId = null;
    if (poll instanceof MultiPollArticlePolicy) {
        MultiPollPolicy multiPoll = ((MultiPollArticlePolicy) poll).getMultiPoll();
        pollId = multiPoll.getPollId();
        question = multiPoll.getQuestionById(String.valueOf(request.getParameter("question")));
        lockId = pollId + "_" + request.getParameter("question");
    } else {
        pollId = ((SinglePollArticlePolicy) poll).getSinglePoll().getPollId();
        question = ((SinglePollArticlePolicy) poll).getQuestion();
        lockId = pollId;
    }
    if (question == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No question " + request.getParameter("question"));
        return;
    }
    if (!FraudDetector.isValidReferrer(request, null)) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Vote from the poll's page");
        return;
    }
    if (FraudDetector.isLocked(request, lockId)) {
        response.setStatus(HttpServletResponse.SC_CONFLICT);
        out.println("You have already voted in this poll.");
        return;
    }
    if (PollServer.vote(pollId, question.getId(), request.getParameter("option"), request, response)) {
        FraudDetector.setLock(request, response, lockId);
        out.println("Thank you for your vote.");
    } else {
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        out.println("Your vote could not be registered.");
    }
%>
