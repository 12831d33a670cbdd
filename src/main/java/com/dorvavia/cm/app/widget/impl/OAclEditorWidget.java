package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.AncestorModel;
import com.dorvavia.cm.app.model.SecurityHierarchyModel;
import com.dorvavia.cm.app.model.UnfilteredAncestorModel;
import com.dorvavia.cm.app.orchid.model.impl.AclModel;
import com.dorvavia.cm.app.orchid.model.impl.PrincipalFilteredAcl;
import com.dorvavia.cm.app.orchid.widget.impl.OAclEditor;
import com.dorvavia.cm.app.orchid.widget.impl.OContentCrumbTrail;
import com.dorvavia.cm.app.orchid.widget.impl.OPrincipalSelector;
import com.dorvavia.cm.app.util.DefaultPermissionDefinitionFactory;
import com.dorvavia.cm.app.util.PermissionDefinitionFactory;
import com.dorvavia.cm.app.util.PermissionDefinitionFactoryExtension;
import com.dorvavia.cm.app.util.PermissionGroup;
import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

/**
 * ACL editor widget. Displays an ACL using an {@link OAclEditor}.
 * 
 * If no ACL exists, a create ACL button is displayed, which if pushed adds an
 * ACL. When an ACL is added, user 98 is added as an owner of the created ACL.
 * 
 * If the caller is not an owner of the ACL, the ACL editor is read-only.
 */
public class OAclEditorWidget extends OFieldPolicyWidget implements Editor,
        Viewer {

    /** Tells that ACL is editable. */
    private boolean isEditable = true;

    /** Does this widget contain an ACL. */
    private boolean hasAcl = false;

    /** Does the user have permission to add an ACL. */
    private boolean canCreateAcl = true;

    /** Does the user have permisssion to remove an ACL */
    private boolean canRemoveAcl = true;

    /** Permission groups that ACL's are defined over. */
    private List<PermissionGroup> permissionGroups;

    /** Current ACL and ACL values. */
    private OAclEditor aclEditor;

    private OPrincipalSelector principalSelector;

    /** Add acl button, remove acl button. */
    private OSubmitButton toggleAcl;

    /** Show/ Hide user and group selector checkbox. */
    private OCheckbox showUsersAndGroupsCheckbox;

    /** Show/ Hide user and group selector label. */
    private OLabel showUsersAndGroupsLabel;

    /** Security parent chain. */
    private OContentCrumbTrail securityParents;

    /**
     * Builds the permission definition factory, retrieves and creates AclModel
     * and ACL editor.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {

        // in session mode 1 the ACL can't be edited, created or removed.
        if (getContentSession().getMode() == 1) {
            // In this mode the ACL can't be edited, created or removed.
            isEditable = false;
            canCreateAcl = false;
            canRemoveAcl = false;
        }

        String pdfClassName = PolicyUtil
                .getParameter("permissionDefinitionFactory", getPolicy());
        String pdfExtensionClassName = PolicyUtil.getParameter(
                "permissionDefinitionFactoryExtension", getPolicy());

        // Find permission definition factory to use.
        PermissionDefinitionFactory pdf = null;
        PermissionDefinitionFactoryExtension pdfExtension = null;

        try {
            if (pdfClassName != null) {
                pdf = (PermissionDefinitionFactory) Class.forName(pdfClassName)
                        .newInstance();
            }

            // Falls back to the default factory when no class name is configured.
            if (pdf == null) {
                pdf = new DefaultPermissionDefinitionFactory();
            }

            if (pdfExtensionClassName != null) {
                pdfExtension = (PermissionDefinitionFactoryExtension) Class
                        .forName(pdfExtensionClassName).newInstance();
            }

            // The extension is only applied to the default factory. A custom factory class ignores
            // it.
            if ((pdf instanceof DefaultPermissionDefinitionFactory)
                    && (pdfExtension != null)) {
                ((DefaultPermissionDefinitionFactory) pdf)
                        .setExtension(pdfExtension);
            }

            permissionGroups = pdf.getPermissionGroups(getContentSession()
                    .getPolicyCMServer(), getPolicy().getContent());
        } catch (Exception e) {
            // Returning here happens before any child widget is created, so aclEditor, toggleAcl,
            // securityParents and the checkbox all stay null.
            handleError("Could not create permission definition factory for "
                    + pdfClassName, e, oc);

            // just return when we can't get permission groups.
            return;
        }

        // check permissions for adding and removing acl
        try {
            // These checks overwrite the canCreateAcl and canRemoveAcl values set for session mode
            // 1. In that mode the button still stays disabled, because isEditable remains false.
            canCreateAcl = getContentSession().getPolicyCMServer()
                    .checkPermission(
                            getPolicy().getContentId(),
                            PermissionFactory.create("CREATE_ACL",
                                    getPolicy().getContentId()), true);
            canRemoveAcl = getContentSession().getPolicyCMServer()
                    .checkPermission(
                            getPolicy().getContentId(),
                            PermissionFactory.create("REMOVE_ACL",
                                    getPolicy().getContentId()), true);
        } catch (CMException e) {
            // On failure both flags keep their earlier values: true, or false in session mode 1.
            handleError("Could not check CREATE_ACL, REMOVE_ACL permissions",
                    e, oc);
        }

        // Create the ACL editor
        initAclEditor(oc);

        // Setup create/ remove button.
        toggleAcl = new OSubmitButton();
        addAndInitChild(oc, toggleAcl);
        toggleAcl.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                toggleAcl(oc);
            }
        });

        configureToggleAclButton(oc);

        // Create security parents trail widget
        securityParents = new OContentCrumbTrail();
        addAndInitChild(oc, securityParents);

        SecurityHierarchyModel shm = new SecurityHierarchyModel();
        shm.init();
        securityParents.setHierarchyModel(shm);

        // Failure is ignored because the trail is only used for rendering.
        try {
            securityParents.setTrailContent(getPolicy().getContent()
                    .getContentId(), null, oc);
        } catch (Exception e) {
            // can ignore since the security parents list is only used in
            // rendering
        }

        // Setup checkbox and sendform link for "find group and user"
        showUsersAndGroupsCheckbox = new OCheckbox();
        addAndInitChild(oc, showUsersAndGroupsCheckbox);
        // Submitting the form on click lets updateSelf show or hide the principal selector.
        showUsersAndGroupsCheckbox.setOnClick("sendForm();");

        showUsersAndGroupsLabel = new OLabel();
        addAndInitChild(oc, showUsersAndGroupsLabel);
        // Links the label to the checkbox so that clicking the label toggles it.
        showUsersAndGroupsLabel.setTargetId(showUsersAndGroupsCheckbox
                .getCompoundId());
        showUsersAndGroupsLabel.setText(LocaleUtil.format(
                "cm.label.SelectUsersAndGroups", oc.getMessageBundle()));
    }

    /**
     * Built lazily from updateSelf, only while the checkbox is checked.
     */
    private void initUsersAndGroupsSelect(OrchidContext oc)
            throws OrchidException {
        principalSelector = new OPrincipalSelector();
        addAndInitChild(oc, principalSelector);

        // Add group button that adds a group to the current ACL.
        OSubmitButton selectGroup = new OSubmitButton();
        selectGroup
                .setLabel(LocaleUtil.format("cm.widget.Acl.selectGroup", oc.getMessageBundle()));
        selectGroup.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                // getSelectedGroup returns null when nothing is selected, and the button then does
                // nothing. The same applies to the three buttons below.
                GroupInfo groupInfo = principalSelector.getSelectedGroup();

                if (groupInfo != null) {
                    aclEditor.addPrincipal(groupInfo.getGroupId(), oc);
                }
            }
        });

        // Add group owner button that adds a group to the owner part of the
        // current ACL.
        OSubmitButton addGroupOwner = new OSubmitButton();
        addGroupOwner.setLabel(LocaleUtil.format("cm.widget.Acl.addGroupOwner",
                oc.getMessageBundle()));
        addGroupOwner.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                GroupInfo groupInfo = principalSelector.getSelectedGroup();

                if (groupInfo != null) {
                    aclEditor.addOwner(groupInfo.getGroupId(), oc);
                }
            }
        });

        // Add user button that adds a user to the current ACL entries.
        OSubmitButton selectUser = new OSubmitButton();
        selectUser.setLabel(LocaleUtil.format("cm.widget.Acl.selectUser", oc.getMessageBundle()));
        selectUser.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                UserInfo userInfo = principalSelector.getSelectedUser();

                if (userInfo != null) {
                    aclEditor.addPrincipal(userInfo.getUserId(), oc);
                }
            }
        });

        // Add user owner button that adds a user to the owner part of the
        // current ACL.
        OSubmitButton addUserOwner = new OSubmitButton();
        addUserOwner.setLabel(LocaleUtil.format("cm.widget.Acl.addUserOwner",
                oc.getMessageBundle()));
        addUserOwner.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {
                UserInfo userInfo = principalSelector.getSelectedUser();

                if (userInfo != null) {
                    aclEditor.addOwner(userInfo.getUserId(), oc);
                }
            }
        });

        // User buttons attach to the user search and group buttons to the group search, matching
        // getSelectedUser and getSelectedGroup in their listeners.
        principalSelector.addUserSelectButton(selectUser, oc);
        principalSelector.addUserSelectButton(addUserOwner, oc);
        principalSelector.addGroupSelectButton(selectGroup, oc);
        principalSelector.addGroupSelectButton(addGroupOwner, oc);
    }

    /**
     * Initialises the ACL editor.
     * 
     * Retrieves the ACL parent chain; parent ACLs of content the user may not
     * read are filtered down to the user's own principal.
     */
    protected void initAclEditor(OrchidContext oc) throws OrchidException {
        // Discard existing acl editor if any.
        if (aclEditor != null) {
            // initAclEditor is called again from toggleAcl, so the previous editor must be removed
            // before a new one is added.
            discardChild(aclEditor);
        }

        // Setup for searching for ACL's
        DorvaviaApplication application = DorvaviaApplication
                .getApplication(oc);
        Caller caller = DorvaviaApplication.getCaller(oc);
        UserServer userServer = application.getUserServer();

        AclId aclId = getPolicy().getContent().getAclId();
        Acl acl = null;

        // Does the content have an ACL?
        if (aclId == null) {
            hasAcl = false;
        } else {
            try {
                acl = userServer.findAcl(aclId);

                // Is there edit privileges?
                if (acl != null && !acl.isOwner(caller.getUserId())) {
                    isEditable = false;
                }
            } catch (Exception e) {
                handleError("cm.widget.Acl.errorOccured", e, oc);
                isEditable = false;
            }

            // hasAcl is set here only when the ACL is actually found. If findAcl fails, hasAcl
            // keeps whatever value it had before.
            if (acl != null) {
                hasAcl = true;
            }
        }

        // Get parent ACL's and filter the ones that the current user can't
        // read.
        ArrayList<Acl> aclParentChain = new ArrayList<Acl>();
            // The unfiltered ancestor model walks the security hierarchy set below. The chain
            // keeps the order in which getAncestors returns the parents.
            AncestorModel ancestorModel = new UnfilteredAncestorModel();
            ancestorModel.init();

        SecurityHierarchyModel shm = new SecurityHierarchyModel();
        shm.init();
        ancestorModel.setHierarchyModel(shm);

            try {
                List parents = ancestorModel.getAncestors(getPolicy()
                        .getContent());

                for (int i = 0; i < parents.size(); i++) {
                    ContentRead parent = (ContentRead) parents.get(i);
                    AclId parentAclId = parent.getAclId();

                    // Does this parent have an ACL.
                    if (parentAclId != null) {
                        try {
                    Acl parentAcl = userServer.findAcl(parentAclId);

                    if (parentAcl != null) {
                        PolicyCMServer cmServer = getPolicy().getCMServer();
                        ContentId parentId = parent.getContentId().getContentId();
                        
                        // Parents whose content the caller may not READ still join the chain, but
                        // wrapped so that only the caller's own principal is exposed.
                        boolean hasPermission = cmServer.checkPermission(
                            parentId, PermissionFactory.create("READ", parentId), true);
                        
                        if (!hasPermission) {
                            parentAcl = new PrincipalFilteredAcl(parentAcl, caller.getUserId(), userServer);
                        }
                                    
                        aclParentChain.add(parentAcl);
                            }
            } catch (RemoteException re) {
                handleError("cm.widget.Acl.errorOccured", re, oc);
                isEditable = false;
            } catch (FinderException fe) {
                            handleError("cm.widget.Acl.errorOccured", fe, oc);
                            isEditable = false;
                        }
                    }
                }
            } catch (CMException cme) {
                handleError(cme, oc);
                isEditable = false;
            }

            aclEditor = new OAclEditor();

        // acl is null when the content has no ACL or the lookup failed.
        AclModel aclModel = new AclModel(permissionGroups, acl, aclParentChain);
        aclModel.init(oc);
        aclEditor.setModel(aclModel);

        // Editability is set before the editor is initialised as a child.
        aclEditor.setEditable(isEditable);
        addAndInitChild(oc, aclEditor);
    }

    /**
     * Set labels, titles and enabled state of add/removes button.
     */
    protected void configureToggleAclButton(OrchidContext oc) {
        // Has ACl set title and label for remove ACL.
        if (hasAcl) {
            toggleAcl.setLabel(LocaleUtil.format("cm.widget.Acl.removeAcl",
                    oc.getMessageBundle()));

            // Only able to remove if you have permission and are able to write
            // into the ACL.
            if (canRemoveAcl && isEditable) {
                toggleAcl.setEnabled(true);
                toggleAcl.setTitle("");
            } else {
                toggleAcl.setEnabled(false);
                toggleAcl.setTitle(LocaleUtil.format(
                        "cm.widget.Acl.noRemoveAclPermission", oc.getMessageBundle()));
            }
        } else {
            // When there is no ACl, set title and label for add ACl.

            toggleAcl.setLabel(LocaleUtil.format("cm.widget.Acl.createAcl",
                    oc.getMessageBundle()));

            // It is only able to add when you have permission and is editable.
            if (canCreateAcl && isEditable) {
                toggleAcl.setEnabled(true);
                toggleAcl.setTitle("");
            } else {
                toggleAcl.setEnabled(false);
                toggleAcl.setTitle(LocaleUtil.format(
                        "cm.widget.Acl.noCreateAclPermission", oc.getMessageBundle()));
            }
        }
    }

    /**
     * Creates or removes an Acl of this content.
     * 
     * Handles locking of content.
     * 
     */
    protected void toggleAcl(OrchidContext oc) throws OrchidException {
        try {
            Policy policy = getPolicy();

            // lock content
            policy.getContent().lock();

            try {
                if (hasAcl) {
                    policy.getContent().removeAcl();
                    hasAcl = false;
                    // Unchecking makes the next updateSelf discard the principal selector, which
                    // is only usable while an ACL exists.
                    showUsersAndGroupsCheckbox.setChecked(false);
                } else {
                    policy.getContent().createAcl();
                    hasAcl = true;
                }
            } finally {
                // Unlocking in finally releases the lock even when createAcl or removeAcl throws.
                // The editor is rebuilt only after the content is unlocked.
                policy.getContent().unlock();
            }

            // Relabels the button from the hasAcl value that was just flipped.
            configureToggleAclButton(oc);

            // Reinitialise the ACL editor.
            initAclEditor(oc);

            if (hasAcl) {
                // This must follow initAclEditor, which replaces aclEditor. An owner added to the
                // discarded editor would be lost with it.
                aclEditor.addOwner(new UserId("98"), oc);
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }

    /**
     * Stores ACL in the database
     */
    public void storeSelf() throws CMException {
        // Nothing to store when initialisation failed before the editor was created.
        if (aclEditor == null) {
            return;
        }

        // Writes whatever the current editor holds, including owners added after createAcl.
        aclEditor.storeAcl();
    }

    public void updateSelf(OrchidContext oc) throws OrchidException {
        // Child widgets are missing when initialisation failed.
        if (showUsersAndGroupsCheckbox == null) {
            return;
        }

        // The selector follows the checkbox: it is built when the box is checked and discarded
        // when it is cleared. Because the checkbox posts the form on click, this runs on the next
        // request.
        if (principalSelector != null && !showUsersAndGroupsCheckbox.isChecked()) {
            discardChild(principalSelector);
            
            principalSelector = null;
        }
        else if (principalSelector == null && showUsersAndGroupsCheckbox.isChecked()) {
            initUsersAndGroupsSelect(oc);
        }
        
        // The checkbox can only be used while an ACL exists and the caller may edit it.
        showUsersAndGroupsCheckbox.setEnabled(hasAcl && isEditable);        
    }

    /**
     * Renders the ACL editor, the create/remove ACL button, the security chain
     * and the user and group selector.
     */
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        // Child widgets are missing when initialisation failed.
        if (aclEditor == null || toggleAcl == null || securityParents == null
                || showUsersAndGroupsCheckbox == null) {
            return;
        }

        Device device = oc.getDevice();

        device.println("<div class=\"p_content_permissions\">");
        
        // draw the acl editor
        aclEditor.render(oc);

        // render button for adding / removing, don't render for remove if we 
        // can't remove, don't render for create if we can't create
        device.println("<div><p>");

        if (hasAcl) {
            device.printLocalized("cm.widget.Acl.thisContentHasAnAcl");
        } else {
            device.printLocalized("cm.widget.Acl.thisContentHasNoAcl");
        }

        device.println("</p>");

        // The button is shown only when the caller has the permission for the current action. Even
        // when shown, it may be disabled if the ACL is not editable.
        if ((hasAcl && canRemoveAcl) || (!hasAcl && canCreateAcl)) {
            toggleAcl.render(oc);
        }

        device.println("</div>");
        
        device.println("<fieldset class='field'><h2>");
        device.printLocalized("cm.label.SecurityChain");
        device.println("</h2>");
        securityParents.render(oc);
        device.println("</fieldset>");
        
        // The principal selector section only makes sense when there is an editable ACL to add
        // principals to.
        if (hasAcl && isEditable) {
            device.println("<fieldset class='field'><h2>");
            showUsersAndGroupsLabel.render(oc);
            device.println("&nbsp;");
            showUsersAndGroupsCheckbox.render(oc);
            device.println("</h2>");
            
            if (principalSelector != null) {
                principalSelector.render(oc);
            }

            device.println("</fieldset>");
        }
        

        device.println("</div>");
    }
}
