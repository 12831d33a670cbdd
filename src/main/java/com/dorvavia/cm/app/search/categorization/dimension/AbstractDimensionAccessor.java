/*
 * Implements getFrom as fixed steps. A builder is seeded with the input policy's dimension id and
 * name, the subclass adds its values, and then the builder is built. The set method is left
 * entirely to subclasses.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.client.CMException;

public abstract class AbstractDimensionAccessor implements DimensionAccessor {

	@Override
	public Dimension getFrom(CategoryDimensionInputPolicy inputPolicy) throws CMException {
		DimensionBuilder dimensionBuilder = createDimensionBuilder(inputPolicy);
		initDimensionFromInputPolicy(inputPolicy, dimensionBuilder);
		return dimensionBuilder.build();
	}

	private DimensionBuilder createDimensionBuilder(CategoryDimensionInputPolicy inputPolicy) throws CMException {
		// The input policy's category dimension must already be set. Its external id string
		// becomes the dimension id.
		CategoryDimension categoryDimension = inputPolicy.getCategoryDimension();
		DimensionBuilder dimensionBuilder = Categorization
				.dimension()
				.id(categoryDimension.getExternalId().getExternalId())
				.withName(categoryDimension.getName(
						));
		return dimensionBuilder;
	}

	/**
	 * Called after the id and name are set, to add the input policy's own values to the builder.
	 */
	public abstract void initDimensionFromInputPolicy(CategoryDimensionInputPolicy inputPolicy,
			DimensionBuilder dimensionBuilder) throws CMException;

	public abstract void set(
			Dimension dimension, CategoryDimensionInputPolicy targetInputPolicy) throws CMException;

}
