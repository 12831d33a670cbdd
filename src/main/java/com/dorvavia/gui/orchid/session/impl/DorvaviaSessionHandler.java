/*
 * Prepares each request's session: binds the user session and caller to the context and the CM
 * server, then sets locale, time zone and skin. The user's locale and skin are read from their
 * UserData content. Any failure there is logged as a warning, and system config values fill
 * whatever is still null. init must run first, because it fetches the application whose
 * PolicyCMServer is used here. Every call returns GOTO_NEXT, so request processing always
 * continues.
 */
package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.lifecycle.impl.RequestHandler;
import com.dorvavia.orchid.session.impl.SessionHandler;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.servlet.UserHttpSession;
import com.dorvavia.util.LocaleUtil;

import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DorvaviaSessionHandler implements SessionHandler {
    protected static final String CLASS = DorvaviaSessionHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    private CMApplication application = null;

    @Override
    public void init(OrchidContext orchidContext) {

        application = (CMApplication) ApplicationFactory.getApplication();
    }

    @Override
    public int reconstituteSession(OrchidContext orchidContext) {

        // Assumes the Orchid implementation context, which has the device, setters and path
        // handler used below.
        OrchidContextImpl oc = (OrchidContextImpl) orchidContext;

        HttpServletRequest request = (HttpServletRequest) oc.getDevice().getRequest();

        HttpSession httpSession = request.getSession();

        if (!(httpSession instanceof UserHttpSession)) {
            logger
                    .logp(
                            Level.SEVERE,
                            CLASS,
                            "reconstituteSession",
                            "HttpSession is not a UserHttpSession. There is probably a problem with the filter config in web.xml");
        }

        UserHttpSession session = (UserHttpSession) httpSession;

        Caller caller = session.getCaller();

        oc.setHttpSession(session);

        PolicyCMServer cmServer = application.getPolicyCMServer();
        // Sets the caller on the shared CM server so that the content reads below, and later ones,
        // run as this session's user.
        cmServer.setCurrentCaller(caller);

        Locale locale = null;
        TimeZone timeZone = null;
        String skinName = null;

        try {
            int userId = session.getUser().getIntegerId();

            int userMajor = cmServer.getMajorByName("UserData");
            // The user's data content is addressed by the UserData major plus the user's integer
            // id; major 14 with user 42 gives ContentId(14, 42).
            ContentId userContentId = new ContentId(userMajor, userId);

            Content userData = (Content) cmServer.getContent(userContentId);

            // Locale and skin come from the dorvavia.Client component group. A missing locale
            // keeps the system default.
            String localeString = userData.getComponent("dorvavia.Client", "locale");

            if (localeString != null) {
                locale = LocaleUtil.parseLocale(localeString);
            }

            skinName = userData.getComponent("dorvavia.Client", "skinName");

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "reconstituteSession",
                    "Could not config from user", e);
        }

        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(orchidContext);

        if (locale == null) {
            locale = systemConfig.getLocale();
        }

        oc.setLocale(locale);

        // Nothing in the try block sets timeZone, so the time zone always comes from system
        // config.
        if (timeZone == null) {
            timeZone = systemConfig.getTimeZone();
        }

        oc.setTimeZone(timeZone);

        if (skinName == null && systemConfig != null) {
            skinName = systemConfig.getSkinName();
        }

        // With no skin from the user or the system, the path handler keeps its current skin.
        if (skinName != null) {
            oc.getPathHandler().setSkinName(skinName);
        }
        
        return RequestHandler.GOTO_NEXT;
    }
}
