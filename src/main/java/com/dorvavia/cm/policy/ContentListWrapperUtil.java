package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Department;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ContentListWrapperUtil {
    protected static final String CLASS = ContentListWrapperUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /** 
     * Name of attribute groups containing references to the component group
     * names for existing content lists.
     */
    public static final String CONTENT_ATTRG_CONTENT_LISTS = "dorvavia.ContentLists";
    
    /**
     * Resolution order: the content's registration for the name; for "default", the registration
     * of dorvavia.Toc or, for departments, dorvavia.Department; then the input template's
     * definition for the name; then, for those two names only, the template's "default"
     * definition. A null name, no match or a CMException gives null.
     */
    public static ContentListWrapperDefinition getWrapperDefinition(
            String contentListName, Policy policy, PolicyCMServer cmServer) {
        try {
            if (contentListName == null)
                return null;
            String definitionName =
                policy.getContent().getComponent(
                       CONTENT_ATTRG_CONTENT_LISTS, contentListName);
            
            if (definitionName == null && contentListName.equals("default")) {
                String defContentListName = "dorvavia.Toc";
                if (policy instanceof Department || policy.getContent() instanceof Department)
                    defContentListName = "dorvavia.Department";
                definitionName = policy.getContent().getComponent(
                        CONTENT_ATTRG_CONTENT_LISTS, defContentListName);
                if (definitionName != null) {
                    // The alias is replaced only when it was found registered, so the definition
                    // carries the real list name.
                    contentListName = defContentListName;
                }
            }
            
            if (definitionName == null) {
                definitionName =
                    policy.getInputTemplate().getComponent(
                        "dorvavia.InputTemplate.ContentLists", contentListName);
            }

            // Reads as (department list on a department) or Toc list. A Toc list falls back to
            // "default" on any policy.
            if (definitionName == null && 
                    (contentListName.equals("dorvavia.Department") &&
                            (policy instanceof Department || policy.getContent() instanceof Department) 
                            || contentListName.equals("dorvavia.Toc"))) {
                definitionName =
                    policy.getInputTemplate().getComponent(
                        "dorvavia.InputTemplate.ContentLists", "default");
            }
            
            if (definitionName == null) {
                return null;
            }
                
            // The list name may be the alias-resolved name, not the one passed in.
            ContentListWrapperDefinition def = new ContentListWrapperDefinition(contentListName, definitionName, policy, cmServer);
                
            return def;
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not get wrapper definition name",
                cme);
            return null;
        }
    }

    /**
     * Returns a fake ('virtual') definition for the given definition
     * name.
     * 
     * @param wrapperDefinition the name of the definition
     * @param policy the policy to use for attribute groups
     */
    public static ContentListWrapperDefinition getWrapperDefinitionByName(
            String wrapperDefinition, Policy policy, PolicyCMServer cmServer) {
        // The template lookup only confirms that the definition exists. The same string is then
        // used as both list name and definition name.
        try {
            String defName =
                policy.getInputTemplate().getComponent(
                    "dorvavia.InputTemplate.ContentLists", wrapperDefinition);
            
            if (defName == null) {
                return null;
            }
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not get wrapper definition",
                cme);
            return null;
        }

        return new ContentListWrapperDefinition(wrapperDefinition,
                                         wrapperDefinition, policy, cmServer);
    }

    /**
     * Registers the named content list with the name of an associated wrapper
     * definition.
     * @param contentListName the name of the content list to register
     * @param wrapperDefinitionName the wrapper definition to associate with the content list
     * @param policy the policy whose content the content list is registered in
     */
    public static void registerContentList(String contentListName, String wrapperDefinitionName,
                                           Policy policy) {
        try {
            // Failures are only logged, so the caller cannot tell whether registration took
            // effect.
            policy.getContent().setComponent(
                    ContentListWrapperUtil.CONTENT_ATTRG_CONTENT_LISTS,
                    contentListName,
                    wrapperDefinitionName);
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not register content list",
                    cme);
        }
    }
    
    /**
     * Applies the same alias rule as getWrapperDefinition, but does not check that the resolved
     * list is registered.
     */
    public static String getContentListNameForDefaultAlias(String contentListName, Policy policy) {
        if ("default".equals(contentListName)) {
            if (policy instanceof Department || policy.getContent() instanceof Department)
                return "dorvavia.Department";
            return "dorvavia.Toc";
        }
        return contentListName;
    }
    
    public static void unregisterContentList(String contentListName,
            Policy policy) {
        try {
            // Writing null for the component is what removes the registration.
            policy.getContent().setComponent(
                    ContentListWrapperUtil.CONTENT_ATTRG_CONTENT_LISTS,
                    contentListName, null);
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not unregister content list", cme);
        }
    }

    /**
     * Returns a list of registered content list names.
     * 
     * @param policy the policy whose content will be checked for registered content lists
     */
    public static String[] getRegisteredContentListNames(Policy policy) {
        try {
            return policy.getContent().getComponentNames(
                    ContentListWrapperUtil.CONTENT_ATTRG_CONTENT_LISTS);
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not get registered content list names", cme);
            // Returns an empty array on failure, so callers can iterate without a null check on
            // this path.
            return new String[0];
        }
    }

    /**
     * Returns a list of all (registered and non-registered) content list names.
     * 
     * @param policy the policy whose content will be checked for all available content lists
     */
    public static String[] getAllContentListNames(Policy policy) {
        try {
            return policy.getContent()
                         .getAvailableContentListNames();
        } catch (CMException cme) {
            logger.log(Level.WARNING, "Could not get content list names", cme);
            // Returns an empty array on failure, the same as getRegisteredContentListNames.
            return new String[0];
        }        
    }
}
