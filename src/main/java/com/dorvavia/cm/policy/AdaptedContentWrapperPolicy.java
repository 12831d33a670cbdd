/*
 * Replaces an aspect content's policy with one built from the input template registered for the
 * model type stored in the main content it references. replaceWith returns null, meaning no
 * replacement, when the aspect is marked deleted, has no main content reference, or no model type
 * or input template id is found. The model type is read under the server's current caller, which
 * is set on the shared PojoManager and then restored. When the content holds a lock, the found
 * template id is also written back onto it before the policy server builds the replacement.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.adapter.InputTemplateProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.model.pojo.impl.PojoStoreUtilImpl;
import com.dorvavia.model.storage.legacy.ModelStoreInContent;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;

/**
 * Policy for adapted content. It reads the main content referenced from the
 * aspect data and replaces itself with a policy using the input template of
 * the model type stored in that main content.
 */
public class AdaptedContentWrapperPolicy extends PolicyImplBase implements PolicyReadReplaceFactory {
	@Override
	public Policy replaceWith() throws CMException {
		Content content = getContent();

		String deletedComponent = content.getComponent("p.AspectContent", "deleted");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other stored
		// value lets replacement go ahead.
		if (deletedComponent != null && Boolean.parseBoolean(deletedComponent)) {
			return null;
		}

		ContentId main = content.getContentReference("p.AspectContent", "mainContent");
		if (main == null) {
			return null;
		}

		PolicyCMServer cmServer = getCMServer();
		ContentRead mainContent = cmServer.getContent(main);

		PojoStoreUtilImpl<Object> util = new PojoStoreUtilImpl<Object>();

		CmClient cmClient = ((CmClientProvider) cmServer).getCmClient();
		PojoManager pojoManager = cmClient.getPojoManager();
		// The caller is saved so the finally block can restore it, even when reading the stored
		// model type throws.
		Object originalCaller = pojoManager.getCaller();

		ModelType typeOfStoredModel;
		try {
			pojoManager.setCaller(ServiceUtil.convertCaller(cmServer.getCurrentCaller()));
			typeOfStoredModel = util.getTypeOfStoredModel("", new ModelStoreInContent((Content) mainContent, ""), pojoManager.getModelDomain());
		}
		finally {
			pojoManager.setCaller(originalCaller);
		}

		if (typeOfStoredModel == null) {
			return null;
		}

		InputTemplateProvider inputTemplateProvider = new InputTemplateProvider(cmClient.getContentRepository().getContentService());

		try {
			com.dorvavia.service.cm.api.ContentId inputTemplateId = inputTemplateProvider.getInputTemplateId(typeOfStoredModel);

			if (inputTemplateId == null) {
				return null;
			}

			ContentId inputTemplate = ServiceUtil.convertContentId(inputTemplateId);

			// Writing the template id back is best effort and never stops the replacement from
			// being returned.
			setInputTemplateIfWritable(inputTemplate);

			return replacementPolicy(cmServer, inputTemplate);
		} catch (CMSServerException e) {
			// Both service exceptions are wrapped in CMException, the only checked exception
			// replaceWith declares.
			throw new CMException(e);
		} catch (CMSSecurityException e) {
			throw new CMException(e);
		}
	}

	private void setInputTemplateIfWritable(ContentId inputTemplate) {
		try {
			// Lock info that is not null is taken to mean the content can be written; a
			// CMException from either call is ignored.
			if (getContent().getLockInfo() != null) {
				getContent().setContentReference("dorvavia.Content", "inputTemplateId", inputTemplate);
			}
		} catch (CMException e) {
			// Not writable, that's fine.
		}
	}

	private Policy replacementPolicy(PolicyCMServer cmServer, ContentId inputTemplate) throws CMException {
		return cmServer.getPolicyFor(getContents(), inputTemplate);
	}
}
