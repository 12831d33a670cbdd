/*
 * Mounts a content's list through the content list wrapper system and serves it wrapped, with an
 * optional fallback list read from the policy model. initSelf reads the parameters into fields
 * that the create hooks use to register the list and that getContentList uses to find it.
 * getPlainerContentList picks the stored list by name or by wrapper definition,
 * getFromModelPathIfAppropriate may replace an empty one with a list found at defaultModelPath,
 * and the result is handed to wrapContentList. moveData keeps a policy-named list registered under
 * the new name, and preCommitSelf rejects reference cycles in the wrapped list.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentListWrapperDefinition;
import com.dorvavia.cm.policy.ContentListWrapperUtil;
import com.dorvavia.cm.policy.EmptyAware;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A superclass for content policies which wraps the content list of the content
 * using the ContentListWrapper system.
 *
 * <p>
 *
 * Configuration parameters:
 *
 * <ul> <li><b>P.contentListName</b> - name which this content list is
 * registered under.</li> <li><b>P.contentListDefinition</b> -
 * defines the content list wrapper.</li>
 * <li><b>P.usePolicyNameAsContentListName</b> - enable to mount the content
 * list under the policy's name.</li>
 * <li><b>P.defaultModelPath</b> - use this model path to find a list to use
 * of the model if the content list is empty</li>
 * </ul>
 */
@PublicApi
public class ContentListWrapperPolicy extends ContentListModelPolicy implements EmptyAware
{
	/**
	 * Component name under which defaultValueOverridden stores its flag as the string true or
	 * false.
	 */
	private static final String P_DEFAULT_VALUE_OVERRIDDEN = "p.defaultValueOverridden";

	protected static final String CLASS = ContentListAwarePolicy.class.getName();

	protected final static Logger logger = Logger.getLogger(ContentListWrapperPolicy.CLASS);

	/**
	 * Name the list is registered and looked up under; "default" or an empty value makes
	 * getPlainerContentList use the content's unnamed list.
	 */
	protected String contentListName = "default";
	protected String contentListDefinition;
	private String defaultModelPath;
	boolean usePolicyName = false;
		
	/**
	 * Reads the mount settings. Without a contentListDefinition the list is registered by
	 * storage group.
	 */
	@Override
	protected void initSelf()
	{
		usePolicyName = PolicyUtil.getParameterAsBoolean("usePolicyNameAsContentListName", false, this);
        
		if (usePolicyName) {
			contentListName = getPolicyName();
		}
		contentListDefinition = PolicyUtil.getParameter("contentListDefinition", this);

		// The contentListName parameter wins over the policy name: with
		// usePolicyNameAsContentListName on and policy name teaser, no parameter gives teaser,
		// while contentListName=items gives items.
		contentListName  = PolicyUtil.getParameter("contentListName", contentListName, this);
		
        defaultModelPath = PolicyUtil.getParameter("defaultModelPath", this);
	}

	@Override
	@SuppressWarnings("deprecation")
    public void postCreateSelf() throws CMException
	{
		// Both creation hooks register the same way: with a definition, the name is bound to it;
		// otherwise the list's storage group is registered under the name against the top policy.
		if(contentListName != null && contentListName.length() > 0){
			if(contentListDefinition != null && contentListDefinition.length() > 0){
				ContentListWrapperUtil.registerContentList(contentListName, contentListDefinition, this);
			} else {
				ContentListWrapperUtil.registerContentList(
						getPlainerContentList().getContentListStorageGroup(), contentListName, PolicyUtil.getTopPolicy(this));				
			}
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
    public void postCreateNewVersionSelf() throws CMException {
		if(contentListName != null && contentListName.length() > 0){
			if(contentListDefinition != null && contentListDefinition.length() > 0){
				ContentListWrapperUtil.registerContentList(contentListName, contentListDefinition, this);			
			} else {
				ContentListWrapperUtil.registerContentList(getPlainerContentList().getContentListStorageGroup(), contentListName, PolicyUtil.getTopPolicy(this));
			}
		}
	}

	@Override
    public ContentList getContentList() throws CMException
	{
		return wrapContentList(getPlainContentList());
	}
	
	/**
	 * For a non-default name, a wrapper definition found under that name supplies the real list
	 * name; without one, the name itself is used as the list name.
	 */
	private ContentList getPlainerContentList() throws CMException {
		Content content = getContentUnwrapped();

		if (contentListName != null && contentListName.length() > 0 && !contentListName.equals("default")) {
			// a registered wrapper definition maps the name to the real content list name
			ContentListWrapperDefinition definition = 
				ContentListWrapperUtil.getWrapperDefinitionByName(
				  contentListName, 
				  PolicyUtil.getTopPolicy(this),
				  getCMServer());
		
			if (definition == null) {
				return content.getContentList(contentListName);
			} else {
				return content.getContentList(definition.getContentListName());
			}
		} else {
			return content.getContentList();
		}		
	}

	protected ContentList getPlainContentList() throws CMException {
		return getFromModelPathIfAppropriate(
				getPlainerContentList());
	}
	
	private ContentList getFromModelPathIfAppropriate(ContentList actualList)
			throws CMException {
		// The model-path fallback applies only when defaultModelPath is set, the stored list is
		// empty and the override flag is not true; every other case returns the stored list.
		if (StringUtil.isEmpty(defaultModelPath)
				|| actualList.size() > 0 || defaultValueOverridden()) {
			return actualList;
		}

		PolicyModelDomain pmd = ((CmClientProvider) getCMServer()).getCmClient()
				.getPolicyModelDomain();
		Model rootModel = pmd.getModel(getContent().getContentId());

		Object object = ModelPathUtil.get(rootModel,
				defaultModelPath, ".");

		// The domain's caller is swapped for NOBODY_CALLER while the model is unwrapped and the
		// list is built, and the finally block restores it even if that throws.
		Object caller = null;
		if (pmd instanceof ModelDomainWithCaller) {
			caller = ((ModelDomainWithCaller) pmd).getCaller();

			((ModelDomainWithCaller) pmd).setCaller(Caller.NOBODY_CALLER);
		}

		try {
			if (object instanceof Model) {
				object = PojoAsModel.unwrapModelIfPossible(
						(Model) object);
			}

			// A path that leads to null or to anything other than a List leaves the stored list in
			// use.
			if (!(object instanceof List)) {
				return actualList;
			}

			return new ContentListCopyOnWrite(
			                (List) object, actualList, this);
		} finally {
			if (pmd instanceof ModelDomainWithCaller) {
				((ModelDomainWithCaller) pmd).setCaller(caller);
			}
		}

	}

	boolean defaultValueOverridden() throws CMException {
		// Boolean.valueOf yields false for a missing component or for any text other than true,
		// ignoring case.
		return Boolean.valueOf(getComponent(P_DEFAULT_VALUE_OVERRIDDEN));
	}

	/**
	 * Writes the flag read above as a string component.
	 */
	void defaultValueOverridden(boolean override) throws CMException {
		setComponent(P_DEFAULT_VALUE_OVERRIDDEN, String.valueOf(override));
	}	
	
	@Override
	public void moveData(String policyName) throws CMException {
        /*
         * Update the name of the content list if we are moving the policy
         * and the contentListName was set to be the same as the policy name.
         */
        if (usePolicyName && contentListName.equals(getPolicyName())) {
        	
			// Only a list still named after the policy follows a rename: it is unregistered under
			// the old name, registered again under the new policy name, and the field is updated
			// to match.
			ContentListWrapperUtil.unregisterContentList(contentListName, this);
			if (contentListDefinition != null && contentListDefinition.length() > 0) {
				ContentListWrapperUtil.registerContentList(policyName, contentListDefinition, this);
			} else {
				ContentListWrapperUtil.registerContentList(policyName, policyName, this);
			}
            contentListName = policyName;
        }
    }
    
    public static ModelType getModelType(ModelDomain md) {
        return null;
    }

	@Override
	public boolean isEmpty() throws CMException {
		// Uses the wrapped list, so a list filled from defaultModelPath counts as not empty.
		return getContentList().size() <= 0;
	}

	@Override
	public void preCommitSelf() throws CMException {
		super.preCommitSelf();

		// Cycle detection only runs for a ConfigurableContentListWrapper; the thrown CMException
		// fails the pre-commit step and names the other contents in the cycle.
		ContentList contentList = getContentList();
		
		if (contentList instanceof ConfigurableContentListWrapper) {
			ConfigurableContentListWrapper clw = (ConfigurableContentListWrapper) contentList;
			
			Set<ContentId> cycle = clw.detectCycle(this, getContentId());
			
			if (cycle != null) {
				// this content is named through the policy name in the message
				cycle.remove(getContentId());
				
				StringBuilder cycleDescription = CyclicReferenceUtil.formatCycle(cycle, getCMServer());
				
				throw new CMException(
						String.format("Content list cycle detected in %s: %s", getPolicyName(), cycleDescription));
			}
		}
	}
}
