/*
 * Wraps one content as a named policy whose components and content references live under the
 * policy's own name, inside the last element of the contents array. init must run first, because
 * it stores the content, name, input template, parent and server that every other method reads.
 * Each lifecycle method (postCreate, postCreateNewVersion, prepare, preCommit, preAbort,
 * postCommit) runs its overridable Self hook and then recurses into child policies in list order.
 * The child names and the child map are built lazily through the PolicyFactory from the input
 * template. Renaming and cloning move this policy's data to a new name and then recurse into the
 * children.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of {@link Policy}.
 */
@PublicApi
public class PolicyImplBase implements Policy, ClonablePolicy
{
    /**
     * Passed as the source class to logp, entering and exiting, so the log records name this base
     * class even when a subclass is running.
     */
    protected static final String CLASS = PolicyImplBase.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public final static String POLICY_DATA_GROUP = "policy";
    public final static String PARAMETER_REQUIRED = "required";
    public final static String PARAMETER_HELP = "help";
    public final static String PARAMETER_LABEL = "label";

    /**
     * Only the last element is ever read, through getContentUnwrapped, so an empty array fails
     * with ArrayIndexOutOfBoundsException on the first content access.
     */
    private Content[] contents;
    private InputTemplate inputTemplate;
    private Policy parent;
    private String name;
    private PolicyCMServer cmServer;

    /**
     * Stays null until initChildPolicies publishes it, and every lazy accessor uses that null as
     * its not-yet-built test; being volatile, a thread that sees it non-null also sees the
     * childPolicies map written just before it.
     */
    protected volatile ArrayList childPolicyNames;
    protected HashMap childPolicies;

    /**
     * Replaced through injectPolicyFactory; child lookup, full child names and child population
     * all go through whichever factory is current.
     */
    protected PolicyFactory policyFactory = new PolicyFactory();

    final void injectPolicyFactory(PolicyFactory policyFactory)
    {
        this.policyFactory = policyFactory;
    }

    public final PolicyCMServer getCMServer()
    {
        return cmServer;
    }

    protected final Content[] getContents()
    {
        return contents;
    }

    protected final Content getContentUnwrapped()
    {
        return contents[contents.length - 1];
    }

    public Content getContent()
    {
        return getContentUnwrapped();
    }

    /**
     * The fields are assigned before initSelf so that a subclass hook can already use getContent,
     * getPolicyName, getCMServer and the other getters.
     */
    public final void init(String name, Content[] contents,
            InputTemplate inputTemplate, Policy parent, PolicyCMServer cmServer)
    {
        logger.entering(CLASS, "init");

        this.name = name;
        this.contents = contents;
        this.inputTemplate = inputTemplate;
        this.parent = parent;
        this.cmServer = cmServer;

        try {
            initSelf();

            // The argument array calls getContentUnwrapped, so it is only built when FINER logging
            // is on.
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS, "init", "Policy init done", new Object[] {
                        this.parent != null ? this.parent.getClass() : null,
                        getClass(), 
                        getContentUnwrapped() != null
                                ? getContentUnwrapped().getClass()
                                : null,
                        this.name, this.inputTemplate != null ? this.inputTemplate.getContentId() : null });
            }
        } finally {
            logger.exiting(CLASS, "init");
        }
    }

    /**
     * Hook for subclasses, called once from init after all fields are set; the default does
     * nothing.
     */
    protected void initSelf()
    {
    }

    public void postCreate() throws CMException
    {
        logger.entering(CLASS, "postCreate");

        try {
            logger.logp(Level.FINEST, CLASS, "postCreate",
                    "postCreate() called for " + getPolicyName() + " in " + getContentId());

            // Fetching the names before the hook forces lazy child initialization; the list is a
            // read-only view of the live list, so children that the hook adds or removes show up
            // in the loop below, which rereads size() on each pass.
            List childPolicyNames = getChildPolicyNames();

            postCreateSelf();

            for (int i = 0; i < childPolicyNames.size(); i++) {
                String childName = (String) childPolicyNames.get(i);

                Policy child = getChildPolicy(childName);

                // A name without a policy is only logged, and the remaining children still get the
                // call.
                if (child != null) {
                    child.postCreate();
                } else {
                    logger.logp(Level.WARNING, CLASS, "postCreate", "No such child: " + childName);
                }
            }
        } finally {
            logger.exiting(CLASS, "postCreate");
        }

    }

    public void postCreateSelf() throws CMException
    {
    }

    public void postCreateNewVersion() throws CMException
    {
        logger.entering(CLASS, "postCreateNewVersion");

        try {
            logger.logp(Level.FINEST, CLASS, "postCreateNewVersion",
                    "postCreateNewVersion() called for " + getPolicyName() + " in "
                            + getContentId());

            List childPolicyNames = getChildPolicyNames();

            postCreateNewVersionSelf();

            for (int i = 0; i < childPolicyNames.size(); i++) {
                String childName = (String) childPolicyNames.get(i);

                Policy child = getChildPolicy(childName);

                if (child != null) {
                    child.postCreateNewVersion();
                } else {
                    logger.logp(Level.WARNING, CLASS, "postCreateNewVersion", "No such child: "
                            + childName);
                }
            }
        } finally {
            logger.exiting(CLASS, "postCreateNewVersion");
        }

    }

    public void postCreateNewVersionSelf() throws CMException
    {
    }

    /**
     * The children's results are attached to the result from prepareSelf, so the tree of results
     * mirrors the policy tree.
     */
    public PrepareResult prepare() throws CMException
    {
        logger.entering(CLASS, "prepare");

        try {
            logger.logp(Level.FINEST, CLASS, "prepare",
                    "prepare() called for " + getPolicyName() + " in " + getContentId());

            List childPolicyNames = getChildPolicyNames();

            // An override of prepareSelf must return a non-null result whenever there are
            // children, since addChild is called on it for each child that is found.
            PrepareResult prepareResult = prepareSelf();

            for (int i = 0; i < childPolicyNames.size(); i++) {
                String childName = (String) childPolicyNames.get(i);

                Policy child = getChildPolicy(childName);

                if (child != null) {
                    prepareResult.addChild(child.prepare());
                } else {
                    logger.logp(Level.WARNING, CLASS, "prepare", "No such child: " + childName);
                }
            }

            return prepareResult;
        } finally {
            logger.exiting(CLASS, "prepare");
        }

    }

    /**
     * Default result carries only the label or name that PolicyUtil.getLabelOrName gives for this
     * policy.
     */
    public PrepareResult prepareSelf() throws CMException
    {
        return new PrepareResult(PolicyUtil.getLabelOrName(this));
    }

    public void preCommit() throws CMException
    {
        logger.entering(CLASS, "preCommit");

        try {
            logger.logp(Level.FINEST, CLASS, "preCommit",
                    "preCommit() called for " + getPolicyName() + " in " + getContentId());

            List childPolicyNames = getChildPolicyNames();

            preCommitSelf();

            for (int i = 0; i < childPolicyNames.size(); i++) {
                String childName = (String) childPolicyNames.get(i);

                Policy child = getChildPolicy(childName);

                if (child != null) {
                    child.preCommit();
                } else {
                    logger.logp(Level.WARNING, CLASS, "preCommit", "No such child: " + childName);
                }
            }
        } finally {
            logger.exiting(CLASS, "preCommit");
        }
    }

    public void preCommitSelf() throws CMException
    {
    }

    public void preAbort() throws CMException
    {
        logger.logp(Level.FINEST, CLASS, "preAbort",
                "preAbort() called for " + getPolicyName() + " in " + getContentId());

        List childPolicyNames = getChildPolicyNames();

        preAbortSelf();

        for (int i = 0; i < childPolicyNames.size(); i++) {
            String childName = (String) childPolicyNames.get(i);

            Policy child = getChildPolicy(childName);

            if (child != null) {
                child.preAbort();
            } else {
                logger.logp(Level.WARNING, CLASS, "preAbort", "No such child: " + childName);
            }
        }
    }

    public void preAbortSelf() throws CMException
    {
    }

    public void postCommit() throws CMException
    {
        logger.entering(CLASS, "postCommit");

        try {
            logger.logp(Level.FINEST, CLASS, "postCommit",
                    "postCommit() called for " + getPolicyName() + " in " + getContentId());

            List childPolicyNames = getChildPolicyNames();

            postCommitSelf();

            for (int i = 0; i < childPolicyNames.size(); i++) {
                String childName = (String) childPolicyNames.get(i);

                Policy child = getChildPolicy(childName);

                if (child != null) {
                    child.postCommit();
                } else {
                    logger.logp(Level.WARNING, CLASS, "postCommit", "No such child: " + childName);
                }
            }
        } finally {
            logger.exiting(CLASS, "postCommit");
        }
    }

    public void postCommitSelf() throws CMException
    {
    }

    public final Policy getParentPolicy()
    {
        return parent;
    }

    public final String getPolicyName()
    {
        return name;
    }

    /**
     * Renames in place: data under the old name is moved to the new one and the children are
     * renamed under it.
     */
    public synchronized void setPolicyName(String policyName) throws CMException
    {
        movePolicy(policyName, false);
    }
    
    /**
     * Components and references are moved while name still holds the old value, because PolicyUtil
     * reads the source group from this policy; name is only updated afterwards, so the child names
     * below are built from the new parent name.
     */
    private synchronized void movePolicy(String newPolicyName, boolean clone) throws CMException
    {
        // Move (or clone) components and content references of the current policy only;
        // children are handled below.
        PolicyUtil.moveComponents(name, newPolicyName, false, this, clone);
        PolicyUtil.moveContentReferences(name, newPolicyName, false, this, clone);

        // Now move (or clone) contents of any type
        if (clone) {
            cloneData(newPolicyName);
        } else {
            moveData(newPolicyName);
        }
        // update current policy with a new, full name
        name = newPolicyName;

        // same with children
        List childPolicyNames = getChildPolicyNames();

        if (childPolicyNames != null) {
            for (int i = 0; i < childPolicyNames.size(); i++) {
                // This local shadows the field, which is why the new parent name is read back
                // through getPolicyName().
                String name = (String) childPolicyNames.get(i);

                Object obj = getChildPolicy(name);

                // In clone mode only children implementing ClonablePolicy are copied and the rest
                // are skipped; in move mode every non-null child is renamed.
                if (clone) {
                    if (obj instanceof ClonablePolicy) {
                        ((ClonablePolicy) obj).clonePolicy(policyFactory.getFullChildName(getPolicyName(), name, getDelimiter()));
                    }                    
                } else if (obj instanceof Policy) {
                    ((Policy) obj).setPolicyName(policyFactory.getFullChildName(getPolicyName(), name, getDelimiter()));
                }
            }
        }        
    }

    /**
     * movePolicy assigns the new name in both modes, so after cloning this instance also answers
     * to cloneName.
     */
    public void clonePolicy(String cloneName) throws CMException
    {
        movePolicy(cloneName, true);
    }

    /**
     * Move data that is not stored in components and content references.
     */
    protected void moveData(String newPolicyName) throws CMException
    {
        // Override this method to move custom contents.
    }

    /**
     * Clone data that is not stored in components and content references.
     */
    protected void cloneData(String newPolicyName) throws CMException
    {
        // Override this method to clone custom contents
    }

    /**
     * Removes the components, content references and other data of this policy, and
     * recursively of all child policies.
     */
    public void removePolicyData() throws CMException
    {
        // remove components and content reference
        PolicyUtil.removeComponents(this);
        // Components and references go first; removeData runs after them and before any child is
        // cleared.
        PolicyUtil.removeContentReferences(this);

        // remove data of any type 
        removeData();

        List childPolicyNames = getChildPolicyNames();
        if (childPolicyNames != null) {
            for (int i = 0; i < childPolicyNames.size(); i++) {
                String name = (String) childPolicyNames.get(i);

                Object obj = getChildPolicy(name);

                if (obj instanceof Policy) {
                    ((Policy) obj).removePolicyData();
                }
            }
        }
    }

    /**
     * Remove custom contents. Override if you have some implementations of {@link ContentListWrapper}  
     * or custom content lists.
     */
    protected void removeData() throws CMException
    {
        // called after all components and content references have been removed.
    }

    /**
     * Synchronized, with the null test repeated, so two threads racing through the unsynchronized
     * callers build the children only once. Both collections are filled as locals and assigned
     * only on success, so a CMException leaves the fields null and the next call retries.
     */
    protected synchronized void initChildPolicies() throws CMException
    {
        if (childPolicyNames == null) {
            ArrayList names = new ArrayList();
            HashMap children = new HashMap();

            initChildPolicies(names, children);

            // The map is assigned before the volatile names list so that readers who test the
            // names list find the map already set.
            childPolicies = children;
            childPolicyNames = names;
        }
    }

    public List getChildPolicyNames() throws CMException
    {
        if (childPolicyNames == null) {
            initChildPolicies();
        }

        // Callers get a read-only view; changes go through addChildPolicy and removeChildPolicy.
        return Collections.unmodifiableList(childPolicyNames);
    }
    
    /**
     * Splits off the first name segment, treating '/', '[' and ']' as delimiters whatever
     * getDelimiter returns. Example "/a[b]/c": the leading '/' is skipped so start is 1, the scan
     * stops at '[' so stop is 2, namePart is "a", stop moves past '[' to 3, and the rest is
     * "b]/c". "abc" gives {"abc", ""}, and "" gives {"", ""}.
     */
    protected static String [] parsePolicyPath(String policyPath)
    {
        int policyPathLength = policyPath.length();
        
        int i;
        
        // skip leading delimiters
        for (i = 0; i < policyPathLength; i++) {
            char c = policyPath.charAt(i);
        
            if (!(c == '/' || c == '[' || c == ']')) {
                break;
            }
        }
            
        int start = i;
            
        // find next delimiter
        for (; i < policyPathLength; i++) {                
            char c = policyPath.charAt(i);

            if (c == '/' || c == '[' || c == ']') {
                break;
            }                    
        }
            
        int stop = i;
            
        String namePart;
        String restOfThePath;
            
        // No leading delimiter and none inside, so the whole path is the name and no substring is
        // needed.
        if (start <= 0 && stop >= policyPathLength) { // an easy case
            namePart = policyPath;
            restOfThePath = "";             
        } else {
            namePart = policyPath.substring(start, stop);
            if (stop < policyPathLength) {
                stop++; // skip the delimiter ending the name part
            }
            restOfThePath = policyPath.substring(stop);                
        }
            
        return new String[] {namePart, restOfThePath};
    }

    /**
     * The shared childPolicies map is handed to the factory as storage; the lifecycle methods
     * treat a null return as a missing child.
     */
    public Policy getChildPolicy(String policyName) throws CMException
    {
        if (childPolicies == null) {
            initChildPolicies();
        }

        return policyFactory.getChildPolicy(policyName, this, getContentUnwrapped(), 
                getInputTemplate(), getCMServer(), childPolicies);
    }

    /**
     * The duplicate check runs before either collection changes; index follows ArrayList.add, so
     * it must lie between 0 and the current count.
     */
    protected void addChildPolicy(int index, String policyName, Policy policy) throws CMException
    {
        if (childPolicyNames == null) {
            initChildPolicies();
        }

        if (childPolicyNames.contains(policyName)) {
            throw new IllegalArgumentException("Name not unique: " + policyName);
        }

        childPolicyNames.add(index, policyName);
        childPolicies.put(policyName, policy);
    }

    protected void removeChildPolicy(String policyName) throws CMException
    {
        if (childPolicyNames == null) {
            initChildPolicies();
        }

        // An unknown name leaves the list unchanged, and removing it from the map is then a no-op.
        int indexOf = childPolicyNames.indexOf(policyName);
        if (indexOf >= 0) {
            childPolicyNames.remove(indexOf);
        }

        childPolicies.remove(policyName);
    }

    public final InputTemplate getInputTemplate()
    {
        return inputTemplate;
    }

    public final VersionedContentId getContentId()
    {
        return getContentUnwrapped().getContentId();
    }

    /**
     * Names are read from the group equal to this policy's name; a policy named "body" lists the
     * components stored under group "body".
     */
    public String[] getComponentNames() throws CMException
    {
        return getContentUnwrapped().getComponentNames(name);
    }

    public String getComponent(String name) throws CMException
    {
        // The parameter shadows the field, so this.name is the group and name is the component
        // inside it.
        return getContentUnwrapped().getComponent(this.name, name);
    }

    public String getComponentNotNull(String name, String defaultValue) throws CMException
    {
        return StringUtil.notNull(getComponent(name), defaultValue);
    }

    /**
     * The typed getters all read the raw string through getComponent and pass it, with the
     * default, to the matching StringUtil converter.
     */
    public int getComponentAsInt(String name, int defaultValue) throws CMException
    {
        return StringUtil.toInt(getComponent(name), defaultValue);
    }

    public long getComponentAsLong(String name, long defaultValue) throws CMException
    {
        return StringUtil.toLong(getComponent(name), defaultValue);
    }

    public double getComponentAsDouble(String name, double defaultValue) throws CMException
    {
        return StringUtil.toDouble(getComponent(name), defaultValue);
    }

    public boolean getComponentAsBoolean(String name, boolean defaultValue) throws CMException
    {
        return StringUtil.toBool(getComponent(name), defaultValue);
    }

    public void setComponent(String name, String value) throws CMException
    {
        getContentUnwrapped().setComponent(this.name, name, value);
    }

    public String[] getContentReferenceNames() throws CMException
    {
        return getContentUnwrapped().getContentReferenceNames(name);
    }

    public ContentId getContentReference(String name) throws CMException
    {
        return getContentUnwrapped().getContentReference(this.name, name);
    }

    public void setContentReference(String name, ContentId ref) throws CMException
    {
        getContentUnwrapped().setContentReference(this.name, name, ref);
    }

    /**
     * The whole policy, not only its content, is handed to the server for committing.
     */
    public final void commit() throws CMException
    {
        cmServer.commitContent(this);
    }

    /**
     * A root policy first asks its content for a template tied to this mode; a child policy, or a
     * root without one, falls back to the input template's list.
     */
    public OutputTemplate getOutputTemplate(String mode) throws CMException
    {
        if (getParentPolicy() == null) {
            // a root policy may have a mode-specific output template on its content
            ContentId templateCid = getContent().getOutputTemplateId(mode);
            if (templateCid != null) {
                return (OutputTemplate) getCMServer().getPolicy(templateCid);
            }
        }
        
        // otherwise use the first output template of the input template for this mode
        OutputTemplate template = null;

        ContentListRead outputTemplates = getInputTemplate().getOutputTemplates(mode);
        if (outputTemplates == null || outputTemplates.size() == 0) {
            logger.fine("No outputtemplates for mode " + mode + " defined " + "on "
                    + getContentId());
            
            return null;
        }
        
        // Only the first entry is used; a null entry yields null rather than trying later ones.
        ContentReference outputTemplateRef = outputTemplates.getEntry(0);
        
        if (outputTemplateRef != null) {
            ContentId templateCid = outputTemplateRef.getReferredContentId();
            template = (OutputTemplate) getCMServer().getPolicy(templateCid);
        }

        return template;
    }

    /*
     * @see com.dorvavia.cm.client.Content#getAvailableContentListNames()
     */
    public String[] getAvailableContentListNames() throws CMException
    {
        return getContentUnwrapped().getAvailableContentListNames();
    }

    /*
     * @see com.dorvavia.cm.client.Content#getContentList()
     */
    public ContentList getContentList() throws CMException
    {
        ContentList contentList = getContentUnwrapped().getContentList();
        return wrapContentList(contentList);
    }

    /*
     * @see com.dorvavia.cm.client.Content#getContentList(java.lang.String)
     */
    public ContentList getContentList(String contentListName) throws CMException
    {
        ContentList contentList = getContentUnwrapped().getContentList(contentListName);
        return wrapContentList(contentList);
    }

    protected ContentList wrapContentList(ContentList contentListToWrap) throws CMException
    {
        // An already wrapped list is returned as it is, so wrapping twice never happens.
        if (contentListToWrap instanceof ContentListWrapper) {
            logger.fine("Content list already wrapped: "
                    + contentListToWrap.getContentListStorageGroup());
            return contentListToWrap;
        }

        String contentListName = contentListToWrap.getContentListStorageGroup();

        // The definition is looked up by the list's storage group against the top policy of the
        // tree, not against this policy.
        ContentListWrapperDefinition wrapperDefinition = ContentListWrapperUtil.getWrapperDefinition(contentListName, PolicyUtil.getTopPolicy(this), getCMServer());

        // Lists with no wrapper definition are returned unwrapped.
        if (wrapperDefinition == null) {
            return contentListToWrap;
        }

        ContentListWrapper wrapper = null;

        String wrapperClassName = wrapperDefinition.getContentListWrapperClassName();
        // Without a class name the default ContentListWrapperImpl is used; otherwise the class is
        // loaded through the thread's context class loader and created through its no-argument
        // constructor.
        if (wrapperClassName == null) {
            wrapper = new ContentListWrapperImpl();
        } else {
            try {
                wrapper = (ContentListWrapper) Class.forName(wrapperClassName, true,
                        Thread.currentThread().getContextClassLoader()).newInstance();
            } catch (Exception e) {
                throw new CMException("Could not create content list wrapper"
                        + wrapperClassName, "cm.msg.Error", e);
            } catch (UnsupportedClassVersionError e) {
                throw new CMException("Wrapper class " + wrapperClassName
                        + " was compiled with an incompatible java compiler version", "cm.msg.Error", e);
            }
        }
        // The wrapper is initialized with the raw list and its definition before it is handed out.
        wrapper.init(contentListToWrap, wrapperDefinition);
        return wrapper;
    }

    /**
     * Overridable source of children: it receives the empty collections that initChildPolicies is
     * building and must fill both in step, names in order and each name mapped to its child.
     */
    protected void initChildPolicies(List names, Map children) throws CMException
    {
        policyFactory.populateChildMap(getInputTemplate(), getCMServer(), names, children);
    }

    /**
     * Built from the current name, so after a rename it reflects the new parent name.
     */
    protected String getFullChildName(String childName)
    {
        return policyFactory.getFullChildName(name, childName, getDelimiter());
    }

    protected Policy initializePolicy(String policyName, String fullName, Map storage) throws CMException
    {
        return policyFactory.initializePolicy(policyName, fullName, this, getContentUnwrapped(), getCMServer(), storage);
    }

    /**
     * Used by movePolicy and getFullChildName to join parent and child names.
     */
    protected String getDelimiter()
    {
        return "/";
    }
}
