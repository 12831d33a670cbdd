package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for complex ContentPolicies.
 * This policy allows the implementing classes to add and remove child
 * policies on the fly, based on data in the actual content.
 *
 */
@PublicApi
public abstract class ComplexContentPolicy extends ContentPolicy {
    /**
     * Maps each running child name, as built by createChildPolicyName, to its child Policy.
     */
    private final Map _childPolicies = new HashMap();

    /**
     * Maps a prefix to the set of child names added under it. Every name in a set is also a key in
     * _childPolicies until removeChildren or renameChildren moves it.
     */
    private final Map _childGroups = new HashMap();

    @SuppressWarnings("unchecked")
    public Policy getChildPolicy(java.lang.String name) {
        return (Policy) _childPolicies.get(name);
    }

    @SuppressWarnings("unchecked")
    public List getChildPolicyNames() {
        return new ArrayList(_childPolicies.keySet());
    }

    @SuppressWarnings("unchecked")
    protected java.util.Set getChildPolicyNames(String prefix) {
        // Returns the set held in _childGroups itself, not a copy. Returns null when no group was
        // ever added for the prefix.
        return (Set) _childGroups.get(prefix);
    }

    @SuppressWarnings("unchecked")
    protected List getChildPolicies(String prefix) {
        Set policyNameSet = getChildPolicyNames(prefix);

        if (policyNameSet == null) {
            // A null result means the prefix has no group. A group with no names gives an empty
            // list instead.
            return null;
        }

        List childPolicies = new ArrayList();

        Iterator policyNames = policyNameSet.iterator();

        while (policyNames.hasNext()) {
            childPolicies.add(_childPolicies.get(policyNames.next()));
        }

        return childPolicies;
    }

    /**
    * Creates a template/archetype/"prototypical" object for the policy that
    * will run under the specified name later. The list of names, if any,
    * is provided by {@link #getElementChildPolicyNames(String)}. The name of the
    * running version is provided by {@link #createChildPolicyName(String, String)}.
    *
    * <p>
    * This default implementation creates the child policy available through
    * the most superclass; However, when adding a child that did not
    * previously exist, another implementation might subclass the wanted
    * class of the child policy from the "archetype" or initialize the new child
    * with defaults based on what already exists.
    * </p>
    */
    protected Policy createChildPolicyTemplate(String prefix, String templateName)
            throws CMException
    {
        // Goes to the superclass lookup, so the template comes from the statically defined
        // children and not from the running ones kept here.
        return super.getChildPolicy(templateName);
    }

    /**
    * Requests a list of records in the contents of this policy that
    * correspond to actual child policies to be created for the running
    * version. Default implementation retrieves the list from the most
    * superclass policy.
    * @return a list of Strings or <code>null</code> if the policy should not
    * have any child policies created.
    */
    protected List getElementChildPolicyNames(String prefix)
            throws CMException
    {
        return super.getChildPolicyNames();
    }

    @SuppressWarnings("unchecked")
    protected void addChildren(String prefix)
            throws CMException
    {
        List elementPolicyNamesList = getElementChildPolicyNames(prefix);

        if (elementPolicyNamesList == null) {
            // A null name list still registers an empty group below, so later remove or rename
            // calls for this prefix find it.
            elementPolicyNamesList = Collections.EMPTY_LIST;
        }

        Set childGroup = (Set) _childGroups.get(prefix);

        if (childGroup == null) {
            childGroup = new HashSet();

            _childGroups.put(prefix, childGroup);
        }

        Iterator elementPolicyNames = elementPolicyNamesList.iterator();
        while (elementPolicyNames.hasNext())
        {
            String templateName = (String) elementPolicyNames.next();

            String name = createChildPolicyName(prefix, templateName);

            Policy template = createChildPolicyTemplate(prefix, templateName);

            Policy childPolicy = createChildPolicy(name, template);

            // A name that is already present gets its policy replaced. The set ignores the
            // duplicate name.
            _childPolicies.put(name, childPolicy);
            childGroup.add(name);
        }
    }

    @SuppressWarnings("unchecked")
    protected void removeChildren(String prefix)
            throws CMException
    {
        // The group is taken out before its names are dropped, so a second call for the same
        // prefix returns at once.
        Set childGroup = (Set) _childGroups.remove(prefix);

        if (childGroup == null) {
            return;
        }

        Iterator childPolicyNames = childGroup.iterator();

        while (childPolicyNames.hasNext()) {
            _childPolicies.remove(childPolicyNames.next());
        }
    }

    @SuppressWarnings("unchecked")
    protected void renameChildren(String prefix, String newPrefix)
            throws CMException
    {
        // Assumes every name in the group starts with prefix. With the default naming, "a/x"
        // renamed from "a" to "b" becomes "b/x".
        int prefixLength = prefix.length();

        Set childGroup = (Set) _childGroups.remove(prefix);

        if (childGroup == null) {
            return;
        }

        Iterator childPolicyNames = childGroup.iterator();
        while (childPolicyNames.hasNext()) {
            String oldName = (String) childPolicyNames.next();

            String newName = newPrefix + oldName.substring(prefixLength);

            Policy policy = (Policy) _childPolicies.remove(oldName);

            // The full name is reset before re-keying, so the moved child reports its new name.
            policy.setPolicyName(getFullChildName(newName));

            _childPolicies.put(newName, policy);
        }

        _childGroups.put(newPrefix, childGroup);
    }

    /**
    * Creates a Policy based on the template Policy specified.
    */
    private Policy createChildPolicy(String name, Policy template)
            throws CMException
    {
        try {
            // Needs an accessible no-argument constructor on the template's class, otherwise
            // CMException. Only the class and input template are taken from the template, not its
            // state.
            Policy childPolicy = (Policy) template.getClass().newInstance();

            childPolicy.init(getFullChildName(name), getContents(),
                    template.getInputTemplate(), this, getCMServer());

            return childPolicy;
        } catch (InstantiationException ie) {
            throw new CMException("Unable to create policy!", ie);
        } catch (IllegalAccessException iae) {
            throw new CMException("Unable to create policy!", iae);
        }
    }

    /**
    * Creates a name for the running version of a child policy based on prefix
    * and a name given by the template method
    * {@link #getElementChildPolicyNames(String)}. This same name is used as the name
    * of the child policy parameter of this policy.
    */
    protected String createChildPolicyName(String prefix, String suffix)
            throws CMException
    {
        // For example, prefix "list" and suffix "title" give "list/title".
        return prefix + '/' + suffix;
    }
}
