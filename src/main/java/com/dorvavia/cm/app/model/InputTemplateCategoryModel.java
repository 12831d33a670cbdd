package com.dorvavia.cm.app.model;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets all the input template ids that should be presented for some global or
 * site relative context.
 */
@PublicApi
public class InputTemplateCategoryModel {

	/**
	 * External id of the input template used by template categories.
	 */
	protected static final String TEMPLATE_CATEGORY_TEMPLATE_EXTERNAL_ID = "p.TemplateCategory";
	protected static final String GLOBAL_TEMPLATES_ROOT_EXTERNAL_ID = "p.GlobalTemplates";

	protected PolicyCMServer cmServer;
	protected ContentId definingContentId;
	protected ContentId categoryTemplateId;
	/**
	 * -1 marks a major not yet looked up; it is fetched once and then cached.
	 */
	protected int inputTemplateMajor = -1;

	public InputTemplateCategoryModel(PolicyCMServer cmServer) {
		this.cmServer = cmServer;
	}

	protected int getInputTemplateMajor() throws CMException {
		if (inputTemplateMajor == -1) {
			inputTemplateMajor = cmServer.getMajorByName("InputTemplate");
		}

		return inputTemplateMajor;
	}

	public void setDefiningContentId(ContentId definingContentId) {
		this.definingContentId = definingContentId;
	}

	public void setCategoryTemplateId(ContentId categoryTemplateId) {
		this.categoryTemplateId = categoryTemplateId;
	}

	/**
	 * Falls back to p.GlobalTemplates on first use. To use another root, set it before the first
	 * call.
	 */
	protected ContentId getDefiningContentId() throws CMException {
		if (definingContentId == null) {
			definingContentId = cmServer.findContentIdByExternalId(new ExternalContentId(
					GLOBAL_TEMPLATES_ROOT_EXTERNAL_ID));
		}

		return definingContentId;
	}

	protected ContentId getCategoryTemplateId() throws CMException {
		if (categoryTemplateId == null) {
			categoryTemplateId = cmServer.findContentIdByExternalId(new ExternalContentId(
					TEMPLATE_CATEGORY_TEMPLATE_EXTERNAL_ID));
		}

		return categoryTemplateId;

	}

	/**
	 * Decided by the id's major alone, without fetching the content.
	 */
	protected boolean isTemplate(ContentId contentId) throws CMException {
		if (contentId == null) {
			return false;
		}

		if (contentId.getMajor() == getInputTemplateMajor()) {
			return true;
		}

		return false;
	}

	/**
	 * Fetches the content and compares its input template, ignoring versions.
	 */
	protected boolean isCategory(ContentId contentId) throws CMException {
		if (contentId == null) {
			return false;
		}

		ContentRead content = cmServer.getContent(contentId);

		if (content.getInputTemplateId().equalsIgnoreVersion(getCategoryTemplateId())) {
			return true;
		}

		return false;
	}

	/**
	 * Retrieves the input template ids listed under the defining content,
	 * which by default is the content with external id p.GlobalTemplates.
	 * Categories found in the list are searched recursively.
	 */
	public ContentId[] getInputTemplateIds() throws CMException {
		List templateIds = new ArrayList();

		// Depth first in list order. A category's templates sit where the category was listed, and
		// a template listed twice appears twice.
		templateIds.addAll(getInputTemplateIds(getDefiningContentId()));

		return (ContentId[]) templateIds.toArray(new ContentId[] {});
	}

	/**
	 * Retrieves a list of input template ids from the content list of a
	 * certain category content id, where categories can contain any number of
	 * categories and template ids.
	 */
	private List getInputTemplateIds(ContentId rootId) throws CMException {
		ContentRead rootContent = cmServer.getContent(rootId);
		List templateIds = new ArrayList();

		ContentListRead clr = rootContent.getContentList();

		// Category lists must not contain themselves, directly or through another category, since
		// no visited set stops the recursion.
		for (int i = 0; i < clr.size(); i++) {
			ContentReference cr = clr.getEntry(i);
			// A null id is neither template nor category, so the entry is skipped.
			ContentId candidateId = cr.getReferredContentId();
			if (isTemplate(candidateId)) {
				templateIds.add(candidateId);
			} else if (isCategory(candidateId)) {
				templateIds.addAll(getInputTemplateIds(candidateId));
			}

		}
		return templateIds;
	}

}
