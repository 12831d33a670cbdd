/*
 * Renders a localized log-out link. Its submit handler points the browser to the path handler's
 * logout URL, then runs the session's logout listeners and persists the window's user data. The
 * two steps sit in separate try blocks, so a failed redirect is logged and the second step still
 * runs; a failure in the second step is also only logged. The handler casts the context, session
 * state and window state to their Impl classes.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public class OLogoutLinkPolicyWidget extends OFieldPolicyWidget implements
        Viewer, Editor {
    private OSubmitLink logoutLink;

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        logoutLink = new OSubmitLink();
        addAndInitChild(oc, logoutLink);

        logoutLink.setLabel(LocaleUtil.format("user.action.LogOut", oc.getMessageBundle()));

        // The listener runs on the server when the form is submitted through this link.
        logoutLink.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext orchidContext, OrchidEvent e) {
                // First, logout.
                try {
                    // sendRedirect only sets the redirect on the response; the listener code below
                    // still runs in the same request.
                    HttpServletResponse response = (HttpServletResponse) orchidContext
                                    .getDevice().getResponse();

                    response.sendRedirect(orchidContext.getPathHandler()
                            .getLogoutURL());
                } catch (Exception ex) {
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Could not redirect to login servlet", ex);
                } 

                // Process any logout actions.
                try {
                    SessionStateImpl currentSessionState;
                    
                    currentSessionState = (SessionStateImpl) ((OrchidContextImpl) orchidContext)
                            .getSessionState();

                    // Logout listeners run before the user data is persisted; if a listener
                    // throws, persistUserData is skipped because both calls share one try block.
                    currentSessionState.processLogoutListeners(orchidContext);
                    
                    WindowStateImpl windowState = (WindowStateImpl) ((OrchidContextImpl) orchidContext)
                    .getWindowState();
                    windowState.persistUserData(orchidContext);
                } catch (Exception ex) {
                    logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Could not persist state for user", ex);
                }
            }
        });
    }

    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        logoutLink.render(oc);
    }
}
