<%@ page contentType="text/plain; charset=UTF-8" import="com.dorvavia.cm.ExternalContentId,com.dorvavia.cm.client.CmClient,com.dorvavia.cm.policy.ContentPolicy,com.dorvavia.cm.policy.PolicyCMServer,com.dorvavia.pear.impl.InternalApplicationUtil,com.dorvavia.siteengine.membership.*,com.dorvavia.siteengine.membership.UserDataManager.*,com.dorvavia.user.server.Caller,com.dorvavia.user.server.jsp.UserFactory,java.beans.*" %><%--
 The membership service data of a logged-in user: the bean of a service instance
 (service=DEFINITION ID, instance=INSTANCE ID; the definition siteengine.ServiceDefinition.ID names
 the bean's class). POST: the bean's properties given as parameters (the profile's firstname, surname,
 emailAddress) are set and the bean is committed. Then the user's services with their states, and the
 bean's properties. The user's data content UserData-USERID, which the user data manager reads and
 writes, is made under p.siteengine.membership.UserData.d on the user's first call. --%><%
    Caller caller = (Caller) UserFactory.getInstance().getUserAndCallerIfPresent(request, response)[1];
    if (caller == null) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Log in first (POST /login)");
        return;
    }
    CmClient client = InternalApplicationUtil.getCmClient(application);
    PolicyCMServer cmServer = client.getPolicyCMServer();
    String dataId = UserDataManagerImpl.USER_DATA_EXTERNAL_ID_PREFIX + caller.getUserId().getPrincipalIdString();
    if (cmServer.findContentIdByExternalId(new ExternalContentId(dataId)) == null) {
        Caller previousCaller = cmServer.getCurrentCaller();
        cmServer.setCurrentCaller(caller);
        try {
            ContentPolicy created = (ContentPolicy) cmServer.createContent(1,
                cmServer.findContentIdByExternalId(new ExternalContentId("p.siteengine.membership.UserData.d")).getContentId(),
                new ExternalContentId("p.siteengine.membership.IT.UserData"));
            created.getContent().setExternalId(dataId);
            created.commit();
        } finally {
            cmServer.setCurrentCaller(previousCaller);
        }
    }
    UserDataManager manager = new UserDataManagerImpl(client);
    ServiceId serviceId = new ServiceId(request.getParameter("service"), request.getParameter("instance"));
    Object bean = manager.getOrCreateServiceBean(caller.getUserId(), serviceId);
    PropertyDescriptor[] properties = Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
    if ("POST".equals(request.getMethod())) {
        for (PropertyDescriptor property : properties) {
            if (request.getParameter(property.getName()) != null && property.getPropertyType() == String.class) {
                property.getWriteMethod().invoke(bean, request.getParameter(property.getName()));
            }
        }
        manager.commitServiceBean(caller.getUserId(), serviceId, bean);
    }
    for (ServiceInfo info : manager.getServiceInfos(caller.getUserId())) {
        out.println(info.getServiceId() + " " + info.getServiceState());
    }
    for (PropertyDescriptor property : properties) {
        out.println(property.getName() + "=" + property.getReadMethod().invoke(bean));
    }
%>
