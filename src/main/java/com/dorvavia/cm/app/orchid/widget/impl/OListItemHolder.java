/*
 * An abstract table row for one content item, made of a row number, an optional popup action menu,
 * the item's policy widget and a cell of action buttons. Each preRender discards the previous
 * buttons. It then asks CapabilityNames which actions apply for the subclass's action context, the
 * current caller and the content's policy. For each of those actions, and for any extra actions,
 * it adds one submit button and a matching menu entry. Button presses go to listeners made by the
 * subclass; menu choices queue a CMEvent with the action name and content id. initSelf must run
 * before setListItemWidget and preRender, because it creates the button list and the menu.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.ListItemHolder;
import com.dorvavia.cm.app.orchid.widget.OPopupMenu;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class OListItemHolder extends OWidgetBase
    implements ListItemHolder
{
    final protected static String CLASS = OListItemHolder.class.getName();
    final protected static Logger logger = Logger.getLogger(CLASS);

    private String stylesheetClass = null;

    private ContentId contentId;

    protected OPopupMenu actionMenu;

    /**
     * Holds the OSubmitButtons created in the current preRender, in action order, and is rendered
     * into the tools cell.
     */
    protected List buttons;

    /**
     * The default of -1 means no position. localRender then prints no number, and since -1 % 2 is
     * -1 in Java, the row gets the "odd" class.
     */
    private int index = -1;

    private boolean isFirst = false, isLast = false;

    /** 
     * If false, the action menu will not be added as a cell to the row   
     */
    protected boolean showActionMenu = true;
    
    protected OPolicyWidget policyItemWidget;
    
    public OListItemHolder() {        
    }
    
    public OListItemHolder(boolean showActionMenu) {
        this.showActionMenu = showActionMenu;
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        // The list must exist before preRender, which iterates and clears it.
        buttons = new ArrayList();

        // Creating the action menu (if this is set to false in subclasses, its
        // contents will be ignored when rendering)
        actionMenu = new OPopupMenu();
        // The menu is always created and added as a child, even when showActionMenu is false and
        // it is never rendered.
        addAndInitChild(oc,
                        actionMenu);
    }

    /**
     * Returns the context to use when finding out the actions that should be applied
     * with this holder.
     */
    public abstract String getActionContext();

    /**
     * Creates the event listener that should be activated when a button has been pressed.
     * 
     * @param actionName the name of the action that is connected to the event listener
     */
    public abstract WidgetEventListener createActionEventListener(OSubmitButton button,
                                           String actionName);

    /**
     * Stores the content id that preRender uses to look up the policy and actions, and that menu
     * events carry. The widget is added as a child so it takes part in the widget lifecycle before
     * being rendered in the content cell.
     */
    public void setListItemWidget(OPolicyWidget policyItemWidget,
                                  ContentId contentId, OrchidContext oc)
        throws OrchidException
    {
        this.policyItemWidget = policyItemWidget;
        this.contentId = contentId;
        addAndInitChild(oc, policyItemWidget);
    }

    public OPolicyWidget getListItemWidget()
    {
        return policyItemWidget;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public void setFirst(boolean isFirst)
    {
        this.isFirst = isFirst;
    }

    public boolean isFirst()
    {
        return isFirst;
    }

    public void setLast(boolean isLast)
    {
        this.isLast = isLast;
    }

    public boolean isLast()
    {
        return isLast;
    }

    public void setStylesheetClass(String value)
    {
        this.stylesheetClass = value;
    }

    public String getStylesheetClass()
    {
        return this.stylesheetClass;
    }

    public Iterator getButtonsIterator()
    {
        return buttons.iterator();
    }

    /**
     * Return an array of any extra action names that should be rendered.
     * 
     * @param oc
     *            the Orchid context, use to render
     * 
     * @return null if the extra feature is not used, else an array of action
     *         names
     */
    public String[] getExtraActions(OrchidContext oc)
    {
        // The default null makes preRender add no extra actions; subclasses override this to
        // append actions after the capability-based ones.
        return null;
    }

    /**
     * Configures a button using subclass behavior for handling OSubmitButton events.
     */
    protected void configureButtonForAction(OrchidContext oc, String action)
        throws OrchidException
    {
        // Each call makes a new button and a new menu entry, so calling it twice for one action
        // gives two of each.
        OSubmitButton button = new OSubmitButton();
        // The label comes from the message bundle under the action's bundle key, and the same text
        // becomes the menu entry's name.
        String label = LocaleUtil.format(ActionNames.getBundleKey(action),
                                         oc.getMessageBundle());
        button.setLabel(label);

        button.addSubmitListener(createActionEventListener(button, action));

        addAndInitChild(oc, button);
        buttons.add(button);

        WidgetEventListener listener = new PopupMenuEventListener(action);
        actionMenu.addSubmitListener(label, listener);
    }

    public void preRender(OrchidContext oc)
        throws OrchidException
    {
        try {
            Iterator buttonsIter = getButtonsIterator();
            while (buttonsIter.hasNext()) {
                // Old buttons are removed as children and from the list before rebuilding; without
                // this, each render pass would add another set of buttons.
                discardChild((OButton) buttonsIter.next());
            }
            buttons.clear();
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc)
                .getCMServer();
            UserId userId = cmServer.getCurrentCaller().getUserId();

            // The policy is fetched through a version helper and handed to the capability check
            // together with the caller and the UI context.
            Policy policy = PolicyCMServerVersionUtil.getPolicy(cmServer, contentId);
           
            String[] actions = CapabilityNames.getActionStrings(getActionContext(),
                                                                contentId, policy,
                                                                cmServer, userId,
                                                                cmServer.getCurrentCaller(),
                                                                UIContextUtil.getUIContext(oc));

            // A null result means no capability-based actions, so only extra actions, if any, get
            // buttons.
            if (actions != null) {
                for (int i = 0; i < actions.length; i++) {
                    configureButtonForAction(oc, actions[i]);
                }
            }

            String[] extraActions = getExtraActions(oc);
            if (extraActions != null) {
                for (int i = 0; i < extraActions.length; i++) {
                    configureButtonForAction(oc, extraActions[i]);
                }
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "preRender",
                        "Could not prepare rendering", e);
        }
    }

    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        String rowClass;
        // Even and odd classes alternate by index: index 0 is "even" and is numbered "1.", and
        // index 1 is "odd" and is numbered "2.".
        if (getIndex() % 2 == 0) {
            rowClass = "even";
        } else {
            rowClass = "odd";
        }

        device.println("<tr class='" + rowClass + "'>");

        device.println("<td>");
        // Indexes are zero-based, but the printed number is one-based.
        if (getIndex() > -1) {
            device.println("" + (getIndex() + 1) + ".");
        }
        device.println("</td>");

        // When showActionMenu is false, the menu cell is left out entirely rather than rendered
        // empty.
        if (showActionMenu) {
            device.println("<td class='actionMenu'>");
            actionMenu.render(oc);
            device.println("</td>");
        }
        
        // The content cell appears only after setListItemWidget has supplied a widget.
        if (policyItemWidget != null) {
            device.println("<td class='content'>");
            policyItemWidget.render(oc);
            device.println("</td>");
        }

        // The tools cell is always written, and it stays empty when no actions were configured.
        device.println("<td class='tools'>");
        Iterator buttonsIter = getButtonsIterator();
        while (buttonsIter.hasNext()) {
            ((OButton) buttonsIter.next()).render(oc);
        }
        device.println("</td>");
        device.println("</tr>");
    }

    /**
     * Turns a popup-menu choice into a CMEvent for the action it was made for; one instance is
     * created per configured action.
     */
    private class PopupMenuEventListener implements WidgetEventListener
    {
        private String actionName;

        public PopupMenuEventListener(String actionName)
        {
            this.actionName = actionName;
        }

        public void processEvent(OrchidContext oc,
                                 OrchidEvent e)
        {
            // Events other than submit events are ignored.
            if (e instanceof SubmitEvent) {
                // The holder is the event source, and the event data pairs the action name with
                // this row's content id.
                CMEvent event = new CMEvent(OListItemHolder.this);

                EventData ed = EventDataUtil.createContentEventData(actionName, contentId, true);
                event.setData(ed);

                // The event is added to the context's flow events instead of being handled here.
                oc.addFlowEvent(event);
            }
        }
    }
}
