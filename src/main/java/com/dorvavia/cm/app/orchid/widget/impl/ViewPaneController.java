/*
 * Guards and adjusts the actions that open content in a view pane, and builds the pane itself.
 * createPane wires a fresh ViewState with the default state machine, the application's CM and user
 * servers and the context's locale, messages and error helper. checkCreate admits a fixed set of
 * action names and checks validity only for edit and view. transform rewrites switch into view and
 * turns an invalid edit into view with an error message saying why.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.impl.state.StateMachineFactory;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.impl.ErrorUtil;
import com.dorvavia.cm.app.widget.impl.ErrorHandler;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OWorkPane;
import com.dorvavia.gui.orchid.widget.impl.WorkPaneController;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether events should be let through to the OViewPane or not,
 * depending on capabilities and permissions for instance.
 */
public class ViewPaneController implements WorkPaneController {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Used for content id resolution and the capability, permission and lock checks; createPane
     * takes the application's server instead.
     */
    private PolicyCMServer cmServer;

    private ErrorHandler errorHandler;
    
    public ViewPaneController(PolicyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    public OWorkPane createPane(OrchidContext oc) {
        DorvaviaApplication application = DorvaviaApplication.getApplication(oc);
        ErrorUtil errorUtil = new ErrorUtil(oc.getLocale(), oc.getMessageBundle());

        // A new ViewState is built per pane from the application found through the context, not
        // from the server given to the constructor.
        ViewState viewState = new ViewState(StateMachineFactory.getDefaultStateMachine(),
                application.getCMServer(), application.getUserServer());

        viewState.setErrorUtil(errorUtil);
        viewState.setLocale(oc.getLocale());
 
        viewState.setMessageBundle(oc.getMessageBundle());

        OViewPane viewPane = new OViewPane(viewState);
            
        return viewPane;
    }

    /**
     * Lets known actions through; "edit" and "view" only if the action is
     * valid for the content and the caller.
     */
    public boolean checkCreate(OrchidContext oc, EventData ed) {
        // The content id and caller are resolved before the action is tested, so this happens on
        // every call, not only for edit and view.
        String action = EventDataUtil.getAction(ed);
        ContentId contentId = EventDataUtil.getContentId(ed, cmServer);
        Caller caller = DorvaviaApplication.getCaller(oc);
        UserId userId = caller.getUserId();

        if ("create".equals(action)) {
            return true;
        }

        if ("createArticle".equals(action)) {
            return true;
        }

        if ("createDepartment".equals(action)) {
            return true;
        }

        if ("edit".equals(action)) {
            // Edit and view are the only actions whose validity is checked against the content and
            // the caller; the last argument is passed as null.
            return CapabilityNames.isActionValid("edit", contentId, cmServer,
                    userId, caller, null);
        }

        if ("editNew".equals(action)) {
            return true;
        }

        if ("editPart".equals(action)) {
            return true;
        }

        if ("view".equals(action)) {
            return CapabilityNames.isActionValid("view", contentId, cmServer,
                    userId, caller, null);
        }

        if ("properties".equals(action)) {
            return true;
        }

        if ("createGroup".equals(action)) {
            return true;
        }

        if ("editGroup".equals(action)) {
            return true;
        }

        if ("editUsersAndGroups".equals(action)) {
            return true;
        }

        // Any other action, including switch and a null action, is refused here.
        return false;
    }

    /**
     * Turns "switch" actions into "view" actions, and "edit" actions into
     * "view" actions if editing is not valid.
     * 
     * @param ed the action data.
     * @param oc the context.
     * @return the possibly modified action data.
     */
    public EventData transform(EventData ed, OrchidContext oc) {
        ContentId contentId = EventDataUtil.getContentId(ed, cmServer);
        Caller caller = DorvaviaApplication.getCaller(oc);
        UserId userId = caller.getUserId();
        String action = EventDataUtil.getAction(ed);

        // Switch becomes view in the same EventData object, which is returned.
        if ("switch".equals(action)) {
            EventDataUtil.setAction(ed, "view");

            return ed;
        }
        
        // A valid edit and every other action are returned unchanged.
        if ("edit".equals(action) &&
                !CapabilityNames.isActionValid("edit", contentId, cmServer,
                        userId, caller, null)) {
            return transformInvalidEditActionToViewAction(ed, contentId, oc);
        }

        return ed;
    }

    private EventData transformInvalidEditActionToViewAction(EventData ed, ContentId contentId,
                                                             OrchidContext oc) {
        try {
            // If edit is permitted yet the action is invalid, the content is reported as locked
            // with the locker's name; otherwise a permission-denied message is added.
            if (Capabilities.isEditPermitted(contentId, cmServer)) {
                String lockerName = LockUtil.getLockerName(cmServer, contentId);                
                
                addErrorMessage(oc, "cm.msg.ContentLockedByOtherUser", lockerName);
            } else {
                addErrorMessage(oc, "cm.msg.PermissionDenied");
            }
            
            // The action becomes view only after the checks succeed; on a CMException it is logged
            // and the data is returned still holding edit.
            EventDataUtil.setAction(ed, "view");
        } catch (CMException e) {
            LOG
                    .log(Level.WARNING, "Exception while checking edit capability for "
                            + contentId, e);
        }

        return ed;
    }

    private void addErrorMessage(OrchidContext oc, String errorMessage,
                                 Object ... parameters) {
        // Formats the message key with its parameters in the context's locale and bundle before
        // adding it as an error message.
        MessageUtil.addErrorMessage(oc, LocaleUtil.format(errorMessage, parameters, oc.getLocale(), 
                oc.getMessageBundle()));
    }
}
