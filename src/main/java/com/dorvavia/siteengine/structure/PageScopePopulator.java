/*
 * Builds the page scope of a request's context from a Page and its content model.
 * setupPageContentScope works out the path below the page and asks the context scope for a new
 * page scope. It then fills that scope's layout model from the page's selected layout, output
 * template, feeds and style sheets, and finally hands over to populateContentScopeFromPage. Layout
 * copy failures and CM failures are logged as warnings rather than thrown, so a page scope can end
 * up only partly populated.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelCopyUtil;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.layout.LayoutUtil;
import com.dorvavia.siteengine.model.ModelCopyInheritFilter;
import com.dorvavia.siteengine.model.request.ContentPath;
import com.dorvavia.siteengine.model.request.ContentPathFactory;
import com.dorvavia.siteengine.model.request.RequestScope;
import com.dorvavia.siteengine.scope.content.ContextScopeWrite;
import com.dorvavia.siteengine.scope.content.PageScopeWrite;
import com.dorvavia.siteengine.scope.content.StructureScopeWrite;
import com.dorvavia.siteengine.scope.request.RequestScopeInternal;

import java.util.logging.Level;

public class PageScopePopulator {
	private final static ContentPathFactory CONTENT_PATH_FACTORY = ContentPathFactory
			.getInstance();

	private static final ModelCopyInheritFilter MODEL_COPY_INHERIT_FILTER = new ModelCopyInheritFilter();

	public PageScopePopulator() {

	}

	public void setupPageContentScope(Page page, Model contentModel,
			RequestScopeInternal requestScope, ContextScopeWrite contextScope) {
		ContentPath trailingPath = requestScope.getTrailingPath();

		// Throws IllegalArgumentException when the trailing path is not a prefix of the original
		// content path, which aborts the setup before any page scope is created.
		ContentPath pathAfterPage = getPathAfterPage(trailingPath,
				requestScope.getOriginalContentPath());

		PageScopeWrite pageContentScope = contextScope.createNewPageScope(
				page, trailingPath, pathAfterPage, contentModel);

		// The layout model belongs to the newly created page scope, so that scope must exist
		// before the layout can be populated.
		ModelWrite layoutContentScope = pageContentScope.getLayout();

		populateLayoutContentScope(layoutContentScope, page, requestScope
				.getMode());

		populateContentScopeFromPage(pageContentScope, page, requestScope);
	}

	Model getNavigation(Model thisModel) {
		return (Model) thisModel.getAttribute("navigation");
	}

	void populateLayoutContentScope(ModelWrite layoutContentScope, Page page,
			String mode) {
		try {
			// Requires the layout scope's model domain to be a PolicyModelDomain; any other domain
			// throws a ClassCastException, which the CMException handler below does not catch.
			Model layoutContent = ((PolicyModelDomain) layoutContentScope
					.getModelDomain()).getModel(page.getSelectedPageLayout());
			addLayoutContentToLayoutContentScope(layoutContent,
					layoutContentScope);

			layoutContentScope.setAttribute("outputTemplate", page
					.getLayoutOutputTemplate(mode));

			LayoutUtil.appendContentListToList(layoutContentScope,
					page.getFeeds(), "feeds");

			LayoutUtil.appendContentListToList(layoutContentScope, page
					.getStyleSheets(), "stylesheets");
		} catch (CMException e) {
			// A CMException from any step skips the steps after it, leaving the layout scope
			// partly filled.
			PageController.logger.log(Level.WARNING,
					"Unable to populate layout content scope", e);
		}

	}

	public void addLayoutContentToLayoutContentScope(Model layoutContent,
			ModelWrite layoutContentScope) {
		try {
			// Copy failures of any kind are logged here and not rethrown, so
			// populateLayoutContentScope still goes on to set the output template, feeds and style
			// sheets.
			ModelCopyUtil.copy(layoutContent, layoutContentScope,
					MODEL_COPY_INHERIT_FILTER);
		} catch (Exception e) {
			PageController.logger.log(Level.WARNING, "The model copy failed!",
					e);
		}
	}

	public void populateContentScopeFromPage(StructureScopeWrite structureScope,
			Page page, RequestScope requestScope) {
	}

	/**
	 * Gets the part of the original path that comes after the specified
	 * trail. E.g. if trail is [1001, 1002] and original path is [1001, 1002,
	 * 2001], the result would be [2001].
	 *
	 * @param trail
	 *            the trail that must be a prefix of the original path, e.g.
	 *            [1001, 1002]
	 * @param originalPath
	 *            the original path, e.g. [1001, 1002, 2001]
	 * @return the remaining path after the trail, e.g. [2001]
	 * @throws IllegalArgumentException
	 *             if the trail is not a prefix of the original path
	 */
	public ContentPath getPathAfterPage(ContentPath trail,
			ContentPath originalPath) {
		for (int i = 0; i < trail.size(); i++) {
			// Fails for a trail longer than the original path or at the first mismatched element:
			// trail [1001, 1003] against [1001, 1002, 2001] throws at index 1, while an empty
			// trail returns the whole original path.
			if (!(originalPath.size() > i && trail.get(i).equals(
					originalPath.get(i)))) {
				throw new IllegalArgumentException(
						"Cannot populate page scope outside the data gathering phase "
								+ "(after the page layout has started rendering). "
								+ "Avoid doing explicit rendering of page or site departments");
			}
		}

		return CONTENT_PATH_FACTORY.createPath(originalPath.subList(
				trail.size(), originalPath.size()));
	}
}
