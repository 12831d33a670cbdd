/*
 * Builds and refreshes the editing view for one content session. The view has a header with a
 * crumb trail, content id info, state icons, lock info, a copy button and an action toolbar,
 * followed by the policy widget area. initSelf creates the child widgets. Each updateState then
 * drains the queued view commands, forwarding non-view commands to the flow as CMEvents, and
 * either closes the view or rebuilds the toolbar, keyboard shortcuts, autosave widget and shown
 * policy widget. updateSelf and localRender then emit scripts and markup from that state.
 * Shortcuts are kept one per KindOfAction, and the highest non-negative priority wins.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ContentSessionManagerImpl;
import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.model.ParentDefinedHierarchyModel;
import com.dorvavia.cm.app.model.SecurityHierarchyModel;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.AutoSavable;
import com.dorvavia.cm.app.orchid.widget.ContentStateRenderHelper;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.policy.impl.PreviewControlPolicy;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.OAutoSaveWidget;
import com.dorvavia.cm.app.widget.OPageMenuLayoutWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OToolBar;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSplitSubmitLink;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OKeyboardShortcuts;
import com.dorvavia.orchid.widget.impl.OScrollPosition;
import com.dorvavia.orchid.widget.impl.SubmitJSFactory;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements JSWidget so the client builds a JSContentViewWidget seeded with the main content id.
 * Implements AutoSavable so autoSave requests reach the autosave child widget when autosave is
 * enabled.
 */
public class OContentViewWidget extends OContentViewBase
	implements JSWidget, AutoSavable
{
    static String CLASS = OContentViewWidget.class.getName();
    static Logger logger = Logger.getLogger(CLASS);
    
    private OToolBar topToolbar;
    private OToolBar customToolBar;
    private OContentCrumbTrail crumbTrail;
    private OLockInfo lockInformation;
    private JSButton copyButton;

    /**
     * Queue for run-once scripts such as updatePreview, resetScrollPos and setActiveContentId. It
     * is rendered last in localRender and handed to each preview listener so preview submits can
     * add scripts too.
     */
    OJavaScript localScript;

    private OContentIdInfo contentIdInfo;

    /**
     * Hosts the policy widget shown in the editor area; updateState swaps the session's current
     * top widget, or a widget named by "widgetPath", into it.
     */
    private OPolicyWidgetHolder policyWidgetHolder;
    /**
     * Set by setPolicyWidgetHolder so the next updateState calls init on the new holder. It is
     * cleared only after init succeeds, so a failed init is tried again on the following update.
     */
    private boolean newPolicyWidgetHolder = false;

    /**
     * Deferred script whose content is replaced on every updateSelf with the generated JS widget
     * init script.
     */
    private OJavaScript initJSWidget;

    private List<ContentInfoBuilder> contentInfoBuilderList =
        new ArrayList<ContentInfoBuilder>();

    private OScrollPosition scrollPosition;

    private OKeyboardShortcuts keyboardShortcutsWidget;
    /**
     * One shortcut per KindOfAction, cleared and refilled on every updateState.
     * addKeyboardShortcut decides which action of a kind keeps the entry.
     */
    private HashMap<KindOfAction, ShortcutActionWithPriority> keyboardShortcuts = new HashMap<KindOfAction, ShortcutActionWithPriority>();

	private OAutoSaveWidget autoSaveWidget;
	
	/**
	 * Read once in initSelf from the top policy's "enableAutosave" parameter, default false. It
	 * gates every autosave step in updateState, localRender and autoSave.
	 */
	private boolean _isAutoSaveEnabled;

    /**
     * Shortcut that also carries a priority, which addKeyboardShortcut compares when two actions
     * of the same kind compete for one key.
     */
    private static class ShortcutActionWithPriority extends ShortcutForAction
    {
        private final int priority;

        public ShortcutActionWithPriority(
            KindOfAction action, int priority, EventData actionEventData,
            OWidget widget, OKeyboardShortcuts keyboardShortcutsWidget,
            OrchidContext oc)
            throws OrchidException
        {
            super(action, actionEventData, widget, keyboardShortcutsWidget, oc);
            this.priority = priority;
        }

        public ShortcutActionWithPriority(
            KindOfAction action, int actionPriority, String jsFunction,
            OWidget widget, OKeyboardShortcuts keyboardShortcutsWidget,
            OrchidContext oc)
            throws OrchidException
        {
            super(action, jsFunction, widget, keyboardShortcutsWidget, oc);
            this.priority = actionPriority;
        }

        public int getPriority() {
            return priority;
        }
    }

    
	public OContentViewWidget(ViewState viewState)
	{
        super(viewState);
    }

	/**
	 * Creates the child widgets once and registers the content session with the UI context.
	 * Toolbar buttons, trail content and the copy action are filled in later by updateState. The
	 * content session and its top policy must already be available, because the autosave flag is
	 * read from that policy here.
	 */
	public void initSelf(OrchidContext oc)
		throws OrchidException
	{
		ContentSessionImpl contentSession =
			(ContentSessionImpl)getContentSession();

		keyboardShortcutsWidget = new OKeyboardShortcuts();
		addAndInitChild(oc, keyboardShortcutsWidget);

		// The copy button gets no click action here; updateState sets it from the encoded resource
		// data of the top policy.
		copyButton = JSWidgetUtil.createCopyButton(oc, "cm.label.CopyContentReference");
        copyButton.setFieldWidget(this);
        addAndInitChild(oc, copyButton);

		// Paired with releaseSelf, which unregisters the same session.
		UIContextUtil.getUIContext(this).
            registerContentSession(contentSession);

        topToolbar = new OToolBar();

		addAndInitChild(oc, topToolbar);
        
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(oc);

        // Initial model only: updateState replaces it on every run with a parent-defined or
        // security hierarchy model.
        HierarchyModel hierarchyModel = systemConfig.createDefaultHierarchyModel();
        hierarchyModel.init();
        
        crumbTrail = new OContentCrumbTrail(
            systemConfig.getMaxNumberOfTrailLevels(),
            systemConfig.getMaxTrailEntryLength());
        crumbTrail.setHierarchyModel(hierarchyModel);
        
        addAndInitChild(oc, crumbTrail);

        customToolBar = new OToolBar();

		addAndInitChild(oc, customToolBar);
        
        lockInformation = new OLockInfo();

        addAndInitChild(oc, lockInformation);

        contentIdInfo = new OContentIdInfo();

		addAndInitChild(oc, contentIdInfo);

        localScript = new OJavaScript();
        addAndInitChild(oc, localScript);

		// handleFlowEvent returns false after handling an "unlock" action and true for any other
		// action.
		addFlowEventListener(new FlowEventListener() {
                public boolean processEvent(OrchidContext oc, OrchidEvent e)
				{
					return (handleFlowEvent(e));
				}});

		// Keeps a holder supplied earlier through setPolicyWidgetHolder; only when none was set is
		// a default holder added.
		if (policyWidgetHolder == null)
		{
			policyWidgetHolder = new ODefaultPolicyWidgetHolder();
			addChild(policyWidgetHolder);
		}

        initJSWidget = new OJavaScript();
        // Deferred so the init script runs after the widget markup it targets is on the page.
        initJSWidget.setIsDeferred(true);
        addAndInitChild(oc, initJSWidget);

        contentInfoBuilderList.add(new DefaultContentInfoBuilder());
        contentInfoBuilderList.add(new ResourceInfoBuilder());
        contentInfoBuilderList.add(new LocalizationInfoBuilder("language"));

        // Tracks scrolling of the element whose id comes from getEditorAreaId, the same id given
        // to the paneBox div in localRender.
        scrollPosition = new OScrollPosition(getEditorAreaId());
        addAndInitChild(oc, scrollPosition);

		// Autosave stays off unless the top policy sets "enableAutosave" to true.
		_isAutoSaveEnabled = PolicyUtil.getParameterAsBoolean("enableAutosave", false, getContentSession().getTopPolicy());
	}

	/**
	 * Unregisters the content session that initSelf registered with the UI context.
	 */
	public void releaseSelf()
	{
		UIContextUtil.getUIContext(this).
            unregisterContentSession((ContentSessionImpl)getContentSession());
	}

	/**
	 * Runs once per request cycle and does nothing until the widget is initialized. Each queued
	 * command is handled as a view command or forwarded to the flow. A finished view is then
	 * closed, either through the flow or by removing the pane, and the method returns early.
	 * Otherwise it refreshes the crumb trail, id info, copy button, policy widget, autosave
	 * widget, toolbar, shortcuts and lock info, and finally activates a requested page. Failures
	 * in each part are logged or reported so the remaining parts still update.
	 */
	public void updateState(OrchidContext oc)
	{
        logger.entering(CLASS, "updateState");
        
        try {
            if (!isInitialized()) {
                return;
            }

            ContentSessionImpl contentSession = (ContentSessionImpl)getContentSession();

            // May be null; the finished-view handling below then does nothing.
            VersionedContentId id = contentSession.getMainContentId();

            boolean significantVersion = contentSession.isSignificantVersion();
            
            ViewState viewState = getViewState();

            boolean flowEventAdded = false;
            
            // Read all the actions that has happened since the last time the method was called and handle
            // actions that should be re-sent to the flow
            while (viewState.getNofCommands() > 0) {
                ActionData cmd = viewState.getNextCommand();

                // The four view commands handled here each end with continue; any other action
                // falls through to be forwarded.
                if ("PREVIEW_UPDATE".equals(cmd.getAction())) {
                    ContentId aid = ActionDataUtil.getContentId(cmd);

                    logger.logp(Level.FINER, CLASS, "updateState", getTitle() + " " + getViewId() + " Preview current " + aid);
                
                    previewUpdate();
                    continue;
                }

                if ("NEW_STATE_TRANSITION".equals(cmd.getAction())) {
                    logger.logp(Level.FINER, CLASS, "updateState", getTitle() + " " + getViewId() + " New state");
                
                    resetScrollBars();

                    continue;
                }
                    
                if("UPDATE_ALL".equals(cmd.getAction())) {
                    logger.logp(Level.FINER, CLASS, "updateState", getTitle() + " " + getViewId() + " Updating all");

                    updateAll();

                    continue;
                }
                      
                if ("DISPLAY_INFO_MESSAGE".equals(cmd.getAction())) {
                    logger.logp(Level.FINER, CLASS, "updateState", getTitle() + " " + getViewId() + " Displaying info message");
                
                    String infoMessage = ActionDataUtil.getMessage(cmd);

                    if (infoMessage != null) {
                        MessageUtil.addInfoMessage(oc, infoMessage);
                    }

                    continue;
                }

                // Command is not a view command, re-send it to the flow

                logger.logp(Level.FINER, CLASS, "updateState", getTitle() + " " + getViewId() + " Got command " + cmd.getAction());

                // The event carries the command's data tagged with this view's id, so the flow can
                // tie it back to this view.
                CMEvent event = new CMEvent(this);

                EventData ed = EventDataUtil.createEventData(cmd);
                EventDataUtil.setViewId(ed, getViewId());

                event.setData(ed);

                oc.addFlowEvent(event);

                flowEventAdded = true;
            }
    
            // A finished view is closed only once its queue is drained, so forwarded commands are
            // already queued before closing.
            if (id != null && viewState.isFinished()) {
                if (flowEventAdded) {
                    // Commands have been sent to the flow, so let the flow
                    // close the view instead of removing the pane here.

                    CMEvent event = new CMEvent(this);

                    EventData edCancel = 
                        EventDataUtil.createContentEventData("closeView", id, null);
                    EventDataUtil.setViewId(edCancel, getViewId());

                    event.setData(edCancel);

                    oc.addFlowEvent(event);
                    
                    return;
                } else {
                    // Otherwise, if no close event has been sent to flow,
                    // remove the pane here.
                    try {
                        getViewPane().removePane(oc);
                        return;
                    } catch (OrchidException e) {
                        logger.logp(Level.SEVERE, CLASS, "updateState", "Could not remove pane", e);
                    }
                }
            }
            
            // Initializes a holder installed through setPolicyWidgetHolder since the last update.
            if (newPolicyWidgetHolder) {
                try {
                    policyWidgetHolder.init(oc);
                    newPolicyWidgetHolder = false;       
                } catch (OrchidException e) {
                    logger.logp(Level.SEVERE, CLASS, "updateState",
                          "Could not init policy widget holder", e);
                }
            }

            // A session value "insertParent" takes precedence and keeps the parent-defined model.
            // Without it the trail starts at the top content's security parent and uses the
            // security hierarchy model.
            ContentId insertParent = ContentSessionUtil.getValueAsContentId("insertParent",
                                                                            contentSession);

            crumbTrail.setHierarchyModel(new ParentDefinedHierarchyModel());
            
            if (insertParent == null && contentSession.getTopPolicy() != null) {
                insertParent = 
                    contentSession.getTopPolicy().getContent().getSecurityParentId();
                
                crumbTrail.setHierarchyModel(new SecurityHierarchyModel());                
            }
                
            // With no parent found, the trail keeps its previous content.
            if (insertParent != null) {
                try {
                    crumbTrail.setTrailContent(insertParent, null, oc);
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "updateState", "Could not set crumb trail", e);
                }
            }

            // Update status text widgets
            
            contentIdInfo.setContentId(id);
            contentIdInfo.setSignificantVersion(significantVersion);
            contentIdInfo.setStateName(getViewState().getCurrentState().getName());
            contentIdInfo.setShouldRenderPrefix(false);
            
            Policy topPolicy = contentSession.getTopPolicy();
            
            try
            {
                // On success the click copies the encoded clip. On failure the button is hidden
                // and onClick cleared, so onlyShowCopyButtonIfContentIsCommited will not show it
                // again.
                String clip = JSClipEncoder.getDefaultEncoder().
                    encodeClip(UIUtil.getResourceData(oc, topPolicy));

                copyButton.setOnClick("JSClipboard.copyEncodedClip(\"" + clip + "\")");
            }
            catch (CMException e)
            {
                viewState.getErrorUtil().reportError(e, "Could not set up copy button");
                copyButton.setVisible(false);
                copyButton.setOnClick(null);
            }
            
            OPolicyWidget topWidget =
                (OPolicyWidget)contentSession.getTopWidget();
            
            // Discard the old widget if it changed, then init the top widget
            
            try {
                // The old widget is discarded only when the session's top widget has changed, so
                // an unchanged widget keeps its child state.
                OPolicyWidget oldPolicyWidget = policyWidgetHolder.getPolicyWidget();
                if (topWidget != oldPolicyWidget) {
                    policyWidgetHolder.discardChild(oldPolicyWidget);
                }
                
                topWidget.init(oc);
                policyWidgetHolder.setContentSession(getContentSession());                        

                // "widgetPath" is removed as it is read, so the requested widget is shown for this
                // update only. Later updates fall back to the top widget unless the path is set
                // again.
                if (contentSession.getValue((Object) "widgetPath") != null) {
                    String path = (String) contentSession.removeValue((Object) "widgetPath");
                    OPolicyWidget newPw = (OPolicyWidget) contentSession.findPolicyWidget(path);
                    if (newPw == null) {
                        logger.logp(Level.WARNING, CLASS, "updateState",
                                    "Widget with path " + path + " was not found");
                    }
                    policyWidgetHolder.setPolicyWidget(newPw, oc);
                } else {
                    policyWidgetHolder.setPolicyWidget(topWidget, oc);
                }
            }
            catch (OrchidException e) {

                viewState.getErrorUtil().reportError(e, "Could not update policy widget");
                
                logger.logp(Level.SEVERE, CLASS, "updateState",
                            "Could not update tree with the policy widgets", e);
            }

			// Edit mode means session mode 2 while not in the PropertiesState state.
			if(_isAutoSaveEnabled)
			{
				boolean editMode = contentSession.getMode() == 2 &&
					! ("PropertiesState".equals(contentSession.getViewState().getCurrentState().getName()));

				// The widget is rebuilt whenever the top content id or the edit mode differs from
				// what it was created with. For example, going from editing to PropertiesState
				// discards and recreates it.
				if (null != autoSaveWidget && (!topPolicy.getContentId().equals(autoSaveWidget.getContentId()) || editMode != autoSaveWidget.getEditMode()))
				{
					discardChild(autoSaveWidget);
					autoSaveWidget = null;
				}

				if (null == autoSaveWidget)
				{
					try
					{
						autoSaveWidget = new OAutoSaveWidget(this, topPolicy.getCMServer(), topPolicy.getContent(), editMode);
						addAndInitChild(oc, autoSaveWidget);
					}
					catch (Exception e)
					{
						logger.log(Level.WARNING, "Failed to create or init OAutoSaveWidget.", e);
						// A widget that failed in addAndInitChild is dropped, so the next update
						// tries again from scratch.
						if (null != autoSaveWidget)
						{
							discardChild(autoSaveWidget);
							autoSaveWidget = null;
						}
					}
				}
			}

            // Buttons and shortcuts are rebuilt from the current state's actions on every update,
            // so nothing from an earlier state remains.
            topToolbar.discardAllChildren();

            List<ActionDefinition> actions = viewState.getAvailableActions();
            keyboardShortcuts.clear();
            keyboardShortcutsWidget.clear();

            // Client-side functions that follow the link of the tab before or after the active tab
            // item; nothing happens at the first or last tab.
            String jsTabPrevious = "function(){ var previousTab = $('li.p-state-active').prev().find('a').attr('href'); if (previousTab) { window.location.href=previousTab; } }";
            keyboardShortcutsWidget.registerListenerFunction(KindOfAction.TabPrevious.toString(), jsTabPrevious);
            String jsTabNext = "function(){ var nextTab = $('li.p-state-active').next().find('a').attr('href'); if (nextTab) { window.location.href=nextTab; } }";
            keyboardShortcutsWidget.registerListenerFunction(KindOfAction.TabNext.toString(), jsTabNext);

            String stateName = viewState.getCurrentState().getName();

            // A null action list gives an empty toolbar; a failure on one action is logged and the
            // loop moves to the next.
            for (int i = 0; actions != null && i < actions.size(); i++) {
                ActionDefinition ad = actions.get(i);
                
                try {
                    // Preview gets a split button with one sub link per supported mode. The sub
                    // link whose mode equals the user's preferred mode is selected. For example,
                    // with modes [a, b] and preferred mode "b", sub link b is selected and the
                    // title reads "Preview (b)". With no match, the title names the first mode.
                    if ("preview".equals(ad.getName())) {
                        try
                        {
                            PreviewUtil.PreviewMode[] previewModes = PreviewUtil.getSupportedPreviewModes(topPolicy);
                            
                            OSplitSubmitLink previewButton = new OSplitSubmitLink();
                            previewButton.setLabel(LocaleUtil.format("cm.action.Preview", oc.getMessageBundle()));
                            previewButton.setStylesheetClass("preview");

                            PreviewControlPolicy previewControlPolicy =
                                PreviewUtil.getPreviewControl(topPolicy.getCMServer());

                            String preferredMode =
                                previewControlPolicy.getPreviewMode(PolicyUtil.getCurrentCallerUserData(topPolicy.getCMServer()));
                            
                            PreviewUtil.PreviewMode selectedPreviewMode = null;
                            
                            for (int j = 0; j < previewModes.length; j++)
                            {
                                OSubmitLink previewLink = createPreviewButton(oc, ad, previewModes[j]);
                                previewButton.addAndInitChild(oc, previewLink);
                                previewButton.addSubLink(previewLink);

                                if (previewModes[j].getMode().equals(preferredMode)) {
                                    previewButton.setSelectedSubLink(previewLink);
                                    
                                    selectedPreviewMode = previewModes[j];
                                }
                            }

                            if (selectedPreviewMode == null && previewModes.length > 0) {
                                selectedPreviewMode = previewModes[0];
                            }
                            
                            if (selectedPreviewMode != null) {
                                previewButton.setTitle(LocaleUtil.format("cm.action.Preview", oc.getMessageBundle()) + " (" +
                                                       selectedPreviewMode.getMode() + ")");
                            }

                            OSubmitLink selectedSubLink = previewButton.getSelectedSubLink();

                            // The shortcut submits the selected sub link and uses the action's own
                            // priority, with no per-state override.
                            addKeyboardShortcut(ad, "function() {" +
                                                new SubmitJSFactory().createSubmitFunction(selectedSubLink) + "}",
                                                previewButton,
                                                oc);

                            topToolbar.addAndInitChild(oc, previewButton);
                        }
                        catch (Exception e)
                        {
                            logger.logp(Level.WARNING, CLASS, "updateState", "Exception when creating preview buttons", e);
                        }
                    } else if (ad.isManualTrigger() ) {
                        addActionButton(
                            oc, topToolbar, ad, contentSession, viewState, stateName);
                    }
                } catch (Exception e) {
                    logger.logp(Level.SEVERE, CLASS, "updateState", "Could not add button to toolbar", e);
                }
            }

            // Runs after the loop so only the winning shortcut per kind is registered.
            registerListenersForShortcuts(oc);

            // The custom toolbar is emptied on each update; localRender draws it only when it has
            // children.
            customToolBar.discardAllChildren();

            Policy policy = contentSession.getTopPolicy();
            if (policy != null) {
                try {
                    LockInfo lockInfo = policy.getContent().getLockInfo();
                    lockInformation.setLockInfo(lockInfo);
                } catch (Exception e) {
                    logger.logp(Level.SEVERE, CLASS, "updateState", "Could not get lock information", e);
                }
            }

            // Runs after the policy widget is set so the page menu lookup searches the current
            // widget tree.
            activatePage(oc, contentSession);
        } finally {
            logger.exiting(CLASS, "updateState");
        }
	}

    /**
     * Shortcut that runs a JavaScript function, using the action's own priority.
     */
    private boolean addKeyboardShortcut(
        ActionDefinition ad, String jsFunction, OWidget widget, OrchidContext oc)
        throws OrchidException
    {
        ShortcutActionWithPriority shortcut =
            new ShortcutActionWithPriority(ad.getKindOfAction(),
                                           ad.getActionPriority(),
                                           jsFunction,
                                           widget,
                                           keyboardShortcutsWidget,
                                           oc);

        return addKeyboardShortcut(ad, shortcut);
    }

    /**
     * Shortcut that fires the button's event data; the priority may be raised by a per-state
     * custom priority list.
     */
    private boolean addKeyboardShortcut(ActionDefinition ad, EventData ed, OWidget widget, OrchidContext oc, String customPriority) throws OrchidException {
        int priority = getCustomPriority(ad.getKindOfAction(), ad.getName(), ad.getActionPriority(), customPriority);
        ShortcutActionWithPriority shortcut = new ShortcutActionWithPriority(
            ad.getKindOfAction(), priority, ed, widget,
            keyboardShortcutsWidget, oc);
        return addKeyboardShortcut(ad, shortcut);
    }

    /**
     * Without a custom list the action priority is kept. Otherwise an action named in the
     * comma-separated list gets a base value plus its list index, which puts it above the standard
     * values. The base is the number of Cancel or Save priority values for those kinds, and 1000
     * for any other kind. For example, kind Other with list "publish, archive" gives "archive"
     * 1000 + 1 = 1001. A name that is not in the list keeps the action priority.
     */
    private int getCustomPriority(KindOfAction kindOfAction, String name, int actionPriority, String customPriority) {
        if (null == customPriority) {
            return actionPriority;
        }

        int maxStandardPrio = 1000;
        switch (kindOfAction) {
            case Cancel:
                maxStandardPrio = ActionDefinition.CancelPriorities.values().length;
                break;
            case Save:
                maxStandardPrio = ActionDefinition.SavePriorities.values().length;
                break;
        }

        int counter = 0;
        for (String action : customPriority.split(",")) {
            if (action.trim().equals(name)) {
                return maxStandardPrio + counter;
            }
            counter++;
        }
        return actionPriority;
    }

    /**
     * Negative priorities are never stored. A shortcut replaces an earlier one of the same kind
     * only with a strictly higher priority, so on a tie the first action added keeps the key.
     * Returns whether it was stored.
     */
    private boolean addKeyboardShortcut(ActionDefinition ad, ShortcutActionWithPriority shortcut) {
        ShortcutActionWithPriority previousButtonForSameKindOfAction =
            keyboardShortcuts.get(ad.getKindOfAction());

        if (shortcut.getPriority() >= 0) {
            if (previousButtonForSameKindOfAction == null ||
                shortcut.getPriority() > previousButtonForSameKindOfAction.getPriority()) {
                keyboardShortcuts.put(ad.getKindOfAction(), shortcut);

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Actions of kind Other never get a key binding.
     */
    private void registerListenersForShortcuts(OrchidContext oc) {
        Iterator iterator = keyboardShortcuts.values().iterator();

        while (iterator.hasNext()) {
            ShortcutForAction shortcut =
                (ShortcutActionWithPriority)iterator.next();

            if (shortcut.getKindOfAction() != KindOfAction.Other) {
                shortcut.addShortcut(oc);
            }
        }
    }

    /**
     * Discards any current holder and installs the given one, or a default holder when null. Its
     * init is left to the next updateState through the newPolicyWidgetHolder flag.
     */
    public void setPolicyWidgetHolder(OPolicyWidgetHolder holder)
    {
        if (policyWidgetHolder != null)
        {
            discardChild(policyWidgetHolder);
        }
        
        if (holder == null)
        {
            policyWidgetHolder = new ODefaultPolicyWidgetHolder();
        }
        else
        {
            policyWidgetHolder = holder;
        }
        
        addChild(policyWidgetHolder);
        newPolicyWidgetHolder = true;
    }

    /**
     * Never returns null; a missing session title becomes an empty string.
     */
    public String getTitle()
    {
        String title = getContentSession().getSessionTitle();
        if (title == null) {
            title = "";
        }
        return title;
    }
    
    public OPolicyWidgetHolder getPolicyWidgetHolder()
    {
        return policyWidgetHolder;
    }

    public OToolBar getToolbar()
    {
        return topToolbar;
    }

    public OToolBar getCustomToolbar()
    {
        return customToolBar;
    }

    public OLockInfo getLockInfo()
    {
        return lockInformation;
    }

    public OContentIdInfo getContentIdInfo()
    {
        return contentIdInfo;
    }

    public OContentCrumbTrail getCrumbTrail()
    {
        return crumbTrail;
    }

    /**
     * Queues a client-side preview refresh for the PREVIEW_UPDATE command.
     */
    private void previewUpdate()
    {
        localScript.addRunOnceScript("updatePreview();");
    }

    /**
     * Queues a client-side scroll reset when the view enters a new state.
     */
    protected void resetScrollBars()
    {
        localScript.addRunOnceScript("resetScrollPos();");
    }

    /**
     * Reloads the whole top window through the tree's "javascript" widget rather than localScript.
     */
    protected void updateAll()
    {
        OJavaScript js = (OJavaScript)getTree().getWidget("javascript");
        js.addRunOnceScript("top.location = top.location;");
    }

    public OJavaScript getLocalScript()
    {
        return localScript;
    }

    /**
     * Runs before rendering and needs a top policy. The preview thread locals are loaded from the
     * request before the interactive mode is read from them. The edit cookie then gets the ids of
     * the content this user has open and locked, and the client is told the active content id.
     */
    public void updateSelf(OrchidContext oc)
        throws OrchidException
    {
        ContentSessionImpl contentSession =
            (ContentSessionImpl)getContentSession();

        Policy topPolicy = contentSession.getTopPolicy();

        VersionedContentId id = topPolicy.getContentId();

        onlyShowCopyButtonIfContentIsCommited(topPolicy);

        PreviewUtil.initThreadLocalsFromRequest((HttpServletRequest)oc.getDevice().getRequest());
        boolean interactive = PreviewUtil.getInteractivePreviewModeFromThreadLocal();

        PreviewUtil.setContentIdsInEditCookie(oc,
            ContentSessionManagerImpl.getContentSessionManager(oc).getOpenAndLockedByUserContentIds(id, interactive));

        localScript.addRunOnceScript("setActiveContentId('" +
                                     id.getContentId().getContentIdString() +
                                     "');");

        initJSWidget.setScript(getInitScript());
    }

    /**
     * A button hidden in updateState because the clip failed has no onClick, so it stays hidden
     * even for committed content.
     */
    private void onlyShowCopyButtonIfContentIsCommited(Policy topPolicy)
    {
        int latestCommittedVersion = topPolicy.getContent().getLatestCommittedVersion();
        // -99: no committed version known
        if (latestCommittedVersion == -99) {
            copyButton.setVisible(false);
        } else if (copyButton.getOnClick() != null) {
            copyButton.setVisible(true);
        }
    }

    /**
     * Writes the header in a fixed order: shortcut and init scripts, then the content-info block
     * with the autosave notifier, trail, id info, state icons, lock info and copy button, then the
     * toolbar. Below come the autosave widget, the scroll tracker and the editor area holding the
     * custom toolbar and policy widget holder. The local script is rendered last so its run-once
     * scripts come after the markup they use.
     */
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        Content content = getContentSession().getTopPolicy().getContent();
        
        ContentStateRenderHelper contentStateRenderHelper = new ContentStateRenderHelper(content);

        keyboardShortcutsWidget.render(oc);
        initJSWidget.render(oc);
        
        device.println("<div class='nav topToolBar'>");
        device.print("<div class='content-info' id='content-info-");
        device.print(content.getContentId().getContentIdString());
        device.println("'>");
        
        if(_isAutoSaveEnabled && null != autoSaveWidget)
        {
        	autoSaveWidget.renderAutosaveNotifier(oc);
        }

        // The " > " separator is printed only when the trail has entries, so empty trails leave no
        // dangling separator.
        if (crumbTrail.getTrail().size() > 0) {
            crumbTrail.render(oc);
            device.print(" > ");
        }

        contentIdInfo.render(oc);

        contentStateRenderHelper.renderIcons(oc);

        lockInformation.render(oc);

        copyButton.render(oc);

        device.println("</div>");
        
        topToolbar.render(oc);
        
        device.println("</div>");
        
        if(_isAutoSaveEnabled && null != autoSaveWidget)
        {
        	autoSaveWidget.render(oc);
        }

        scrollPosition.render(oc);
        
        device.println("<div class='paneBox' id='" + getEditorAreaId() + "'>");
        device.println("<table class='editorarea' width='100%' height='100%'><tr><td>");
        device.println("<div class='container'>");

        OWidget customBar = getCustomToolbar();
			
        if (customBar.getChildren().hasNext()) {
            customBar.render(oc);
        }

        OPolicyWidgetHolder holder = getPolicyWidgetHolder();

        if (holder != null) {
            holder.render(oc);
        }

        device.println("</div></td></tr></table></div>");

        getLocalScript().render(oc);
    }

    /**
     * Combines the compound id with "_editorarea"; the scroll tracker and the paneBox div both
     * rely on this exact id.
     */
    private String getEditorAreaId()
        throws OrchidException
    {
        return getCompoundId() + "_editorarea";
    }

    /**
     * Assumes every flow event reaching this listener is a CMEvent. For "unlock" it force-unlocks
     * the content named in the event, logs any failure and returns false. Other actions return
     * true untouched.
     */
    private boolean handleFlowEvent(OrchidEvent e)
    {
        EventData ed = ((CMEvent)e).getData();

        String action = EventDataUtil.getAction(ed);

        if ("unlock".equals(action))
        {
            ContentId cid = EventDataUtil.getContentId(ed);
            try
            {
                Content content = (Content)
                    getContentSession().getPolicyCMServer().getContent(cid);
                content.forcedUnlock();
            }
            catch (Exception exc)
            {
                logger.logp(Level.SEVERE, CLASS, "handleFlowEvent", "Could not unlock content " + cid, exc);
            }
            return false;
        }

        return true;
    }

    /**
     * Reads the one-shot "activatePage" value, which is always removed afterwards, even on
     * failure. The part before the last "/" names the page menu widget. For example,
     * "menu/details" looks up widget "menu" and asks it to activate "menu/details". A value with
     * no "/" activates nothing.
     */
    private void activatePage(OrchidContext oc, ContentSessionImpl session)
    {
        String pageName = (String)session.getValue((Object) "activatePage");
        
        if (pageName != null) {
            try {
                int lastDelim = pageName.lastIndexOf("/");
                
                if (lastDelim > -1) {
                    String pageMenuName = pageName.substring(0, lastDelim);

                    if (pageMenuName != null) {
                        OPageMenuLayoutWidget pageMenu = (OPageMenuLayoutWidget)
                            session.findPolicyWidget(pageMenuName);

                        if (pageMenu != null) {
                            pageMenu.activatePage(oc, pageName);
                        }
                    }
                }
            } catch (Exception e) {
                logger.logp(Level.INFO, CLASS, "activatePage", "Could not activate page " + pageName);
            }
        }
        
        session.removeValue((Object) "activatePage");
    }

    /**
     * True only when the latest committed version is newer than the version shown. For example,
     * showing version 5 with committed version 7 gives true. It is false when no committed version
     * is known (-99), when the shown version is the same or newer, or when the lookup fails.
     */
    public boolean isRefreshNeeded()
    {
        ContentSessionImpl contentSession =
		    (ContentSessionImpl) getContentSession();

        VersionedContentId id = contentSession.getTopPolicy().getContentId();

        try {
            PolicyCMServer cmServer = contentSession.getPolicyCMServer();
        
            // -8: symbolic version of the latest committed version
            int latestCommittedVersion = cmServer.translateSymbolicContentId(
                id.getOtherVersionId(-8)).
                getVersion();

            if (latestCommittedVersion == -99) {
                return false;
            } else if (latestCommittedVersion <= id.getVersion()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "needsRefresh", "Could not check if refresh is needed for " + id, e);

            return false;
        }
    }

    /**
     * Client-side class the generated init script instantiates for this widget.
     */
    public String getJSWidgetClassName() throws OrchidException
    {
        return "JSContentViewWidget";
    }
    
    public String getFriendlyName() throws OrchidException
    {
        return "__jsContentView__";
    }

    /**
     * Passes the main content id string, quoted for JavaScript, or no parameters when the session
     * has no main content id.
     */
    public String[] getInitParams() throws OrchidException
    {
		ContentId id = getContentSession().getMainContentId();

        if (id != null) {
            return new String[]{JSWidgetUtil.toJSString(id.getContentId().getContentIdString())};
        } else {
            return new String[0];
        }
    }

    /**
     * Built from getJSWidgetClassName, getFriendlyName and getInitParams by JSWidgetUtil;
     * updateSelf places it in the deferred init script.
     */
    public String getInitScript() throws OrchidException
    {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getJSScriptDependencies()
    {
        return null;
    }

    /**
     * The label comes from the mode's label key, or the mode name when there is none, and the
     * title falls back to "cm.action.Preview.title". Submitting hands the top content id, the
     * session, localScript and the mode to a PreviewEventListener.
     */
    private OSubmitLink createPreviewButton(OrchidContext oc, ActionDefinition ad, PreviewUtil.PreviewMode previewMode) throws OrchidException {
        OSubmitLink previewButton = new OSubmitLink();
        previewButton.setStylesheetClass("preview");

        if (previewMode.getLabel() != null)
        {
            previewButton.setLabel(
                LocaleUtil.format(previewMode.getLabel(),
                                  oc.getMessageBundle()));
        }
        else
        {
            previewButton.setLabel(previewMode.getMode().toString());
        }

        previewButton.setTitle(
            LocaleUtil.format(previewMode.getTitle() != null ?
                              previewMode.getTitle() : "cm.action.Preview.title",
                              oc.getMessageBundle()));

        ContentSessionImpl contentSession = (ContentSessionImpl)getContentSession();

        previewButton.addSubmitListener(new PreviewEventListener(
            contentSession.getTopPolicy().getContentId(), contentSession,
            localScript, previewMode));

        previewButton.setExtraAttribute("dorvavia:action",
            ad.getName());

        return previewButton;
    }

    /**
     * Labels, titles and access keys can be overridden per state under keys of the form
     * state_action_label, for example "EditState_save_label", and otherwise come from the action
     * definition. Only the first character of an access key is used. A significant version sends
     * versioned event data, except for "properties", which always sends plain content event data.
     * The custom priority key has the form state_Default_kind.
     */
    private void addActionButton(OrchidContext oc, OToolBar toolbar, ActionDefinition ad, ContentSessionImpl contentSession, ViewState viewState, String stateName)
        throws OrchidException
    {
        OFrameEventLink action = new OFrameEventLink();
        action.setStylesheetClass("action " + ad.getName());

        String label = (String)viewState.getValue(stateName + "_"
                                                  + ad.getName()
                                                  + "_label");
        String title = (String)viewState.getValue(stateName + "_"
                                                  + ad.getName()
                                                  + "_title");
        String accessKey = (String)viewState.getValue(stateName + "_"
                                                  + ad.getName()
                                                  + "_accesskey");

        String customPriority = (String)viewState.getValue(stateName + "_Default_" + ad.getKindOfAction());

        if (label == null) {
            label = ad.getActionLabel();
        }

        action.setLabel(LocaleUtil.format(label, oc.getMessageBundle()));

        if (accessKey != null) {
            action.setAccessKey(accessKey.charAt(0));
        }

        if (title == null) {
            title = ad.getActionTitleKey();
        }

        if (title != null)
        {
            action.setTitle(LocaleUtil.format(title, oc.getMessageBundle()));
        }

        action.setExtraAttribute("dorvavia:action", ad.getName());

        toolbar.addAndInitChild(oc, action);

        EventData ed = null;

        if (contentSession.isSignificantVersion() &&
            !ad.getName().equals("properties"))
        {
            ed = EventDataUtil.createVersionedContentEventData(ad.getName(),
                contentSession.getMainContentId());
        }
        else
        {
            ed = EventDataUtil.createContentEventData(ad.getName(),
                contentSession.getMainContentId());
        }

        action.setEventData(ed);

        addKeyboardShortcut(ad, ed, action, oc, customPriority);
    }

	/**
	 * Delegates to the view state, which also looks at child views.
	 */
	public boolean isInEditMode()
	{
		return getViewState().hasEditModeOnViewOrOnChilds();
	}

	/**
	 * Does nothing unless autosave is enabled and updateState has created the autosave widget.
	 */
	public void autoSave()
	{
		if(_isAutoSaveEnabled && null != autoSaveWidget)
		{
			autoSaveWidget.autoSave();
		}
	}
}
