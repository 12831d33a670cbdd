package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.impl.PolicyInstantiator;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PolicyFactory is responsible for creating new policy objects as well as for
 * initializing policies and their children. It maintains no state.
 */
@PublicApi
public class PolicyFactory

{
    protected final static String CLASS = PolicyFactory.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Strategy used for instantiating actual policy objects.
     */
    private final PolicyInstantiator instantiator;

    /**
     * Class names are loaded through the current thread's context class loader, and each class
     * needs a public no-argument constructor.
     */
    public PolicyFactory()
    {
        instantiator = new DefaultPolicyInstantiator();
    }

    /**
     * Every policy class lookup goes through this instantiator. It is not checked for null.
     */
    public PolicyFactory(PolicyInstantiator policyInstansiator) {
        this.instantiator = policyInstansiator;
    }

    /**
     * The order is: resolve the template, pick the class, instantiate, then init. If id is neither
     * an InputTemplate nor a ReferenceMetaData, the template is null, a ContentPolicy is built and
     * init receives a null template.
     */
    public Policy createAndInitializePolicy(Policy parent, ContentId id,
            Content [] contentsToWrap, String policyName,
            String fullName, PolicyCMServer cmServer) throws CMException
    {
        InputTemplate inputTemplate = getInputTemplate(cmServer, id);

        String policyClassName = null;

        if (inputTemplate != null)
        {
            policyClassName = getPolicyClassName(inputTemplate);
        }

        Policy result = createPolicy(policyName, parent, policyClassName,
                inputTemplate, contentsToWrap, fullName, cmServer);

        result.init(fullName, contentsToWrap, inputTemplate, parent, cmServer);

        return result;
    }

    /**
     * Instantiate a new policy, of the given class, wrapping the given content
     * objects.
     * 
     * @param policyName
     *            The name of the new policy in its parent hierarchy.
     * @param parent
     *            The parent of the new policy.
     * @param policyClassName
     *            The name of the class to create an instance of.
     * @param inputTemplate
     *            The input template that the instance should use, only used to
     *            log errors if there is a problem creating the new policy.
     * @param contentsToWrap
     *            The content objects to wrap.
     * @param fullName
     *            The full name of the new policy.
     * @param cmServer
     *            The system's local policy CM server instance.
     * @return a new policy.
     * @throws CMException
     *             if there is a problem creating the new policy.
     */
    public Policy createPolicy(String policyName, Policy parent,
            String policyClassName, InputTemplate inputTemplate,
            Content [] contentsToWrap, String fullName,
            PolicyCMServer cmServer) throws CMException
    {
        Policy result = null;

        // A missing class name falls back to ContentPolicy.
        if (policyClassName == null)
        {
            policyClassName = ContentPolicy.class.getName();
        }

        if (policyClassName != null)
        {
            Object instance = createPolicyInstance(fullName, policyClassName,
                    inputTemplate);

            // A PolicyProxyFactory is not the policy itself. It builds the policy from the same
            // arguments.
            if (instance instanceof PolicyProxyFactory)
            {
                PolicyProxyFactory util = (PolicyProxyFactory) instance;

                result = util.createPolicy(fullName, contentsToWrap,
                        inputTemplate, parent, cmServer);
            }
            else
            {
                result = (Policy) instance;
            }
        }

        // Only PolicyImplBase results receive this factory.
        if (result instanceof PolicyImplBase)
        {
            ((PolicyImplBase) result).injectPolicyFactory(this);
        }

        return result;
    }

    private static class DefaultPolicyInstantiator implements
            PolicyInstantiator
    {
        public Object createInstance(String policyClassName)
                throws InstantiationException, IllegalAccessException,
                ClassNotFoundException {

                return Class.forName(policyClassName, true,
                        Thread.currentThread().getContextClassLoader())
                        .newInstance();

        }

    }

    /**
     * Instantiate a new policy of the given class and handle any exceptions
     * that may occur.
     * 
     * @param policyName
     *            The name of the policy to instantiate.
     * @param policyClassName
     *            The name of the class to instantiate.
     * @return an instance of the given class.
     * @throws CMException
     *             if there is a problem instantiating the class or if the
     *             instance is not of a subtype of Policy.
     */
    Object createPolicyInstance(String policyName, String policyClassName,
            InputTemplate inputTemplate) throws CMException
    {

        // Whatever the instantiator returns must be a PolicyProxyFactory or a Policy. Any other
        // type fails the cast below and is reported as "was not instanceof".
        Object result = null;

        try
        {
            result = instantiator.createInstance(policyClassName);

            if (result instanceof PolicyProxyFactory)
            {
                return result;
            }
            else
            {
                Policy policy = (Policy) result;

                return policy;
            }
        }

        catch (ClassNotFoundException e)
        {
            logAndRethrow(e, "could not be found", policyName, policyClassName,
                    inputTemplate);
        }
        catch (ClassCastException e)
        {
            String detail = "was not instanceof " + 
                Policy.class.getName();
            logAndRethrow(e, detail, policyName, policyClassName, inputTemplate);
        }
        catch (IllegalAccessException e)
        {
            logAndRethrow(e, "has an inaccessible constructor", policyName,
                    policyClassName, inputTemplate);
        }
        catch (InstantiationException e)
        {
            logAndRethrow(e, "could not be instantiated", policyName,
                    policyClassName, inputTemplate);
        }
        catch (UnsupportedClassVersionError e)
        {
            logAndRethrow(
                    e,
                    "(or a class it depends on) was compiled with an incompatible java compiler version",
                    policyName, policyClassName, inputTemplate);
        }
        catch (NoClassDefFoundError e)
        {
            logAndRethrow(e,
                    "has a dependency on some class that can not be found in runtime: "
                            + e.getMessage(), policyName, policyClassName,
                    inputTemplate);
        }
        catch (LinkageError e)
        {
            logAndRethrow(
                    e,
                    "has a dependency on some class where runtime version is incompatible with the version compiled against",
                    policyName, policyClassName, inputTemplate);
        }
        catch (java.lang.InternalError e)
        {
            if ("java.util.zip.ZipError".equals(e.getClass().getName())) {
                // A ZipError is logged separately before being rethrown.
                logger.log(
                        Level.SEVERE
                        , "A ZipError has occurred. It most likely means that the java process has run out of native memory and needs to be restarted."
                        , e);
            }
            throw e;
        }

        // Every catch above ends in logAndRethrow, which always throws, so this is reached only
        // after a successful return.
        return result;
    }

    /**
     * Log the given exception and explanation as SEVERE and pass on its
     * information through a CMRuntimeException.
     */
    void logAndRethrow(Throwable t, String explanation, String policyName, String policyClassName,
            InputTemplate inputTemplate) throws CMException
    {

        // inputTemplate must not be null here. Although CMException is declared, the result is
        // always an unchecked CMRuntimeException. A sample message: Policy class "a.B" specified
        // by input template x as child policy "body" could not be found.
        String inputTemplateIdStr = null;

        ExternalContentId externalId = inputTemplate.getExternalId();

        if (externalId != null)
        {
            inputTemplateIdStr = externalId.getExternalId();
        }

        // The external id is preferred, and the content id string is used only when none is set.
        if (inputTemplateIdStr == null)
        {
            inputTemplateIdStr = inputTemplate.getContentId()
                    .getContentId().getContentIdString();
        }

        String policyIdentifier;
        if (policyName != null)
        {
            policyIdentifier = "child policy \"" + policyName + "\"";
        }
        else
        {
            policyIdentifier = "top policy";
        }


        String msg = "Policy class \"" + policyClassName
                + "\" specified by input template " + inputTemplateIdStr
                + " as " + policyIdentifier + " "
                + explanation;

        logger.log(Level.SEVERE, msg, t);

        throw new CMRuntimeException(msg, t);
    }

    /**
     * Returns the policy class name configured by the given input template.
     * 
     * @throws CMException
     */
    String getPolicyClassName(InputTemplate inputTemplate) throws CMException
    {
        // The "policy" component of the "dorvavia.InputTemplate" group overrides the template's
        // own policy class name.
        String policyClassName = inputTemplate.getComponent(
                "dorvavia.InputTemplate", "policy");

        // Fall back to the input template's own policy class name.
        if (policyClassName == null)
        {
            policyClassName = inputTemplate.getPolicyClassName();
        }

        return policyClassName;
    }

    /**
     * Find the InputTemplate that will be used for a new policy, or if the given
     * ID is a ReferenceMetaData, the input template it refers to.
     * 
     * @param cmServer The system's PolicyCMServer instance.
     * @param id ContentId of either an InputTemplate or a ReferenceMetaData.
     * 
     * @return the InputTemplate with the given ID or an InputTemplate a
     * ReferenceMetaData specified by the given ID refers to, or null if the
     * given ID does not fulfill the above requirements. 
     * 
     * @throws CMException if there is a problem finding the input template.
     */
    InputTemplate getInputTemplate(PolicyCMServer cmServer, ContentId id)
            throws CMException
    {
        InputTemplate inputTemplate = null;
        ContentRead content = cmServer.getContent(id);

        if (content instanceof ReferenceMetaData)
        {
            ReferenceMetaData tocEntry = (ReferenceMetaData) content;
            // The template is looked up as a policy through the entry and referred id pair. That
            // policy must be an InputTemplate, or the cast fails.
            ContentId[] entryAndTemplate = {id,
                    tocEntry.getReferredContentId()};
            inputTemplate = (InputTemplate) cmServer.getPolicy(entryAndTemplate);
        }
        else if (content instanceof InputTemplate)
        {
            inputTemplate = (InputTemplate) content;
        }
        else
        {
            // The caller gets null rather than an exception.
            logger.logp(Level.WARNING, CLASS, "initializePolicy",
                    "Could not create policy: id " + id +
                    " does not refer to an InputTemplate " +
                    "or a ReferenceMetaData");

        }
        return inputTemplate;
    }

    /**
     * Builds a mapping between external child policy names and ContentIds of
     * their corresponding content objects.
     * 
     * @throws CMException
     */
    public Object[] initChildPolicies(InputTemplate parentTemplate,
            PolicyCMServer cmServer) throws CMException
    {
        // Element 0 is the List of names in sub-template order, and element 1 is the Map from name
        // to ContentId. With duplicate names the list holds both, while the map keeps the last.
        List names = new ArrayList();
        Map children = new HashMap();

        populateChildMap(parentTemplate, cmServer, names, children);

        return (new Object [] {names, children});
    }

    /**
     * Populates the map with child data. Used by initChildPolicies.
     * 
     * @throws CMException
     */
    public void populateChildMap(InputTemplate parentTemplate,
            PolicyCMServer cmServer, List names, Map children)
                    throws CMException
    {
        logger.entering(CLASS, "populateChildMap");
        try
        {
            // A null sub-template list yields no children.
            ContentList childInputTemplates = parentTemplate
                    .getSubTemplates();

            // References with a null referred id are skipped but still use up an index, so
            // fallback numbering counts them.
            for (int i = 0; childInputTemplates != null
                    && i < childInputTemplates.size(); i++)
            {

                String name = null;
                ContentReference subTemplateRef = childInputTemplates.
                        getEntry(i);

                ContentId subTemplateId = subTemplateRef
                        .getReferredContentId();
                if (subTemplateId != null)
                {

                    ContentId entryId = subTemplateRef.getReferenceMetaDataId();

                    if (entryId != null)
                    {
                        // We have found an TocEntry, let's see if we can get a
                        // defined name from there.
                        ReferenceMetaData entry = (ReferenceMetaData) cmServer
                                .getContent(entryId);

                        if (entry != null)
                        {
                            name = entry.getName();
                        }
                        else
                        {
                            // Clearing entryId makes the map point at the sub-template instead of
                            // a missing entry.
                            entryId = null; // No entry content, so act as if
                            // there is no entry.
                        }
                    }

                    // Names are taken in this order: the reference metadata name, then the
                    // sub-template name, then a 1-based "entry" name, so the third sub-template
                    // becomes "entry3".
                    if (name == null)
                    {
                        // Still don't have a name, so we try to get a name from
                        // the InputTemplate.

                        InputTemplate it = (InputTemplate) cmServer
                                .getContent(subTemplateId);

                        name = it.getName();
                    }

                    if (name == null)
                    {
                        name = "entry"
                                + (i + 1);
                    }

                    names.add(name);

                    if (entryId != null)
                    {
                        children.put(name, entryId);
                    }
                    else
                    {
                        children.put(name, subTemplateId);
                    }
                }
            } // for
        }
        catch (Exception e)
        {
            // Any failure, including cast errors on unexpected content types, surfaces as this one
            // CMException.
            throw new CMException(
                    "Could not traverse input template tree",
                    "cm.msg.Error", e);
        }
        finally
        {
            logger.exiting(CLASS, "populateChildMap");
        }
    }

    
    /**
     * gets a path of the type policy1/policy2[1]/policy3
     * returns a string array where the first element is
     * the name of the first policy in the path and the second
     * element is the rest of the path (policy2[1]/policy3 in the example above
     * if there is no more path left the rest of the path becomes the empty string.
     */
    protected String[] parsePolicyPath(String policyPath) {
        // Leading delimiters are skipped, and only the single delimiter after the name is
        // consumed. Examples: "/a/b" gives {"a","b"}, "a[1]" gives {"a","1]"}, "a//b" gives
        // {"a","/b"}, "abc" gives {"abc",""}, and "" gives {"",""}.
        int policyPathLength = policyPath.length();
        
        int index = 0;
        for (; index < policyPathLength; ++index) {
            char c = policyPath.charAt(index);
            if (!(c == '/' || c == '[' || c == ']')) {
                break;
            }
        }

        int start = index;
        
        for (; index < policyPathLength; ++index) {
            char c = policyPath.charAt(index);
            if (c == '/' || c == '[' || c == ']') {
                break;
            }
        }
        
        int stop = index;
        
        String namePart;
        String restOfThePath;
        
        if (start > 0 || stop < policyPathLength) {
            // we have a path of some type
            namePart = policyPath.substring(start, stop);
            
            // move past the next delimiter, unless we're at the end
            if (stop < policyPathLength) {
                ++stop;
            }

            // since substring goes from start till the end, no need to do the
            // strip trailing characters thing again
            restOfThePath = policyPath.substring(stop);                
        } else {
            // by assumption stop==policyPath.length()
            // so we have no path
            namePart = policyPath;
            restOfThePath = "";
        }        
        
        return new String[] {namePart, restOfThePath};
    }

    /**
     * Returns the child corresponding to the given external child name.
     * 
     * @param policyName
     *            the external name of the child to return.
     * @param parent
     *            the object's parent.
     * @param parentTemplate
     *            the parent's InputTemplate.
     * @param cmServer
     *            the system's local PolicyCMServer instance.
     * @param childPolicies
     *            the mapping of external child names vs ContentIds.
     * @return the requested child.
     * @throws CMException
     *             if any error occurs.
     */
    public Policy getChildPolicy(String policyName, Policy parent,
            Content content, InputTemplate parentTemplate,
            PolicyCMServer cmServer, Map childPolicies) throws CMException
    {
        if (policyName == null) {
            throw new NullPointerException("policyName was null");
        }
        
        if (policyName.equals("")) {
            throw new IllegalArgumentException("policyName was \"\"");
        }
        
        String restOfTheName = null;

        // The exact name is tried first, so a child whose key contains "/" or "[" matches
        // literally before any path parsing.
        Object obj = childPolicies.get(policyName);
        if (obj == null) {
            // the given policy name doesn't exist
            // try to parse it to determine if it's a path
            String[] parsedPath = parsePolicyPath(policyName);
            obj = childPolicies.get(parsedPath[0]);
            if (obj == null) {
                // no such child, return null instead of throwing
                return null;
            }
            policyName = parsedPath[0];
            restOfTheName = parsedPath[1];            
        }
        
        
        
        Policy result = initializePolicy(policyName, getFullChildName(parent,
                policyName), parent, content, cmServer, childPolicies);

        // The rest of the path is resolved by the child itself, one segment per level.
        if (result != null && restOfTheName != null && !restOfTheName.equals("")) {
            return result.getChildPolicy(restOfTheName);
        }
        
        return result;
    }

    /**
     * Initialize a new policy of the given class, wrapping the given content
     * object, using the given external name and parent. Create the policy, look
     * up its policy class and call its Policy.init method.
     * 
     * @param policyName
     *            the external name of the child to return.
     * @param fullName
     *            the full name of the child to initialize.
     * @param parent
     *            the object's parent.
     * @param content
     *            the object's content.
     * @param cmServer
     *            the system's local PolicyCMServer instance.
     * @param storage
     *            the mapping of child names vs ContentIds or policies.
     * 
     * @return the child object.
     * 
     * @throws CMException
     *             if any error occurs.
     */
    protected Policy initializePolicy(String policyName, String fullName,
            Policy parent, Content content, PolicyCMServer cmServer, Map storage)
                    throws CMException
    {
        Policy result = null;

        // Storage values are either ContentIds or Policies already built. The first lookup
        // replaces the ContentId with its Policy, so later calls return the same instance. Any
        // other value yields null.
        Object candidate = storage.get(policyName);

        if (candidate instanceof Policy)
        {
            result = (Policy) candidate;
        }
        else if (candidate instanceof ContentId)
        {
            result = createAndInitializePolicy(parent, (ContentId) candidate,
                    new Content [] {content}, policyName, fullName, cmServer);

            storage.put(policyName, result);
        }
        else
        {
            logger.logp(Level.FINE, CLASS, "initializePolicy", 
                    "No such child policy: " + policyName);
        }

        return result;
    }

    /**
     * Returns an unambiguous name for the given child object.
     * 
     * @param parent
     *            the object's parent.
     * @param childName
     *            the name of the child.
     * @return an unambiguous name.
     */
    public String getFullChildName(Policy parent, String childName)
            throws CMException
    {
        // A PolicyImplBase parent decides its own child naming.
        if (parent instanceof PolicyImplBase)
        {
            return ((PolicyImplBase) parent).getFullChildName(childName);
        }

        String parentName = parent != null ? parent.getPolicyName() : null;

        return getFullChildName(parentName, childName);
    }

    public String getFullChildName(String parentName, String childPolicyName,
            String delimiter)
    {
        // With no parent name, the child name stands alone. Otherwise "top" and "body" give
        // "top/body".
        if (parentName == null)
            return childPolicyName;
        return parentName + delimiter + childPolicyName;
    }

    public String getFullChildName(String parentName, String childPolicyName)
    {
        return getFullChildName(parentName, childPolicyName, "/");
    }

    /**
     * This is read by the dependency-injecting subclass to reach its constructor-cache statistics.
     */
    PolicyInstantiator getInstantiator()
    {
        return instantiator;
    }
}
