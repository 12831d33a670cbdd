package com.dorvavia.cm.policy;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReferenceDiff;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.user.server.impl.UserServerProvider;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers over policies and their content. Parameter getters read the "parameter" component
 * group of the input template; read failures are logged at WARNING and become null or the supplied
 * default rather than being thrown.
 */
@PublicApi
public class PolicyUtil
{
    /**
     * Group that holds policy parameters. Content lists use this name plus "." and the list name,
     * e.g. "parameter.items".
     */
    public static final String POLICY_PARAMETERS_GROUP = "parameter";

    protected final static String CLASS = PolicyUtil.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    private PolicyUtil()
    {
        // avoid creation
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the model object.
     */
    public static String getParameter(String paramName,
                                      InputTemplate inputTemplate)
    {
        // A CMException is logged and reported as null, so callers cannot tell a failed read from
        // an unset parameter.
        try {
            String param =
                inputTemplate.getComponent(POLICY_PARAMETERS_GROUP,
                                           paramName);

            return param;
        } catch(CMException e) {
            logger.logp(Level.WARNING, CLASS, "getParameter",
                        "Could not get parameter " + paramName +
                        " from input template " + inputTemplate.getContentId(), e);
            return null;
        }
    }

    public static ContentId getIdParameter(String idParamName,
                                           InputTemplate inputTemplate)
    {
        // Reads a content reference, not a component, from the same parameter group; a failed read
        // gives null.
        try {
            ContentId param =
                inputTemplate.getContentReference(POLICY_PARAMETERS_GROUP,
                                                  idParamName);

            return param;
        } catch(CMException e) {
            logger.logp(Level.WARNING, CLASS, "getParameter",
                        "Could not get parameter " + idParamName +
                        " from input template " + inputTemplate.getContentId(), e);
            return null;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the model object.
     */
    public static String getParameter(String paramName,
                                      Policy policy)
    {
        try {
            InputTemplate inputTemplate = policy.getInputTemplate();
            String param =
                inputTemplate.getComponent(POLICY_PARAMETERS_GROUP,
                                           paramName);

            return param;
        } catch(CMException e) {
            // The name is only for the log message; any failure fetching it is ignored so the
            // original CMException is still logged.
            String policyName = "unknown";
            try {
                policyName = policy.getPolicyName();
            } catch (Exception eIgnore) {}

            logger.logp(Level.WARNING, CLASS, "getParameter",
                        "Could not get parameter " + paramName +
                        " in policy " + policyName, e);
            return null;
        }
    }

    /**
     * Null when the input template cannot be read, otherwise whatever the template returns for the
     * parameter group.
     */
    public static String[] getParameterNames(Policy policy)
    {
        try {
            InputTemplate inputTemplate = policy.getInputTemplate();
            String[] parameters =
                inputTemplate.getComponentNames(POLICY_PARAMETERS_GROUP);

            return parameters;
        } catch(CMException e) {
            String policyName = "unknown";
            try {
                policyName = policy.getPolicyName();
            } catch (Exception eIgnore) {}

            logger.logp(Level.WARNING, CLASS, "getParameter",
                        "Could not get parameters names " +
                        "in policy " + policyName, e);
            return null;
        }
    }

    public static String[] getIdParameterNames(Policy policy)
    {
        try {
            InputTemplate inputTemplate = policy.getInputTemplate();
            String[] idParameters =
                inputTemplate.getContentReferenceNames(POLICY_PARAMETERS_GROUP);

            return idParameters;
        } catch(CMException e) {
            String policyName = "unknown";
            try {
                policyName = policy.getPolicyName();
            } catch (Exception eIgnore) {}

            logger.logp(Level.WARNING, CLASS, "getAllParameterNames",
                        "Could not get parameters names " +
                        "in policy " + policyName, e);
            return null;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the model object.
     */
    public static String getParameter(String paramName,
                                      String defaultValue,
                                      Policy policy)
    {
        // An empty value counts as unset: "" gives defaultValue, as does a failed read.
        String param = getParameter(paramName, policy);
        if (param != null && param.length() != 0) {
            return param;
        } else {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static int getIntParameter(String paramName,
                                      int defaultValue,
                                      Policy policy)
    {
        return getParameterAsInt(paramName, defaultValue, policy);
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static int getParameterAsInt(String paramName,
                                        int defaultValue,
                                        Policy policy)
    {
        // Anything that is not a plain int gives the default: "42" gives 42, while " 42", "4.2"
        // and "99999999999" give defaultValue. A null policy or input template makes getParameter
        // throw NullPointerException, which is also turned into the default.
        try {
            String param = getParameter(paramName, policy);
            if (param == null) {
                return defaultValue;
            } else {
                return Integer.parseInt(param);
            }
        } catch (NumberFormatException nfe) {
            return defaultValue;
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the input template.
     */
    public static int getParameterAsInt(String paramName,
                                        int defaultValue,
                                        InputTemplate inputTemplate)
    {
        // Same rules as the Policy overload; a null input template fails inside getParameter and
        // yields the default.
        try {
            String param = getParameter(paramName, inputTemplate);
            if (param == null) {
                return defaultValue;
            } else {
                return Integer.parseInt(param);
            }
        } catch (NumberFormatException nfe) {
            return defaultValue;
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static float getFloatParameter(String paramName,
                                          float defaultValue,
                                          Policy policy)
    {
        return getParameterAsFloat(paramName, defaultValue, policy);
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static float getParameterAsFloat(String paramName,
                                            float defaultValue,
                                            Policy policy)
    {
        try {
            String param = getParameter(paramName, policy);
            if (param == null) {
                return defaultValue;
            } else {
                // Float.parseFloat ignores leading and trailing whitespace and accepts forms such
                // as "1e3" (1000.0) and "NaN", so this is more lenient than the int getters.
                return Float.parseFloat(param);
            }
        } catch (NumberFormatException nfe) {
            return defaultValue;
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy as a char.
     */
    public static char getParameterAsChar(String paramName,
                                          char defaultValue,
                                          Policy policy) {
        // Only the first character is used: "yes" gives 'y'; null or "" gives defaultValue.
        try {
            String param = getParameter(paramName, policy);
            char c = defaultValue;

            if (param != null && param.length() > 0) {
                c = param.charAt(0);
            }

            return c;
        } catch (NumberFormatException nfe) {
        } catch (NullPointerException e) {
        }

        return defaultValue;
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static boolean getBooleanParameter(String paramName,
                                              boolean defaultValue,
                                              Policy policy)
    {
        return getParameterAsBoolean(paramName, defaultValue, policy);
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static Boolean getParameterAsBooleanObject(String paramName,
                                        Boolean defaultValue,
                                        Policy policy)
    {
        // Only "true" or "false", in any case, are recognised; "1", "yes" or "" give defaultValue,
        // which may itself be null. Unlike the numeric getters, a NullPointerException from a null
        // policy propagates.
        String param = getParameter(paramName, policy);
        if (param == null) {
            return defaultValue;
        } else if (param.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (param.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        } else {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static boolean getParameterAsBoolean(String paramName,
                                        boolean defaultValue,
                                        Policy policy)
    {
        // Same recognition rules as getParameterAsBooleanObject, returning a primitive.
        String param = getParameter(paramName, policy);
        if (param == null) {
            return defaultValue;
        } else if (param.equalsIgnoreCase("true")) {
            return true;
        } else if (param.equalsIgnoreCase("false")) {
            return false;
        } else {
            return defaultValue;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static ContentId getIdForAliasParameter(String paramName,
                                                   ContentId defaultValue,
                                                   Policy policy,
                                                   UserData userData)
    {
        // The parameter holds an alias string, not an id, and is resolved by getIdForAlias. An
        // unset parameter, an unknown alias or a failed lookup all give defaultValue.
        String idAlias = getParameter(paramName, policy);
        ContentId id = getIdForAlias(idAlias, policy, userData);

        if (id == null) {
            return defaultValue;
        } else {
            return id;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static ContentId getIdParameter(String idParamName,
                                           Policy policy)
    {
        // Null when the reference is unset or the input template cannot be read.
        try {
            InputTemplate inputTemplate = policy.getInputTemplate();
            return inputTemplate.getContentReference(POLICY_PARAMETERS_GROUP,
                                                     idParamName);
        } catch(CMException e) {
            String policyName = "unknown";
            try {
                policyName = policy.getPolicyName();
            } catch (Exception eIgnore) {}

            logger.logp(Level.WARNING, CLASS, "getIdParameter",
                        "Could not get id parameter " + idParamName +
                        " in policy " + policyName, e);
            return null;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static ContentId getIdParameter(String idParamName,
                                           ContentId defaultId,
                                           Policy policy)
    {
        ContentId id = getIdParameter(idParamName, policy);

        if (id == null) {
            return defaultId;
        } else {
            return id;
        }
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter set in the policy.
     */
    public static ContentListRead getIdParameterList(String idParamListName,
                                                     Policy policy)
    {
        // When the input template is a PolicyImplBase, each of its contents is tried in order and
        // the first non-empty list wins. If all are empty, the last content's empty list is
        // returned; if there are no contents, the result is null.
        try {
            ContentListRead idParameters = null;
            InputTemplate inputTemplate = policy.getInputTemplate();
            
            if (inputTemplate instanceof PolicyImplBase) {
                Content[] itContents = ((PolicyImplBase)inputTemplate).getContents();
                for (int i = 0; i < itContents.length; i++) {
                    idParameters = itContents[i].getContentList(POLICY_PARAMETERS_GROUP + "." +
                        idParamListName);
                    if (idParameters.size() > 0) {
                        return idParameters;
                    }
                }
            } else {
                // Otherwise the list is read from the template directly, empty or not.
                idParameters = inputTemplate.getContentList(POLICY_PARAMETERS_GROUP + "." +
                    idParamListName);
            }
            return idParameters;
        } catch(CMException cme) {
            String policyName = "unknown";
            try {
                policyName = policy.getPolicyName();
            } catch (Exception eIgnore) {}

            logger.logp(Level.WARNING, CLASS, "getIdParameterList",
                        "Could not get id parameter list " + idParamListName +
                        " in policy " + policyName, cme);

            return null;
        }
    }



    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter "required" set in the policy.
     */
    public static boolean isRequired(Policy policy)
    {
        // A missing or unrecognised value means not required.
        return getParameterAsBoolean("required", false, policy);
    }


    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter "help" set in the policy.
     */
    public static String getHelp(Policy policy)
    {
        return getParameter("help", policy);
    }

    /**
     * This is a convenience method for obtaining the value of a policy
     * parameter "label" set in the model object.
     */
    public static String getLabel(Policy policy)
    {
        return getParameter("label", policy);
    }

    /**
     * This is a convenience method for returning either the
     * value of the policy parameter "label" or an alternate
     * value (the policy name) if the label parameter is empty.
     */
    public static String getLabelOrName(Policy policy)
    {
        // An unset or empty label falls back to the policy name, and if that cannot be read, to a
        // fixed placeholder.
        String label = getLabel(policy);

        if (label == null || label.length() == 0) {
            try {
                label = policy.getPolicyName();
            } catch (CMException cme) {
                logger.logp(Level.WARNING, CLASS,
                            "getLabelOrName",
                            "Unable to get policy name",
                            new Object[] {policy});
                label = "unkown";
            }
        }

        return label;
    }

    /**
     * This is a convenience method for removing all components in the
     * current Content, in one call.
     */
    public static void removeComponents(Policy policy)
        throws CMException
    {
        // Clears each component with its own setComponent call; a null name array is a no-op.
        String[] componentNames = policy.getComponentNames();

        if (componentNames != null) {
            for(int i = 0; i < componentNames.length; i ++) {
                policy.setComponent(componentNames[i], null);
            }
        }
    }

    /**
     * This is a convenience method for removing all components in a
     * component group, in a single call. The current content is used.
     *
     * @param groupName the component group to clear
     * @param recursive flag to indicate if also subgroups should be cleared
     */
    public static void removeComponents(String groupName, boolean recursive,
                                        Policy policy)
        throws CMException
    {
        // All removals are collected in one ComponentDiff and applied by a single setComponents
        // call at the end.
        ComponentDiff diff = new ComponentDiff();

        Content content = policy.getContent();
        removeComponents(groupName, diff, content);

        if (recursive) {
            // The trailing "/" keeps siblings out: for "a" the prefix "a/" matches "a/b" and
            // "a/b/c" but not "ab". A null or empty group gives an empty prefix, which matches
            // every group name.
            String prefix = (groupName == null || groupName.length() == 0) ? "" : groupName + "/";
            String[] componentGroupNames = content.getComponentGroupNames();
            for (int i = 0; i < componentGroupNames.length; i++) {
                if (componentGroupNames[i].startsWith(prefix)) {
                    removeComponents(componentGroupNames[i], diff, content);
                }
            }
        }

        content.setComponents(diff);
    }

    private static void removeComponents(String groupName, ComponentDiff diff, Content content) throws CMException {
        String[] componentNames = content.getComponentNames(groupName);

        if (componentNames != null) {
            for(int i = 0; i < componentNames.length; i++) {
                diff.addDiff(groupName, componentNames[i], null);
            }
        }
    }

    /**
     * This is a convenience method for moving components between
     * component groups, in a single call. Also sub-groups can be
     * moved.
     *
     * @param oldGroupName old component group
     * @param newGroupName new component group
     * @param recursive flag to indicate that also sub groups should be moved.
     */
    public static void moveComponents(String oldGroupName, String newGroupName,
                                      boolean recursive,
                                      Policy policy)
        throws CMException
    {
        moveComponents(oldGroupName, newGroupName, recursive, policy, false);
    }

    /**
     * This is a convenience method for moving components between component
     * groups or cloning component groups, in a single call. Also sub-groups
     * are moved or cloned.
     *
     * @param oldGroupName old component group
     * @param newGroupName new component group
     * @param recursive flag to indicate that also sub groups should be moved/cloned
     * @param clone flag to indicate if it is a 'move'(false) or 'clone'(true) operation
     */
    public static void moveComponents(String oldGroupName, String newGroupName,
                                      boolean recursive,
                                      Policy policy,
                                      boolean clone)
        throws CMException
    {
        // Values are read from the content while the diff is built and written only at the end, so
        // every read sees the state before the move.
        ComponentDiff diff = new ComponentDiff();

        Content content = policy.getContent();

        moveComponents(oldGroupName, newGroupName, diff, content, clone);

        if (recursive) {
            String
                oldPrefix = (oldGroupName == null || oldGroupName.length() == 0)
                                ? "" : oldGroupName + "/",
                newPrefix = (newGroupName == null || newGroupName.length() == 0)
                                ? "" : newGroupName + "/";

            int oldPrefixLength = oldPrefix.length();
            
            String[] componentGroupNames = content.getComponentGroupNames();
            for (int i = 0; i < componentGroupNames.length; i++) {
                String oldGrp = componentGroupNames[i];

                if (oldGrp.startsWith(oldPrefix)) {
                    // Each subgroup is mapped by swapping the prefix: moving "a" to "b" turns
                    // "a/x/y" into "b/x/y". An empty new group drops the prefix ("a/x" becomes
                    // "x"); an empty old group prefixes every group ("x" becomes "b/x").
                    String newGrp = newPrefix + oldGrp.substring(oldPrefixLength);
                    moveComponents(oldGrp, newGrp, diff, content, clone);
                }
            }
        }

        content.setComponents(diff);
    }

    private static void moveComponents(String oldGroupName, String newGroupName,
                                       ComponentDiff diff,
                                       Content content, boolean clone)
            throws CMException {
        String[] componentNames = content.getComponentNames(oldGroupName);

        if (componentNames != null) {
            for(int i = 0; i < componentNames.length; i++) {
                String name = componentNames[i];
                String value = content.getComponent(oldGroupName, name);

                // A clone keeps the source entries; a move also queues a null for each of them.
                if (!clone) {
                    diff.addDiff(oldGroupName, name, null);
                }
                diff.addDiff(newGroupName, name, value);
            }
        }
    }


    /**
     * This is a convenience method for removing all Content references in the
     * current Content, in a single call.
     */
    public static void removeContentReferences(Policy policy)
        throws CMException
    {
        // Same per-name pattern as removeComponents(Policy), applied to content references.
        String[] contentReferenceNames = policy.getContentReferenceNames();

        if (contentReferenceNames != null) {
            for(int i = 0; i < contentReferenceNames.length; i ++) {
                policy.setContentReference(contentReferenceNames[i], null);
            }
        }
    }

    /**
     * This is a convenience method for removing all Content references in a
     * Content reference group, in a single call. The current content
     * is used.
     *
     * @param groupName the Content reference group to clear
     * @param recursive flag to indicate if also subgroups should be cleared
     */
    public static void removeContentReferences(String groupName, boolean recursive,
                                        Policy policy)
        throws CMException
    {
        // Same batching and prefix rules as the component version, applied to content reference
        // groups.
        ContentReferenceDiff diff = new ContentReferenceDiff();

        Content content = policy.getContent();
        removeContentReferences(groupName, diff, content);

        if (recursive) {
            String prefix = (groupName == null || groupName.length() == 0) ? "" : groupName + "/";
            String[] contentReferenceGroupNames = content.getContentReferenceGroupNames();
            for (int i = 0; i < contentReferenceGroupNames.length; i++) {
                if (contentReferenceGroupNames[i].startsWith(prefix)) {
                    removeContentReferences(contentReferenceGroupNames[i], diff, content);
                }
            }
        }

        content.setContentReferences(diff);
    }

    private static void removeContentReferences(String groupName, ContentReferenceDiff diff, Content content)
            throws CMException {
        String[] contentReferenceNames = content.getContentReferenceNames(groupName);

        if (contentReferenceNames != null) {
            for(int i = 0; i < contentReferenceNames.length; i++) {
                diff.addDiff(groupName, contentReferenceNames[i], null);
            }
        }
    }

    /**
     * This is a convenience method for moving Content references between
     * Content references groups, in a single call. Also sub-groups can be
     * moved.
     *
     * @param oldGroupName old Content reference group
     * @param newGroupName new Content reference group
     * @param recursive flag to indicate that also sub groups should be moved.
     */
    public static void moveContentReferences(String oldGroupName, String newGroupName,
                                      boolean recursive,
                                      Policy policy)
        throws CMException
    {
        moveContentReferences(oldGroupName, newGroupName, recursive, policy, false);
    }


    /**
     * This is a convenience method for moving Content references between
     * Content reference groups or cloning Content reference groups, in a single call.
     * Also sub-groups are moved or cloned.
     *
     * @param oldGroupName old Content reference group
     * @param newGroupName new Content reference group
     * @param recursive flag to indicate that also sub groups should be moved/cloned
     * @param clone flag to indicate if it is a 'move'(false) or 'clone'(true) operation
     */
    public static void moveContentReferences(String oldGroupName, String newGroupName,
                                      boolean recursive,
                                      Policy policy,
                                      boolean clone)
        throws CMException
    {
        // Same read-then-apply-once order and prefix mapping as moveComponents, applied to content
        // references.
        ContentReferenceDiff diff = new ContentReferenceDiff();

        Content content = policy.getContent();

        moveContentReferences(oldGroupName, newGroupName, diff, content, clone);

        if (recursive) {
            String
                prefix = (oldGroupName == null || oldGroupName.length() == 0)
                                ? "" : oldGroupName + "/",
                newPrefix = (newGroupName == null || newGroupName.length() == 0)
                                ? "" : newGroupName + "/";

            int prefixLength = prefix.length();

            String[] contentReferenceGroupNames = content.getContentReferenceGroupNames();
            for (int i = 0; i < contentReferenceGroupNames.length; i++) {
                String oldGrp = contentReferenceGroupNames[i];

                if (oldGrp.startsWith(prefix)) {
                    String newGrp = newPrefix + oldGrp.substring(prefixLength);
                    moveContentReferences(oldGrp, newGrp, diff, content, clone);
                }
            }
        }

        content.setContentReferences(diff);
    }

    private static void moveContentReferences(String oldGroupName, String newGroupName,
                                       ContentReferenceDiff diff,
                                       Content content, boolean clone)
            throws CMException {
        String[] contentReferenceNames = content.getContentReferenceNames(oldGroupName);

        if (contentReferenceNames != null) {
            for(int i = 0; i < contentReferenceNames.length; i++) {
                String name = contentReferenceNames[i];
                ContentId value = content.getContentReference(oldGroupName, name);

                if (!clone) {
                    diff.addDiff(oldGroupName, name, null);
                }
                diff.addDiff(newGroupName, name, value);
            }
        }
    }

    /**
     * This is a convenience method for getting the security parent for
     * a content object (a policy).
     */
    public static Policy getSecurityParent(PolicyImplBase policy)
        throws CMException
    {
        // Uses the CM server the policy itself belongs to.
        return getSecurityParent(policy.getCMServer(), policy);
    }

    /**
     * This is a convenience method for getting the security parent for a
     * content object (a policy).
     */
    public static Policy getSecurityParent(PolicyCMServer cmServer, Policy policy)
        throws CMException
    {
        Policy secPar = cmServer.getPolicy(policy.getContent().getSecurityParentId());

        return secPar;
    }

    /**
     * This is a convenience method for getting the default security parent for new content.
     * If the user's own security parent doesn't implement DefaultSecurityParent, the assigned
     * working sites are checked (see {@link WorkingSitesProvider}). If there are several
     * working sites, the first one implementing DefaultSecurityParent is chosen.
     */
    public static ContentId getDefaultSecurityParentId(PolicyCMServer server) throws CMException {
        // Search order: the caller's own security parent first, then the working sites in the
        // order given; the first that implements DefaultSecurityParent wins. Null if none does.
        Policy currentCaller = getCurrentCallerPolicy(server);
        if (currentCaller == null) {
            return null;
        }

        ContentId homeDepartmentId = currentCaller.getContent().getSecurityParentId();

        if (server.getPolicy(homeDepartmentId) instanceof DefaultSecurityParent) {
            return homeDepartmentId;
        }

        if (currentCaller instanceof WorkingSitesProvider) {
            for (ContentId workingSiteId : ((WorkingSitesProvider) currentCaller).getWorkingSites()) {
                if (server.getPolicy(workingSiteId) instanceof DefaultSecurityParent) {
                    return workingSiteId;
                }
            }
        }

        return null;
    }

    /**
     * This is a convenience method for getting the user data object for
     * the current caller. If there is no current caller, the caller has no
     * user id, or the user content cannot be fetched, this method will
     * return null.
     */
    public static UserData getCurrentCallerUserData(PolicyCMServer cmServer)
        throws CMException
    {
        // Each missing link returns null, as does ContentOperationFailedException while fetching;
        // any other CMException is thrown.
        Caller currentCaller = cmServer.getCurrentCaller();
        if (currentCaller == null) {
            return null;
        }

        UserId userId = currentCaller.getUserId();
        if ( userId == null ) {
            return null;
        }

        String userIdStr = cmServer.getCurrentCaller().getUserId().getPrincipalIdString();
        if ( userIdStr == null ) {
            return null;
        }

        // The user's content is addressed by an external id equal to the principal id string.
        ExternalContentId userContentId = new ExternalContentId(userIdStr);

        UserData currentCallerUserData;
        try {
            // The fetched content is cast to UserData; content of another type raises
            // ClassCastException.
            currentCallerUserData = (UserData)cmServer.getContent(userContentId);
        } catch(ContentOperationFailedException e) {
            return null;
        }

        return currentCallerUserData;
    }

    /**
     * This is a convenience method for getting the user policy object for
     * the current caller. If there is no current caller, the caller has no
     * user id, or the user policy cannot be fetched, this method will
     * return null.
     */
    public static Policy getCurrentCallerPolicy(PolicyCMServer cmServer)
        throws CMException
    {
        // Same null rules as getCurrentCallerUserData, but returns the user's policy instead of
        // its content.
        Caller currentCaller = cmServer.getCurrentCaller();
        if (currentCaller == null) {
            return null;
        }

        UserId userId = currentCaller.getUserId();
        if ( userId == null ) {
            return null;
        }

        String userIdStr = cmServer.getCurrentCaller().getUserId().getPrincipalIdString();
        if ( userIdStr == null ) {
            return null;
        }

        ExternalContentId userContentId = new ExternalContentId(userIdStr);

        Policy currentCallerPolicy;
        try {
            currentCallerPolicy = cmServer.getPolicy(userContentId);
        } catch(ContentOperationFailedException e) {
            return null;
        }

        return currentCallerPolicy;
    }

    /**
     * Used to get a ContentId when content aliases are used
     */
    public static ContentId getIdForAlias(String idAlias, Policy policy,
                                           UserData userData)
    {
        // Two alias forms. Without "|", a keyword such as "content" or "userdata-securityparent"
        // (matched ignoring case) names an id directly; an unknown keyword, or one whose policy or
        // userData is null, gives null. With "|", the form is "source|group|name" and the id is
        // that content reference of the source. Any exception is logged and null returned.
        ContentId id = null;
        try {
            if (idAlias == null) {
                return id;
            }
            if (idAlias.indexOf("|") < 0) {
                // no '|' found so no group parameter exists
                if (idAlias.equalsIgnoreCase("content") && policy != null) {
                    // the id of this content
                    id = policy.getContentId().getContentId();
                }
                else if (idAlias.equalsIgnoreCase("content-inputtemplate") && policy != null) {
                    // the id of this content's input template
                    id = policy.getContent().getInputTemplateId();
                }

                else if (idAlias.equalsIgnoreCase("content-securityparent") && policy != null) {
                    // the id of this content's security parent
                    id = policy.getContent().getSecurityParentId();
                }
                else if (idAlias.equalsIgnoreCase("userdata") && userData != null) {
                    // the id of the associated user content
                    id = userData.getContentId().getContentId();
                }
                else if (idAlias.equalsIgnoreCase("userdata-securityparent") && userData != null) {
                    // the id of the associated user content's security parent
                    id = userData.getSecurityParentId();
                }
                else if (idAlias.equalsIgnoreCase("userdata-inputtemplate") && userData != null) {
                    // the id of the associated user content's input template
                    id = userData.getInputTemplateId();
                }
                else if (idAlias.equalsIgnoreCase("null")) {
                    // return null as the id value
                    id = null;
                }
                // The keyword branch always returns here; only aliases containing "|" reach the
                // tokenizer.
                return id;
            }
            // StringTokenizer skips empty tokens, so "content||imgs|top" reads as group "imgs" and
            // name "top", and "|imgs|top" takes "imgs" as the source. Tokens after the third are
            // ignored. An alias of only "|" has no token, so nextToken throws and the catch below
            // returns null.
            StringTokenizer st = new StringTokenizer(idAlias, "|");
            String sourceContent = st.nextToken();

            String group = null;
            String name = null;
            if (st.hasMoreTokens()) {
                group = st.nextToken();
            }
            if (group != null) {
                if (st.hasMoreTokens()) {
                    name = st.nextToken();
                }
                else {
                    logger.logp(Level.WARNING, CLASS, "getIdForAlias",
                                "The id alias '" + idAlias + "' is invalid. " +
                                "Must contain both group and name");
                    // For example "content|imgs" has a group but no name and is rejected here.
                    return null;
                }
            }
            Content content = null;
            if (sourceContent != null) {
                // Source "content" reads the policy's content and "userdata" reads userData; any
                // other source, or a null policy or userData, gives null.
                if (sourceContent.equalsIgnoreCase("content") && policy != null) {
                    content = policy.getContent();
                }
                else if (sourceContent.equalsIgnoreCase("userdata")) {
                    content = userData;
                }
                if (content != null && group != null && name != null) {
                    id = content.getContentReference(group, name);
                }
            }
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getIdForAlias",
                        "Could not translate alias " + idAlias, e);
        }
        return id;
    }

    /**
     * Returns the top-most policy in the tree of policies.
     * This means that the first policy that has a null parent is used, or
     * if some policy is marked as the top policy using the interface
     * {@link TopPolicy} then that policy is used.
     */
    public static Policy getTopPolicy(Policy p)
        throws CMException
    {
        // Stops at the first policy that has no parent or implements TopPolicy, checking p itself
        // first; a TopPolicy that still has a parent ends the walk there.
        while(true) {
            if (p.getParentPolicy() == null) {
                return p;
            }
            if (p instanceof TopPolicy) {
                return p;
            }
            p = p.getParentPolicy();
        }
    }

    public static UserServer getUserServer(PolicyCMServer cmServer) {
        // Precondition: the server must implement UserServerProvider, otherwise this cast throws
        // ClassCastException.
        return ((UserServerProvider) cmServer).getUserServer();

    }
}
