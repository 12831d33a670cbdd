/*
 * Binds a content reference field to the content's security parent. Writes store the resolved id
 * on the edited content, and reads take the security parent id from the server's content info for
 * this content. When the inherited default is null, the root id is used instead. Preparing flags a
 * required field that has no security parent.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Restricts access to the security data of the security parent referred to.
 */
@PublicApi
public class SecurityParentPolicy extends ContentReferencePolicy implements SystemPolicy {
	
	/**
	 * If the inherited lookup does not find anything, return the root content.
	 */
	@Override
	public ContentId getDefaultReference() {
		ContentId id = super.getDefaultReference();
		
		// A non-null inherited default always wins, so the root id is only a fallback.
		if (id!=null) {
			return id;
		}
		else {
			return SystemIds.ROOT;
		}
	}

	@Override
	public void setReference(ContentId id) throws CMException {
		getContent().setSecurityParentId(getResolvedContentId(id));
	}

	@Override
	public ContentId getReference() throws CMException {
		// Reads go through the server's content info, while setReference writes to getContent(),
		// so the two methods use different paths to the same value.
		ContentInfo contentInfo = getCMServer().getContentInfo(getContentId());
		return contentInfo.getSecurityParentId();
	}	

	public PrepareResult prepareSelf() throws CMException {
		PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));
				
		if (PolicyUtil.isRequired(this)) {
			if (getReference() == null) {
				prepareResult.setError(true);
				prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
			}
		}		
		
		return prepareResult;
	}
}
