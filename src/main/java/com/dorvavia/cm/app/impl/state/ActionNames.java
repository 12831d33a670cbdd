/*
 * Defines the string names for view-state contexts and for actions, and translates action names
 * into resource bundle keys for labels and titles. getBundleKey matches an action name against a
 * fixed chain of comparisons and returns a key under the "cm.action." prefix, falling back to the
 * name itself. getBundleTitle accepts a smaller set of names and appends ".title" to that key.
 * Looking up which actions apply to a context is passed on unchanged to CapabilityNames.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

/**
 * This class contains constant names that represent the different contexts
 * and actions available in a view state, and maps action names to resource
 * bundle keys.
 */
public class ActionNames {

    // CONTEXTS --------------------------------------------------
    public static final String CONTEXT_VIEW_LIST= "viewList";

    /**
     * Context names share the same string space as action names; none of them has a branch in
     * getBundleKey, so it returns them unchanged.
     */
    public static final String CONTEXT_VIEW_TREE = "viewTree";

    public static final String CONTEXT_VERSION_VIEW_ENTRYHOLDER = "versionViewHolder";

    public static final String CONTEXT_VIEW_ENTRYHOLDER = "viewHolder";

    public static final String CONTEXT_EDIT_ENTRYHOLDER = "editHolder";

    // ACTIONS
    // -------------------------------------------------------------------

    public static final String ABORT = "abort";

    /**
     * Maps to "cm.action.CancelAndClose"; every abort name that has a key uses the cancel wording.
     */
    public static final String ABORT_AND_CLOSE = "abortAndClose";

    public static final String ABORT_REMOVE_VERSION_AND_CLOSE = "abortRemoveVersionAndClose";

    public static final String ABORT_AND_VIEW = "abortAndView";

    public static final String ABORT_AND_RETURN = "abortAndReturn";
    
    /**
     * Shares its bundle key with ABORT: both map to "cm.action.Cancel", so the two show the same
     * label text.
     */
    public static final String ABORT_INSERT = "abortInsert";

    public static final String ABORT_INSERT_AND_VIEW = "abortInsertAndView";

    public static final String CLEAR = "clear";

    public static final String CLOSE = "close";

    public static final String CLOSE_AND_RETURN = "closeAndReturn";

    public static final String CLOSE_VIEW = "closeView";

    public static final String CONTINUE_INSERTION = "continueInsertion";

    public static final String CONTINUE_INSERTION_AND_VIEW = "continueInsertionAndView";

    /**
     * Its bundle key uses the word Clone rather than Copy: getBundleKey returns "cm.action.Clone".
     */
    public static final String COPY = "copy";

    public static final String CREATE = "create";

    public static final String CREATE_ARTICLE = "createArticle";

    public static final String CREATE_DEPARTMENT = "createDepartment";

    public static final String CREATE_GROUP = "createGroup";

    public static final String DISPATCH = "dispatch";

    public static final String EDIT = "edit";

    /**
     * No branch in getBundleKey matches this name, so its key is the name itself, "editNew". The
     * same holds for EDIT_PART, DISPATCH, SAVE_AUTO, CLOSE_VIEW, VIEW_AND_REFRESH and the other
     * names without a branch.
     */
    public static final String EDIT_NEW = "editNew";

    public static final String EDIT_PART = "editPart";

    public static final String EDIT_USERS_AND_GROUPS = "editUsersAndGroups";

    public static final String EDIT_GROUP = "editGroup";

    public static final String FAST_INSERT_AND_STAY = "fastInsertAndStay";

    /**
     * Both fast-insert names have label keys but no title key.
     */
    public static final String FAST_INSERT_AND_CLOSE = "fastInsertAndClose";

    public static final String INSERT_NEW_REFMETADATA = "insertNewRefMetaData";

    /**
     * The four move actions map to short keys: "cm.action.Down", "cm.action.Bottom",
     * "cm.action.Up" and "cm.action.Top".
     */
    public static final String MOVE_DOWN = "moveDown";

    public static final String MOVE_BOTTOM = "moveBottom";

    public static final String MOVE_UP = "moveUp";

    public static final String MOVE_TOP = "moveTop";

    public static final String PREVIEW = "preview";

    public static final String PROPERTIES = "properties";

    public static final String INSERT = "insert";

    public static final String INSERT_IN_ANOTHER = "insertInAnother";

    public static final String REFRESH = "refresh";

    public static final String REMOVE = "remove";

    public static final String REMOVE_VERSION = "removeVersion";

    /**
     * Its bundle key is "cm.action.SaveAndStay", not a key built from the word save alone.
     */
    public static final String SAVE = "save";

    public static final String SAVE_AND_CLOSE = "saveAndClose";

    public static final String SAVE_AND_INSERT = "saveAndInsert";
    
    /**
     * Has a label key, "cm.action.SaveAndInsertInAnother", but getBundleTitle returns null for it.
     */
    public static final String SAVE_AND_INSERT_IN_ANOTHER = "saveAndInsertInAnother";

    public static final String SAVE_AND_FAST_INSERT = "saveAndFastInsert";

    public static final String SAVE_AND_VIEW = "saveAndView";

    public static final String SAVE_AND_EDIT = "saveAndEdit";

    public static final String SAVE_AND_RETURN = "saveAndReturn";

    public static final String SAVE_TEMPORARY = "saveTemporary";

    public static final String SAVE_AUTO = "saveAuto";

    public static final String UPDATE_PREVIEW = "updatePreview";

    public static final String UPDATE_POLICY_WIDGET = "updatePolicyWidget";

    /**
     * Neither content-id update name has a branch in getBundleKey or getBundleTitle, so the key
     * for each is its raw name.
     */
    public static final String UPDATE_CONTENT_ID = "updateContentId";
    public static final String UPDATE_CONTENT_ID_AND_EDIT = "updateContentIdAndEdit";

    public static final String UNLOCK = "unlock";

    public static final String UNSERT = "unsert";

    /**
     * Has a label key but no title: getBundleTitle returns null for "view".
     */
    public static final String VIEW = "view";

    public static final String VIEW_AND_REFRESH = "viewAndRefresh";

    public static final String SWITCH = "switch";

    // HIDDEN ACTIONS
    public static final String UPDATE_ALL = "UPDATE_ALL";
    
    /**
     * Hidden names are upper case with underscores, so none can equal a camelCase action name
     * above, and getBundleKey returns each of them unchanged.
     */
    public static final String PREVIEW_UPDATE = "PREVIEW_UPDATE";

    // HIDDEN ACTIONS - TRANSITIONS
    public static final String SWITCH_VIEW = "SWITCH_VIEW";

    public static final String MESSAGE = "MESSAGE";

    public static final String DISPLAY_INFO_MESSAGE = "DISPLAY_INFO_MESSAGE";

    public static final String NEW_STATE_TRANSITION = "NEW_STATE_TRANSITION";

    // Constants relating to metadata of actions
    // -------------------------------------------------------------------
    public final static String TITLE = "_title";

    /**
     * Each of these metadata names starts with an underscore, unlike every action name above.
     */
    public final static String ACCESSKEY = "_accesskey";

    public static final String LABEL = "_label";

    public static final String DISPLAY_ORDER = "_order";

    public static final String AUTO_COMMIT = "_autocommit";

    /**
     * The only metadata value that also ends with an underscore and uses mixed case.
     */
    public static final String KEYBOARD_PRIORITY = "_Default_";

    /**
     * Does no work itself: every argument goes to CapabilityNames.getActionStrings unchanged and
     * that array is returned as is, so what a context offers is decided there.
     */
    public static String[] getActionStrings(String contextName,
            ContentId currentCid, Policy topPolicy,
            PolicyCMServer contentServer, UserId userId,
            Caller caller, UIContext uic)
    {
        return CapabilityNames.getActionStrings(contextName, currentCid,
            topPolicy, contentServer, userId, caller, uic);
    }

    /**
     * Only the names listed below get a title key. All others, including null and names that have
     * a label key such as "view" or "remove", return null. Every listed name has its own branch in
     * getBundleKey, so a title always reads "cm.action." plus a word plus ".title".
     */
    public static String getBundleTitle(String action)
    {
        if (ActionNames.ABORT.equals(action) || ActionNames.ABORT_AND_CLOSE.equals(action)
            || ActionNames.ABORT_AND_VIEW.equals(action) || ActionNames.ABORT_AND_RETURN.equals(action)
            || ActionNames.CONTINUE_INSERTION.equals(action)
            || ActionNames.CONTINUE_INSERTION_AND_VIEW.equals(action) || ActionNames.CLOSE.equals(action)
            || ActionNames.CLOSE_AND_RETURN.equals(action) || ActionNames.COPY.equals(action)
            || ActionNames.EDIT.equals(action) ||
            ActionNames.INSERT.equals(action) || ActionNames.PREVIEW.equals(action)
            || ActionNames.PROPERTIES.equals(action) || ActionNames.INSERT.equals(action)
            || ActionNames.SAVE_AND_CLOSE.equals(action) || ActionNames.SAVE_AND_RETURN.equals(action)
            || ActionNames.SAVE_AND_EDIT.equals(action) ||
            ActionNames.SAVE_TEMPORARY.equals(action) || ActionNames.SAVE.equals(action)
            || ActionNames.SAVE_AND_FAST_INSERT.equals(action) || ActionNames.SAVE_AND_INSERT.equals(action)
            || ActionNames.SAVE_AND_VIEW.equals(action) || ActionNames.UPDATE_PREVIEW.equals(action))
        {
            // Example: "abortAndView" gives "cm.action.CancelAndView" and then
            // "cm.action.CancelAndView.title".
            return getBundleKey(action)
                + ".title";
        }
        else
        {
            return null;
        }
    }

    /**
     * Tests the name against each constant in turn with constant.equals(action), so a null action
     * matches nothing and comes back as null rather than throwing. Matching is exact and
     * case-sensitive: "Save" does not match "save". Keys do not map one-to-one to names, since
     * several names share a key or use a different word.
     */
    public static String getBundleKey(String action)
    {
        if (ActionNames.ABORT.equals(action))
        {
            // ABORT and ABORT_INSERT both land on this same key.
            return "cm.action." + "Cancel";
        }
        else if (ActionNames.ABORT_AND_CLOSE.equals(action))
        {
            return "cm.action." + "CancelAndClose";
        }
        else if (ActionNames.ABORT_AND_VIEW.equals(action))
        {
            return "cm.action." + "CancelAndView";
        }
        else if (ActionNames.ABORT_INSERT.equals(action))
        {
            return "cm.action." + "Cancel";
        }
        else if (ActionNames.ABORT_AND_RETURN.equals(action))
        {
            return "cm.action." + "CancelAndReturn";
        }
        else if (ActionNames.CLEAR.equals(action))
        {
            return "cm.action." + "Clear";
        }
        else if (ActionNames.CLOSE.equals(action))
        {
            return "cm.action." + "Close";
        }
        else if (ActionNames.CLOSE_AND_RETURN.equals(action))
        {
            return "cm.action." + "CloseAndReturn";
        }
        else if (ActionNames.CONTINUE_INSERTION.equals(action))
        {
            return "cm.action." + "ContinueInsertion";
        }
        else if (ActionNames.CONTINUE_INSERTION_AND_VIEW.equals(action))
        {
            return "cm.action." + "ContinueInsertionAndView";
        }
        else if (ActionNames.COPY.equals(action))
        {
            return "cm.action." + "Clone";
        }
        else if (ActionNames.CREATE_GROUP.equals(action))
        {
            return "cm.action." + "CreateGroup";
        }
        else if (ActionNames.EDIT_USERS_AND_GROUPS.equals(action))
        {
            return "cm.action." + "EditUsersAndGroups";
        }
        else if (ActionNames.EDIT_GROUP.equals(action))
        {
            return "cm.action." + "EditGroup";
        }
        else if (ActionNames.FAST_INSERT_AND_CLOSE.equals(action))
        {
            return "cm.action." + "FastInsertAndClose";
        }
        else if (ActionNames.FAST_INSERT_AND_STAY.equals(action))
        {
            return "cm.action." + "FastInsertAndStay";
        }
        else if (ActionNames.VIEW.equals(action))
        {
            return "cm.action." + "View";
        }
        else if (ActionNames.EDIT.equals(action))
        {
            return "cm.action." + "Edit";
        }
        else if (ActionNames.CREATE.equals(action))
        {
            return "cm.action." + "Create";
        }
        else if (ActionNames.CREATE_ARTICLE.equals(action))
        {
            return "cm.action." + "CreateArticle";
        }
        else if (ActionNames.CREATE_DEPARTMENT.equals(action))
        {
            return "cm.action." + "CreateDepartment";
        }
        else if (ActionNames.PREVIEW.equals(action))
        {
            return "cm.action." + "Preview";
        }
        else if (ActionNames.UPDATE_PREVIEW.equals(action))
        {
            return "cm.action." + "UpdatePreview";
        }
        else if (ActionNames.MOVE_UP.equals(action))
        {
            return "cm.action." + "Up";
        }
        else if (ActionNames.MOVE_TOP.equals(action))
        {
            return "cm.action." + "Top";
        }
        else if (ActionNames.MOVE_DOWN.equals(action))
        {
            return "cm.action." + "Down";
        }
        else if (ActionNames.MOVE_BOTTOM.equals(action))
        {
            return "cm.action." + "Bottom";
        }
        else if (ActionNames.INSERT.equals(action))
        {
            return "cm.action." + "Insert";
        }
        else if (ActionNames.INSERT_IN_ANOTHER.equals(action))
        {
            return "cm.action." + "InsertInAnother";
        }
        else if (ActionNames.INSERT_NEW_REFMETADATA.equals(action))
        {
            return "cm.action." + "InsertNewRefMetaData";
        }
        else if (ActionNames.PROPERTIES.equals(action))
        {
            return "cm.action." + "Properties";
        }
        else if (ActionNames.REFRESH.equals(action))
        {
            return "cm.action." + "Refresh";
        }
        else if (ActionNames.REMOVE.equals(action))
        {
            return "cm.action." + "Remove";
        }
        else if (ActionNames.REMOVE_VERSION.equals(action))
        {
            return "cm.action." + "RemoveVersion";
        }
        else if (ActionNames.SAVE.equals(action))
        {
            // The plain save action is labelled as save-and-stay.
            return "cm.action." + "SaveAndStay";
        }
        else if (ActionNames.SAVE_AND_CLOSE.equals(action))
        {
            return "cm.action." + "SaveAndClose";
        }
        else if (ActionNames.SAVE_AND_EDIT.equals(action))
        {
            return "cm.action." + "SaveAndEdit";
        }
        else if (ActionNames.SAVE_AND_FAST_INSERT.equals(action))
        {
            return "cm.action." + "SaveAndFastInsert";
        }
        else if (ActionNames.SAVE_AND_INSERT.equals(action))
        {
            return "cm.action." + "SaveAndInsert";
        }
        else if (ActionNames.SAVE_AND_INSERT_IN_ANOTHER.equals(action))
        {
            return "cm.action." + "SaveAndInsertInAnother";
        }
        else if (ActionNames.SAVE_AND_RETURN.equals(action))
        {
            return "cm.action." + "SaveAndReturn";
        }
        else if (ActionNames.SAVE_AND_VIEW.equals(action))
        {
            return "cm.action." + "SaveAndView";
        }
        else if (ActionNames.SAVE_TEMPORARY.equals(action))
        {
            return "cm.action." + "SaveTemporary";
        }
        else if (ActionNames.SWITCH.equals(action))
        {
            return "cm.action." + "Switch";
        }
        else if (ActionNames.UNLOCK.equals(action))
        {
            return "cm.action." + "Unlock";
        }
        else if (ActionNames.UNSERT.equals(action))
        {
            return "cm.action." + "Unsert";
        }
        // Fallback for any name without a branch, including the hidden upper-case names and the
        // context names. The input itself is returned, so "dispatch" stays "dispatch", and callers
        // receive a string that is not under the cm.action prefix.
        return action;
    }
}
