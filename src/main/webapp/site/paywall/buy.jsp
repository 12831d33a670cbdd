<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.VersionedContentId,com.dorvavia.cm.ExternalContentId,com.dorvavia.cm.policy.PolicyCMServer,com.dorvavia.paywall.*,com.dorvavia.paywall.cookie.*,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.user.server.Caller,com.dorvavia.user.server.jsp.UserFactory" %><%--
 A logged-in user buys the subscription with the external id given in "subscription" (POST;
 no payment step). The engagement is kept in the user's premium data (p.paywall.PremiumUserData.USERID
 under p.paywall.Users.d) and the online access cookie and its digest name the bundles that the
 online access capability opens for the user. --%><%
    if (!"POST".equals(request.getMethod())) {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "POST subscription=EXTERNALID");
        return;
    }
    Caller caller = (Caller) UserFactory.getInstance().getUserAndCallerIfPresent(request, response)[1];
    if (caller == null || caller.getSessionKey() == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Log in first (POST /login)");
        return;
    }
    PolicyCMServer cmServer = InternalApplicationUtil.getCmClient(application).getPolicyCMServer();
    Caller previousCaller = cmServer.getCurrentCaller();
    cmServer.setCurrentCaller(caller);
    try {
        PaywallPolicy paywall = PaywallPolicy.getPaywallPolicy(cmServer);
        Subscription subscription = paywall.getSubscription(
            cmServer.findContentIdByExternalId(new ExternalContentId(request.getParameter("subscription"))));

        String dataId = "p.paywall.PremiumUserData." + caller.getUserId().getPrincipalIdString();
        VersionedContentId data = cmServer.findContentIdByExternalId(new ExternalContentId(dataId));
        if (data == null) {
            PremiumUserDataPolicy created = (PremiumUserDataPolicy) cmServer.createContent(1,
                cmServer.findContentIdByExternalId(new ExternalContentId("p.paywall.Users.d")).getContentId(),
                new ExternalContentId("p.paywall.IT.PremiumUserData"));
            created.getContent().setExternalId(dataId);
            created.commit();
            data = created.getContentId();
        }
        PremiumUserDataPolicy userData = (PremiumUserDataPolicy) cmServer.createContentVersion(
            data.getLatestCommittedVersionId());
        userData.buySubscription(subscription);
        userData.commit();

        OnlineAccessCookie accessCookie = new OnlineAccessCookie(
            userData.getAccessibleContentBundlesByCapability(paywall.getOnlineAccessCapability(cmServer)));
        response.addCookie(accessCookie);
        response.addCookie(new OnlineAccessDigestCookie(accessCookie, caller.getSessionKey().replaceAll("=", ""),
            paywall.getSecret()));
        for (Engagement engagement : userData.getEngagements()) {
            out.println(engagement.getProduct().getName() + " until " + new java.util.Date(engagement.getEndDate()));
        }
    } finally {
        cmServer.setCurrentCaller(previousCaller);
    }
%>
