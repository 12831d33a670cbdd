package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.DuplicatorPolicy.DuplicatorElement;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelListBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A duplicator policy that allows a user to freely mix elements of any of
 * the child types it has to offer. The type of each element is stored in
 * a "type" component of the element.
 * <br/><br/>
 * This policy can be configured to limit reuse of templates by setting the
 * parameter limitTemplateReuse to true. The available number of each
 * template is then tracked as elements are created and removed.
 * 
 * @see DuplicatorPolicy
 * @see AbstractDuplicatorPolicy
 */
@PublicApi
public class MultiTypeDuplicatorPolicy 
        extends AbstractDuplicatorPolicy
        implements ModelPolicy
{
	/**
	 * Hides the superclass constant so log records from this class name this class.
	 */
	@SuppressWarnings("hiding")
	protected final static String CLASS = MultiTypeDuplicatorPolicy.class.getName();

	@SuppressWarnings("hiding")
	protected final static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Maps each child name to how many more elements of that type may be created. It is only
	 * changed when limitTemplateReuse is set.
	 */
	private Map availableTemplates = new HashMap();

	private boolean limitTemplateReuse;

	@Override
	protected void initSelf()
	{
		super.initSelf();

		// Read once at init. It defaults to false, so counting stays off unless the parameter is
		// configured.
		limitTemplateReuse = PolicyUtil.getParameterAsBoolean("limitTemplateReuse", false, this);
	}
	
	/**
	 * Initializes the "set" of potential duplication children. The original 
	 * initialization does this. In addition, it maps the name of each
	 * potential child onto the number of available templates, starting at one.
	 * Removed duplicator elements increment the number in the map by one. New
	 * duplicator elements are prohibited from decrementing the number below zero.
	 */
    @Override
    protected void initDuplicatorChildren() throws CMException
    {
        // The superclass must fill duplicationChildNames before the loop below reads it.
        super.initDuplicatorChildren();

        Iterator iter = duplicationChildNames.iterator();

        while (iter.hasNext())
        {
        	String childName = (String) iter.next();
        	// Every child starts at one, so in limited mode each type can be used once until an
        	// element of that type is removed.
        	availableTemplates.put(childName, new Integer(1));
        }
    }

    /**
     * Returns the custom ElementFactory, which reads the type of a new
     * duplicator element and takes the policy id from the list of
     * duplication children.
     */
    protected AbstractDuplicatorPolicy.DuplicatorElementFactory initDuplicatorFactory()
    {        	
    	return new MultiTypeDuplicatorElementFactory();
    }


    /**
     * Sets the name of the child that new duplicator elements are created
     * from.
     * 
     * @param selectedTemplateChildPolicyName the name of the child in the
     * field policy.
     */
    public void setSelectedTemplateChildPolicyName(String selectedTemplateChildPolicyName)
    {
    	MultiTypeDuplicatorElementFactory duplicatorElementFactory =
    		(MultiTypeDuplicatorElementFactory) getDuplicatorElementFactory();

    	// The name stays in the factory for later creates, but a stored "type" component at the
    	// created index takes precedence.
    	duplicatorElementFactory.setTemplateChildName(selectedTemplateChildPolicyName);
    }

    /**
     * Retrieves the selected policy's name for the creation of a type in the
     * drop down box.
     * 
     * @return selected policy's name for the type to be added
     */
    public String getSelectedTemplatePolicyName()
    {
    	MultiTypeDuplicatorElementFactory duplicatorElementFactory =
    		(MultiTypeDuplicatorElementFactory) getDuplicatorElementFactory();

    	return duplicatorElementFactory.getTemplateChildName();
    }

    /**
     * This method checks whether the field is in restricted mode. If it is
     * then it decrements the number of available templates by one, never
     * going below zero.
     */
    @Override
    protected DuplicatorElement createDuplicatorElement(int index_, boolean keepData_) 
    	throws CMException
    {       	
    	DuplicatorElement element = super.createDuplicatorElement(index_, keepData_);
    	
    	if (limitTemplateReuse)
        {
    		// An element's type is its first child policy name, as set by the factory.
    		String duplicationElementName = (String) element.getChildPolicyNames().get(0);
    		Integer numTemplatesAvailableInteger = 
    			(Integer) availableTemplates.get(duplicationElementName);
    		
    		if (numTemplatesAvailableInteger != null)
    		{
    			int numTemplatesAvailable =	numTemplatesAvailableInteger.intValue();

        		// The element is still created; only the counter is clamped, so 0 stays 0 with a
        		// warning instead of becoming -1.
        		if (--numTemplatesAvailable < 0)
        		{
        			numTemplatesAvailable = 0;
        			logger.logp(Level.WARNING, CLASS, 
        					"createDuplicatorElement", 
        					"Less than zero templates available, should never happen.");
        		}
        		
        		availableTemplates.put(duplicationElementName, 
        				new Integer(numTemplatesAvailable));
    		}
    		else
    		{
    			logger.logp(Level.WARNING, CLASS, 
    				"createDuplicatorElement", 
    				"Can't find counter for available templates for duplication element: " + 
    				duplicationElementName);
    		}
        }
    		
    	return element;

    }

    /**
     * This method checks whether the field is in restricted mode. If it is
     * then it increments the number of available templates by one.
     */
    @Override
    protected void removeDuplicatorElement(DuplicatorElement element)
    	throws CMException
    {    	
        // The superclass removes the element first; if that throws, the counter is left unchanged.
        super.removeDuplicatorElement(element);

        if (limitTemplateReuse)
        {
        	String duplicationElementName = (String) element.getChildPolicyNames().get(0);
    		Integer numTemplatesAvailableInteger = 
    			(Integer) availableTemplates.get(duplicationElementName);

        	if (numTemplatesAvailableInteger != null)
    		{
    			int numTemplatesAvailable =	numTemplatesAvailableInteger.intValue();

        		// This gives back the slot taken at creation, e.g. 0 back to 1. There is no upper
        		// cap, so the count can exceed its starting value of one.
        		availableTemplates.put(duplicationElementName, 
        				new Integer(++numTemplatesAvailable));
    		}
    		else
    		{
    			logger.logp(Level.WARNING, CLASS, 
    				"createDuplicatorElement", 
					"Can't find counter for available templates for duplication element: " + 
					duplicationElementName);
    		}
        }   
    }

    /**
     * Element factory that reads the type of the child being created from
     * the stored "type" component, or uses the selected template child name,
     * and creates a MultiTypeDuplicatorElement holding that child policy.
     */
    private class MultiTypeDuplicatorElementFactory
        implements AbstractDuplicatorPolicy.DuplicatorElementFactory
    {
    	private String templateChildName = null;

    	private ContentId templateChildPolicy;

    	/**
    	 * Resolution order: the stored "type" at this index if it names a known child, else the
    	 * name already held (selected or left by an earlier call), else the first child policy
    	 * name.
    	 */
    	private ContentId getTemplateChildPolicy(int index) {
		        	   
			   // A negative index has no stored element to read a type from.
			   if (index > -1)
			   {
				   String templateNameFromComponent = getTemplateNameFromComponent(index);

				   if (templateNameFromComponent != null)
				   {
					   // The stored type may not be one of the available children.
					   if (duplicationChildIds.containsKey(templateNameFromComponent))
					   {
						   // This overwrites any selected name and persists for later creates.
						   this.templateChildName = templateNameFromComponent;
					   }
					   else
					   {
						   logger.logp(Level.WARNING, CLASS, "MultiTypeDuplicatorFactory.getTemplateChildPolicy", 
								   "Template field child name "+ templateNameFromComponent + " does not exist" +
						   " in duplicationChildIds]");
					   }
				   }
			   }

			   if (this.templateChildName == null)
			   {
				   // Fallback when nothing was selected or stored: the first configured child.
				   this.templateChildName = (String) childPolicyNames.get(0);
			   }

			   return (ContentId) duplicationChildIds.get(this.templateChildName);
    	}

        public DuplicatorElement create(int index, boolean keepData)
        {
            ArrayList names = new ArrayList();
            HashMap ids = new HashMap();

            templateChildPolicy = getTemplateChildPolicy(index);

            // If no name could be resolved, the element gets no children, and its constructor logs
            // that it has no type.
            if (templateChildName != null)
            {
            	names.add(templateChildName);
                ids.put(templateChildName, templateChildPolicy);
            }

            DuplicatorElement de = new MultiTypeDuplicatorElement(names, ids);

            return de;

        }

        private String getTemplateNameFromComponent(int index)
        {
        	try
        	{
        		// The element's form name at this index is where its "type" component is kept.
        		String formName = getDuplicatorIndexIdentifier(index);
        		String type = getContentUnwrapped().getComponent(formName, "type");
        		
        		return type;
        	}
        	catch (CMException cme)
        	{
        		// A failed read returns null, so the caller falls back to the selected or first
        		// child name.
        		logger.logp(Level.WARNING, CLASS, "MultiTypeDuplicatorFactory.getTemplateNameFromComponent", 
            			"Error getting component names.");
        	}
        	
        	return null;
        }
        
        public String getTemplateChildName()
        {
        	return templateChildName;
        }

        public void setTemplateChildName(String templateChildName)
        {
        	this.templateChildName = templateChildName;
        }     
    }

    /**
     * A duplicator element that knows its type, and moves or clones the
     * "type" component along with the element.
     *
     * @see MultiTypeDuplicatorPolicy#moveData(String)
     */
	static class MultiTypeDuplicatorElement extends DuplicatorElement
	{
		/**
		 * Fixed at construction. It stays null when no child names are given.
		 */
		private String type;

		/**
		 * Creates a new MultiTypeDuplicatorElement by the list of childPolicyNames
		 * and a Map. If the size of the list is greater than zero, the first one
		 * is used as the type of the element.
		 * 
		 * @param childPolicyNames_ - list of child names
		 * @param policies_ - mapping of ContentIds representing child policies
		 */
		protected MultiTypeDuplicatorElement(List childPolicyNames_, Map policies_)
		{
			super(childPolicyNames_, policies_);

			if (childPolicyNames_.size() > 0)
				type = (String) childPolicyNames_.get(0);
			else
				logger.logp(Level.WARNING, CLASS, 
					"MultiTypeDuplicatorElement.constructor", 
					"Unable to get type of multi type duplicator field.");
		}

		/**
		 * Moves the type component from the current policy name to the new
		 * name.
		 * 
		 * @param newName_ - name of the duplicator element instance
		 * @throws CMException - if an error occurs 
		 */
		public void moveType(String newName_) throws CMException
        {
			// Clearing before writing matters when the old and new names are the same; the reverse
			// order would erase the type just written.
			getContentUnwrapped().setComponent(getPolicyName(), "type", null);
			getContentUnwrapped().setComponent(newName_, "type", type);
        }
		
		/**
		 * The case where the field is cloned. Like moveType, but keeps the
		 * type component under the current name.
		 * 
		 * @see #moveType(String)
		 */
		public void cloneType(String newName_) throws CMException
        {
			// The component under the current name is left alone, so the original keeps its type.
			getContentUnwrapped().setComponent(newName_, "type", type);
        }
		
		@Override
		public void clonePolicy(String cloneName_) throws CMException
		{
			// The type is copied to the clone's name before the superclass clones the child data.
			cloneType(cloneName_);
			super.clonePolicy(cloneName_);
		}

		@Override
		public synchronized void setPolicyName(String policyName_) 
			throws CMException
		{
			// Must run before the superclass renames the element, because moveType uses
			// getPolicyName() as the old name.
			moveType(policyName_);
			super.setPolicyName(policyName_);
		}
		
		public void storeType()
		{
			try
			{
				// A failure is only logged, and the commit goes on without the type.
				setComponent("type", type);
			}
			catch (CMException e)
			{
				logger.logp(Level.WARNING, CLASS, "MultiTypeDuplicatorElement.storeType", 
						"Unable to set type", e);
			}
		}

		public String getType ()
		{
		    return type;
		}
	}
	
    /**
     * @return Map of available templates in form:
     * Map.put(String <type>, Integer <number of available>)
     */
    public Map getAvailableTemplates()
    {
		// Returns the live map, so changes by callers affect the counting.
		return availableTemplates;
	}
	
	@Override
	public void preCommitSelf() throws CMException
	{
		super.preCommitSelf();
		
		// Writing types on every commit lets the factory read each element's type back from its
		// "type" component when the content is loaded again.
		storeType();
	}
	
	/**
	 * Calls the MultiTypeDuplicatorElement's storeType method for every
	 * element, which stores the type of each element.
	 */
	public void storeType()
	{
		for (int i = 0; i < duplicatorElementList.size(); i++)
		{
			// The cast holds because the factory only builds MultiTypeDuplicatorElement instances.
			MultiTypeDuplicatorElement element = (MultiTypeDuplicatorElement) getElementAt(i);
			element.storeType();
		}
	}

	/**
     * Moves every element in the duplicatorElementList to its index
     * identifier under the new policy name. The elements' setPolicyName
     * also moves their type component.
     * 
     * @see #getDuplicatorIndexIdentifier(int, String)
     * @see MultiTypeDuplicatorElement#setPolicyName(String)
     */
	@Override
	protected void moveData(String newPolicyName_) throws CMException
	{
		for (int i = 0; i < duplicatorElementList.size(); i++)
		{
			MultiTypeDuplicatorElement element = (MultiTypeDuplicatorElement) getElementAt(i);
			// Each element is renamed to its index identifier under the new name, so order is
			// kept.
			element.setPolicyName(getDuplicatorIndexIdentifier(i, newPolicyName_));
		}
	}
	
	/**
	 * Calls the clonePolicy method of every MultiTypeDuplicatorElement.
	 * 
	 * @see MultiTypeDuplicatorElement#clonePolicy(String)
	 */
	@Override
	protected void cloneData(String newPolicyName_) throws CMException
	{
		for (int i = 0; i < duplicatorElementList.size(); i++)
		{
			MultiTypeDuplicatorElement element = (MultiTypeDuplicatorElement) getElementAt(i);
			element.clonePolicy(getDuplicatorIndexIdentifier(i, newPolicyName_));
		}
	}

    /**
     * Builds a model with an "elements" list holding, for each duplicator
     * element, its type and its child model.
     */
    @Override
    public Model getModel (PolicyCMServerModelDomain domain_,
        	                   ModelType modelType_,
        	                   ModelWrite globalModel_,
        	                   PolicyCMServerModelDomain.ModelBuilderState modelBuilderState_)
            throws CMException 
    {
        ModelStoreInMap ms = new ModelStoreInMap();
        ModelBase model = new ModelBase(domain_, modelType_, ms);
        
        // Child model types are keyed by child name; each element's type picks one.
        ModelTypeCompound childModelTypes = (ModelTypeCompound) modelType_.getStaticAttribute("_childModelTypes");
        
        List duplElements = getDuplicatorElements();
        List elementModels = new ArrayList();

        for (int i = 0; i < duplElements.size(); i++) {
            MultiTypeDuplicatorElement element = (MultiTypeDuplicatorElement) duplElements.get(i);
            
    	    String name = element.getType();
            // Each element gets its own compound type named by its index, e.g. "0", "1".
            ModelTypeCompound elementModelType = new ModelTypeCompound(domain_, "" + i);
            ModelStoreInMap elementModelStore = new ModelStoreInMap();
            ModelBase elementModel = new ModelBase(domain_, elementModelType, elementModelStore);
            
            ModelType childModelType = childModelTypes.getAttributeType(name);

            elementModelType.addAttribute("type", domain_.getModelType(String.class.getName()));
            // The child model is exposed both as "child" and under its type name, for generic or
            // type-specific access.
            elementModelType.addAttribute("child", childModelType);
            elementModelType.addAttribute(name, childModelType);
            
            Model childModel = domain_.getModel(element.getChildPolicy(name), childModelType);

            elementModel.setAttribute("type", name);
            elementModel.setChild(name, childModel);
            elementModel.setChild("child", childModel);

            elementModels.add(elementModel);
        }
        
        model.setAttribute("elements", new ModelListBase(domain_, elementModels));
  		
		return model;
    }

}
