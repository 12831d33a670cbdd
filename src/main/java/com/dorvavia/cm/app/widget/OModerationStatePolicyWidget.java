package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.util.ResourceBundle;

/**
 * Display and accept/reject a post or comment in moderation
 */

@PublicApi
public final class OModerationStatePolicyWidget extends OFieldPolicyWidget implements Editor, Viewer
{
    private OLabel stateLabel;
    private OSubmitButton acceptButton;
    private OSubmitButton rejectButton;
    private ResourceBundle messageBundle;

    /**
     * The current state. The default value is PUBLIC_PENDING; it is
     * initialized from the state of the content.
     */
    private ModerationState.State currentState = ModerationState.State.PUBLIC_PENDING;

    private ModerationState moderationState = new ModerationState();

    private boolean writeToContent = false;
    private boolean showInViewMode = false;

    /**
     * Sets whether to immediately write to the content,
     * committing it in the process, and to show the buttons
     * in view mode. When set to false, the user will have to
     * click on submit to propagate the change.
     * @param enable false or true (false is the default)
     */
    public void setEnableEditInViewMode(boolean enable)
    {
        // One flag drives both behaviours: with it on, the buttons show outside edit mode and each
        // click commits the content at once.
        writeToContent = enable;
        showInViewMode = enable;
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        stateLabel = new OLabel();
        acceptButton = new OSubmitButton();
        rejectButton = new OSubmitButton();
        
        // Must be set before setDefaultsFromState, because updateFromState formats the state label
        // with this bundle.
        messageBundle = oc.getMessageBundle();
        
        // Runs after the three widgets are created, because it sets the label text and the button
        // enablement. It must also run before initButtons, so that the buttons are enabled from
        // the state read from the content.
        setDefaultsFromState(oc);
        
        initButtons();

        addAndInitChild(oc, stateLabel);
        addAndInitChild(oc, acceptButton);
        addAndInitChild(oc, rejectButton);

    }

    private Policy getParentPolicy()
    {
        return getParentPolicyWidget().getPolicy();
    }

    /**
     * Stores the state on the content of the parent policy.
     */
    public void storeSelf()
        throws CMException
    {
        storeSelfOnContent(getParentPolicy().getContent()); 
    }
    
    /**
     * Store the state on the given content
     */
    private void storeSelfOnContent(Content content)
        throws CMException
    {
        moderationState.setState(content, currentState);
    }

    private void initButtons()
        throws OrchidException
    {
        String acceptLabel = LocaleUtil.format("cm.field.ModerationState.Accept", messageBundle);
        String rejectLabel = LocaleUtil.format("cm.field.ModerationState.Reject", messageBundle);
        acceptButton.setLabel(acceptLabel);
        rejectButton.setLabel(rejectLabel);
        
        rejectButton.addSubmitListener(new StateChangeEventListener(ModerationState.State.REJECTED));
        acceptButton.addSubmitListener(new StateChangeEventListener(ModerationState.State.ACCEPTED));
        
        // mode 2 is edit mode
        boolean isEditMode = (getContentSession() == null ? false : 2 == getContentSession().getMode());

        boolean writePermission = false;
        try {
            writePermission = userHasWritePermission();
        }
        catch (CMException e) {
            // Wrapped so that initSelf only throws OrchidException.
            throw new OrchidException(e.getMessage(), e);
        }
        
        // The buttons need write permission on the content in every mode. They also need either
        // edit mode or setEnableEditInViewMode(true).
        acceptButton.setVisible((showInViewMode || isEditMode) && writePermission );
        rejectButton.setVisible((showInViewMode || isEditMode) && writePermission);

        enableButtonsBasedOnState();
    }
    
    private boolean userHasWritePermission() 
        throws CMException
    {
        Policy parentPolicy = getParentPolicy();
        // Permission is checked on the unversioned id, not on the loaded version.
        ContentId contentId = parentPolicy.getContentId().getContentId();
        PolicyCMServer cmServer = parentPolicy.getCMServer();
        String permissionString = PermissionFactory.create("WRITE", contentId);
        return cmServer.checkPermission(contentId, permissionString, true);
    }
        
    /**
     * The button for the state already held is disabled. In PUBLIC_PENDING, which is the default,
     * both buttons are enabled.
     */
    private void enableButtonsBasedOnState()
    {
        acceptButton.setEnabled(currentState != ModerationState.State.ACCEPTED);
        rejectButton.setEnabled(currentState != ModerationState.State.REJECTED);
    }

    /**
     * Initialize the widget from the persisted version. 
     *
     */
    private void setDefaultsFromState(OrchidContext oc) throws OrchidException
    {
        try {
            updateFromState(moderationState.getState(getParentPolicy().getContent()));
            
            enableButtonsBasedOnState();
        }
        catch (ConcurrentCommentModificationException ccme) {
            addConcurrentModificationMessage(oc);            
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * Sets the label and the currentState from the given new state
     */
    private void updateFromState(ModerationState.State newState)
        throws CMException
    {
        currentState = newState;
        String stateLabelText = LocaleUtil.format("cm.field.ModerationState." + currentState.toString(), messageBundle);
        // The trailing line break is added only when the buttons are not shown in view mode.
        if (showInViewMode) {
            stateLabel.setText(stateLabelText);
        } else {
            stateLabel.setText(stateLabelText + "<br />");
        }
    }

    // User changed state. Update from new state and try to write to content.
    private void setFromState(ModerationState.State newState) throws CMException
    {
        // The field and the label change before the write is tried. If the write throws, they keep
        // the new state and the button enablement below is skipped.
        updateFromState(newState);
        
        tryWriteToContent();
        
        enableButtonsBasedOnState();
    }

    /**
     * Potentially write the state to the content, failing if the version
     * in the policy is not identical to the default version.
     */
    private void tryWriteToContent() throws CMException
    {
        if (writeToContent) {
            PolicyCMServer cmServer = getParentPolicy().getCMServer();
            VersionedContentId cid = getParentPolicy().getContentId();
            // The symbolic id resolves to the current default version. If another version has been
            // committed since this policy was loaded, the ids differ and the write is refused.
            VersionedContentId defaultVersionId = cmServer.translateSymbolicContentId(cid.getContentId());
            if (!cid.equals(defaultVersionId)) {
                throw new ConcurrentCommentModificationException("Cannot update content. Content has beed modified.");
            }

            // A new version is created from the loaded one, locked, given the state, committed and
            // then unlocked, in that order.
            Content newContent = cmServer.createContentVersion(cid).getContent();
            newContent.lock();
            try {
                storeSelfOnContent(newContent);
                newContent.commit();
            } finally {
                newContent.unlock();
            }
        }
    }

    /**
     * Changes the state when the accept or reject button is submitted
     */
    private class StateChangeEventListener implements WidgetEventListener
    {
        private ModerationState.State defaultState;

        public StateChangeEventListener(ModerationState.State defaultState)
        {
            this.defaultState = defaultState;
        }

        public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
        {
            try {
                setFromState(defaultState);
            } catch (ConcurrentCommentModificationException ccme) {
                addConcurrentModificationMessage(oc);
            } catch (CMException cme) {
                throw new OrchidException(cme);
            }
        }
    } 

    private void addConcurrentModificationMessage(OrchidContext oc)
    {
        String message = LocaleUtil.format("cm.moderation.concurrentModificationError", oc.getMessageBundle());
        MessageUtil.addErrorMessage(oc, message);
    }

    @SuppressWarnings("serial")
    private class ConcurrentCommentModificationException extends CMException
    {
        public ConcurrentCommentModificationException(String message)
        {
            super(message);
        }
    }

}
