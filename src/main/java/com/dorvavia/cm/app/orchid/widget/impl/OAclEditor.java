/*
 * Builds and renders an HTML editor for the ACL held in an AclModel. It shows one row per
 * principal with a checkbox for each permission of the selected permission group, a separate
 * section for principals that only have inherited permissions, and a table of ACL owners. initSelf
 * reads the model once and creates OAclEntry rows for inherited and active entries, a tabbed menu
 * whose tab listeners set permissionGroupIndex, and OAclOwner rows. That shared index decides
 * which group's checkboxes every row decodes and renders. The add and remove methods keep the
 * child widgets, the row lists and the model in step, and removals notify registered listeners.
 * storeAcl copies checkbox state into each active entry and then asks the model to store the ACL.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.AclModel;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.util.PermissionDefinition;
import com.dorvavia.cm.app.util.PermissionGroup;
import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.PrincipalInfo;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.model.impl.ModelOwnerDelegate;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.impl.CachingAcl;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Acts as its own ModelOwner through modelOwnerDelegate; every method that reads the model casts
 * it to AclModel, so any other model type fails with a ClassCastException.
 */
public class OAclEditor extends OWidgetBase implements ModelOwner {
    
    /**
     * Used only to log a RemoteException raised while reading the active ACL entries in initSelf.
     */
    private static final Logger LOG = LogUtil.getLog();
    
    /** 
     * List of entries that are available in the current ACL.
     */
    private ArrayList<OAclEntry> principalEntries;

    /** 
     * List of entries that are inherited.
     */
    private ArrayList<OAclEntry> inheritedEntries;
    
    /**
     * The id to the selected permission group.
     */
    private int permissionGroupIndex = 0;
    
    /** 
     * The model, used to get access to the data
     */
    private ModelOwnerDelegate modelOwnerDelegate = new ModelOwnerDelegate(this);
    
    /**
     * Holds one tab per permission group, in the order returned by getPermissionGroups; tab
     * position i is the index stored by its PermissionGroupSelectListener and the index into each
     * row's principalsPermissionGroups.
     */
    private OTabbedMenu tabbedMenu;
    
    /**
     * The listeners to be notified each time a principal is removed.
     */
    private List<WidgetEventListener> principalRemovalListeners;
    
    /**
     * The listeners to be notified each time an owner is removed.
     */
    private List<WidgetEventListener> ownerRemovalListeners;
    
    /**
     * List of widgets that represents the ACL-owners.
     */
    private List<OAclOwner> ownerWidgets;
    
    /**
     * Copied into rows when they are constructed, so it only affects active rows, non-first owners
     * and owners added later; call setEditable before initSelf for it to shape the initial rows.
     */
    private boolean editable;
    
    /**
     * Deferred script added as a child of the tabbed menu and rendered right after it, so the
     * client-side menu handler runs once the menu markup exists.
     */
    private OJavaScript handleMenuScript;
    
    /**
     * All row and listener lists start empty and are filled by initSelf and the add methods; the
     * editor starts editable.
     */
    public OAclEditor() {
        this.principalEntries = new ArrayList<OAclEntry>();
        this.inheritedEntries = new ArrayList<OAclEntry>();
        this.principalRemovalListeners = new ArrayList<WidgetEventListener>();
        this.ownerRemovalListeners = new ArrayList<WidgetEventListener>();
        this.ownerWidgets = new ArrayList<OAclOwner>();
        this.editable = true;
    }
    

    /**
     * Builds children in a fixed order: inherited rows, active rows, tabbed menu with its script,
     * then owners. The model comes from getModel(oc), the context-aware lookup of the delegate,
     * while later methods use getModel() without a context.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {

        // Get all entries
        AclModel model = (AclModel) getModel(oc);
        // Raw iterator, so each element is cast to PrincipalId below.
        Iterator inheritedPrincipalIds = model.getInheritedPrincipalIds();
        
        // Add all inherited entries
        while (inheritedPrincipalIds.hasNext()) {
            PrincipalId id = (PrincipalId) inheritedPrincipalIds.next();
            AclEntry entry = model.getInheritedAclEntry(id);
            // Inherited rows have no current entry and are never editable, so any permission not
            // granted by inheritance shows as an unchecked, disabled box and the remove button is
            // not rendered.
            OAclEntry row = new OAclEntry(id, entry, null, false, model);
            addAndInitChild(oc, row);
            inheritedEntries.add(row);
        }
        
        // Add active entries
        Acl acl = model.getAcl();
        // With a null ACL no active rows are built; inherited rows, the menu and the owners are
        // still created.
        if (acl != null) {
            try {
                // Only a CachingAcl is refreshed before its entries are read; other Acl types are
                // read as they are.
                if (acl instanceof CachingAcl) {
                    ((CachingAcl) acl).forceRefresh();
                }
                
                // Add all active entries
                Iterator<AclEntry> entries = acl.entries();
                while (entries.hasNext()) {
                    AclEntry entry = entries.next();
                    AclEntry inheritedEntry = model.getInheritedAclEntry(entry.getPrincipalId());
                    // Each active row also receives the principal's inherited entry, possibly
                    // null, so a permission that is inherited shows checked and locked even in an
                    // active row.
                    OAclEntry row = new OAclEntry(entry.getPrincipalId(), inheritedEntry,
                            entry, editable, model);
                    addAndInitChild(oc, row);
                    principalEntries.add(row);
                }
            } catch (RemoteException re) {
                // A RemoteException ends the loading of active entries; rows added before the
                // failure stay in principalEntries and the rest of initSelf still runs.
                LOG.log(Level.WARNING, "Failed to read ACL entries.", re);
            }
        }
        
        tabbedMenu = new OTabbedMenu();
        addAndInitChild(oc, tabbedMenu);
        
        handleMenuScript = new OJavaScript();
        handleMenuScript.setIsDeferred(true);
        // The script embeds the parent's compound id, so the editor must already have a parent
        // when initSelf runs.
        handleMenuScript.setScript("Dorvavia.ui.menu.handle('" +
                getParent().getCompoundId() + "');");
        tabbedMenu.addAndInitChild(oc, handleMenuScript);
        
        List<PermissionGroup> permissionGroups = model.getPermissionGroups();
        // The loop index i is handed to the tab's listener, so selecting the third tab sets
        // permissionGroupIndex to 2, the third group in the same list.
        for (int i = 0; i < permissionGroups.size(); i++) {
            PermissionGroup permissionGroup = permissionGroups.get(i);
            String label = LocaleUtil.format(permissionGroup.getLabel(), oc.getMessageBundle());
            String description = LocaleUtil.format(permissionGroup.getDescription(), oc.getMessageBundle());
            tabbedMenu.addTab(label, description, new PermissionGroupSelectListener(i), oc);
        }
        tabbedMenu.setSelectedStylesheetClass("selected");
        tabbedMenu.setUnselectedStylesheetClass("unselected");

        // The first owner is fetched separately so it can be compared with each owner in the loop.
        Iterator<PrincipalId> owners = model.getOwnersOfAcl();
        PrincipalId firstOwner = model.getFirstOwnerOfAcl();
        OAclOwner owner;
        while (owners.hasNext()) {
            PrincipalId ownerId = owners.next();
            // The first owner gets a widget that is never editable, so its remove button is never
            // rendered. removeOwner also refuses to remove it.
            if (ownerId.equals(firstOwner)) {
                // This owner can't be removed as long as it is the first owner
                // in the list.
                owner = new OAclOwner(ownerId, false, model);
            } else {
                // Every owner other than the first follows the editor's editable flag.
                owner = new OAclOwner(ownerId, editable, model);
            }
            addAndInitChild(oc, owner);
            ownerWidgets.add(owner);
        }
    }
    
    /**
     * Rows already built keep the flag they were given, so changing it later affects only rows
     * created afterwards.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    
    public boolean isEditable() {
        return this.editable;
    }
    
    /**
     * Adds a handler that will be invoked every time an entry is removed.
     */
    public void addPrincipalRemovalListener(WidgetEventListener removalListener) {
        // Listeners are kept in registration order and a listener added twice is called twice.
        this.principalRemovalListeners.add(removalListener);
    }
 
    /**
     * 
     * Add a principal to the acl.
     */
    public void addPrincipal(PrincipalId principalId, OrchidContext oc) throws OrchidException {
        // Duplicates are checked against active rows only; a principal that appears only as
        // inherited still gets an active row, and its inherited row then disappears from rendering
        // because removePrintedEntries filters by principal id.
        if (containsPrincipal(principalId, this.principalEntries)) {
            return;
        }
        
        AclModel model = (AclModel) getModel();
        AclEntry inheritedEntry = model.getInheritedAclEntry(principalId);
        
        // Reuses an entry the model already holds for this principal, otherwise starts an empty
        // one; either way it is passed to addEntry so the model and the new row share the same
        // entry object.
        AclEntry currentEntry = model.getAclEntry(principalId);
        if (currentEntry == null) { 
            currentEntry = new AclEntry(principalId);
        }
        model.addEntry(currentEntry);
        
        // Rows added here are always editable, whatever the editor's editable flag is.
        OAclEntry row = new OAclEntry(principalId, inheritedEntry, currentEntry, true, model);
        addAndInitChild(oc, row);
        this.principalEntries.add(row);
    }
    
    /**
     * 
     * Removes a principal to the acl.
     */
    public void removePrincipal(PrincipalId principalId, OrchidContext oc) throws OrchidException {
        // Only the first row with a matching id is removed; an id that has no active row changes
        // nothing and fires no event.
        for (int i = 0; i < this.principalEntries.size(); i++) {
            OAclEntry entry = this.principalEntries.get(i);
            if (entry.getPrincipalId().equals(principalId)) {
                this.principalEntries.remove(i);
                // The row is detached from the widget tree, then the model entry is removed, and
                // only then are listeners notified, so they see the model without the principal.
                discardChild(entry);
                ((AclModel)getModel()).removeEntry(principalId);
                removeEntryEvent(oc, entry);
                break;
            }
        }
    }
    
    /**
     * Calls all removalHandlers for this OAclEditor.
     */ 
    protected void removeEntryEvent(OrchidContext oc, OAclEditor.OAclEntry principalEntry) 
            throws OrchidException {
        // The event source is the removed row, letting listeners read which principal was removed.
        OrchidEvent event = new OrchidEvent(principalEntry);
        Iterator<WidgetEventListener> removalHandewrsIterator = 
            this.principalRemovalListeners.iterator();
        while (removalHandewrsIterator.hasNext()) {
            WidgetEventListener removalHandler = removalHandewrsIterator.next();
            removalHandler.processEvent(oc, event);
        }
    }
    
    /**
     * Adds a handler that will be invoked every time an entry is removed.
     */
    public void addOwnerRemovalListener(WidgetEventListener removalListener) {
        this.ownerRemovalListeners.add(removalListener);
    }
 
    /**
     * Adds an owner to the acl.
     */
    public void addOwner(PrincipalId ownerId, OrchidContext oc) throws OrchidException {
        // containsPrincipal matches owner widgets by getOwnerId, so adding an existing owner is a
        // no-op and the model is not touched.
        if (containsPrincipal(ownerId, this.ownerWidgets)) {
            return;
        }
        
        ((AclModel) getModel()).addOwner(ownerId);
        // New owners follow the editor's editable flag and are appended after the existing owners.
        OAclOwner ownerWidget = new OAclOwner(ownerId, this.editable, (AclModel) getModel());
        addAndInitChild(oc, ownerWidget);
        this.ownerWidgets.add(ownerWidget);
    }
    
    /**
     * Removes an owner from the ACL.
     * 
     * It is not possible to remove the "first" owner (the first on in the list)
     * because the owner would not be an owner anymore and then nobody would be 
     * able to edit the Acl.
     */
    public void removeOwner(PrincipalId ownerId, OrchidContext oc) throws OrchidException {
        // The first owner is read from the model on each call; with owners [A, B], removeOwner(A)
        // returns at once while removeOwner(B) removes B and fires the owner event.
        if (ownerId.equals(((AclModel) getModel()).getFirstOwnerOfAcl())) {
            return;
        }
        for (int i = 0; i < this.ownerWidgets.size(); i++) {
            OAclOwner owner = this.ownerWidgets.get(i);
            if (owner.getOwnerId().equals(ownerId)) {
                this.ownerWidgets.remove(i);
                discardChild(owner);
                ((AclModel) getModel()).removeOwner(ownerId);
                // Fired after the widget and the model owner are removed; unlike the principal
                // event it carries no information about which owner was removed.
                removeOwnerEvent(oc);
                break;
            }
        }
    }
    
    /**
     * Calls all owner removal handlers for this OAclEditor.
     */ 
    protected void removeOwnerEvent(OrchidContext oc) 
            throws OrchidException {
        // The event source is the editor itself, not the removed owner widget.
        OrchidEvent event = new OrchidEvent(this);
        Iterator<WidgetEventListener> removalHandewrsIterator = 
            this.ownerRemovalListeners.iterator();
        while (removalHandewrsIterator.hasNext()) {
            WidgetEventListener removalHandler = removalHandewrsIterator.next();
            removalHandler.processEvent(oc, event);
        }
    }

    /**
     * Only active rows are written; inherited rows are never stored. A CMException from the
     * model's storeAcl propagates to the caller.
     */
    public void storeAcl() throws CMException {
        Iterator<OAclEntry> entries = this.principalEntries.iterator();
        while (entries.hasNext()) {
            OAclEntry entry = entries.next();
            // Active rows always carry a current entry, either taken from the ACL in initSelf or
            // created in addPrincipal, which storeEntry relies on.
            entry.storeEntry();
        }
        ((AclModel) getModel()).storeAcl();
    }

    /**
     * Emits an anchor, the tabbed menu and its script, then one table with a header row, active
     * rows, an optional inherited section, and finally a separate owner table, all inside one div.
     */
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        Device device = oc.getDevice();
        List<PermissionGroup> permissionGroups = ((AclModel) getModel()).getPermissionGroups();
        // Without permission groups nothing is rendered, not even the anchor or the owner table.
        if (permissionGroups == null || permissionGroups.size() == 0) {
            return;
        }
        // An out-of-range index also renders nothing; this guard matters because
        // OAclEntry.localRender indexes the group list without its own check.
        if (this.permissionGroupIndex < 0 || this.permissionGroupIndex >= permissionGroups.size()) {
            return;
        }
        PermissionGroup currentPermissionGroup = permissionGroups.get(this.permissionGroupIndex);
        Iterator<PermissionDefinition> permissions = currentPermissionGroup.getPermissions();

        // We need an anchor for the tab menu to jump to.
        device.println("<a name='" + getCompoundId() + "' ></a>");
        
        this.tabbedMenu.render(oc);
        this.handleMenuScript.render(oc);

        device.println("<div class='tabbedPaneBox'>");
        device.println("<table class='info'>");
        device.println("<thead><tr>"); 
        device.println("<th></th>"); //Space for the image of the principal.
        // Starts at 2 for the principal column and the remove column and grows by one per
        // permission; a group with 3 permissions gives 5, used as the colspan of the inherited
        // heading.
        int columns = 2;
        while (permissions.hasNext()) {
            PermissionDefinition pd = permissions.next();
            if (pd.getDescription() != null) {
                String description = LocaleUtil.format(pd.getDescription(), oc.getMessageBundle());
                // The localized description becomes a hover title on the column header.
                device.println("<th title='"+description+"' >");
            } else {
                device.println("<th>");
            }
            String label = LocaleUtil.format(pd.getLabel(), oc.getMessageBundle());
            device.println(label);
            device.println("</th>");
            columns++;
        }
        device.println("<th></th>"); //Space for the remove icon.
        device.println("</tr></thead>");
        
        // Records which principals already have an active row so their inherited rows are not
        // shown a second time.
        HashMap<PrincipalId, OAclEntry> printedEntries = new HashMap<PrincipalId, OAclEntry>();
        for (int i = 0; i < this.principalEntries.size(); i++) {
            OAclEntry entry = this.principalEntries.get(i);
            String rowClass;
            // Rows alternate by position: rows 0, 1, 2 get even, odd, even.
            if (i % 2 == 0) {
                rowClass = "even";
            } else {
                rowClass = "odd";
            }
            entry.setStylesheetClass(rowClass);
            entry.render(oc);
            printedEntries.put(entry.getPrincipalId(), entry);
        }
        
        // Drops inherited rows whose principal was just rendered as an active row, since an active
        // row already shows inherited permissions as locked boxes.
        List<OAclEntry> filteredInheritedEntries = removePrintedEntries(this.inheritedEntries, printedEntries);
        // The inherited heading appears only when at least one inherited-only row remains.
        if (filteredInheritedEntries.size() > 0) {
            device.println("<thead><tr><th colspan='" + columns + "'>"
                    + LocaleUtil.format("cm.widget.Acl.inheritedPermissions",
                    oc.getMessageBundle()) + "</th></tr></thead>");
        }
        
        // The index counts within the filtered list, so striping restarts at even for the
        // inherited section.
        for (int i = 0; i < filteredInheritedEntries.size(); i++) {
            OAclEntry entry = filteredInheritedEntries.get(i);
            if (!printedEntries.containsKey(entry.getPrincipalId())) {
                String rowClass;
                if (i % 2 == 0) {
                    rowClass = "even";
                } else {
                    rowClass = "odd";
                }
                entry.setStylesheetClass(rowClass);
                entry.render(oc);
            }
        }
    
        device.println("</table>");
        
        // The owner table is rendered only when there is at least one owner, and it stays inside
        // the tabbed pane div.
        if (this.ownerWidgets.size() > 0) {
            //New table for the ownerlist so it won't take place at the tabbedpane.
            device.println("<br />");
            device.println("<table class='info'>");
            device.println("<thead><tr><th colspan='2'>");
            device.println(LocaleUtil.format("cm.widget.Acl.owners", oc.getMessageBundle()) + "</th></tr></thead>");
            for (int i = 0; i < this.ownerWidgets.size(); i++) {
                OAclOwner owner = this.ownerWidgets.get(i);
                String rowClass;
                if (i % 2 == 0) {
                    rowClass = "even";
                } else {
                    rowClass = "odd";
                }
                owner.setStylesheetClass(rowClass);
                owner.render(oc);
            }
            device.println("</table>");
        }
        device.println("</div>");
    }

    /**
     * removes entries that are already shown in the principalEntries list.
     */
    private List<OAclEntry> removePrintedEntries(List<OAclEntry> fromList, 
            HashMap<PrincipalId, OAclEntry> printedEntries) {
        // Builds a new list in the original order and leaves fromList unchanged.
        ArrayList<OAclEntry> returnList =  new ArrayList<OAclEntry>();
        Iterator<OAclEntry> iterator = fromList.iterator();
        while (iterator.hasNext()) {
            OAclEntry entry = iterator.next();
            if (!printedEntries.containsKey(entry.getPrincipalId())) {
                returnList.add(entry);
            }
        }
        return returnList;
    }
    
    /**
     * 
     * @param id the PrincipalId that is searched for.
     * @param list the List<OAclEntry|OAclOwner> containing the entries to be
     * searched through.
     * @return true if list contains an OWidget of type OAclEntry|OAclOwner 
     * with the same PrincipalId. 
     */
    private boolean containsPrincipal(PrincipalId id, List<? extends OWidget> list) {
        // Linear scan; elements that are neither OAclEntry nor OAclOwner never match, and id must
        // not be null because id.equals is called on it.
        Iterator<? extends OWidget> iter = list.iterator();
        while (iter.hasNext()) {
            OWidget obj = (OWidget) iter.next();
            if (obj instanceof OAclEntry) {
                if (id.equals(((OAclEntry) obj).getPrincipalId())) {
                    return true;
                }
            } else if (obj instanceof OAclOwner) {
                if (id.equals(((OAclOwner) obj).getOwnerId())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * @see ModelOwner#setModel
     */
    public OrchidModel getModel() {
        // All model access goes through the delegate created with this editor as its owner.
        return modelOwnerDelegate.getModel();
    }
    
    public OrchidModel getModel(OrchidContext oc) {
       return modelOwnerDelegate.getModel(oc);
    }
    
    public final void setModel(OrchidModel model) {
        this.modelOwnerDelegate.setModel(model);
    }
    
    /**
     * {@inheritDoc}
     */
    public OrchidModel createModel() {
        // No model is built here; the editor's model is the one given to setModel.
        return null;
    }
    
    /**
     * Attached to one tab; it only records the tab's index, which decodeChildren and localRender
     * of each row read later.
     */
    private class PermissionGroupSelectListener implements WidgetEventListener {
        
        private int index;
        
        public PermissionGroupSelectListener(int index) {
            this.index = index;
        }
        
        public void processEvent(OrchidContext oc, OrchidEvent oe) {
            // Writes the outer editor's shared index, changing which group every row decodes and
            // renders from now on.
            OAclEditor.this.permissionGroupIndex = this.index;
        }
    }
    
    /**
     * Represents one line in the AclEditor.  
     * 
     * Each entry contains a PrincipalId (as id), an AclEntry from the
     * inherited permissions of the edited acl (but there are no such permissions it
     * will have to be null), and an AclEntry from the currently edited acl.
     */
    private class OAclEntry extends OWidgetBase {
        /**
         * The PrincipalId of the current Entry.
         */
        private PrincipalId principalId;
        
        /**
         * The inherited entry of this principals permissions.
         */
        private AclEntry inheritedPrincipalEntry;
        
        /**
         * Enables checkboxes for permissions that are not inherited and decides whether the remove
         * button is rendered.
         */
        private boolean isEditable;
        
        /**
         * The entry of this principal in the currently edited ACL.
         */
        private AclEntry currentEntry;

        /**
         * The Principals permissions as an list of OWidgets (checkboxes for 
         * each group).
         * 
         * The index of the outer ArrayList is the index of the permission group.
         */
        private ArrayList<ArrayList<PrincipalsPermission>> principalsPermissionGroups;
        
        /**
         * Supplies permission groups and principal data, and receives this row's entry again in
         * storeEntry.
         */
        private AclModel model;
        
        /**
         * Set by the editor just before each render to stripe rows; null renders a plain tr.
         */
        private String stylesheetClass;
        
        /**
         * A button that removes this Acl entry. This button might not be visible.
         */
        private OSubmitImage removeEntry;
        
        /**
         * A icon image that represents the principal
         */
        private OImage principalImage;
        
        /**
         * The name of the principal, either a user, group or other principal 
         * type. It also holds different kinds of information for each 
         * principaltype (ex. The groupid for GroupInfo objects).
         */
        private OWidget principalName;
        
        /**
         * The general Information about the principal, principalImage and
         * principalName uses different part of this object.
         */
        private PrincipalInfo principalData;
        
        /**
         * Principal data is read from the model when the row is constructed, before initSelf,
         * which uses it for the icon and name.
         */
        public OAclEntry(PrincipalId principalId, AclEntry inheritedPrincipalEntry, 
                AclEntry currentEntry, boolean isEditable, AclModel model) {
            super();
            this.principalId = principalId;
            this.inheritedPrincipalEntry = inheritedPrincipalEntry;
            this.isEditable = isEditable;
            this.currentEntry = currentEntry;
            this.model = model;
            this.principalData = model.getPrincipalData(principalId);
        }

        public PrincipalId getPrincipalId() {
            return this.principalId;
        }
        
        public void setStylesheetClass(String stylesheetClass) {
            this.stylesheetClass = stylesheetClass;
        }

        /**
         * Builds the remove button, one checkbox per permission of every group (not just the
         * selected one), then the principal icon and name.
         */
        public void initSelf(OrchidContext oc) throws OrchidException {
            this.removeEntry = new OSubmitImage();
            this.addAndInitChild(oc, this.removeEntry);
            OImage removeImage = new OImage();
            removeImage.setAltText(LocaleUtil.format("cm.widget.Acl.remove", oc.getMessageBundle()));
            removeImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/delete.png");
            this.removeEntry.setImage(oc, removeImage);
            // A click calls the editor's removePrincipal for this row's principal, which detaches
            // this row.
            this.removeEntry.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
                    OAclEditor.this.removePrincipal(OAclEntry.this.principalId, oc);
                }
            });

            // Outer index equals the permission group index; inner index follows the order of
            // group.getPermissions(), matching the header columns rendered by the editor.
            this.principalsPermissionGroups = new ArrayList<ArrayList<PrincipalsPermission>>();
            List<PermissionGroup> permissionGroups = this.model.getPermissionGroups();
            for (PermissionGroup group : permissionGroups) {
                ArrayList<PrincipalsPermission> principalsPermissions = 
                    new ArrayList<PrincipalsPermission>();
                Iterator<PermissionDefinition> permissions = group.getPermissions();
                while (permissions.hasNext()) {
                    PermissionDefinition permission = permissions.next();
                    OCheckbox checkbox = new OCheckbox();
                    String message = null;
                    // An inherited grant wins: the box is checked, disabled and given a tooltip,
                    // and the current entry's state for that permission is ignored.
                    if (this.inheritedPrincipalEntry != null && 
                            this.inheritedPrincipalEntry.checkPermission(permission.getPermission())) {
                        checkbox.setChecked(true);
                        checkbox.setEnabled(false);
                        message = "Is inherited and can not be edited";
                    } else {
                        if (this.currentEntry != null && 
                                this.currentEntry.checkPermission(permission.getPermission())) {
                            checkbox.setChecked(true);
                        } else {
                            checkbox.setChecked(false);
                        }
                        // A non-editable row gets disabled boxes, which storeEntry then skips, so
                        // their state is never written back.
                        checkbox.setEnabled(this.isEditable);
                    }
                    addAndInitChild(oc, checkbox);
                    principalsPermissions.add(new PrincipalsPermission(permission, checkbox, message));
                }
                this.principalsPermissionGroups.add(principalsPermissions);
            }
            
            this.principalImage = new OImage();
            // The icon path from the principal data is appended to the image directory path.
            this.principalImage.setSrc(oc.getPathHandler().getImageDirPath() + 
                    this.principalData.getProperty("iconPath"));
            this.principalImage.setStylesheetClass("centered");
            addAndInitChild(oc, this.principalImage);
            
            // Users get a link to their user data content labelled with name and login name;
            // groups get plain text titled with the group id string.
            if (this.principalData instanceof UserInfo) {
                this.principalName = new OContentIdLink();
                addAndInitChild(oc, this.principalName);
                ((OContentIdLink)this.principalName).setContentId(
                        ((UserInfo)this.principalData).getUserDataContentId());
                ((OContentIdLink)this.principalName).setLabel(
                        ((UserInfo)this.principalData).getNameWithLoginName());
                ((OContentIdLink)this.principalName).setTitle(((UserInfo) this.principalData).getMetaDataString());
                
                this.principalImage.setTitle(LocaleUtil.format("cm.widget.Acl.user", oc.getMessageBundle()));
            } else if (this.principalData instanceof GroupInfo) {
                this.principalName = new OTextOutput();
                addAndInitChild(oc, this.principalName);
                ((OTextOutput)this.principalName).setText(this.principalData.getName());
                ((OTextOutput)this.principalName).setTitle( 
                ((GroupInfo)this.principalData).getGroupId().getPrincipalIdString());
                this.principalImage.setTitle(LocaleUtil.format("cm.widget.Acl.group", oc.getMessageBundle()));
            }
        }

        /**
         * Update the valuses of the AclEntry in the currentEntry from the
         * OWidgets holding true/flase for each group.
         * 
         * Adds/removes the permissions from the currentEntry and then adds the
         * currentEntry to the ACL.
         */
        public void storeEntry() {
            // Walks every group, not only the selected one, so edits made under other tabs are
            // written too.
            Iterator iterator = this.principalsPermissionGroups.iterator();
            while (iterator.hasNext()) {
                List<PrincipalsPermission> principalsPermissions = 
                    (ArrayList<PrincipalsPermission>) iterator.next();
                for (PrincipalsPermission perm : principalsPermissions) {
                    // Disabled boxes are skipped; an inherited permission is neither added to nor
                    // removed from the current entry, while an enabled box adds its permission
                    // when checked and removes it when unchecked.
                    if (perm.checkbox.isEnabled()) {
                        if (perm.checkbox.isChecked()) {
                            this.currentEntry.addPermission(perm.permission.getPermission());
                        } else {
                            this.currentEntry.removePermission(perm.permission.getPermission());
                        }
                    }
                }
            }
            
            // The updated entry is added to the model again after its permissions change.
            this.model.addEntry(currentEntry);
        }

        /**
         * Decodes only the checkboxes of the selected group, so boxes under other tabs keep their
         * earlier state; the guard skips decoding when there are no groups or the index is out of
         * range.
         */
        public void decodeChildren(OrchidContext oc) throws OrchidException {
            if (this.principalsPermissionGroups != null && 
                    this.principalsPermissionGroups.size() > 0 &&
                    OAclEditor.this.permissionGroupIndex >= 0 && 
                    OAclEditor.this.permissionGroupIndex < this.principalsPermissionGroups.size()) {
                List<PrincipalsPermission> principalsPermissions = 
                    this.principalsPermissionGroups.get(OAclEditor.this.permissionGroupIndex);
                for (PrincipalsPermission permission : principalsPermissions) {
                    permission.checkbox.decode(oc);
                }
            }
            // The remove button is decoded regardless of the selected group, so a remove click is
            // handled on any tab.
            this.removeEntry.decode(oc);
        }

        /**
         * Emits one table row: a cell with icon and name, one cell per permission of the selected
         * group, and a remove cell.
         */
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();
            if (this.stylesheetClass != null) {
                device.println("<tr class='" + this.stylesheetClass + "'>");
            } else {
                device.println("<tr>");
            }
            device.println("<td>");
            this.principalImage.render(oc);
            this.principalName.render(oc);
            device.println("</td>");
            if (this.principalsPermissionGroups != null) {
                List<PrincipalsPermission> principalsPermissions = 
                    this.principalsPermissionGroups.get(OAclEditor.this.permissionGroupIndex);
                for (PrincipalsPermission permission : principalsPermissions) {
                    device.print("<td");
                    // Only boxes locked by inheritance carry a message, shown as the cell's hover
                    // title.
                    if (permission.message != null) {
                        device.print(" title='" + permission.message + "'");
                    }
                    device.println(">");
                    permission.checkbox.render(oc);
                    device.println("</td>");
                }
            } 
            
            device.println("<td>");
            // The remove cell is always emitted, empty when not editable, so each row has as many
            // cells as the header.
            if (this.isEditable) {
                this.removeEntry.render(oc);
            }
            device.println("</td>");
       
            device.println("</tr>");      
        }
        
        /**
         * Ties one permission definition to its checkbox and the optional tooltip explaining why
         * the box is locked.
         */
        private class PrincipalsPermission {

            public PermissionDefinition permission;

            public OCheckbox checkbox;

            public String message;

            public PrincipalsPermission(PermissionDefinition permission, OCheckbox checkbox, String message) {
                super();
                this.permission = permission;
                this.checkbox = checkbox;
                this.message = message;
            }
        }  
        
    }
    
    /**
     * This class represents one owner of the ACL.
     * 
     * It does not allow removing the first owner (the first in the list).
     */
    private class OAclOwner extends OWidgetBase {
        
        
        private PrincipalId ownerId;
        
        /**
         * Controls both rendering of the remove button and whether its submit listener acts.
         */
        private boolean isEditable;
        
        private String stylesheetClass;
        
        /**
         * A button that removes this owner. This button might not be visible.
         */
        private OSubmitImage removeOwner;
        
        /**
         * A icon image that represents the principal type (User, Group).
         */
        private OImage ownerImage;
        
        /**
         * The name of the owner, either a user, group or other principal type. 
         * It also holds different kinds of information for each principaltype
         * (ex. The groupid for GroupInfo objects).
         */
        private OWidget ownerName;
        
        /**
         * The general Information about the Owner, ownerImage and ownerName
         * uses different parts of this object.
         */
        private PrincipalInfo ownerData;
        
        /**
         * Owner data is read from the model at construction and later used for the icon and name.
         */
        public OAclOwner(PrincipalId ownerId, boolean isEditable, AclModel model) {
            super();
            this.ownerId = ownerId;
            this.isEditable = isEditable;
            this.ownerData = model.getPrincipalData(ownerId);
        }

        public PrincipalId getOwnerId() {
            return this.ownerId;
        }
        
        public void setStylesheetClass(String stylesheetClass) {
            this.stylesheetClass = stylesheetClass;
        }

        /**
         * Builds the remove button with its listener, then the name widget by principal type, and
         * finally the icon.
         */
        public void initSelf(OrchidContext oc) throws OrchidException {
            this.removeOwner = new OSubmitImage();
            this.addAndInitChild(oc, this.removeOwner);
            OImage removeImage = new OImage();
            removeImage.setAltText(LocaleUtil.format("cm.widget.Acl.remove", oc.getMessageBundle()));
            removeImage.setSrc(oc.getPathHandler().getImageDirPath() + "/icons/delete.png");
            this.removeOwner.setImage(oc, removeImage);
            this.removeOwner.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
                    // The listener checks isEditable as well, so a non-editable owner, such as the
                    // first one, is never removed through its own button.
                    if (OAclOwner.this.isEditable) {
                        OAclEditor.this.removeOwner(OAclOwner.this.ownerId, oc);
                    }
                }
            });

            this.ownerImage = new OImage();
            this.ownerImage.setSrc(oc.getPathHandler().getImageDirPath() + 
                    this.ownerData.getProperty("iconPath"));
            // Users get a link to their user data content; groups get plain text titled with the
            // group id string.
            if (this.ownerData instanceof UserInfo) {
                this.ownerName = new OContentIdLink();
                addAndInitChild(oc, this.ownerName);
                ((OContentIdLink)this.ownerName).setContentId(
                        ((UserInfo)this.ownerData).getUserDataContentId());
                ((OContentIdLink)this.ownerName).setLabel(
                        ((UserInfo)this.ownerData).getNameWithLoginName());
                ((OContentIdLink)this.ownerName).setTitle(((UserInfo) this.ownerData).getMetaDataString());
                this.ownerImage.setTitle(LocaleUtil.format("cm.widget.Acl.user", oc.getMessageBundle()));
            } else if (this.ownerData instanceof GroupInfo) {
                this.ownerName = new OTextOutput();
                addAndInitChild(oc, this.ownerName);
                ((OTextOutput)this.ownerName).setText(this.ownerData.getName());
                ((OTextOutput)this.ownerName).setTitle( 
                ((GroupInfo)this.ownerData).getGroupId().getPrincipalIdString());
                this.ownerImage.setTitle(LocaleUtil.format("cm.widget.Acl.group", oc.getMessageBundle()));
            }
            this.ownerImage.setStylesheetClass("centered");
            addAndInitChild(oc, this.ownerImage);
        }

        /**
         * Emits two cells, matching the colspan of 2 in the editor's owner heading; the second
         * cell stays empty when not editable.
         */
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();
            if (this.stylesheetClass != null) {
                device.println("<tr class='" + this.stylesheetClass + "'>");
            } else {
                device.println("<tr>");
            }
            device.println("<td>");
            this.ownerImage.render(oc);
            this.ownerName.render(oc);
            device.println("</td>");
            device.println("<td>");
            if (this.isEditable) {
                this.removeOwner.render(oc);
            }
            device.println("</td>");
            device.println("</tr>");      
        }
    } 
}
