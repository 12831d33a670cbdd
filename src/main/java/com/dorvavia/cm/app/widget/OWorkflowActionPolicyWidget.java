/*
 * Shows the label of the current workflow state for a workflow-aware content policy, with one
 * submit button for each available workflow action except "commit". Submitting a button runs that
 * button's action. initSelf records whether the current version is committed and builds the
 * buttons through updateWorkflowActions. Each button's ActionButtonListener calls
 * doWorkflowAction, which locks the metadata, performs the action, unlocks, and then rebuilds the
 * label and buttons. localRender draws the label kept in text and then the buttons list from the
 * latest rebuild. Because isCommitted is read only in initSelf, every later rebuild uses that
 * first value to decide whether buttons are created.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.WorkflowAwareContentPolicy;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;

/**
 * Can be used to add workflow action buttons.
 */
@PublicApi
public class OWorkflowActionPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {

    protected static final String CLASS = OWorkflowActionPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Set once in initSelf from the version info. When false, updateWorkflowActions stops after
     * updating the label, so the buttons list stays empty and no actions are shown.
     */
    private boolean isCommitted = false;

    /**
     * Only overwritten when a state was found and the content-existence check succeeded, so a
     * failed lookup keeps the previous label; while null nothing is printed for the state.
     */
    private String text;
    
    /**
     * A collection of buttons with different workflow actions. 
     * We only put OSubmitButtons in here. 
     */
    protected List buttons;
    
    /**
     * Must run before localRender, because updateWorkflowActions is what creates the buttons list
     * that localRender iterates.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        VersionInfo versionInfo = getWorkflowAwareContentPolicy().getVersionInfo();
        
        isCommitted = versionInfo.isCommitted();
            
        // init the action buttons
        updateWorkflowActions(oc);

    }
    
    /**
     * When the policy is not workflow aware, logs the actual and expected class names and returns
     * null instead of throwing.
     */
    protected WorkflowAwareContentPolicy getWorkflowAwareContentPolicy() {
        try {
            return (WorkflowAwareContentPolicy) getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getWorkflowAwareContentPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + WorkflowAwareContentPolicy.class.getName(), cce);
            return null;
        }
    }
    
    /**
     * A null action returns at once with no rebuild. A CMException from locking, the action or
     * unlocking is reported through handleError instead of being thrown, and the rebuild below
     * still runs after such an error.
     */
    public void doWorkflowAction(OrchidContext oc, WorkflowAction action) 
        throws OrchidException {
        if(action == null) {
            return;
        }
        
        try {
            // The lock is taken before the action and, once taken, released after the action
            // whether or not the action succeeds.
            getWorkflowAwareContentPolicy().lockMetaData();
            
            // This inner try is entered only after lockMetaData succeeded, so unlock runs only
            // when the lock was actually taken.
            try {
                getWorkflowAwareContentPolicy().doWorkflowAction(action);
            } finally {
                getWorkflowAwareContentPolicy().unlock();
            }
        } catch(CMException cme) {
            // Non-null only for a lock conflict whose holder can be resolved to a name. Otherwise
            // the original exception is passed to handleError unchanged.
            String contentLockedBy = findContentLockerDisplayName(cme);
            
            if (contentLockedBy != null) {
                // The message key takes the locker's display name as its single argument,
                // formatted for the request locale.
                String localisedMessage = 
                    LocaleUtil.format("cm.msg.workflow.ContentLockedByOtherUser", 
                                        new Object[] { contentLockedBy }, 
                                        oc.getLocale(), 
                                        oc.getMessageBundle());
                
                handleError(new ErrorMessageException(localisedMessage), oc);
            } else {
                handleError(cme, oc);
            }
        }

        // The workflow state may have changed, so the state label and the
        // action buttons have to be rebuilt.
        updateWorkflowActions(oc);
    }

    /**
     * Resolves a name only when the exception is a LockException with lock info and a locker that
     * has a user id. The user is fetched from the user server, their data from the CM server, and
     * CMUserUtil combines these with the login name. Remote, create and CM failures are logged and
     * yield null.
     */
    private String findContentLockerDisplayName(CMException cme) {
        if (cme instanceof LockException) {

            LockInfo lockInfo = ((LockException) cme).getLockInfo();
                
            if (lockInfo != null) {
                Caller locker = lockInfo.getLocker();
                    
                if (locker != null && locker.getUserId() != null) {
                    try {
                        User user = getContentSession().getUserServer().getUserByUserId(locker.getUserId());
                        PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
                        UserData userData = CMUserUtil.getUserData(user, cmServer);
                        
                        return CMUserUtil.getFullnameWithLoginName(
                            user.getLoginName(), 
                            userData.getFirstname(), 
                            userData.getSurname());
                    } catch (RemoteException e) {
                        logger.log(Level.WARNING, "Failed to get name of locker", e);
                    } catch (CreateException e) {
                        logger.log(Level.WARNING, "Failed to get name of locker", e);
                    } catch (CMException e) {
                        logger.log(Level.WARNING, "Failed to get name of locker", e);
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Children are discarded and a new list is started before anything can fail, so old buttons
     * never survive a rebuild. Errors reading the state or checking existence go to handleError
     * and leave the defaults null and false.
     */
    public void updateWorkflowActions(OrchidContext oc) 
        throws OrchidException {
        
        // Discard the previous buttons and then create new ones.
        discardAllChildren();
        buttons = new ArrayList();
        
        WorkflowState workflowState = null;
        
        try {
            workflowState = getWorkflowAwareContentPolicy().getWorkflowState();
        } catch (CMException cme) {
            handleError("Error in OWorkflowActionPolicyWidget.updateWorkflowActions()", cme, oc);
        }

        boolean everCommitted = false;
        
        try {
            // Looks up a versioned id made from the content id and version -8; the state label is
            // updated only when that content exists.
            everCommitted = 
                getContentSession().getPolicyCMServer().contentExists(
                    new VersionedContentId(getWorkflowAwareContentPolicy().getContentId(), -8));
        } catch (CMException e) {
            handleError("Error in OWorkflowActionPolicyWidget.updateWorkflowActions()", e, oc);
        }

        if (workflowState != null && everCommitted) {
            text = workflowState.getLabel();
        }
            
        // The label above is updated regardless; buttons are added only if the version was
        // committed when initSelf ran.
        if (!isCommitted) {
            return;
        }
        
        try {
            WorkflowAction[] workflowActions = getWorkflowAwareContentPolicy().getWorkflowActions();

            if(workflowActions != null) {
                for(int i=0; i<workflowActions.length; i++) {
        
                    WorkflowAction workflowAction = workflowActions[i];

                    // Action names are expected to be non-null, because equals is called on them.
                    String actionName = workflowAction.getName();
                
                    // we don't want so see the commit button
                    if(!actionName.equals("commit")) {

                        // if no label is set on the workflow action, the action
                        // name is used as label.
                        String actionLabel = workflowAction.getLabel();
                        if(actionLabel == null) {
                                actionLabel = actionName;
                        }
        
                        // The button is added to the tree and initialized first; its value, label
                        // and listener are set afterwards.
                        OSubmitButton button = 
                            new OSubmitButton();

                        // add it to the component tree and initialize it
                        addAndInitChild(oc, button);
            
                        // the value of the button is the action name
                        button.setValue(actionName);
            
                        // the labels of action buttons are internationalized.
                        button.setLabel(
                            LocaleUtil.format(actionLabel, oc.getMessageBundle()));
                    
                        // add something to do when this button is invoked!
                        button.addSubmitListener(new ActionButtonListener(button, workflowAction));
                        // localRender draws this list, so buttons appear in the order of the
                        // action array with "commit" left out.
                        buttons.add(button);
                    }
                }
            }
            
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }
    
    /**
     * Prints the localized label and a line break, then each button followed by a non-breaking
     * space. For example, two actions render as button, &nbsp;, button, &nbsp;.
     */
    public void localRender(OrchidContext oc) throws OrchidException,IOException {
        Device device = oc.getDevice();
        
        // Render the status
        if (text != null) {
            device.printLocalized(text);
            device.println("<br />");
        }
            
        // Render the buttons
        for(int i=0; i<buttons.size(); i++) {
            ((OButton)buttons.get(i)).render(oc);
            device.println("&nbsp;");
        }
    }

    /**
     * Binds one button to one action. Submitting runs that action through the outer widget, whose
     * rebuild discards this listener along with its button.
     */
    private class ActionButtonListener implements WidgetEventListener {
        OButton button;
        WorkflowAction action;

        public ActionButtonListener(OButton button, WorkflowAction action) {
            this.button = button;
            this.action = action;
        }

        public void processEvent(OrchidContext oc, OrchidEvent oe)
            throws OrchidException {
            doWorkflowAction(oc, action);
        }
    }
}
