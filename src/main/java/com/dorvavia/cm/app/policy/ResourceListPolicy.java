package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Policy implementation of the resource list. The resource list is primarily a list of
 * resources pointing to other content (e g) images. These lists of resources
 * are used to represent (e g) teasers. The list supports renumbering when removing
 * resources.
 * 
 * The list keeps track of the child policy names by the means of numbering them. 
 * The name of the first resource policy is 'resourceList[0]', 2nd is 'resourceList[1]'...
 */
@PublicApi
public class ResourceListPolicy extends PolicyImplBase
{
	
	private final static Logger LOGGER = Logger.getLogger(ResourceListPolicy.class.getName()); 
		
	/** Name of the component storing the number of resources. */
	public static final String COMPONENT_COUNT = "count";

	/**
	 * Utility method for adding a resource to this resource list.
	 * @throws CMException
     */
	private void addResource(ResourcePolicy resource, InputTemplate resourceInputTemplate) throws CMException
	{
		// Names must stay dense from [0] to [n-1]; the new resource takes the next free index.
		int index = getChildPolicyNames().size();
		String policyName = getChildPolicyName(index);
		resource.init(policyName, getContents(), resourceInputTemplate, this, getCMServer());
		addChildPolicy(index, policyName, resource);
		// The count component must match the number of children, because initChildPolicies
		// rebuilds the list from it alone.
		setComponent(COMPONENT_COUNT, String.valueOf(resourceCount()));
	}
	
	/**
	 * Gets resource.
	 * @param index the index
	 * @return resource the resource stored at the specified index
	 * @throws CMException
     */
	public ResourcePolicy getResource(int index) throws CMException
	{
		String policyName = getChildPolicyName(index);
		return (ResourcePolicy) getChildPolicy(policyName);
	}

	/**
	 * @return the # of resources in the list
	 * @throws CMException
     */
	public int resourceCount() throws CMException
	{
		return getChildPolicyNames().size();
	}
	
	/**
	 * Removes the resource with the specified index.
	 * The indices of the following resources are subsequently renumbered.
	 * @param removeIndex the index to remove
	 * @throws CMException
     */
	public void removeResource(int removeIndex) throws CMException
	{
		ResourcePolicy resourceToRemove = getResource(removeIndex);
		// The child is removed before renumbering so the remaining names shift down.
		removeChildPolicy(resourceToRemove.getPolicyName());
		resourceToRemove.removePolicyData();

		// This iterates over a copy, because the loop removes and re-adds children.
		Iterator iter = new ArrayList(getChildPolicyNames()).iterator();
		
		int i = 0;
		while (iter.hasNext())
		{
			String name = (String) iter.next();
			
			// For example, removing index 1 from [0], [1], [2] renames [2] to [1] at position 1.
			String newName = getChildPolicyName(i);
			ResourcePolicy resource = (ResourcePolicy) getChildPolicy(name);
						
			if (!StringUtil.equals(name, newName))
			{
				LOGGER.fine("Renumbering resource: " + name + " to: " + newName);
				// Remove, rename and re-add keep the child at the same position under its new
				// name.
				removeChildPolicy(name);				
				resource.setPolicyName(newName);				
				addChildPolicy(i, newName, resource); 
			}			
			i++;
		}
		setComponent(COMPONENT_COUNT, String.valueOf(resourceCount()));
	}
	
	/**
	 * Iterator for retrieving the resource in the list
	 * @return the resources as an iterator
	 * @throws CMException
     */
	public Iterator resourceIterator() throws CMException
	{
		List list = new ArrayList();
		Iterator i = getChildPolicyNames().iterator();
		while (i.hasNext())
		{
			String name = (String) i.next();
			list.add(getChildPolicy(name));
		}
		return list.iterator();
	}
		
	/**
	 * Returns the index of the specified resource.
	 * @param resource the resource to search for
	 * @return idx the index of the searched resource
	 * @throws CMException
     */
	public int indexOf(ResourcePolicy resource) throws CMException
	{
		// Returns -1 when the resource is not in this list.
		return getChildPolicyNames().indexOf(resource.getPolicyName());
	}
	
	/**
	 * Contract for the clip JavaScript API
	 * 
	 * @param encoded
	 *            the JSON encoded OcmJs data
	 * @return resources the list of resources added to the content managed
     */
	public List decodeAndAddResources(String encoded) throws CMException
	{
		List newResources = new ArrayList();

		JSClipEncoder encoder = JSClipEncoder.getDefaultEncoder();

		Map[] maps = encoder.decodeMultiClip(encoded);

		// foreach resource
		for (int i = 0; i < maps.length; i++)
		{
			// find the InputTemplate
			InputTemplate resourceInputTemplate = (InputTemplate) getPolicyFromContentIdString((String) maps[i]
					.get("resourceTemplateId"));
			// The template is chosen in order: the map's resourceTemplateId, then the template
			// referenced by the target content, then DEFAULT_INPUT_TEMPLATE. Ids that fail to
			// parse count as absent.
			if (resourceInputTemplate == null)
			{
				resourceInputTemplate = getResourceInputTemplate(getPolicyFromContentIdString((String) maps[i]
						.get("contentId")));
			}
			if (resourceInputTemplate == null)
			{
				resourceInputTemplate = (InputTemplate) getCMServer().getPolicy(
						new ExternalContentId(
								ResourcePolicy.DEFAULT_INPUT_TEMPLATE));
			}
			
			// create a new Resource
			ResourcePolicy resource = createResourcePolicy(resourceInputTemplate);
			// The resource is added, and so named and initialized, before its data is set.
			addResource(resource, resourceInputTemplate);
			newResources.add(resource);

			// set values
			resource.setResourceData(maps[i]);
			
			// The template id is stored so that getResourceInputTemplate(int) can find the same
			// template when the list is rebuilt.
			resource.setContentId("resourceTemplateId", resourceInputTemplate.getContentId());
		}
		
		return newResources;
	}
	
	/**
	 * Initiates child policies.
	 * Iterates over the child policies and adds them to the list of child
	 * policies.
     */
	protected synchronized void initChildPolicies(List names, Map children) throws CMException
	{
		// A missing count gives an empty list. Names [0] up to count-1 are recreated in order.
		int count = getComponentAsInt(COMPONENT_COUNT, 0);	
		for (int i = 0; i < count; i++)
		{			
			String policyName = getChildPolicyName(i);
			InputTemplate resourceInputTemplate = getResourceInputTemplate(i);
			ResourcePolicy resource = createResourcePolicy(resourceInputTemplate);
			resource.init(policyName, getContents(), resourceInputTemplate, this, getCMServer());
			names.add(i, policyName);
			children.put(policyName, resource);
		}
	}
	
	private Policy getPolicyFromContentIdString(String idString) throws CMException
	{
		try
		{
			ContentId id = ContentIdFactory.createContentId(idString);
			return getCMServer().getPolicy(id);
		}
		catch (IllegalArgumentException e)
		{
			// ok
			return null;
		}
	}

	private InputTemplate getResourceInputTemplate(Policy resourceContent)
			throws CMException
	{		
		if (resourceContent != null) {
			ContentId inputTemplateId = PolicyUtil.getIdParameter("resourceTemplateId", resourceContent);
			if (inputTemplateId != null) {
				return (InputTemplate) getCMServer().getPolicy(inputTemplateId);
			}
		}

		return null;
	}

	private ResourcePolicy createResourcePolicy(InputTemplate it) throws CMException
	{
		try
		{
			// Falls back to ResourcePolicyImpl when the class cannot be loaded or instantiated, or
			// is not a ResourcePolicy.
			Class policyClass = Class.forName(it.getPolicyClassName());
			return (ResourcePolicy) policyClass.newInstance();
		}
		catch (ClassNotFoundException e)
		{
			LOGGER.warning(e.getMessage() + "(using " + ResourcePolicyImpl.class.getName() + " instead)");
		}
		catch (InstantiationException e)
		{
			LOGGER.warning(e.getMessage() + "(using " + ResourcePolicyImpl.class.getName() + " instead)");
		}
		catch (IllegalAccessException e)
		{
			LOGGER.warning(e.getMessage() + "(using " + ResourcePolicyImpl.class.getName() + " instead)");
		}
		catch (ClassCastException e)
		{
			LOGGER.warning(e.getMessage() + "(using " + ResourcePolicyImpl.class.getName() + " instead)");
		}
		return new ResourcePolicyImpl();
	}

	private InputTemplate getResourceInputTemplate(int index) throws CMException
	{
		// The template reference is read from the top policy, keyed by this child's name.
		ContentRead topPolicy = (ContentRead) PolicyUtil.getTopPolicy(this);		
		
		ContentId id = topPolicy.getContentReference(getChildPolicyName(index), "resourceTemplateId");
		if (id == null)
		{		
			id = new ExternalContentId(ResourcePolicy.DEFAULT_INPUT_TEMPLATE);
		}
		return (InputTemplate) getCMServer().getPolicy(id);
	}
	
    /**
     * Returns the name of the child policy located at the specified index of the
     * list.
     * 
     * @param index
     *            index of a child policy in the list.
     * @return the name of the child policy located at <code>index</code> in the
     *         list.
     */
    private String getChildPolicyName(int index)
    {
        // For example, "resourceList[2]". A null policy name yields just "[2]".
        return StringUtil.notNull(getPolicyName()) + "[" + index + "]";
    }
}
