package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.dimension.AbstractCategoryDimensionPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.impl.CategoryDimensionsFetcher;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Set;

@PublicApi
public class DimensionUtil {

	private final PolicyCMServer cmServer;

	public DimensionUtil(PolicyCMServer cmServer) {
		this.cmServer = cmServer;
	}

	/**
	 * Shorthand method for building a category dimension.
	 * It is assumed that the object can be found under the
	 * default ExternalId p.StandardCategorization.
	 * @param dimensionName
	 *            Name of a dimension that has been defined under
	 *            p.StandardCategorization
	 * @throws CMException
	 */
	public DimensionBuilder createBuilder(String dimensionName)
			throws CMException {
		// The policy under p.StandardCategorization must implement CategoryDimensionListProvider,
		// or this cast throws ClassCastException.
		CategoryDimensionListProvider categorizationDepartment = (CategoryDimensionListProvider) cmServer.getPolicy(new ExternalContentId(
				"p.StandardCategorization"));
		return createBuilder(dimensionName, categorizationDepartment);
	}

	/**
	 * Builds a category dimension from the dimensions listed by the given
	 * provider.
	 * 
	 * @param dimensionName
	 *            Name of a dimension defined by the given provider
	 * @throws CMException
	 */
	public DimensionBuilder createBuilder(String dimensionName,
			CategoryDimensionListProvider categorizationProvider)
			throws CMException {
		ContentList contentList = categorizationProvider.getCategoryDimensions();
		Set<CategoryDimension> categoryDimensions = new CategoryDimensionsFetcher().getCategoryDimensions(
				contentList, cmServer);
		// The first dimension whose name equals dimensionName decides the result. Later dimensions
		// with the same name are never looked at.
		for (CategoryDimension categoryDimension : categoryDimensions) {
			if (dimensionName.equals(categoryDimension.getName())) {
				// A matching dimension that cannot supply a builder fails with an unchecked
				// IllegalArgumentException instead of a CMException, and the search stops here.
				if (categoryDimension instanceof AbstractCategoryDimensionPolicy) {
					return ((AbstractCategoryDimensionPolicy) categoryDimension).getDimensionBuilder();
				} else {
					throw new IllegalArgumentException("Policy for dimension " + dimensionName + " can't " +
							"provide builder");
				}
			}
		}
		// Reached when no dimension has the name, including when the provider lists none.
		throw new CMException("Dimension with name \"" + dimensionName + "\" not found");
	}

	public String getDimensionName(String dimensionId) throws CMException{
		// dimensionId is an external id string, and the result is the content's name, not the id.
		Content content = (Content) cmServer.getPolicy(new ExternalContentId(dimensionId));
		return content.getName();
	}

}
