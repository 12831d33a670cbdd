/*
 * Hosts a browser workspace of tabbed work panes, each opened for a content view by routing frame
 * events through an inner pane handler. The outer widget reads policy parameters, builds that
 * handler, opens any configured start views and registers itself under a fixed name; its
 * handleEvent forwards to the handler, and it keeps the registered listeners that the handler
 * notifies on every event. The handler sends each event with target "work" first to an active sub
 * view, then to an existing pane that accepts it, and otherwise to a controller that may create a
 * new pane. A pane menu holds one menu item per pane and renders the tab strip above the active
 * pane; with no pane open, a background widget and desktop image are rendered instead.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.OContentIcon;
import com.dorvavia.cm.app.orchid.widget.impl.OView;
import com.dorvavia.cm.app.orchid.widget.impl.OViewBase;
import com.dorvavia.cm.app.orchid.widget.impl.OViewPane;
import com.dorvavia.cm.app.orchid.widget.impl.ShortcutForAction;
import com.dorvavia.cm.app.orchid.widget.impl.ViewPaneController;
import com.dorvavia.cm.app.util.KeyboardShortcutsDefinition;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OWorkPane;
import com.dorvavia.gui.orchid.widget.impl.WorkPaneController;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.context.impl.WindowState;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.EventTrigger;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FrameEvent;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OFrameEventImage;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OPaneHandler;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.orchid.widget.impl.OKeyboardShortcuts;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/** 
 * Handles panes (or tabs) for an editor. 
 */
public class OWorkPaneHandlerPolicyWidget extends OAbstractPolicyWidget
implements Editor, Viewer, EventTrigger { 
    
	/**
	 * To register this widget so that it can be found from other widgets.
	 */
	public static final String REGISTER_WIDGET_NAME = "workpanehandler";
	
    /**
     * Child widget that owns every pane; all event handling and rendering for the workspace go
     * through it.
     */
    private OInternalWorkPaneHandler workPaneHandler;
    
    /**
     * Read from the "backgroundId" policy parameter; when non-null the handler builds a background
     * widget from that content's policy, shown while no pane is open.
     */
    private ContentId backgroundContentId;
    
    /**
     * Keyed by listening widget in insertion order, so a second registration for the same widget
     * replaces its listener, and listeners are notified in the order they were first added.
     */
    private Map<OWidget,WidgetEventListener> eventListeners =
        new LinkedHashMap<OWidget,WidgetEventListener>();

    /**
     * Builds the handler and opens start views; the background id must be read first because the
     * handler's initSelf uses backgroundContentId.
     */
    public void initSelf(OrchidContext oc)
        throws OrchidException {
        
        backgroundContentId = 
            PolicyUtil.getIdParameter("backgroundId", getPolicy());
        
        workPaneHandler = new OInternalWorkPaneHandler();        
        addAndInitChild(oc, workPaneHandler);
        
        // When true, removing the last pane closes the browser window via a run-once script.
        boolean closeAtPaneRemoval = 
            PolicyUtil.getParameterAsBoolean(
                    "closeWindowAtPaneRemoval", 
                    false, 
                    getPolicy());
        
        if (closeAtPaneRemoval) {
            // Opening an empty window on '_self' before window.close() is done only for user
            // agents matching MSIE.
            String atRemovePaneScript = 
                "if (/MSIE/.test(navigator.userAgent)) {window.open('','_self')}; window.close();";
            workPaneHandler.setRemoveLastPaneScript(atRemovePaneScript);
        }
        
        PolicyCMServer cmServer = 
            DorvaviaApplication.getApplication(oc).getCMServer();
        
        // The view pane controller is the only controller added here, so only panes it can create
        // are ever opened.
        workPaneHandler.addWorkPaneController( 
            new ViewPaneController(cmServer) );                
        
        // Default tab limit, kept when no system config can be read; otherwise the configured
        // maximum replaces it.
        int maxWorkPaneNumber = 20;
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(cmServer);
        
        if (systemConfig != null) {
            maxWorkPaneNumber = systemConfig.getMaxNumberOfTabs();
        } else {
            logger.log(
                Level.WARNING, "Couldn't get system config content, using defaults");
        }

        workPaneHandler.setMaxWorkPaneNumber(maxWorkPaneNumber);
        
        // Each referenced content id is opened at startup by feeding the handler the same view
        // event a user action would produce.
        ContentListRead list = PolicyUtil.getIdParameterList(
            "startViewContentIds", getPolicy());
        
        // One try covers the whole loop, so an exception raised while building one event skips
        // that id and every id after it.
        try {
            for(int i = 0; list != null && i < list.size(); i++) {
                CMEvent event = new CMEvent(this);
                EventData ed = 
                    Actions.getViewEventData(list.getEntry(i).getReferredContentId());
                event.setData(ed);
                
                workPaneHandler.handleEvent(oc, event);
            }
        } catch(Exception e) {
            logger.logp(Level.WARNING, 
                CLASS, "initSelf", "Could not initialize startViewContentIds", 
                e);
        }
        
        // Registered under REGISTER_WIDGET_NAME so other widgets can find this widget through the
        // tree.
        getTree().registerWidget(REGISTER_WIDGET_NAME, this);        
    }
    
    public OPane getActivePane() {
        return workPaneHandler.getActivePane();
    }
    
    /**
     * Post events back to the work pane handler.
     */
    public boolean handleEvent(OrchidContext oc, OrchidEvent event) {
        // Events posted here take the same path as frame and flow events, including the "work"
        // target check.
        return workPaneHandler.handleEvent(oc, event);
    }
    
    public void addEventListener(OWidget listenerWidget, WidgetEventListener 
            listener) {
        eventListeners.put(listenerWidget, listener);
    }
    
    public void removeEventListener(OWidget listenerWidget) {
        eventListeners.remove(listenerWidget);
    }
    
    /**
     * Filters the registered listeners by runtime type, e.g. passing WidgetEventListener.class
     * returns every listener that implements it, in registration order; an empty list when none
     * match.
     */
    public List<?> getEventListeners(Class c) {
        List<Object> list = new ArrayList<Object>();
                
        Iterator<WidgetEventListener> iter = eventListeners.values().iterator();
        
        while (iter.hasNext()) {
            Object o = iter.next(); 
            
            if (c.isInstance(o)) {
                list.add(o);
            }
        }
        
        return list;
    }             
                
    /**
     * Extends the generic pane handler with pane creation through controllers, a tab limit, a tab
     * menu, a cleanup button and run-once scripts on pane add and removal.
     */
    private class OInternalWorkPaneHandler extends OPaneHandler 
    {
        /**
         * Key under which this handler is stored on the window state during initSelf.
         */
        public static final String PANE_HANDLER = "paneHandler";

        /**
         * Controls pane content and creation. 
         */ 
        private List<WorkPaneController> 
            workPaneControllers = new ArrayList<WorkPaneController>();
        
        /**
         * Used for running a one shot script.
         */
        private String addPaneScript;
        
        /**
         * Used for running a one shot script.
         */
        private String removePaneScript;

        /**
         * Starts at 1 until the outer widget sets the configured value; compared against the
         * current pane count before any new pane is created.
         */
        private int maxWorkPaneNumber = 1;
        
        /**
         * Set when an event activates a previously inactive pane, so the next render emits
         * resetScrollPos().
         */
        private boolean resetScrollPos = false;
        
        /**
         * Set only when an "updatePreview" action arrives while no pane is open, so the next
         * render emits updatePreview().
         */
        private boolean updatePreview = false;
        
        private OPolicyWidget backgroundWidget = null;
        
        private OInternalPaneMenu paneMenu = null;
    
        private OSubmitButton cleanupViews;
        
        private OKeyboardShortcuts cleanupViewsKB;
        
        /**
         * When non-null, appended to the toolbar's "topToolBar" class in localRender.
         */
        private String menuStylesheetClass = null;

        private String removeLastPaneScript;
        
        /**
         * Removes every pane that is neither active nor in edit mode, leaving the active tab and
         * tabs with edits open.
         */
        public void cleanupViews(OrchidContext oc) throws OrchidException {
        	
            Iterator<?> panesIterator = getPaneKeyIterator();
            List<OWorkPane> inactiveViewPanes = new ArrayList<OWorkPane>();
            
            while (panesIterator.hasNext()) {
                String paneKey = (String)panesIterator.next();
                OWorkPane pane = (OWorkPane) getPane(paneKey);
                
                if (!pane.isActive() && !pane.isInEditMode()) {
                    // Panes are collected first and removed afterwards, because removePane deletes
                    // entries from the pane order and map that the key iterator walks.
                    inactiveViewPanes.add(pane);
                }
            }
            
            for (OWorkPane pane : inactiveViewPanes) {
                removePane(oc, pane);
            }
        }
        
        public void setMaxWorkPaneNumber(int maxWorkPaneNumber) {
            this.maxWorkPaneNumber = maxWorkPaneNumber;
        }

        /**
         * Note that activation should be done in handleEvent().
         */
        public void initSelf(final OrchidContext orchidContext) 
            throws OrchidException {
            // Look up the main form
            OForm form = (OForm)getTree().getWidget("mainform");
            
            // Both the flow listener and the main form's frame listener route into handleEvent, so
            // events reach it whichever way they arrive; only the flow listener passes on the
            // boolean result.
            addFlowEventListener(new FlowEventListener() {
                public boolean processEvent(OrchidContext oc, OrchidEvent e) {
                    return OInternalWorkPaneHandler.this.handleEvent(oc, e);
                }                
            });
            
            form.addFrameEventListener(new WidgetEventListener() {
               public void processEvent(OrchidContext oc, OrchidEvent e) {
                   OInternalWorkPaneHandler.this.handleEvent(oc, e);
               }
            });

            // Put a reference to this pane handler on the window state.
            WindowState wc = ((OrchidContextImpl) orchidContext).getWindowState();
            // Lets other code holding the window state reach this pane handler.
            wc.setValue(PANE_HANDLER, this);
            
            // Any failure building the background widget is logged and leaves backgroundWidget
            // null, so rendering with no open pane just omits it.
            try {
                if (backgroundContentId != null) {
                    Policy backgroundPolicy = 
                        OWorkPaneHandlerPolicyWidget.this.getContentSession().getPolicyCMServer().
                            getPolicy(backgroundContentId);
                    
                    backgroundWidget = (OPolicyWidget) PolicyWidgetUtil.
                        getViewer("orchid", backgroundPolicy);
                    
                    backgroundWidget.setContentSession(OWorkPaneHandlerPolicyWidget.this.getContentSession());
                    
                    addAndInitChild(orchidContext, backgroundWidget);
                }
            } catch (Exception e) {
                logger.logp(Level.WARNING, 
                    CLASS, "initSelf", "Exception when creating background widget", 
                    e);
            }
            
            paneMenu = new OInternalPaneMenu();
            addAndInitChild(orchidContext, paneMenu);
            
            // The active tab gets these classes and inactive tabs get none beyond the defaults
            // added in the menu's localRender.
            paneMenu.setSelectedStylesheetClass("p-tabs-selected p-state-active"); 
            paneMenu.setUnselectedStylesheetClass("");
            
            String cleanupTitle = LocaleUtil.format(
                    "cm.title.Cleanup", 
                    orchidContext.getMessageBundle());
            
            cleanupViews = new OSubmitButton();
            
            OImage image = new OImage();
            image.setExtraAttribute("ondragstart", "return false;");
            image.setSrc(orchidContext.getPathHandler().
            		getImageDirPath() + "/icons/cleanup.png");
            image.setAltText(cleanupTitle);

            addAndInitChild(orchidContext, cleanupViews);
            cleanupViews.addChild(image);
            cleanupViews.setTitle(cleanupTitle);
            cleanupViews.setStylesheetClass("p_cleanup icon");
            
            // The button calls cleanupViews on the same handler that owns the panes.
            cleanupViews.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext orchidContext, 
                        OrchidEvent e) throws OrchidException {
                    workPaneHandler.cleanupViews(orchidContext);
                }                
            });

            cleanupViewsKB = new OKeyboardShortcuts();
            addAndInitChild(orchidContext, cleanupViewsKB);
            
            KeyboardShortcutsDefinition keyboardShortcutsDefinition = 
                new KeyboardShortcutsDefinition(orchidContext);
            
            // When a "TabCleanup" shortcut is defined, it runs the cleanup button's own onclick
            // code, and the shortcut description is appended to the button title in square
            // brackets.
            String searchShortcut = keyboardShortcutsDefinition.
                getShortcutDescription("TabCleanup", orchidContext);
            
            if (searchShortcut != null) {
                cleanupViewsKB.registerListenerFunction(
                        "TabCleanup", 
                        String.format("function() { %s }", cleanupViews.getOnClick()));
                
                cleanupViews.setTitle(cleanupViews.getTitle() + " [" + searchShortcut + "]");
            }
        }
        
        /**
         * Add a controller that handles a pane type, and controls pane creation
         * and creates the type on demand.
         */
        public void addWorkPaneController(WorkPaneController controller) {
            // Controllers are tried in the order added, and the first whose checkCreate accepts
            // the transformed event creates the pane.
            workPaneControllers.add(controller);
        }
        
        /**
         * Calls every registered WidgetEventListener in order with the same event; an exception
         * from one stops the rest and propagates to handleEvent, which logs it.
         */
        public void callEventListeners(OrchidContext oc, OrchidEvent event)
            throws OrchidException {
            List<?> listeners = 
                OWorkPaneHandlerPolicyWidget.this.getEventListeners(WidgetEventListener.class);
            
            for (int i = 0; i < listeners.size(); i++) {
                WidgetEventListener wel = (WidgetEventListener)
                    listeners.get(i);

                wel.processEvent(oc, event);
            }
        }

        /**
         * Returns false once a sub view, existing pane or controller has taken the event, and true
         * when the target is not "work", nothing took it, or any exception occurred (including a
         * non-FrameEvent failing the cast).
         */
        boolean handleEvent(OrchidContext oc, OrchidEvent event) {
            try {
                // Both render flags are cleared per event so a scroll reset or preview update is
                // emitted only for the event that caused it.
                resetScrollPos = false;
                updatePreview = false;
                
                FrameEvent frameEvent = (FrameEvent) event;
                EventData ed = frameEvent.getData();

                // Case-insensitive, so "Work" and "WORK" are also handled; every other target is
                // ignored.
                if (!"work".equalsIgnoreCase(ed.getTarget())) {
                    return true;
                }
    
                ActionData actionData = 
                    EventDataUtil.createActionData(ed);
                
                // The iterator is taken before listeners run and is reused both for the empty
                // check and for the pane loop below.
                Iterator<?> paneKeyIter = getPaneKeyIterator();
                
                // With no panes open, an "updatePreview" action makes the
                // render step update the preview.
                if (!paneKeyIter.hasNext()  && (actionData != null)) {
                    String action = ActionDataUtil.getAction(actionData);
                    if ("updatePreview".equals(action)) {
                    	updatePreview = true;
                    }
                }            
                
                // Notify listeners, then let an active sub view handle the action if it can.
                callEventListeners(oc, event);
                
                // An action the active pane's sub view can perform is executed there and goes no
                // further.
                if (performActionInSubViewIfAvailable(oc, ed, actionData)) {
                	return false;
                }
                
                OWorkPane pane;
                
                // Panes are checked in key order; the first that either accepts activation or asks
                // for removal ends the loop.
                while (paneKeyIter.hasNext()) {
                    String paneKey = (String) paneKeyIter.next();
                    pane = (OWorkPane) getPane(paneKey);
                                        
                    // An inactive pane is activated and marked for scroll reset before it acts; an
                    // already active pane just acts.
                    if (pane.checkActivate(oc, ed)) {
                        if (!pane.isActive()) {
                            resetScrollPos = true;
                            
                            logger.logp(Level.FINER, CLASS, "handleEvent", 
                                "Activating and acting pane " + pane.getName(oc));
                            
                            activatePane(oc, pane);
                            // The menu's active key must follow the activation, since the menu
                            // compares against it to pick the selected tab.
                            paneMenu.setActivePane(pane.getKey(oc));
                            pane.act(oc, ed);
                            
                            return false;
                        } else {
                            logger.logp(Level.FINER, CLASS, "handleEvent", 
                            "Acting on pane " + pane.getName(oc));
                            
                            pane.act(oc, ed);
                            
                            return false;
                        }
                    }
                    
                    // Removal is checked only after activation for the same pane, so a pane that
                    // accepts activation is never removed by that event.
                    if (pane.checkRemove(oc, ed)) {
                        logger.logp(Level.FINER, CLASS, "handleEvent", 
                            "Deactivating and removing pane " + pane.getName(oc));
                        
                        deactivatePane(oc, pane);
                        removePane(oc, pane);
                    
                        return false;
                    }
                }
                
                // Example: with a limit of 20 and 20 panes open, an error naming 20 is shown and
                // no pane is created; with a limit of 1 the request is refused without a message.
                if (getNumberOfPanes() >= maxWorkPaneNumber) {
                    if (maxWorkPaneNumber > 1)
                        MessageUtil.addErrorMessage(oc, LocaleUtil.format("cm.msg.CouldNotOpenPane", 
                            new Object[] { new Integer(maxWorkPaneNumber) }, 
                            oc.getLocale(), oc.getMessageBundle()));
                    return false;
                }
                
                // Ask workpane controller handlers for pane and transformed event.
                
                Iterator<WorkPaneController> wpControllerIter = workPaneControllers.iterator();
                
                while (wpControllerIter.hasNext()) {
                    WorkPaneController wpController =
                        wpControllerIter.next();
                    
                    // Each controller gets its own transformed copy of the event, used both to
                    // decide creation and as the new pane's first action.
                    EventData edTransformed = wpController.transform(ed, oc);
                    
                    if (wpController.checkCreate(oc, edTransformed)) {
                        logger.logp(Level.FINER, CLASS, "handleEvent", 
                            "Creating pane with " + wpController);
                        
                        // The pane gets its handler and is initialised before it acts, so act can
                        // rely on both.
                        OWorkPane wp = wpController.createPane(oc);
                        wp.setPaneHandler(this);
        
                        wp.init(oc);
                        
                        // Let it act 
                        boolean actSuccess = wp.act(oc, edTransformed);
                        logger.logp(Level.FINER, CLASS, "handleEvent", 
                            "Acted on newly created pane " + wp.getName(oc));
                        
                        // A pane whose first act fails is never added or given a menu item, and
                        // the event still counts as handled.
                        if(actSuccess) {
                        	try {
	                            // Add the pane and its menu item
	                            addPane(oc, wp, true);
                    		    OInternalPaneMenuItem menuItem = new OInternalPaneMenuItem(this, paneMenu, wp);
                    		    paneMenu.addPaneMenuItem(oc, this, wp, menuItem);
	                            runOnceScript(addPaneScript);
	                            
	                            logger.logp(Level.FINER, CLASS, "handleEvent", 
	                                "Activating newly created pane " + wp.getName(oc));
	                            
	                            activatePane(oc, wp);
	                            paneMenu.setActivePane(wp.getKey(oc));
	                            return false;
                        	}
                        	catch (Exception e) {
                        		// If activation did not succeed, the half-added pane and its menu
                        		// entry are taken down again through removePane.
                        		logger.logp(Level.WARNING, CLASS, "handleEvent", "Exception while activating pane. Will deactivate and remove", e);
                        		if (!wp.isActive()) {
                        			deactivatePane(oc, wp);
                        			removePane(oc, wp);
                        		}
                        		return false;
                        	}
                        }
                        
                        // Reached when the pane's first act reports failure.
                        return false;                        
                    }
                }
                
                // No controller accepted the event.
                return true;
            } 
            catch(Exception exc) {
                logger.logp(Level.WARNING, CLASS, "handleEvent", 
                    "Could not handle event", exc);
                
                return true;
            }
        }

        /**
         * Returns true only when there is an active pane, it has a sub view for the event, action
         * data exists and that sub view reports the action as possible; the action then runs and
         * updates the views.
         */
        private boolean performActionInSubViewIfAvailable(OrchidContext oc,
                EventData ed, ActionData actionData) {
            OWorkPane activePane = (OWorkPane) super.getActivePane();
            
            if (activePane != null) {
                ViewState subView = activePane.getSubViewFor(ed);
                
                if (subView != null && actionData != null) {                    
                    if (subView.isActionPossible(actionData.getAction())) {
                        subView.executeActionAndUpdateViews(oc, actionData);
                        
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Returns false for a null pane or when any step throws (logged); otherwise the pane is
         * gone from the handler, the menu and the child tree.
         */
        public boolean removePane(OrchidContext oc, OPane pane) {
            try {
                if (pane == null) {
                    return false;
                }
    
                // Deactivating first means activateAtRemove below selects the next pane instead of
                // keeping the removed one.
                if (pane.isActive()) {
                    deactivatePane(oc, pane);
                }
                
                // The key is read before the pane is discarded, because it is needed to drop the
                // entries from the inherited order and map.
                String paneKey = getKey(pane, oc);
                
                discardChild(pane);
                
                paneOrder.remove(paneKey);
                paneMap.remove(paneKey);
                
                // Its result says whether any pane remains, which decides whether the last-pane
                // script runs.
                boolean hasMorePanes = activateAtRemove(oc);
                
                paneMenu.discardPaneMenuItem(pane.getKey(oc));
                // Resynchronises the menu with whatever pane activateAtRemove chose; it may be
                // null when none remain.
                paneMenu.setActivePane(getActivePaneKey());
                runOnceScript(removePaneScript);
                
                if (!hasMorePanes) {
                    runOnceScript(removeLastPaneScript);
                }
                
                return true;
            } catch (Exception e) {
                logger.logp(Level.WARNING, 
                    CLASS, "removePane", "Could not remove pane", e);
                
                return false;
            }
        }
        
        /**
         * Adding through this overload also queues the add-pane script.
         */
        public void addPane(OrchidContext context, OPane pane) 
            throws OrchidException {
            super.addPane(context, pane);
            runOnceScript(addPaneScript);
        }
        
        /**
         * A null snippet is ignored; otherwise it is queued on the tree's "javascript" widget to
         * run once on the next page.
         */
        private void runOnceScript(String scriptSnippet) {
            if (scriptSnippet == null) {
                return;
            }
            
            OJavaScript script = (OJavaScript) getTree().getWidget("javascript");
            script.addRunOnceScript(scriptSnippet);        
        }
        
        public 
        void setRemoveLastPaneScript(String script) {
            removeLastPaneScript = script;
        }
        
        /**
         * Always emits a script block that calls setupWorkFrameLayout() on document ready,
         * preceded by resetScrollPos() and updatePreview() when the last event set those flags.
         */
        public void localRender(OrchidContext oc) 
                throws OrchidException, IOException {
            
            Device device = oc.getDevice();
            device.println("<script type='text/javascript' >");
            
            if (resetScrollPos || updatePreview) {
            	if (resetScrollPos) {
                    device.println("    resetScrollPos();");
            	}
            	if (updatePreview) {
            		device.println("    updatePreview();");
            	}
            }
            device.println("$(document).ready(function() {setupWorkFrameLayout()});");
            device.println("</script>");
            
            OPane p = super.getActivePane();
            
            // With an active pane, the toolbar holds the tab menu, cleanup button and its
            // shortcuts, followed by the pane itself.
            if (p != null) {
                device.print("<div id='topToolBar'></div>");
                device.print(
                    "<div class='topToolBar");
                
                if (menuStylesheetClass != null) {
                	device.print(" " + menuStylesheetClass);
                }
                
                device.println("'>");

                
                paneMenu.render(oc);

                cleanupViews.render(oc);
                cleanupViewsKB.render(oc);

                device.println("<div class='clearfix'></div></div>");
                
                p.render(oc);
            } else {
                // With no active pane, the background widget (if any) and a desktop image are
                // shown and the page is told there is no active content id.
                String imageDir = oc.getPathHandler().getImageDirPath();

                if (backgroundWidget != null) {
                    backgroundWidget.render(oc);
                } 

                device.println("<img src='" + imageDir + "/desktop.gif' class='desktop' alt=''/>");
                device.println("<script type='text/javascript' >");
                device.println("setActiveContentId(null);");
                device.println("</script>"); 
            }
        }
    }
    
    /**
     * Holds the menu items keyed by pane key; the map's insertion order is the tab order, and the
     * active key decides which tab is selected.
     */
    protected static class OInternalPaneMenu
            extends OWidgetBase {
    	
        private LinkedHashMap<String,OInternalPaneMenuItem> paneMenuItemMap 
                = new LinkedHashMap<String,OInternalPaneMenuItem>();
        private String activePaneKey;
        private String stylesheetClass; 
        private String selectedStylesheetClass;
        private String unselectedStylesheetClass;

        public OInternalPaneMenu() {
        }

        public Iterator<String> getPaneKeyIterator() {
            return paneMenuItemMap.keySet().iterator();
        }
        
        public void setActivePane(String paneKey) {
            activePaneKey = paneKey;
        }
        
        public String getActivePaneKey() {
            return activePaneKey;
        }
        
        /**
         * Keys the item by the pane's handler key, the same key removePane later passes to
         * discardPaneMenuItem.
         */
        public void addPaneMenuItem(OrchidContext oc, OPaneHandler paneHandler, OPane pane, OInternalPaneMenuItem menuItem) 
        throws OrchidException
        {
            String paneKey = OPaneHandler.getKey(pane, oc);
            paneMenuItemMap.put(paneKey, menuItem);
            addAndInitChild(oc, menuItem);
        }
        
        /**
         * Only records the item in the map; unlike addPaneMenuItem it does not add or initialise
         * it as a child.
         */
        public void addMenuItem(String paneKey, OInternalPaneMenuItem chooser) {
            paneMenuItemMap.put(paneKey, chooser);
        }
        
        public void discardPaneMenuItem(String paneKey) {
            discardChild(paneMenuItemMap.get(paneKey));
            paneMenuItemMap.remove(paneKey);
        }
        
        public OInternalPaneMenuItem getMenuItem(String paneKey) {
            return paneMenuItemMap.get(paneKey);
        }
        
        /**
         * The tab list wrapper is written only when at least one item exists, so an empty menu
         * renders nothing.
         */
        public void localRender(OrchidContext oc) 
                throws IOException, OrchidException {
        	
            Device device = oc.getDevice();
            Set<String> paneKeys = paneMenuItemMap.keySet();
            boolean hasTabs = !paneKeys.isEmpty();
            
            if (hasTabs) {
                device.println("<div class='p-tabs p-widget p-widget-content p-corner-all'>");
                device.println("<ul class='p-tabs-nav p-helper-reset p-widget-header p-corner-all'>");
            }
            
            for (String paneKey : paneKeys) {
                OInternalPaneMenuItem menuItem = getMenuItem(paneKey);
                // Example: the active tab gets "p-state-default p-corner-top p-tabs-selected
                // p-state-active"; an inactive one gets the defaults plus the unselected class,
                // which is empty here.
                String listElementClasses = "p-state-default p-corner-top ";
                if (paneKey.equals(getActivePaneKey())) {
                	// The active tab's change link is disabled because its pane is already shown;
                	// the menu item also uses this state to decide whether to draw its icon.
                	menuItem.setEnabled(false);
                	listElementClasses += getSelectedStylesheetClass();
                } else {
                	menuItem.setEnabled(true);
                	listElementClasses += getUnselectedStylesheetClass();
                }
                
                // Tabs whose pane is in edit mode get an extra "editMode" class.
                if (menuItem.isInEditMode()) {
                	listElementClasses += " editMode";
                }

                device.print("<li class='" + listElementClasses + "' >");                
                menuItem.render(oc);
                device.print("</li> ");
            }
            
            if (hasTabs) {
                device.println("</ul>");
                device.println("</div>");
            }
        }
        
        public void setStylesheetClass(String styleClass) {
            this.stylesheetClass = styleClass;
        }
    
        public String getStylesheetClass() {
            return this.stylesheetClass;
        }    
    
        public void setSelectedStylesheetClass(String styleClass) {
            this.selectedStylesheetClass = styleClass;
        }
    
        public String getSelectedStylesheetClass() {
            return this.selectedStylesheetClass;
        }    
        
        public void setUnselectedStylesheetClass(String styleClass) {
            this.unselectedStylesheetClass = styleClass;
        }
    
        public String getUnselectedStylesheetClass() {
            return this.unselectedStylesheetClass;
        }    
        
        public OInternalPaneMenuItem getPaneMenuItem(String paneKey) {
            return paneMenuItemMap.get(paneKey);
        }
    }
    
    /**
     * One tab: a change link that activates the pane, labelled with the content icon and a
     * shortened name, plus a close image that sends the view's abort action and, on the active tab
     * only, a keyboard shortcut for closing.
     */
    protected static class OInternalPaneMenuItem
            extends OWidgetBase {
        
    	private OPaneHandler paneHandler;
    	private OInternalPaneMenu paneMenu;
        
        private OWorkPane pane;
        private OContentIcon contentIcon;
        private OTextOutput textOutput;
        private OSubmitLink changeLink;
        private OFrameEventImage closeLink;
        private OKeyboardShortcuts keyboardShortcutsWidget;
        private String altText;
        
        public OInternalPaneMenuItem(OPaneHandler paneHandler, 
                OInternalPaneMenu paneMenu, OWorkPane pane) {
        	this.paneHandler = paneHandler;
        	this.paneMenu = paneMenu;
            this.pane = pane;
        }
        
        public OWorkPane getPane() {
            return pane;
        }
    
        /**
         * The icon and text are children of the change link, so clicking either activates the
         * pane; failures to activate are logged, not thrown.
         */
        public void initSelf(OrchidContext oc)
                throws OrchidException {
            changeLink = new OSubmitLink();
            addAndInitChild(oc, changeLink);
            
            changeLink.addSubmitListener(new WidgetEventListener () {
                public void processEvent(OrchidContext oc, OrchidEvent event) {
                    try {
                    	paneHandler.activatePane(oc, pane);
                    	paneMenu.setActivePane(pane.getKey(oc));
                    }
                    catch (Exception e) {
                        OWorkPaneHandlerPolicyWidget.logger.logp(Level.WARNING, OInternalPaneMenu.class.getName(), "processEvent",
                            "Could not activate pane " + pane.getName(oc), e);
                    }
                }
            });
            
            changeLink.setStylesheetClass("name");
            contentIcon = new OContentIcon();
            changeLink.addAndInitChild(oc, contentIcon);
            
            textOutput = new OTextOutput("");
            changeLink.addAndInitChild(oc, textOutput);
            
            closeLink = new OFrameEventImage();
            addAndInitChild(oc, closeLink);
            
            keyboardShortcutsWidget = new OKeyboardShortcuts();
            addAndInitChild(oc, keyboardShortcutsWidget);
                        
            // The localised "close" label becomes the close image's title; updateSelf sets it
            // again each update.
            altText = LocaleUtil.format(ActionNames.getBundleKey("close"), oc.getMessageBundle());
            closeLink.setTitle(altText);
        }

        public void setEnabled(boolean enabled) {
            changeLink.setEnabled(enabled);
        }
        
        public OSubmitLink getChangeLink() {
        	return changeLink;
        }

        /**
         * Refreshes icon, label, tooltip and close behaviour from the pane's current state; the
         * pane must be an OViewPane, as it is cast to one.
         */
        public void updateSelf(OrchidContext oc) throws OrchidException {
            ContentSession contentSession = getPane().getContentSession();
            
            if (contentSession != null) {
                Policy contentViewTopPolicy = contentSession.getTopPolicy();
                PolicyCMServer policyCMServer = 
                    contentSession.getPolicyCMServer();
                
                contentIcon.initContent(contentViewTopPolicy, policyCMServer);
            }
            
            String name = pane.getName(oc);
            
            if (name == null || name.trim().length() == 0) {
                name = LocaleUtil.format("cm.label.NoName", oc.getMessageBundle());
            }
            
            // Example: a 30-character name becomes its first 24 characters plus "...", 27 in all;
            // names up to 27 characters are kept whole, while the title always carries the full
            // escaped name.
            String shortName = name;
            if (shortName.length() > 27) {
            	shortName = shortName.substring(0, 24) + "...";
            }                
            
            changeLink.setLabel(shortName);
            textOutput.setText(" " + shortName);
            changeLink.setTitle(WidgetUtil.escapeString(name));
            changeLink.setExtraAttribute("data-id", ((OViewPane)pane).getToolTip());
            
            // Cleared on each update so a confirmation from an earlier abort action does not
            // remain once the view no longer has one.
            closeLink.setOnClick(null);
            
            OView view = ((OViewPane) pane).getView();
            if (view != null) {
                String viewId = view.getViewId();
                ActionDefinition abortAction = null;
                
                if (view instanceof OViewBase) {
                    abortAction =
                    	((OViewBase) view).getAbortAction();
                }

                EventData closeEventData = null;
                
                // Without an abort action the close event data stays null, and localRender then
                // leaves out the close image entirely.
                if (abortAction != null) {
                    closeEventData =
                        EventDataUtil.createViewEventData(
                            abortAction.getName(), "work", 
                            viewId);
                    
                    // The confirmation prompt uses the localised alert message; the close event
                    // proceeds only if the user confirms.
                    if (abortAction.getAlertMessage() != null) {
                        closeLink.setOnClick("return confirm(\"" + 
                            LocaleUtil.format(abortAction.getAlertMessage(), 
                                              oc.getMessageBundle()) + "\");");
                    }
                }
                
                closeLink.setEventData(closeEventData);
                
                closeLink.setTitle(altText);

                // Only the active tab gets a close shortcut (if it has close event data), so the shortcut closes that tab
                // alone.
                addCloseShortcutForActiveTab(oc, closeEventData);
            }
        }

        /**
         * Adds the TabClose shortcut only for the active tab with close event data, so one
         * shortcut never targets several tabs.
         */
        private void addCloseShortcutForActiveTab(OrchidContext oc,
        		EventData closeEventData) throws OrchidException {
        	if (pane.isActive() && closeEventData != null) {
	            ShortcutForAction shortcutAction = new ShortcutForAction(KindOfAction.TabClose, closeEventData, closeLink, keyboardShortcutsWidget, oc);
	            shortcutAction.addShortcut(oc);
            }            
		}
        
        /**
         * Drops the pane reference on release; isInEditMode checks for this null.
         */
        public void releaseSelf() {
            pane = null;
        }

        public void localRender(OrchidContext oc)
                throws OrchidException, IOException {

            // Shortcuts are rendered only for the active tab, matching where
            // addCloseShortcutForActiveTab registers them.
            if (pane.isActive()) {
                keyboardShortcutsWidget.render(oc);
            }
            
            Device device = oc.getDevice();
            device.print("<span class='item'>");
            
            if (closeLink.getEventData() != null) {
                closeLink.render(oc);
            }
                            
            // A disabled change link marks the active tab, which alone shows the content icon
            // before its name.
            if (!changeLink.isEnabled()) {
                contentIcon.render(oc);
                device.print("&nbsp;");
            }
            
            changeLink.render(oc);
            
            // An asterisk after the name flags a pane with unsaved edits.
            if (isInEditMode()) {
                device.print("*");
            }
            
            device.print("</span>");
        }
        
        public boolean isInEditMode() throws OrchidException {
            return pane != null && pane.isInEditMode();
        }
    }
}
