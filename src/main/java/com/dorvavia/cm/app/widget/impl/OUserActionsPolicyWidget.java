/*
 * Builds and renders the signed-in user's action bar from policy parameters and the current
 * session user. initSelf reads the user's name and content id, then creates the settings, desktop
 * and logout links as child widgets where the policy allows them. postInit then picks out the
 * preview-control child, and updateSelf keeps retrying the desktop lookup until that link exists.
 * localRender writes the items in a fixed order and renders the preview-control child last, after
 * the logout link. The logout link's listener redirects to the logout URL, then runs the session's
 * logout listeners and persists window state.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Renders a row of user actions: preview toggle, settings, desktop, user name and logout. Each
 * item apart from the preview toggle is written with a leading "&nbsp;|&nbsp;" separator, and
 * policy parameters can turn items off.
 */
public class OUserActionsPolicyWidget extends OComplexPolicyWidget implements Editor, Viewer
{
    private String userName;
    /**
     * Content id of the current user's data; stays null if the lookup fails before it is set, and
     * is then passed as-is into the settings link's event data.
     */
    private ContentId userId = null;

    private OSubmitLink logoutLink;
    private OFrameEventLink userSettingsLink;
    private OMyDesktopLinkWidget myDesktopLinkWidget;

    private boolean showUserName;
    /**
     * Starts true; localRender writes the settings item only when this is true and a settings link
     * was created.
     */
    private boolean hasUserSettingsPermission = true;
    /**
     * Taken from the application in initSelf and used by every desktop lookup, including the ones
     * repeated in updateSelf.
     */
    private PolicyCMServer cmServer;

    /** Child widget handling the preview controls, if present. */
    private OPolicyWidget previewControls = null;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        // Declared outside the try so the user, when found, can still reach the desktop-link
        // creation below even if a later step in the try fails.
        User user = null;
        try {
            user = DorvaviaApplication.getUser(oc);

            UserData userData = DorvaviaApplication.getUserData(oc);
            userId = userData.getContentId();

            this.cmServer =
                DorvaviaApplication.getApplication(oc).getCMServer();

            userName = CMUserUtil.getFriendlyName(
                    user.getLoginName(), 
                    userData.getFirstname(),
                    userData.getSurname());
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf",
                "Could not get user info", e);

            // Any exception in the lookups leaves a placeholder name, so rendering still has text
            // to show.
            userName = "Unknown user";
        }

        // Built before the settings check, so this event data is created even when the settings
        // link is not.
        EventData ed = EventDataUtil.createContentEventData("edit", "work",
                userId, null);

        // Each of these policy flags defaults to true, so an item is shown unless the policy turns
        // it off.
        this.showUserName = PolicyUtil.getParameterAsBoolean(
                "showUserName", true, getPolicy());
        
        boolean showUserSettings = PolicyUtil.getParameterAsBoolean(
                "showUserSettings", true, getPolicy());
       
        if (showUserSettings) {
            userSettingsLink = new OFrameEventLink();
            addAndInitChild(oc, userSettingsLink);
            userSettingsLink.setEventData(ed);
            userSettingsLink.setLabel(LocaleUtil.format("user.MySettings",
                            oc.getMessageBundle()));
        }

        // If no desktop content id is found here, no link is created and updateSelf repeats the
        // lookup on later updates.
        createMyDesktopLinkIfMyDesktopContentExists(oc, user);

        boolean showLogout = PolicyUtil.getParameterAsBoolean(
                "showLogout", true, getPolicy());

        if (showLogout) {
            logoutLink = new OSubmitLink();
            addAndInitChild(oc, logoutLink);
            logoutLink.setLabel(LocaleUtil.format("user.action.LogOut",
                    oc.getMessageBundle()));

            logoutLink.addSubmitListener(new WidgetEventListener() {
                @Override
                public void processEvent(OrchidContext orchidContext,
                        OrchidEvent e) {

                    // The redirect is sent first; a failure is only logged, so the
                    // state-persisting block below still runs.
                    try {
                        ((HttpServletResponse) orchidContext.getDevice()
                                .getResponse()).sendRedirect(orchidContext
                                .getPathHandler().getLogoutURL());
                    } catch (Exception ex) {
                        logger.logp(Level.WARNING, CLASS, "processEvent",
                                "Could not redirect to login servlet", ex);
                    }

                    // persist state for user on logout
                    try {
                        // Casts to the Impl classes to reach the logout listeners and user-data
                        // persistence; a context of another type throws ClassCastException, which
                        // the catch below logs.
                        SessionStateImpl currentSessionState = (SessionStateImpl) 
                            ((OrchidContextImpl) orchidContext).getSessionState();
                        currentSessionState.processLogoutListeners(orchidContext);

                        WindowStateImpl windowState = (WindowStateImpl)
                                ((OrchidContextImpl) orchidContext).getWindowState();
                        windowState.persistUserData(orchidContext);
                    } catch (Exception ex) {
                        logger.logp(Level.WARNING, CLASS, "processEvent",
                                "Could not persist state for user", ex);
                    }
                }
            });
        }
    }

    @Override
    protected void postInit(OrchidContext orchidContext) throws OrchidException {
        super.postInit(orchidContext);
         // get the widget handling the preview controls
        Iterator widgets = getChildPolicyWidgets();
        while (widgets.hasNext())
        {
            OPolicyWidget widget = (OPolicyWidget) widgets.next();
            // Matches by name suffix; if several children match, the last one returned by the
            // iterator is kept. No match leaves previewControls null, which hides both preview
            // parts in localRender.
            if (widget.getName().endsWith("/previewControl")) {
                previewControls = widget;
            }
        }

    }

    /**
     * Creates the desktop link only when a desktop content id is found; called from initSelf and,
     * while no link exists, from every updateSelf.
     */
    private void createMyDesktopLinkIfMyDesktopContentExists(OrchidContext oc, User user) throws OrchidException {
        ContentId desktopContentId = getDesktopContentId(user);

        if (desktopContentId != null) {
            createAndInitMyDesktopLink(oc, desktopContentId);
        }
    }

    /**
     * Repeats the desktop lookup on each update until a link exists, so the link can appear once
     * desktop content exists. The first successful lookup creates and adds the link widget, which
     * is then kept.
     */
    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        User user = DorvaviaApplication.getUser(oc);
        
        if (myDesktopLinkWidget == null) {
            createMyDesktopLinkIfMyDesktopContentExists(oc, user);
        }
    }

    private void createAndInitMyDesktopLink(OrchidContext oc, ContentId desktopContentId) throws OrchidException {
        // Assigning the field here is what stops updateSelf from repeating the lookup.
        myDesktopLinkWidget = new OMyDesktopLinkWidget();
        myDesktopLinkWidget.setMyDesktopContentId(desktopContentId);
        
        addAndInitChild(oc, myDesktopLinkWidget);
    }

    private ContentId getDesktopContentId(User user) {
        // A new finder is built on each call, using the server taken in initSelf.
        MyDesktopContentIdFinder desktopContentIdFinder = new MyDesktopContentIdFinder(cmServer,
                new MyDesktopExternalContentIdFactory());
        
        ContentId desktopContentId = null;
        UserId userPrimaryKey = null;
        try {
            userPrimaryKey = user.getUserId();
            desktopContentId = desktopContentIdFinder.findDesktopContentIdByUserId(userPrimaryKey);
        } catch (Exception e1) {
            // Any exception, including one from a null user after a failed user lookup, is logged
            // and yields null, so no desktop link is created.
            logger.log(Level.WARNING,"Failed to find desktop id for user id "+userPrimaryKey);
            
        }
        return desktopContentId;
    }

    /** Escapes characters that have a meaning in HTML markup. */
    private static String escapeHtml(String text)
    {
        // A null input passes through unchanged. For example, "Tom & 'J'" becomes "Tom &amp;
        // &#39;J&#39;".
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Nothing to prepare; all output happens in localRender.
     */
    @Override
    public void preRender(OrchidContext oc) {
    }

    @Override
    public void localRender(OrchidContext oc)
    	throws OrchidException, IOException
    {
    	// Only the preview toggle has no leading separator, so when previewControls is null the
    	// output starts with "&nbsp;|&nbsp;".
    	Device device = oc.getDevice();

        // Preview link
        if (null != previewControls) {
            device.println("<span class='previewSettings'>");
            // The toggle acts only in the browser: it shows or hides the element with id
            // previewControls and returns false so the empty href is not followed.
            device.println("<a href=\"\" onclick=\"jQuery('#previewControls').toggle();return false\">"+LocaleUtil.format("cm.label.ControlPreview",oc.getMessageBundle())+"</a>");
            device.println("</span>");
        }

        // Settings link
        if (hasUserSettingsPermission && userSettingsLink != null)
        {
            device.println("&nbsp;|&nbsp;<span class='userSettings'>");
            userSettingsLink.render(oc);
            device.println("</span>");
        }
        // My desktop Link
        if (myDesktopLinkWidget != null) {
            device.print("&nbsp;|&nbsp;<span class=\"myDesktop\">");
            myDesktopLinkWidget.render(oc);
            device.println("</span>");
        }
        
        // User name
        if (showUserName)
        {
            // The name is escaped because it is built from the login and user data; for example a
            // surname containing "<" is written as "&lt;".
            device.println("&nbsp;|&nbsp;<span class='loggedInUser'>"+escapeHtml(userName)+"</span>");
        }

        // Logout link
        if (logoutLink != null)
        {
            device.println("&nbsp;|&nbsp;<span class='logout'>");
            logoutLink.render(oc);
            device.println("</span>");
        }

        // Preview menu
        if (null != previewControls) {
            // Rendered after the logout item, so the preview menu follows the whole row in the
            // output.
            previewControls.render(oc);
        }

    }

}
