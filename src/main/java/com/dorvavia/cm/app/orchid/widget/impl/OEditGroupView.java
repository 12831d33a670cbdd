/*
 * Builds and renders an editor view for one user group: a name field, a members table, an owners
 * table, a principal picker and a toolbar of workflow actions. initSelf wraps the group passed to
 * setGroup in a GroupEditorModel and creates all child widgets. The add buttons, the remove icons
 * on each row, and the add/remove helpers go through the same cycle: change the shared model, then
 * rebuild the affected table from it. updateState rebuilds the toolbar from the view state's
 * available actions and queues a close event once the state is finished. store copies the typed
 * name into the model and persists the group.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.model.impl.GroupEditorModel;
import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfo;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OToolBar;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OEditGroupView extends OViewBase {
    
    private static String CLASS = OEditGroupView.class.getName();
    
    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Type codes passed to OEntry and to add/remove, which use them to pick the owner or member
     * side of the model and table.
     */
    private static final int TYPE_OWNER = 0;
    
    private static final int TYPE_MEMBER = 1;
    
    /**
     * Set at most once through setGroup and read only when initSelf builds the model, so setGroup
     * must be called before initialization to take effect.
     */
    private Group group;
    
    /**
     * Shared by both tables, every button listener and store; the tables rebuild their rows from
     * it rather than keeping their own copy of the membership.
     */
    private GroupEditorModel model;
    
    private OTextInput groupName;
    
    private OMemberTable memberTable;
    
    private OOwnerTable ownerTable;
    
    private OPrincipalSelector principalSelector;
 
    private OToolBar oTooleBar;
        
    private OContentCrumbTrail crumbTrail;
        
    private OContentInfoIcon contentIcon;

    public OEditGroupView(ViewState viewState) {
        super(viewState);
    }
    
    /**
     * Child widgets and the model are created here, so the getters, add/remove, store and the
     * renderers all assume initialization has run.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        model = new GroupEditorModel(group);
        model.init(oc);
        
        groupName = new OTextInput();
        addAndInitChild(oc, groupName);
        groupName.setText(model.getGroupName());
        
        memberTable = new OMemberTable();
        addAndInitChild(oc, memberTable);
        
        ownerTable = new OOwnerTable();
        addAndInitChild(oc, ownerTable);
        
        oTooleBar = new OToolBar();
        oTooleBar.setStylesheetClass("toolbar");
        addAndInitChild(oc, oTooleBar);

        // The home department id may be stored either as a String or as a ContentId. Values of any
        // other type are ignored and leave the crumb trail without content.
        Object id = getViewState().getValue("homeDepartmentId");
        
        ContentId homeDepId = null;
        
        if (id != null) {
            if (id instanceof String) {
                // A malformed string is logged and not rethrown, so a bad id only costs the crumb
                // trail and the editor still opens.
                try {
                    homeDepId = ContentIdFactory.createContentId((String) id);
                    
                } catch (IllegalArgumentException iae) {
                    logger.logp(Level.WARNING, CLASS, "initSelf", 
                            "Not a valid home department id: " + id, iae);
                }
            } else if (id instanceof ContentId) {
                homeDepId = (ContentId) id;
            }
        }
        
        crumbTrail = new OContentCrumbTrail();
        addAndInitChild(oc, crumbTrail);
        SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(oc);

        // The hierarchy model is initialized before it is handed to the crumb trail, so the trail
        // can resolve the path when setTrailContent runs below.
        HierarchyModel hm = systemConfig.createDefaultHierarchyModel();
        hm.init();
        crumbTrail.setHierarchyModel(hm);
        
        if (homeDepId != null) {
            try {
                // Failure to resolve the trail is logged and swallowed; the view still initializes
                // with an empty trail.
                crumbTrail.setTrailContent(homeDepId, null, oc);
            } catch (CMException cme) {
                logger.logp(Level.WARNING, CLASS, "initSelf", 
                        "Could not set trail content", cme);
            }
        }

        contentIcon = new OContentInfoIcon();
        addAndInitChild(oc, contentIcon);
        
        principalSelector = new OPrincipalSelector();
        addAndInitChild(oc, principalSelector);

        // Each of the four buttons below reads the selector's current choice when it is submitted.
        // If nothing of the matching kind is selected, the getter yields null and the model and
        // tables stay unchanged.
        OSubmitButton selectGroup = new OSubmitButton();
        selectGroup.setLabel(LocaleUtil.format("cm.widget.GroupEdit.addGroupMember", oc.getMessageBundle()));
        selectGroup.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                GroupInfo groupInfo = principalSelector.getSelectedGroup();
                if (groupInfo != null) {
                    model.addMember(groupInfo.getGroupId());
                    // Only the member table is rebuilt, because adding a member leaves the owners
                    // unchanged.
                    memberTable.updateMembers(oc);
                }
            }
        });

        OSubmitButton addGroupOwner = new OSubmitButton();
        addGroupOwner.setLabel(LocaleUtil.format("cm.widget.GroupEdit.addGroupOwner", oc.getMessageBundle()));
        addGroupOwner.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                GroupInfo groupInfo = principalSelector.getSelectedGroup();
                if (groupInfo != null) {
                    model.addOwner(groupInfo.getGroupId());
                    ownerTable.updateOwners(oc);
                }
            }
        });

        OSubmitButton selectUser = new OSubmitButton();
        selectUser.setLabel(LocaleUtil.format("cm.widget.GroupEdit.addUserMemeber", oc.getMessageBundle()));
        selectUser.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                UserInfo userInfo = principalSelector.getSelectedUser();
                if (userInfo != null) {
                    model.addMember(userInfo.getUserId());
                    memberTable.updateMembers(oc);
                }
            }
        });

        OSubmitButton addUserOwner = new OSubmitButton();
        addUserOwner.setLabel(LocaleUtil.format("cm.widget.GroupEdit.addUserOwner", oc.getMessageBundle()));
        addUserOwner.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                UserInfo userInfo = principalSelector.getSelectedUser();
                if (userInfo != null) {
                    model.addOwner(userInfo.getUserId());
                    ownerTable.updateOwners(oc);
                }
            }
        });

        // User buttons are registered as user-select buttons and group buttons as group-select
        // buttons, matching the getSelectedUser/getSelectedGroup call in each listener.
        principalSelector.addUserSelectButton(selectUser, oc);
        principalSelector.addUserSelectButton(addUserOwner, oc);
        principalSelector.addGroupSelectButton(selectGroup, oc);
        principalSelector.addGroupSelectButton(addGroupOwner, oc);
    }    
    
    
    public void updateState(OrchidContext oc) {
        // Before initSelf the toolbar field is still null, so the method returns early instead of
        // failing.
        if (!isInitialized()) {
            return;
        }
        
        // The toolbar is rebuilt from scratch on every call, so actions that are no longer
        // available disappear and buttons are not duplicated.
        oTooleBar.discardAllChildren();
        
        List<?> actions = getViewState().getAvailableActions();
        
        for(int i = 0; actions != null && i < actions.size(); i++) {
            // Each action is wrapped separately: a failing cast or button build is logged and
            // skipped, and the remaining actions still get buttons.
            try {
                ActionDefinition ad = (ActionDefinition) actions.get(i);

                // Each event names the action, targets "work" and carries this view's id, so the
                // flow can route the click back to this view.
                EventData evtData = 
                    EventDataUtil.createViewEventData(
                            ad.getName(), "work", getViewId());
                
                addActionButton(oc, oTooleBar, ad, evtData, 
                        getViewState(), getViewState().getCurrentState().getName());
            } catch (Exception e) {
                logger.logp(Level.SEVERE, CLASS, "updateState", 
                        "Could not add button to toolbar", e);
            }
        }
        
        // When the view state reports it is finished, a closeView event for this view is queued on
        // the context.
        if (getViewState().isFinished()) {
            CMEvent event = new CMEvent(this);
            event.setData(
                    EventDataUtil.createViewEventData("closeView", "work", getViewId()));
            oc.addFlowEvent(event);
        }
    }

    /**
     * Builds one toolbar link for an action. Per-state overrides stored in the view state are
     * preferred over the action's own defaults. Example: in state "edit" the action "save" looks
     * up keys "edit_save_label", "edit_save_title" and "edit_save_accesskey".
     */
    private void addActionButton(
            OrchidContext oc, 
            OToolBar toolbar, 
            ActionDefinition ad, 
            EventData ed,
            ViewState  viewState,
            String stateName) throws OrchidException {

        OFrameEventLink action = new OFrameEventLink();
        // The action name is also used as a CSS class, so each button can be styled individually.
        action.setStylesheetClass("action " + ad.getName());
                
        String label = (String) viewState.getValue(
                stateName + "_" + ad.getName() + "_label");
        String title = (String) viewState.getValue(
                stateName + "_" + ad.getName() + "_title");        
        String accessKey = (String) viewState.getValue(stateName + "_" + ad.getName() + "_accesskey");
                
        // Falls back to the action's own label when the state has no override. The result is still
        // passed through the message bundle, so either value may be a message key.
        if (label == null) {
            label = ad.getActionLabel();
        }
                
        action.setLabel(LocaleUtil.format(label, oc.getMessageBundle()));
        
        if (accessKey != null) {
            // Only the first character of the stored access key is used.
            action.setAccessKey(accessKey.charAt(0));
        }
        
        if (title == null) {
            title = ad.getActionTitleKey();
        }
                
        // The title is optional. If neither an override nor the action's title key exists, the
        // link gets no title attribute.
        if (title != null) {                    
            action.setTitle(LocaleUtil.format(title, oc.getMessageBundle()));
        }
                                
        action.setExtraAttribute("dorvavia:action", ad.getName());
                
        // The link is attached and initialized before its event data is assigned.
        toolbar.addAndInitChild(oc, action);                    
        action.setEventData(ed);    
    }

    /**
     * Before initialization, or while the model has no name (for example a new group), this
     * returns the localized new-group label; otherwise it returns the model's group name.
     */
    public String getName(OrchidContext oc) {

        String name = LocaleUtil.format("cm.widget.GroupEdit.NewGroup", oc.getMessageBundle());
        
        if (model != null && model.getGroupName() != null) {
            name = model.getGroupName();
        }
        
        return name;
    }

    
    public String getToolTip() {
        return "";
    }

    public void setGroup(Group group)
    {
    	// Later calls are ignored once a group is set, so the group cannot be swapped after the
    	// model has been built from it.
    	if (this.group == null)
    	{
    		this.group = group;
    	}
    }
    
    public Group getGroup()
    {
    	return group;
    }
    
    public OToolBar getToolBar() {
        return oTooleBar;
    }
    
    public OContentInfoIcon getContentIcon() {
        return contentIcon;
    }
    
    public OContentCrumbTrail getCrumbTrail() {
        return crumbTrail;
    }
    
    public String getTitle(OrchidContext oc) {
        return getName(oc);
    }
    
    public OTextInput getGroupNameField()
    {
    	return groupName;
    }
        
    public OMemberTable getMemberTable() {
        return memberTable;
    }
    
    public OOwnerTable getOwnerTable() {
        return ownerTable;
    }
    
    public OPrincipalSelector getPrincipalSelector() {
        return principalSelector;
    }
    
    /**
     * The shared add path: update the model, then rebuild only the matching table. A type other
     * than the two constants changes nothing.
     */
    protected void add(PrincipalId id, int type, OrchidContext oc) 
            throws OrchidException {
        if (type == TYPE_MEMBER) {
            model.addMember(id);
            memberTable.updateMembers(oc);
        } else if (type == TYPE_OWNER) {
            model.addOwner(id);
            ownerTable.updateOwners(oc);
        }
    }
    
    /**
     * Called from each row's remove icon with that row's own type. Rebuilding the table discards
     * the row that fired the event.
     */
    protected void remove(PrincipalId id, int type, OrchidContext oc) 
            throws OrchidException {
        if (type == TYPE_MEMBER) {
            model.removeMember(id);
            memberTable.updateMembers(oc);
        } else if (type == TYPE_OWNER) {
            model.removeOwner(id);
            ownerTable.updateOwners(oc);
        }
    }

    /**
     * The name field is copied into the model first because edits to the text input are not
     * otherwise pushed to the model. Without this, storeGroup would persist the old name.
     */
    public void store() throws CMException {
        model.setGroupName(groupName.getText());
        model.storeGroup();
    }

    @Override
    public boolean isRefreshNeeded() {
        return false;
    }

    /**
     * Returns null for null. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Covers the
     * five characters that matter inside element text and quoted attributes.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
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
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        // The toolbar sits in its own navigation block above the editor area.
        device.println("<div class=\"nav topToolBar\">");

        getToolBar().render(oc);

        device.println(
                "</div>\n" +
                "<div class='paneBox editorarea'>\n" +
                "  <div class='container'>\n" +
                "    <fieldset class='group'>\n" +
                "      <div class='title'>\n" +
                "        <img src='" + oc.getPathHandler().getImageDirPath() + "/icons/users1.png' alt=''/>\n" +
                "        <h1>");
        // The title can be a user-entered group name, so it is escaped before being written into
        // the heading.
        device.println(escapeHtml(getTitle(oc)));
        device.println(
                "         </h1>\n" +
                "      </div>\n" +
                "    </fieldset>\n" +
                "    <fieldset class='group'>\n" +
                "      <h2>");
        device.printLocalized("cm.widget.GroupEdit.GroupName");
        device.println(
                "      </h2>");
        // The name field is rendered inline under its localized heading; its value comes from the
        // model at initSelf.
        getGroupNameField().render(oc);
        device.println(
                "      <table cellspacing='0' cellpadding='10' style='margin-bottom: 10px; margin-top: 7px;'>\n" +
                "        <tr valign='top'>\n" +
                "          <td>");
        // The members and owners tables are placed side by side in the two cells of one table row.
        getMemberTable().render(oc);
        device.println("          </td><td>");
        getOwnerTable().render(oc);
        device.println(
                "          </td>\n" +
                "        </tr>\n" +
                "      </table>\n" +
                "    </fieldset>\n" +
                "    <fieldset class='group'>\n" +
                "      <h2>");
        device.printLocalized("cm.label.UsersAndGroups");
        device.println(
                "      </h2>\n" +
                "      <div class='tabbedPaneBox'>");
        getPrincipalSelector().render(oc);
        device.println(
                "      </div>\n" +
                "    </fieldset>\n" +
                "  </div>\n" +
                "</div>");        
    }
    
    
    /**
     * Holds one OEntry per member in the model's sorted order and renders them as table rows. The
     * list is rebuilt whenever membership changes.
     */
    public class OMemberTable extends OWidgetBase {
        
        /**
         * Kept in the same order as the child widgets so rendering can assign alternating row
         * classes by index.
         */
        private ArrayList<OEntry> members = new ArrayList<OEntry>();

        public void initSelf(OrchidContext oc) throws OrchidException {
            updateMembers(oc);
        }
        
        public void updateMembers(OrchidContext oc) throws OrchidException {
            // Old child widgets and the list are both cleared first; otherwise stale rows would
            // remain after a removal and surviving rows would appear twice.
            discardAllChildren();
            
            members.clear();
            
            Iterator<?> sortedMembers = model.getSortedMembers();
            
            while (sortedMembers.hasNext()) {
                // Each element of the sorted iterator is cast to PrincipalInfo. Every member row
                // is created removable.
                PrincipalInfo info = 
                    (PrincipalInfo) sortedMembers.next();
                    OEntry entry = new OEntry(info, TYPE_MEMBER);                
                    members.add(entry);
                addAndInitChild(oc, entry);
            }
        }

        public void localRender(OrchidContext oc) 
                throws IOException, OrchidException {
            
            Device device = oc.getDevice();
            
            device.println("<table class='info'>");
            device.println("<thead><tr>");
            
            device.println(
                    "<th colspan='2'>" + LocaleUtil.format(
                    "cm.widget.GroupEdit.GroupMembers", oc.getMessageBundle()) + "</th>");
            device.println("</tr></thead>");
            device.println("<tbody>");
            
            // An empty membership still emits one blank row, so the table body is never empty.
            if (members.size() == 0) {
                device.println("<tr class='even'><td colspan='2'></td></tr>");
            }
            
            for (int i = 0; i < members.size(); i++) {
                String rowClass;
                // Rows alternate starting with "even": indexes 0, 2, 4 are even and 1, 3 are odd.
                if (i % 2 == 0) {
                    rowClass = "even";
                } else {
                    rowClass = "odd";
                }
                OEntry entry = members.get(i);
                entry.setStylesheetClass(rowClass);
                entry.render(oc);
            }            
            device.println("</tbody>");
            device.println("</table>");    
        }
    }

        
    /**
     * Like the member table, but it shows the model's first owner at the top as a row without a
     * remove icon, followed by the remaining sorted owners.
     */
    public class OOwnerTable extends OWidgetBase {
        
        private ArrayList<OEntry> owners = new ArrayList<OEntry>();
        
        /**
         * The fixed top row; it is built with removable false, so the model's first owner cannot
         * be removed from this table.
         */
        private OEntry firstOwner;

        public void initSelf(OrchidContext oc) 
                throws OrchidException {
            updateOwners(oc);
        }
        
        public void updateOwners(OrchidContext oc) 
                throws OrchidException {
            
            discardAllChildren();
            
            // The first owner is taken from the model separately from the sorted iterator, so it
            // is placed above the rest regardless of sort order.
            PrincipalInfo firstInfo = model.getFirstOwner();

            if (firstInfo != null) {
                firstOwner = new OEntry(firstInfo, TYPE_OWNER, false);
                addAndInitChild(oc, firstOwner);
            }
            
            owners.clear();
            
            Iterator<?> sortedOwners = model.getSortedOwners();
            
            while (sortedOwners.hasNext()) {
                PrincipalInfo info = (PrincipalInfo) sortedOwners.next();
                // Null entries from the iterator are skipped rather than turned into rows.
                if (info != null) {
                    OEntry entry = new OEntry(info, TYPE_OWNER);
                    owners.add(entry);
                    addAndInitChild(oc, entry);
                }
            }
        }

        public void localRender(OrchidContext oc) 
                throws IOException, OrchidException {
            Device device = oc.getDevice();
            device.println("<table class='info'>");
            device.println("<thead><tr>");            
            device.println(
                    "<th colspan='2'>" + LocaleUtil.format(
                    "cm.widget.GroupEdit.GroupOwners", oc.getMessageBundle()) + "</th>");
            device.println("</tr></thead>");            
            device.println("<tbody>");
            
            // A blank placeholder row is written only when there is neither a first owner nor any
            // other owner.
            if (owners.size() == 0 && firstOwner == null) {
                device.println("<tr class='even'><td colspan='2'></td></tr>");
            }
            
            if (firstOwner != null) {
                // The first owner always takes the "even" class, so the loop below shifts parity
                // to keep the alternation unbroken.
                firstOwner.setStylesheetClass("even");
                firstOwner.render(oc);
            }
            
            for (int i = 0; i < owners.size(); i++) {
                OEntry entry = 
                    owners.get(i);

                String rowClass;
                // With no first owner, index 0 is even, as in the member table. With a first owner
                // occupying the even slot, index 0 becomes odd and index 1 even, so the rows read
                // even, odd, even, and so on.
                if (i % 2 == 0 && firstOwner == null 
                        || i % 2 != 0 && firstOwner != null) {
                    rowClass = "even";
                } else {
                    rowClass = "odd";
                }
                
                entry.setStylesheetClass(rowClass);
                entry.render(oc);
            }        
            device.println("</tbody>");
            device.println("</table>");    
        }
    }
    
    /**
     * One principal row: an icon, the escaped name and an optional remove icon whose click removes
     * this principal from the side given by type.
     */
    private class OEntry extends OWidgetBase {
        
        private PrincipalInfo info;
        
        private OSubmitImage remove;
        
        private OImage image;
        
        private int type;
        
        /**
         * When false the remove icon is still created and initialized but never rendered, so the
         * row offers no way to remove the principal.
         */
        private boolean removable;

        /**
         * Assigned by the owning table just before each render to set the alternating row class.
         */
        private String stylesheetClass;
        
        public OEntry(PrincipalInfo info, int type) {
            // Rows are removable unless the three-argument constructor says otherwise.
            this(info, type, true);
        }

        public OEntry(PrincipalInfo info, int type, boolean removable) {
            this.info = info;
            this.type = type; 
            this.removable = removable;
        }

        public void initSelf(OrchidContext oc) throws OrchidException {
            remove = new OSubmitImage();
            addAndInitChild(oc, remove);
            
            OImage removeImage = new OImage();
            removeImage.setAltText(LocaleUtil.format("cm.label.Remove", oc.getMessageBundle()));
            removeImage.setSrc(oc.getPathHandler().getImageDirPath() + 
                "/icons/delete.png");
            remove.setImage(oc, removeImage);

            // The listener captures this entry's principal and type and delegates to the outer
            // view, which updates the model and rebuilds the table.
            remove.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                        throws OrchidException {
                    OEditGroupView.this.remove(info.getPrincipalId(), type, oc);
                }
            });

            image = new OImage();
            
            // The principal's iconPath property is appended to the image directory, so it is
            // expected to be a path relative to that directory.
            image.setSrc(oc.getPathHandler().getImageDirPath() + 
                info.getProperty("iconPath"));
            
            // Alt text reflects whether the principal is a user or a group; any other
            // PrincipalInfo subtype gets no alt text.
            if (info instanceof UserInfo) {
                image.setAltText(LocaleUtil.format("cm.widget.GroupEdit.User", oc.getMessageBundle()));
            } else if (info instanceof GroupInfo) {
                image.setAltText(LocaleUtil.format("cm.widget.GroupEdit.Group", oc.getMessageBundle()));
            }
            
            addAndInitChild(oc, image);
        }
                
        public void setStylesheetClass(String stylesheetClass) {
            this.stylesheetClass = stylesheetClass;
        }

        public void localRender(OrchidContext oc) 
                throws OrchidException, IOException {
            Device device = oc.getDevice();
            device.println("<tr class='" + stylesheetClass + "'>");            
            device.println("<td>");
            image.render(oc);            
            // Principal names are escaped because they are written straight into the table cell.
            device.println(escapeHtml(info.getName()));
            device.println("</td><td>");
            if (removable) {
                remove.render(oc);
            }
            device.println("</td></tr>");
        }
    }
}
