package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Definition of parameters connected to a content list, depending on which other content list it wraps.
 * 
 * For example, if a journalist and a section editor both create content lists, another content list may 
 * exist to mark "must-have" relations between the lists. The journalists content list is labelled "articles", 
 * while the section editors list is labelled "Recommended" . If you wish to create articles in both lists, 
 * which "must-have" content list to wrap? Journalists list may wrap a "must-have" list that is different from 
 * the section editor list. This class takes the containing Policy, the inner content list name and the outer
 * content list name to define such components.
 */
@PublicApi
public class ContentListWrapperDefinition {

    /**
     * Followed by the definition name, as the parameter name in the label fallback of getLabel.
     */
    public static final String CONTENT_LIST_LABEL = "contentListLabel.";

    public static final String CONTENT_LIST_SELECTABLE_PARAMETER = "selectable";

    public static final String IT_ATTR_CONTENT_LIST_WRAPPER = "contentListWrapper";

    public static final String CONTENT_LIST_INPUTTEMPLATE_PARAMETER = "inputTemplate";

    public static final String CONTENT_LIST_LABEL_PARAMETER = "label";

    /**
     * Per-definition groups are this prefix, a dot and the definition name. For example,
     * definition "default" gives group "dorvavia.ContentList.default".
     */
    public static final String CONTENT_LIST_GROUP = "dorvavia.ContentList";

    public static final String CONTENT_LIST_DEFAULT = "default";

    private Policy policy;

    private String contentListName;

    private String wrapperDefinitionName;

    private PolicyCMServer cmServer;

    private InputTemplate inputTemplate;

    /**
     * Constructor of an wrapper definition for an inner content list.
     *
     * @param wrapperDefintionName the name of the definition to use (for different definitions per content list).
     */
    public ContentListWrapperDefinition(String contentListName,
            String wrapperDefintionName, Policy policy, PolicyCMServer cmServer) {
        this.policy = policy;
        // The name is stored after passing through ContentListWrapperUtil, so getContentListName
        // may differ from the constructor argument.
        this.contentListName = ContentListWrapperUtil.getContentListNameForDefaultAlias(contentListName,
                policy);
        wrapperDefinitionName = wrapperDefintionName;
        this.cmServer = cmServer;
    }

    /**
     * Get the name of the content list in the policy. The name may be a relative policy name, ie, with '/' all 
     * the way up to the root in the policy hierarchy.
     */
    public String getContentListName() {
        return contentListName;
    }
    
    /**
     * Stores the name as given, without the conversion the constructor applies.
     */
    public void setContentListName(String contentListName) {
        this.contentListName = contentListName;
    }

    /**
     * Get the content list wrapper definition name.
     */
    public String getWrapperDefinitionName() {
        return wrapperDefinitionName;
    }

    /**
     * Get the {@link Policy} containing the content list definition.
     * 
     * @return the containing policy
     * @throws CMException
     */
    public Policy getPolicy() throws CMException {
        return policy;
    }
    
    /**
     * Get the {@link PolicyCMServer} connected to this content list wrapper definition.
     * 
     * @return the cm server
     */
    public PolicyCMServer getPolicyCMServer() {
        return cmServer;
    }

    /**
     * Get the input template of this definition, fetched once and cached.
     */
    public InputTemplate getInputTemplate() throws CMException {
        // Only a template that is found gets cached. When the id or the content is null, the
        // lookup runs again on every call.
        if (inputTemplate == null) {
            ContentId itId = findInputTemplateId();
            if (itId == null) {
                return null;
            }

            // A content that exists but is not an InputTemplate is an error. A null content just
            // returns null, and nothing is cached.
            ContentRead content = cmServer.getContent(itId);
            if (content != null && content instanceof InputTemplate) {
                inputTemplate = (InputTemplate) content;
            } else if (content != null) {
                throw new CMException("Invalid input template for content list "
                        + contentListName + " using definition " + wrapperDefinitionName);
            }
        }
        return inputTemplate;
    }

    /**
     * Looks up the inputTemplateId.
     * If it's not found on the policy itself, walks from the content list policy
     * up towards the root; the one found closest to the root is used.
     */
    private ContentId findInputTemplateId() throws CMException {
        // A reference on the policy's own template wins outright. The walk below runs only when
        // that template has none.
        ContentId inputTemplateId = getInputTemplateIdFromPolicy(getPolicy());
        if (inputTemplateId == null) {
            // The walk starts at the content list's child policy and climbs one parent at a time.
            // Later hits overwrite earlier ones, so the match nearest the root, below this policy,
            // wins.
            Policy parent = getPolicy().getChildPolicy(contentListName);
            // Compared by identity, so the parent chain must reach this exact instance or null for
            // the loop to end.
            while (parent != null && parent != getPolicy()) {
                ContentId tmpInputTemplateId = getInputTemplateIdFromPolicy(parent);
                if (tmpInputTemplateId != null) {
                    inputTemplateId = tmpInputTemplateId;
                }
                parent = parent.getParentPolicy();
            }
        }
        return inputTemplateId;
    }

    /**
     * Gets the inputTemplateId from a specific policy. Could be a parent policy or a child.
     */
    private ContentId getInputTemplateIdFromPolicy(Policy policy) throws CMException {
        // For nested content lists the definition name starts with the
        // policy name; strip it so the attribute is found in this policy's
        // input template.
        String definitionName = wrapperDefinitionName;
        // Example: policy name "a" and definition "a/b" are looked up in group
        // "dorvavia.ContentList.b". A policy with a null name uses the full definition name.
        if (policy.getPolicyName() != null
                && wrapperDefinitionName.startsWith(policy.getPolicyName() + "/")) {
            definitionName = wrapperDefinitionName.substring(policy.getPolicyName().length() + 1);
        }

        // Reads from the policy's input template, so every policy checked must have one.
        return policy.getInputTemplate().getContentReference(
                CONTENT_LIST_GROUP + "." + definitionName,
                CONTENT_LIST_INPUTTEMPLATE_PARAMETER);
    }

    /**
     * Get the class name of the wrapper.
     * 
     * @return class name
     * @throws CMException
     */
    public String getContentListWrapperClassName() throws CMException {
        // Null when this definition has no input template.
        InputTemplate it = getInputTemplate();
        if (it == null) {
            return null;
        }
        return it.getComponent("dorvavia.InputTemplate", IT_ATTR_CONTENT_LIST_WRAPPER);
    }

    /**
     * Looks up parameter.
     * Looks, first in own inputTemplate, then among its parents.
     * Variants with syntactic sugar to avoid repeating policy, inputTemplate.
     *
     */
    private String findInputTemplateComponent(String groupName, String name, String defaultValue)
            throws CMException {
        // Unlike findInputTemplateId, this walk returns the first hit, so the match nearest the
        // content list wins.
        String component = getPolicy().getInputTemplate().getComponent(groupName, name);
        if (component == null) {
            Policy parent = getPolicy().getChildPolicy(contentListName);
            while (parent != null && parent != getPolicy()) {
                component = parent.getInputTemplate().getComponent(groupName, name);
                if (component != null) {
                    return component;
                }
                parent = parent.getParentPolicy();
            }
        }
        // The default applies only when neither the policy nor any policy on the walk defines the
        // component.
        return component != null ? component : defaultValue;
    }

    /**
     * Lookup policy for the content list name. From this policys input template, retrieve the value of the
     * "selectable" attribute of the wrapper definition.
     * Looks among parents if it's not found among children.
     * That means, the deepest ones take precedence.
     * 
     * @return whether this nested content list is to be displayed and possible to use.
     * @throws CMException
     */
    public boolean isSelectable() throws CMException {
        // The group uses the full definition name, without the policy-name stripping done in
        // getInputTemplateIdFromPolicy.
        return StringUtil.toBool(findInputTemplateComponent(CONTENT_LIST_GROUP + "." + wrapperDefinitionName,
                CONTENT_LIST_SELECTABLE_PARAMETER, null), true);
    }

    /**
     * From this policys input template, retrieve the value of the
     * "label" attribute of the wrapper definition.
     * Looks among parents if it's not found among children.
     * Falls back to the policy parameter "contentListLabel." followed by the definition name.
     * 
     * @return the label of this nested content list.
     * @throws CMException
     */
    public String getLabel() throws CMException {
        String label = findInputTemplateComponent(CONTENT_LIST_GROUP + "." + wrapperDefinitionName,
                CONTENT_LIST_LABEL_PARAMETER, null);
        // Falls back to the policy parameter "contentListLabel." plus the definition name when no
        // definition sets a label.
        // The result may still be null.
        if (label == null) {
            label =
                    PolicyUtil.getParameter(CONTENT_LIST_LABEL + wrapperDefinitionName, null, getPolicy());

        }
        return label;
    }

    /**
     * Get a parameter from the input template.
     * In Dorvavia Content Store, you typically include parameters in the parameter group of the
     * object input template.
     * 
     * @param parameterName the parameters name
     * @return the parameter value
     * @throws CMException
     */
    public String getParameter(String parameterName)
            throws CMException {
        // Single parameters are components of the "parameter" group of this definition's template.
        InputTemplate it = getInputTemplate();

        if (it == null) {
            return null;
        }
        return it.getComponent("parameter", parameterName);
    }

    /**
     * Get a parameter from the input template, expected to be of type
     * content id.
     * 
     * @param idParameterName the parameters name
     * @return the parameter value, as a <code>ContentId</code>
     * @throws CMException
     */
    public ContentId getIdParameter(String idParameterName) throws CMException {
        InputTemplate it = getInputTemplate();

        if (it == null) {
            return null;
        }

        return it.getContentReference("parameter",
                                                 idParameterName);
    }

    /**
     * Get a parameter from the input template, expected to be of type
     * string, and contain an alias name for the content (not a numeric id).
     *
     * @param paramName the parameters name
     * @return the parameter value, as a <code>ContentId</code>
     * @throws CMException
     */

    public ContentId getIdForAliasParameter(String paramName) throws CMException {
        // With no template this returns null before getParameter repeats the same lookup. A
        // template that was found is cached, so the second lookup reuses it.
        InputTemplate it = getInputTemplate();

        if (it == null) {
            return null;
        }
        String parameter = getParameter(paramName);
        // The alias is resolved with the current caller's user data. A null parameter value is
        // passed on as it is.
        return PolicyUtil.getIdForAlias(parameter, getPolicy(),
                PolicyUtil.getCurrentCallerUserData(getPolicyCMServer()));
    }

    /**
     * Get a parameter (content list) from the input template, expected to be of type
     * <code>ContentList</code> (i.e. a list of content id:s).
     * 
     * @param idParameterListName the parameters name
     * @return the parameter value, as a <code>ContentList</code>
     * @throws CMException
     */
    public ContentList getIdParameterList(String idParameterListName) throws CMException {
        InputTemplate it = getInputTemplate();

        if (it == null) {
            return null;
        }

        // Lists live in their own group, "parameter." plus the name, for example
        // "parameter.sections". Single parameters are instead components of the "parameter" group.
        return it.getContentList(
                "parameter." + idParameterListName);
    }

}
