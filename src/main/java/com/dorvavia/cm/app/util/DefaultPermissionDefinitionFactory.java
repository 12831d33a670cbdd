/*
 * Builds the list of permission groups shown when setting access rights on one content item.
 * getPermissionGroups assembles them in a fixed order: groups from the optional extension, then a
 * group of workflow actions when the content is a Workflow, then one majorless group with the
 * unlock and list-input-template-category permissions plus extension extras, then one group per
 * handled major other than MajorConfig. Which majors get the built-in READ, WRITE, CREATE, REMOVE,
 * CREATE_ACL and REMOVE_ACL definitions depends on showPermissionsInContentForMajor, which checks
 * whether the content is the root department, a home department, another department or
 * non-department content. Labels and descriptions are resource keys built from the permission and
 * major names.
 */
package com.dorvavia.cm.app.util;

import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.Workflow;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

@PublicApi
public class DefaultPermissionDefinitionFactory implements PermissionDefinitionFactory {
    /**
     * Base permission names. The six major-scoped ones are turned into per-major permission names
     * by PermissionFactory.create, while UNLOCK and LIST_INPUT_TEMPLATE_CATEGORY are used
     * unchanged as majorless permissions.
     */
    public static final String READ = "READ";
    public static final String WRITE = "WRITE";
    public static final String CREATE = "CREATE";
    public static final String REMOVE = "REMOVE";
    public static final String CREATE_ACL = "CREATE_ACL";
    public static final String REMOVE_ACL = "REMOVE_ACL";
    public static final String UNLOCK = "UNLOCK";
    public static final String LIST_INPUT_TEMPLATE_CATEGORY = "LIST-INPUT-TEMPLATE-CATEGORY";
    public static final String CREATE_GROUP = "CREATE_GROUP";
    public static final String EDIT_GROUP = "EDIT_GROUP";

    /**
     * Optional source of extra groups and definitions; while null, only the built-in groups are
     * produced.
     */
    private PermissionDefinitionFactoryExtension extension;

    /**
     * When true, every handled major except MajorConfig gets READ, WRITE, REMOVE and the two ACL
     * definitions regardless of content type, though CREATE still requires a home or root
     * department.
     */
    private boolean showAll;

    /**
     * Returns a new list on each call. The majorless group is always present and never empty.
     * Per-major groups appear only when they end up with at least one definition.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<PermissionGroup> getPermissionGroups(
        PolicyCMServer cmServer, Content content) throws CMException {
        List<PermissionGroup> permissionGroups = new ArrayList<PermissionGroup>();

        // initialize variables we will use in the following
        List<PermissionDefinition> contentPermissions    = null;
        List<PermissionDefinition> majorlessPermissions = null;
        PermissionGroup contentGroup       = null;
        PermissionGroup majorlessGroup     = null;
        PermissionDefinition  permissionDef      = null;
        String label               = null;


        // we need to add any custom permission groups from the extension
        if (extension != null) {
            // Extension groups come first and keep the array's order; a null array adds nothing.
            PermissionGroup[] customPermissionGroups = extension.getCustomPermissionGroups(content);

            if (customPermissionGroups != null) {
                for (PermissionGroup permissionGroup : customPermissionGroups) {
                    permissionGroups.add(permissionGroup);
                }
            }
        }

        // check it a permission group should be created for the workflow the content
        // may be in
        if (content instanceof Workflow) {
            // Content implementing Workflow gets its action group even when that group is empty.
            PermissionGroup contentGroup2 = getWorkflowPermissionGroup((Workflow)content);
            permissionGroups.add(contentGroup2);
        }


        // majorless permissions
        majorlessPermissions = new ArrayList<PermissionDefinition>();

        // getUnlockDef and getListITCategoryDef always return a definition, so both are always in
        // the majorless group.
        permissionDef = getUnlockDef(cmServer, content);
        if (permissionDef != null) {
            majorlessPermissions.add(permissionDef);
        }

        permissionDef = getListITCategoryDef(cmServer, content);
        if (permissionDef != null) {
            majorlessPermissions.add(permissionDef);
        }

        // Majorless extras from the extension follow the two built-in definitions; a null or empty
        // array adds nothing.
        if (extension != null) {
            // add any custom majorless permissions
            PermissionDefinition[] customPermissions = extension.getCustomPermissionDefs(content);

            if (customPermissions != null && customPermissions.length > 0) {
                for (int j = 0; j<customPermissions.length; j++) {
                    majorlessPermissions.add(customPermissions[j]);
                }
            }
        }

        // The same key serves as the label, and with .description appended it serves as the
        // description key.
        label = "cm.permission.group.majorless";

        majorlessGroup = new PermissionGroup(majorlessPermissions, label, label + ".description");
        permissionGroups.add(majorlessGroup);

        // retrieve all major - this is what we base all permissions on
        for (MajorInfo majorInfo : cmServer.getHandledMajors()) {

            // MajorConfig never gets a group, even when showAll is set, because it is skipped
            // before any other check.
            if ("MajorConfig".equals(majorInfo.getName())) {
              continue;
            }

            int major = majorInfo.getId();

            // permissions for this concrete content
            contentPermissions = new ArrayList<PermissionDefinition>();

            // Built-in definitions are added in the order READ, WRITE, CREATE, REMOVE, CREATE_ACL,
            // REMOVE_ACL. Only CREATE can be missing, since getCreateDef returns null outside home
            // and root departments.
            if (showPermissionsInContentForMajor(cmServer, content, major)) {
                permissionDef = getReadDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }

                permissionDef = getWriteDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }

                permissionDef = getCreateDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }

                permissionDef = getRemoveDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }

                permissionDef = getCreateAclDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }

                permissionDef = getRemoveAclDef(cmServer, content, major, majorInfo.getName());
                if (permissionDef != null) {
                  contentPermissions.add(permissionDef);
                }
            }


            // add any custom permissions for this major
            if (extension != null) {
                // Extension definitions for a major are added even when the built-in ones were
                // suppressed, so a major can get a group made of extension definitions alone.
                PermissionDefinition[] customPermissions = extension.getCustomPermissionDefs(content, major);

                if (customPermissions != null && customPermissions.length > 0) {
                    for (int j = 0; j<customPermissions.length; j++) {
                        contentPermissions.add(customPermissions[j]);
                    }
                }
            }

            // should we really create the permission group?
            if (contentPermissions.size() != 0) {
                // this is the permission group belonging to this specific content
                // so if we are looking at the same major we call the group "this ..."
                if (major == content.getContentId().getMajor()) {
                    // For example, content whose own major is named Workflow gets
                    // cm.permission.group.this.Workflow for that major and
                    // cm.permission.group.<name> for each other major.
                    label = "cm.permission.group.this." + majorInfo.getName();
                } else {
                    label = "cm.permission.group." + majorInfo.getName();
                }

                contentGroup = new PermissionGroup(contentPermissions, label,
                        label + ".description");
                permissionGroups.add(contentGroup);
            }
        }

        return permissionGroups;
    }

    /**
     * Replacing the extension affects only later calls to getPermissionGroups.
     */
    public void setExtension(PermissionDefinitionFactoryExtension extension) {
        this.extension = extension;
    }

    /**
     * For WRITE in the major named Workflow, the label key is cm.permission.Workflow.WRITE and the
     * description key is cm.permission.Workflow.WRITE.description. The permission name itself
     * comes from PermissionFactory.create with the numeric major id.
     */
    private PermissionDefinition createPermissionDefinition(String permission,
            int major, String majorName) {
        String majorPermission = PermissionFactory.create(permission, major);
        PermissionDefinition permissionDef = new PermissionDefinition(majorPermission,
                "cm.permission." + majorName + "." + permission, "cm.permission." +
                majorName + "." + permission + ".description");
        return permissionDef;
    }

    /**
     * Majorless form: for UNLOCK the permission name is UNLOCK, the label key is
     * cm.permission.UNLOCK and the description key is cm.permission.UNLOCK.description.
     */
    private PermissionDefinition createPermissionDefinition(String permission) {
        PermissionDefinition permissionDef = new PermissionDefinition(permission,
                "cm.permission." + permission, "cm.permission." + permission +
                ".description");
        return permissionDef;
    }


    private boolean showPermissionsInContentForMajorless(
            PolicyCMServer cmServer, Content content) throws CMException {
        return isHomeOrRootDepartment(cmServer, content);
    }

    private PermissionDefinition getEditGroupDef(PolicyCMServer cmServer,
            Content content) throws CMException {
        PermissionDefinition permissionDef;
        permissionDef = createPermissionDefinition(EDIT_GROUP);
        return permissionDef;
    }

    private PermissionDefinition getCreateGroupDef(PolicyCMServer cmServer,
            Content content) throws CMException {
        PermissionDefinition permissionDef;

        permissionDef = createPermissionDefinition(CREATE_GROUP);
        return permissionDef;
    }

    private PermissionDefinition getUnlockDef(PolicyCMServer cmServer,
            Content content) throws CMException {
        PermissionDefinition permissionDef;

        permissionDef = createPermissionDefinition(UNLOCK);
        return permissionDef;
    }

    private PermissionDefinition getListITCategoryDef(PolicyCMServer cmServer,
            Content content) throws CMException {
        PermissionDefinition permissionDef;

        permissionDef = createPermissionDefinition(LIST_INPUT_TEMPLATE_CATEGORY);
        return permissionDef;
    }

    /**
     * Decides whether the built-in definitions apply for one major. showAll overrides every other
     * check. A department is judged by being root, home or other, and any other content only gets
     * its own major.
     */
    private boolean showPermissionsInContentForMajor(
            PolicyCMServer cmServer, Content content, int major) throws CMException {

        // allow for overriding
        if (showAll) {
            return true;
        }

        // is this a department?
        if (content instanceof Department) {

            // The root department gets every handled major.
            if (isRootDepartment(cmServer, content)) {
                // permissions should always been set on root department
                return true;
            }

            else if (HomeDepartmentUtil.isHomeDepartment(content)) {

                // permissions for home department should not contain many
                // major types
                if (major == cmServer.getMajorByName("Content") ||
                    major == cmServer.getMajorByName("OutputTemplate") ||
                    major == cmServer.getMajorByName("Workflow") ||
                    major == cmServer.getMajorByName("WorkflowType") ||
                    major == cmServer.getMajorByName("AppConfig") ||
                    major == cmServer.getMajorByName("MajorConfig") ||
                    major == cmServer.getMajorByName("DiskFileStorage") ||
                    major == cmServer.getMajorByName("Toc") ||
                    major == cmServer.getMajorByName("PublishToc")) {
                    return false;
                }

                // Home departments therefore keep UserData, ReferenceMetaData, InputTemplate and
                // AdaptedContentWrapper, which other departments lose, and also keep every major
                // not named in either list.
                return true;
            } else {
                // permissions for other departments should not contain many
                // major types
                if (major == cmServer.getMajorByName("Content") ||
                    major == cmServer.getMajorByName("UserData") ||
                    major == cmServer.getMajorByName("ReferenceMetaData") ||
                    major == cmServer.getMajorByName("InputTemplate") ||
                    major == cmServer.getMajorByName("OutputTemplate") ||
                    major == cmServer.getMajorByName("AdaptedContentWrapper") ||
                    major == cmServer.getMajorByName("Workflow") ||
                    major == cmServer.getMajorByName("WorkflowType") ||
                    major == cmServer.getMajorByName("AppConfig") ||
                    major == cmServer.getMajorByName("MajorConfig") ||
                    major == cmServer.getMajorByName("DiskFileStorage") ||
                    major == cmServer.getMajorByName("Toc") ||
                    major == cmServer.getMajorByName("PublishToc")) {
                    // Other departments drop the thirteen majors named above; any major not named
                    // here keeps its definitions.
                    return false;
                }

                return true;
            }
        }

        // if for other types of content only show permissions for major used?
        else {
            // Non-department content shows built-in definitions only for the major its own id
            // belongs to; for example, content in major 5 gets a built-in group for major 5 alone.
            if ((content.getContentId().getMajor()) != major) {
                return false;
            }
        }

        return true;
    }

    private PermissionDefinition getReadDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef;
        permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.READ, major, majorName);
        return permissionDef;
    }

    private PermissionDefinition getWriteDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef;
        permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.WRITE, major, majorName);
        return permissionDef;
    }

    /**
     * CREATE is offered only on a home or root department, so other departments and plain content
     * never list it, even with showAll set.
     */
    private PermissionDefinition getCreateDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef = null;
        if (isHomeOrRootDepartment(cmServer, content)) {
            permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.CREATE, major, majorName);
        }

        return permissionDef;
    }

    private PermissionDefinition getCreateAclDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef;
        permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.CREATE_ACL, major, majorName);
        return permissionDef;
    }

    private PermissionDefinition getRemoveAclDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef;

        permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.REMOVE_ACL, major, majorName);
        return permissionDef;
    }

    private PermissionDefinition getRemoveDef(PolicyCMServer cmServer,
            Content content, int major, String majorName) throws CMException {
        PermissionDefinition permissionDef;

        permissionDef = createPermissionDefinition(DefaultPermissionDefinitionFactory.REMOVE, major, majorName);
        return permissionDef;
    }


    /**
     * Each action becomes a permission named after the action. Its label, or its name when the
     * label is null, serves as both label and description, and null actions are skipped.
     */
    private PermissionGroup getWorkflowPermissionGroup(Workflow workflow) {
        List<PermissionDefinition> workflowPermissions = new ArrayList<PermissionDefinition>();

        WorkflowAction[] actions = null;
        // Any exception from getAllActions leaves actions null, so the group is returned empty
        // instead of failing the whole list.
        try {
            actions = workflow.getAllActions();
        } catch (Exception e) {
            // ignore this content permission
        }

        for (int i = 0; actions != null && i < actions.length; i++) {
            WorkflowAction currAction = actions[i];
            if (currAction != null) {
                String actionName = currAction.getName();
                String actionLabel = currAction.getLabel();
                if (actionLabel == null) {
                    actionLabel = actionName;
                }
                workflowPermissions.add(new PermissionDefinition(actionName, actionLabel, actionLabel));
            }
        }
        PermissionGroup contentGroup = new PermissionGroup(workflowPermissions,
                "cm.permission.group.this.workflow.actions", "cm.permission.group.this.workflow.actions.description");
        return contentGroup;
    }

    /**
     * True for a home department according to HomeDepartmentUtil, or for content whose id matches
     * SystemIds.ROOT with the version ignored in the comparison.
     */
    private boolean isHomeOrRootDepartment(PolicyCMServer cmServer, Content content) throws CMException {
        return HomeDepartmentUtil.isHomeDepartment(content) ||
        cmServer.synonymousIdsIgnoreVersion(content.getContentId(), SystemIds.ROOT);
    }

    /**
     * Same root test as isHomeOrRootDepartment, without the home check.
     */
    private boolean isRootDepartment(PolicyCMServer cmServer, Content content) throws CMException {
        return cmServer.synonymousIdsIgnoreVersion(content.getContentId(), SystemIds.ROOT);
    }

    private List getPermissionGroups(String name) {
        List<PermissionGroup> permissionGroups = new ArrayList<PermissionGroup>();
        return permissionGroups;
    }
}
