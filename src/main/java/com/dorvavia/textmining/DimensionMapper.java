/*
 * Translates between annotation engine dimension names and taxonomy dimensions: every enumerable
 * dimension corresponds to the engine's "Subject", and any other to the last dot-separated segment
 * of its id.
 */
package com.dorvavia.textmining;

import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Taxonomy;

import java.util.ArrayList;
import java.util.List;

public class DimensionMapper {
	public static List<Dimension> mapAnnotationEngineDimensionToTaxonomyDimensions(String dimensionName,
			Taxonomy availableTaxonomy) {
		List<Dimension> matchingTaxonomyDimensions = new ArrayList<Dimension>();
		// "Subject" matches every enumerable dimension, so one engine dimension can map to several
		// taxonomy dimensions.
		if ("Subject".equals(dimensionName)) {
			for (Dimension taxonomyDimension : availableTaxonomy.getDimensions()) {
				if (taxonomyDimension.isEnumerable()) {
					matchingTaxonomyDimensions.add(taxonomyDimension);
				}
			}
		} else {
			for (Dimension taxonomyDimension : availableTaxonomy.getDimensions()) {
				// split takes a regex, so the dot is bracketed; an id such as "a.b.Person" matches
				// the name "Person".
				String[] segments = taxonomyDimension.getId().split("[.]");
				if (segments[segments.length - 1].equals(dimensionName)) {
					matchingTaxonomyDimensions.add(taxonomyDimension);
				}
			}
		}

		return matchingTaxonomyDimensions;
	}

	public static String mapTaxonomyDimensionToAnnotationEngineName(Dimension dimension) {
		if (dimension.isEnumerable()) {
			return "Subject";
		} else {
			String[] segments = dimension.getId().split("[.]");
			return segments[segments.length - 1];
		}
	}
}
