package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.ConfigurableContentListWrapper;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

/**
 * A content list wrapper to be used to wrap content lists containing a list of
 * categories.
 * 
 * Only category dimension list providers with an external id may be added.
 */
public class CategorizationDepartmentContentListWrapper extends
		ConfigurableContentListWrapper {

	/**
	 * The inherited check runs first, so rejected ids never cause a policy load. After that, only
	 * policies implementing CategoryDimensionListProvider whose content has an external id are
	 * accepted.
	 */
	@Override
	public boolean isAddAllowed(ContentId contentId) throws CMException {
		
		boolean isAddAllowed = super.isAddAllowed(contentId);
		
		if (!isAddAllowed)
			return isAddAllowed;
		
		Policy policy = PolicyCMServerVersionUtil.getPolicy(getWrapperDefinition().getPolicyCMServer(), contentId);
		
		return CategoryDimensionListProvider.class.isAssignableFrom(policy.getClass()) && policy.getContent().getExternalId() != null;
	}

}
