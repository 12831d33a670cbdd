/*
 * Hosts one in-context editing session nested inside a parent content session, with its own state
 * machine, view state and child policy widgets. initSelf creates or reuses a ContentSessionImpl,
 * registers its ViewState as a sub view state of the parent's, and adds toolbar, icon, content
 * link and lock info children as the policy parameters ask. Each round, updateState copies the
 * finished flag from the view state, rebuilds the child policy widgets when the mode or top policy
 * changed, and drains the queued commands. On finish it unregisters the session and may drop the
 * list entry. updateSelf refreshes views, messages, name and lock info, localRender writes the
 * surrounding markup, and postRender resets the per-request validation flags.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachine;
import com.dorvavia.cm.app.impl.state.StateMachineFactory;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/** 
 * This is the root widget for every in-context editing state machine. 
 */
@PublicApi
public class OContextTopPolicyWidget
    extends OComplexPolicyWidget implements Editor, Viewer, View, ContentListEntryWidget {

    private ContentSessionImpl parentSession;
    /**
     * Mode last read from the content session; 0 means none is known yet. updateState compares it
     * with the session's current mode to detect a switch, and a parent mode of 2 selects the
     * editor entry widget class.
     */
    private int currentMode = 0;
    /**
     * Copied from the view state in updateState. When true, localRender writes only the entry
     * widget and renderFields writes nothing.
     */
    private boolean isFinished;
    private OContextToolbarPolicyWidget toolbar;
    private OContentIcon icon;
    private OLockInfo lockInfo;
    private String contentName;
    private OContentIdLink contentLink;
    private ContentListEntryContainer contentListEntryContainer;
    private ContentListEntryWidget contentListEntryWidget;
    /**
     * Stays -1 until setIndex is called. It is passed to the entry widget and used as the position
     * to remove in removeFromContentListAfterCancel.
     */
    private int index = -1;
    private StateMachine stateMachine;
    /**
     * Cleared through setValidateAndStore for a single request; postRender sets it back to true,
     * together with reportValidationErrors.
     */
    private boolean validateAndStore = true;
    private boolean reportValidationErrors = true;
    /**
     * Failing result from validate, kept so that later validate calls in the same request return
     * it again; postRender clears it.
     */
    private PrepareResult validationError;
    private OContextContentViewWidget activeContextContentViewWidget;
    private boolean shouldAllowEdit;
	/**
	 * Both layout flags come from policy parameters that default to true and select the
	 * fieldset/div and table/div markup in localRender.
	 */
	private boolean renderFieldSet;
	private boolean renderAsTable;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException 
    {
        initContextHandling(oc);
    }
    
    private void initContextHandling(OrchidContext oc) {        
        try {
            // The entry widget is built first and only when a content list container was injected.
            // parentSession must already be set, because initContentSession dereferences it; any
            // failure here is only logged, which leaves the remaining children uncreated.
            initContentListEntryWidget(oc, parentSession);
            
            // The default state machine has to exist before initContentSession, because the
            // ViewState constructor takes it.
            if (stateMachine == null) {
                // Create a default state machine if not set
                setStateMachine(StateMachineFactory.getViewAndEditStateMachine());
            }
            
            // Create a new content session unless one has already been set
            ContentSessionImpl contentSession = (ContentSessionImpl) getContentSession();
            if (contentSession == null) {
                contentSession = initContentSession(oc);
            }
            // Taking the mode from the session means the first updateState comparison sees no
            // change and does not rebuild the children needlessly.
            currentMode = contentSession.getMode();
            
            // Defaults: toolbar, field set, table and icon are on, the content link is off.
            boolean showToolbar = PolicyUtil.getParameterAsBoolean("showToolbar", true, getPolicy());
            renderFieldSet = PolicyUtil.getParameterAsBoolean("renderFieldSet", true, getPolicy());
            renderAsTable = PolicyUtil.getParameterAsBoolean("renderAsTable", true, getPolicy());
            boolean renderContentLink = PolicyUtil.getParameterAsBoolean("renderContentLink", false, getPolicy());
            boolean renderIcon = PolicyUtil.getParameterAsBoolean("renderIcon", true, getPolicy());
            
            if (showToolbar) {
                toolbar = new OContextToolbarPolicyWidget();
                toolbar.setTopPolicyWidget(this);
                toolbar.setContentSession(contentSession); 
                toolbar.setPolicy(getPolicy());
                addAndInitChild(oc, toolbar);                
            }
            
            if (renderIcon) {
	            icon = new OContentIcon();
	            addAndInitChild(oc, icon);
	            icon.setStylesheetClass("icon");
            }
            
            if (renderContentLink) {
                contentLink = new OContentIdLink();
                addAndInitChild(oc, contentLink);
                contentLink.setContentId(getPolicy().getContentId().getContentId());
            }
            
            // Lock info is created whatever the parameters say, so updateSelf and localRender use
            // it without null checks.
            lockInfo = new OLockInfo();
            addAndInitChild(oc, lockInfo);
            lockInfo.setStylesheetClass("icon");
            
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Exception while updating state", e);
        }
    }

    /**
     * Replaces any earlier entry widget, so repeated calls leave exactly one. The class name comes
     * from the editor parameter when the parent session is in mode 2 and from the viewer parameter
     * otherwise. A missing parameter or a failed reflective instantiation (logged without the
     * exception) falls back to OStandardContentListEntryPolicyWidget, because the old widget was
     * already nulled.
     */
    void initContentListEntryWidget(OrchidContext oc, ContentSessionImpl parentSession) throws OrchidException {
        if (contentListEntryContainer != null) {
            // Remove any previously created entry widget
        	releaseOldEntryWidget();
           
            String contentListEntryWidgetClass;
            if (parentSession.getMode() == 2) {
                contentListEntryWidgetClass = PolicyUtil.getParameter("editorContentListEntryWidget", getPolicy());
            } else {
                contentListEntryWidgetClass = PolicyUtil.getParameter("viewerContentListEntryWidget", getPolicy());
            }
            
            if (contentListEntryWidgetClass != null) {
                try {
                    contentListEntryWidget = (ContentListEntryWidget)
                        Class.forName(contentListEntryWidgetClass).newInstance();
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "initContextHandling", "Could not instantiate contentListEntryWidget for " + contentListEntryWidgetClass);                	
                }
            }
            
            if (contentListEntryWidget == null) {
                contentListEntryWidget = new OStandardContentListEntryPolicyWidget();
            }
            
            // Inject information into the new instance
            contentListEntryWidget.setContentListEntryContainer(contentListEntryContainer);
            // Passes the current index, which may still be -1; setIndex later forwards updates to
            // this widget.
            contentListEntryWidget.setIndex(getIndex());
            contentListEntryWidget.setPolicy(getPolicy());
            ((OPolicyWidget)contentListEntryWidget).setContentSession(getContentSession());
            
            addAndInitChild(oc, contentListEntryWidget);
        }
    }
    
    private void releaseOldEntryWidget() {
        if (contentListEntryWidget != null) {
            discardChild(contentListEntryWidget);
            contentListEntryWidget = null;
        }
    }
    
    /**
     * Builds a ViewState around this widget's state machine and the parent's CM and user servers,
     * and registers it under the parent view state keyed by this policy. The new session takes
     * currentMode only when it is positive, for example a 2 given through setMode before init;
     * otherwise it keeps its own default. The session is also added to its manager, and
     * unregisterViewState undoes both registrations.
     */
    private ContentSessionImpl initContentSession(OrchidContext oc) throws CMException {

        ViewState viewState = new ViewState(
                stateMachine,
                parentSession.getPolicyCMServer(),
                parentSession.getUserServer());
        viewState.setView(this);
        viewState.setLocale(oc.getLocale());
        viewState.setMessageBundle(oc.getMessageBundle());
        parentSession.getViewState().addSubViewState(getPolicy(), viewState); 
 
        ContentSessionImpl contentSession = new ContentSessionImpl(viewState);            
        if (currentMode > 0) {
            contentSession.setMode(currentMode);
        }
        contentSession.setContextName(parentSession.getContextName());
        setContentSession(contentSession);
        contentSession.setTopPolicy(getPolicy());
        contentSession.setTopWidget(this);
        contentSession.setContentId(getPolicy().getContentId());
        contentSession.getManager().addContentSession(contentSession);
        return contentSession;
    }
    
    public void setValidateAndStore(boolean validateAndStore) {
        this.validateAndStore = validateAndStore;
    }
    
    public void setReportValidationErrors(boolean reportValidationErrors) {
        this.reportValidationErrors = reportValidationErrors;
    }
    
    @Override
    public void store() throws CMException {
        // With validateAndStore off, nothing below this widget is stored.
        if (validateAndStore) {
            super.store();
        }
    }

    /**
     * Note: When reportValidationErrors is true, we don't report each error to the GUI here, 
     * it's done afterwards when the error result is passed on in {@link #handleValidationResult(PrepareResult)}.
     */    
    @Override
    public PrepareResult validate() throws CMException {
	    if (validateAndStore) {
	    	// Only a result flagged as an error or a tree error is remembered; a clean result
	    	// falls through to the empty PrepareResult(null).
	    	PrepareResult pr = super.validate();
	    	
	        if (pr != null && (pr.isError() || pr.isTreeError())) {
                validationError = pr;
	            return validationError;
	        }
	    }
	    
	    // Reached also when validation is switched off, so an error recorded earlier in the same
	    // request still blocks.
	    if (validationError != null) {
	        return validationError;
	    }
	    
	    // No validation errors (or deactivated)
	    return new PrepareResult(null);
	}
    
    protected OContextToolbarPolicyWidget getToolbarWidget() {
        return toolbar;
    }
    
    protected ContentListEntryWidget getContentListEntryWidget() {
        return contentListEntryWidget;
    }
    
    /**
     * Reverses the manager and parent view state registrations made in initContentSession.
     */
    private void unregisterViewState() {
        ContentSessionImpl contentSession = (ContentSessionImpl) getContentSession();
        contentSession.getManager().removeContentSession(contentSession);
        parentSession.getViewState().removeSubViewState(getPolicy());
    }
    
    @Override
    public void updateSelf(OrchidContext oc) {
        try {            
            ViewState viewState = getViewState();
            // Views are refreshed only while the session is still running.
            if (viewState != null && !viewState.isFinished()) {
                getViewState().updateViews(oc);
            }
            updateMessages(oc);    
            
            Content content = getPolicy().getContent();
            contentName = content.getName();
            if (contentLink != null) {
                // When the content has no name (null or ""), the link falls back to the content id
                // string.
                if (contentName == null || contentName.length() == 0) {
                    contentLink.setLabel(getPolicy().getContentId().getContentIdString());
                } else {
                    contentLink.setLabel(contentName);
                }
            }

            if (icon != null) {
				icon.initContent(getPolicy(), getContentSession().getPolicyCMServer());
            }
            
            // Lock info is read from the content on every update, so lock changes show up on the
            // next render.
            lockInfo.setLockInfo(content.getLockInfo());

            super.updateSelf(oc);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "updateSelf", "Exception caught in updateSelf", e);
        }
    }
    
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        // The div wrapper is opened before the entry widget, while the table variant starts after
        // it. With both flags at their default of true, the output is table, tr, index cell, info
        // cell, contentincontext cell, fieldset with a legend holding icon, lock and name, the
        // fields, /fieldset, a toolsincontext cell with the toolbar, a common cell and /table.
        if (!isFinished && !renderAsTable) {
        	oc.getDevice().println("<div class='entry incontext'>");
        }
        
        if (contentListEntryWidget != null) {
            contentListEntryWidget.render(oc);
        }
        
        if (!isFinished) {
        	Device device = oc.getDevice();
        	
        	if (renderAsTable) {
        		device.println("<table class='entry incontext'>");
        		device.println("<tr><td class='index'>");
        		device.println("</td><td class='info'></td><td class='contentincontext'>");
        	}
        	
        	if (renderFieldSet) {
        		device.println("<fieldset class='topofcontext'><legend>");
        	}
        	else {
        		device.println("<div class='topofcontext'>");
        	}

            if (icon != null) {
            	icon.render(oc);
            }
        	lockInfo.render(oc);
            if (contentLink == null) {
            	// The content name is escaped because it is written as raw markup; a null name
            	// prints an empty line.
            	device.println((contentName != null) ? escapeHtml(contentName) : "");
            }
            else {
            	contentLink.render(oc);
            }

        	if (renderFieldSet) {
        		device.println("</legend>");
        	}
        	else {
        		device.println("</div>");
        		device.println("<div class='contentcontext'>");
        	}
        	
        	renderFields(oc);
        	
            if (renderFieldSet) {
    			device.println("</fieldset>");
    		}
        	
            if (renderAsTable) {
        		device.println("</td><td class='toolsincontext'>");
        	}
            else {
        		device.println("</div>");
        		device.println("<div class='toolsincontext'>");        		
            }
            
            if (toolbar != null) {
            	toolbar.render(oc);
            }
            
            if (renderAsTable) {
        		device.println("</td><td class='common'></td></tr>");
        		device.println("</table>");
            }
            else {
            	device.println("</div>");
        		device.println("</div>");
            }
        }
    }
    
    /**
     * Replaces the five markup characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The
     * text must be non-null.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    public void postRender(OrchidContext oc) {
        // Resets the flags so that turning off validation or error reporting, and any recorded
        // error, lasts for one render cycle only.
        validateAndStore = true;
        validationError = null;
        reportValidationErrors = true;
    }

    public void renderFields(OrchidContext oc) throws OrchidException, IOException {
        // Children render in the order getChildPolicyWidgets returns them.
        if (!isFinished) {
            Iterator<?> iter = getChildPolicyWidgets();
            while (iter.hasNext()) {
                OWidget child = (OWidget) iter.next();
                child.render(oc);
            }
        }
    }
    
    public ContentSession getParentSession() {
        return parentSession;
    }
    
    void setParentSession(ContentSessionImpl parentSession) {
        this.parentSession = parentSession;
    }
    
    void setActiveContextContentView(OContextContentViewWidget activeContextContentViewWidget) {
        this.activeContextContentViewWidget = activeContextContentViewWidget;
    }
    
    OContextContentViewWidget getActiveContentContextView() {
        return activeContextContentViewWidget;
    }
    
    public StateMachine getStateMachine() {
        return stateMachine;
    }
    
    public void setStateMachine(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }
    
    public int getMode() {
        return currentMode;
    }

    public void setMode(int mode) {
        this.currentMode = mode;
    }
    
    public boolean isFinished() {
        return isFinished;
    }
    
    public void handleValidationResult(PrepareResult prepareResult) {
        // Walks the result tree depth first. Only nodes flagged isError are reported, with the
        // exception when one is attached, but the children are visited even under a node that is
        // not an error. With reporting off, nothing is visited at all.
        if (reportValidationErrors) {
            String niceMessage = prepareResult.getValidationMessage(getViewState().getMessageBundle());
            Exception exception = prepareResult.getException();
            if (prepareResult.isError()) {
    	        if (exception != null) { 
    	            getViewState().getErrorUtil().reportError(exception, niceMessage);
    	        }
    	        else {
    	            getViewState().getErrorUtil().reportError(niceMessage);
    	        }
            }
            List<?> children = prepareResult.getChildResults();
    	    for (int i = 0; i < children.size(); i++) {
    	        handleValidationResult((PrepareResult) children.get(i));
    	    }
        }
    }
    
    /**
     * Moves the queued info and error messages from the view state into the Orchid context and
     * then clears them, so each message is shown once.
     */
    private void updateMessages(OrchidContext oc) {
        ViewState viewState = getViewState();
        if (viewState != null) {
            List<?> infoMessages = viewState.getInfoMessages();
            for (int i = 0; infoMessages != null && i < infoMessages.size(); i++) {
                MessageUtil.addInfoMessage(oc, (String) infoMessages.get(i));
            }
            String[] errorMessages = viewState.getErrorUtil().getErrorMessages();
            for (int i = 0; errorMessages != null && i < errorMessages.length; i++) {
                MessageUtil.addErrorMessage(oc, errorMessages[i]);
            }
            viewState.clearMessages();
        }
    }
    
    @Override
    public void updateState(OrchidContext oc) {
        try {
            ViewState viewState = getViewState();
            if (viewState != null) {                
                // Once finished, the flag makes localRender and renderFields skip all field
                // output.
                isFinished = viewState.isFinished();
                
                ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);

                // A refresh is needed when the session mode differs from the last one seen, or
                // when the session's top policy is a different object. For example, currentMode 1
                // with a session now in mode 2 discards the children and rebuilds them.
                boolean doRefresh = currentMode != getContentSession().getMode() || getPolicy() != contentSession.getTopPolicy();
    
                setPolicy(contentSession.getTopPolicy());

                // On finish the children are discarded and not rebuilt.
                if (doRefresh || isFinished) {
                    discardChildPolicyWidgets(oc);
                    if (!isFinished) {
                        initChildPolicyWidgets(oc);
                    }
                }
 
                // The parent view state is read here, before unregistering, and is used by the
                // command loop and by the list removal below.
                ViewState parentViewState = viewState.getParentViewState();
                if (isFinished) {
                    unregisterViewState();
                } 
             
                // Drains the whole queue. Only "editmain" has an effect: it sends an "edit" event
                // for the parent session's main content id to the parent view state, and every
                // other command is dropped.
                while(viewState.getNofCommands() > 0) {
                    ActionData cmd = viewState.getNextCommand();
                    if ("editmain".equals(cmd.getAction())) {
                        ContentSession topContentSession =
                            ContentSessionUtil.getContentSession(parentViewState);

                        EventData eventData =  
                            EventDataUtil.createContentEventData("edit", topContentSession.getMainContentId(), true);

                        parentViewState.executeActionAndUpdateViews(oc, (ActionData) eventData);
                    }
                }

                // Resyncing the mode after the commands keeps the next round from seeing a stale
                // change.
                if (getContentSession() != null) {
                    currentMode = getContentSession().getMode();
                }
                
            	if (isFinished) {
                    updateMessages(oc);

                    // Messages are flushed before the possible list removal.
                    removeFromContentListAfterCancel(parentViewState);
            	}
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "updateState", "Exception when updating state from state machine", e);
        }
    }

    /**
     * Removes this widget's entry at index only when all four hold: the content version is not
     * committed, a list container was injected, the parent content is writable for the current
     * caller, and the parent view state is not finished. An uncommitted new entry in an editable
     * parent therefore disappears when its session ends.
     */
    private void removeFromContentListAfterCancel(ViewState parentViewState)
    throws CMException {
        Policy parentContentPolicy = ContentSessionUtil.getContentSession(parentViewState).getTopPolicy();
        boolean isNotCommitted = !getPolicy().getContent().getVersionInfo().isCommitted();
        boolean hasContentList = contentListEntryContainer != null;
        boolean parentContentIsWritable = LockUtil.isWritableForCaller(parentContentPolicy.getContent(), parentContentPolicy.getCMServer().getCurrentCaller());
        boolean parentViewStateIsFinished = parentViewState.isFinished();
        
        if (isNotCommitted && hasContentList && parentContentIsWritable && !parentViewStateIsFinished) {            	
            contentListEntryContainer.removeEntry(index);
        }
    }
    
    public void setViewState(ViewState viewState) {
        // Intentionally empty, the view state is taken from the content session
    }
    
    public ViewState getViewState() {
        ContentSessionImpl contentSession = (ContentSessionImpl) getContentSession();
        if (contentSession != null) {
            return contentSession.getViewState();
        }
        // Only if contentSession == null
        return null;
    }
    
    public ActionDefinition getAbortAction() {
        return null;
    }

    @Override
    public void setContentListEntryContainer(ContentListEntryContainer entryContainer) {
        this.contentListEntryContainer = entryContainer;
    }

    /**
     * Forwarding the index keeps the entry widget and the position used for removal in step.
     */
    @Override
    public void setIndex(int index) {
        this.index = index;
        if (contentListEntryWidget != null) {
            contentListEntryWidget.setIndex(index);
        }
    }
    
    @Override
    public int getIndex() {
        return index;
    }

    void setShouldAllowEdit(boolean b) {
        this.shouldAllowEdit = b;
    }

    /**
     * Only stores and returns the flag; nothing in this class reads it.
     */
    boolean shouldAllowEdit() {
        return shouldAllowEdit;
    }
}
