/*
 * Converts metadata dimensions, taken from annotation hits or from a metadata object, into the
 * categorization used by the legacy editor. Each dimension becomes a builder keyed by its id,
 * typed TREE when enumerable and TAG otherwise. Its categories come from entity ids and names, and
 * its attributes from entity attribute values. Enumerable dimensions contribute only leaf
 * entities, others every entity. Repeated ids are merged into the first builder before all
 * builders are built into one categorization.
 */
package com.dorvavia.textmining;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryBuilder;
import com.dorvavia.cm.app.search.categorization.CategoryType;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Attribute;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Hit;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.util.MetadataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annotation model v3 is not compatible with the untyped categories that legacy editor use. This class takes care of conversion of the annotation model for usage with the legacy editor.
 * 
 */
public class LegacyCategorizationConverter {
	/**
	 * Convert an Annotation model object into the corresponding Categorization used by the legacy editor.
	 * 
	 * @param annotation
	 */
	public Categorization getLegacyCategorization(Annotation annotation) {
		// Keyed by dimension id so that several hits naming the same dimension end up as one
		// legacy dimension.
		Map<String, DimensionBuilder> legacyDimensions = new HashMap<String, DimensionBuilder>();

		for (Hit hit : annotation.getHits()) {
			Dimension dimension = hit.getDimension();
			String dimensionId = dimension.getId();
			if (!legacyDimensions.containsKey(dimensionId)) {
				// The first occurrence of an id fixes the name and type; later ones only add
				// categories and attributes.
				legacyDimensions.put(dimensionId, getLegacyDimensionBuilder(dimension));
			} else {
				DimensionBuilder current = legacyDimensions.get(dimensionId);
				// Map.put returns the previous mapping, so withAttributes is applied to the
				// builder that was current before this put.
				legacyDimensions.put(dimensionId, current.withCategories(categoriesFromDimension(dimension))).withAttributes(attributeValuesFromDimension(dimension));
			}
		}
		// HashMap values have no defined order, so the dimensions reach the categorization in an
		// unspecified order.
		return Categorization.categorization().withDimensionsFromBuilders(legacyDimensions.values()).build();
	}

	/**
	 * Convert an Metadata model object into the corresponding Categorization used by the legacy editor.
	 * 
	 * @param metadata
	 */
	public Categorization getLegacyCategorization(Metadata metadata) {
		Map<String, DimensionBuilder> legacyDimensions = new HashMap<String, DimensionBuilder>();

		// Same merge by id as the annotation variant, walking the metadata's dimensions directly
		// instead of hits.
		for (Dimension dimension : metadata.getDimensions()) {
			String dimensionId = dimension.getId();
			if (!legacyDimensions.containsKey(dimensionId)) {
				legacyDimensions.put(dimensionId, getLegacyDimensionBuilder(dimension));
			} else {
				DimensionBuilder current = legacyDimensions.get(dimensionId);
				legacyDimensions.put(dimensionId, current.withCategories(categoriesFromDimension(dimension))).withAttributes(attributeValuesFromDimension(dimension));
			}
		}
		return Categorization.categorization().withDimensionsFromBuilders(legacyDimensions.values()).build();
	}

	/**
	 * Convert a single dimension into a legacy dimension.
	 * 
	 * @param dimension
	 */
	public com.dorvavia.cm.app.search.categorization.Dimension getLegacyDimension(com.dorvavia.metadata.Dimension dimension) {
		// Builds a single dimension on its own, with no merging against other dimensions of the
		// same id.
		return getLegacyDimensionBuilder(dimension).build();
	}

	private DimensionBuilder getLegacyDimensionBuilder(com.dorvavia.metadata.Dimension dimension) {
		DimensionBuilder builder = Categorization.dimension().id(dimension.getId()).withName(dimension.getName())
				.withType(dimension.isEnumerable() ? CategoryType.TREE : CategoryType.TAG).withCategories(categoriesFromDimension(dimension))
				.withAttributes(attributeValuesFromDimension(dimension));
		return builder;
	}

	private List<String> attributeValuesFromDimension(com.dorvavia.metadata.Dimension dimension) {
		// For an enumerable dimension only leaves count, so for a path with root A and child B,
		// only B's attribute values are collected.
		Iterable<Entity> entities = MetadataUtil.traverseEntities(dimension, dimension.isEnumerable() ? MetadataUtil.Filtering.ONLY_LEAVES : MetadataUtil.Filtering.ALL);
		return attributeValuesFromEntities(entities);
	}

	private List<String> attributeValuesFromEntities(Iterable<Entity> entities) {
		List<String> attributeValues = new ArrayList<String>();
		for (Entity entity : entities) {
			for (Attribute attribute : entity.getAttributes()) {
				attributeValues.add(attribute.getValue());
			}
		}

		return attributeValues;
	}

	private List<Category> categoriesFromDimension(com.dorvavia.metadata.Dimension dimension) {
		// Uses the same filtering as the attribute values, so categories and attributes come from
		// the same set of entities.
		Iterable<Entity> entities = MetadataUtil.traverseEntities(dimension, dimension.isEnumerable() ? MetadataUtil.Filtering.ONLY_LEAVES : MetadataUtil.Filtering.ALL);
		return categoriesFromEntities(entities);
	}

	private List<Category> categoriesFromEntities(Iterable<Entity> entities) {
		// One builder serves every entity; each category gets its id and name set on it just
		// before build.
		CategoryBuilder builder = new CategoryBuilder();
		List<Category> categories = new ArrayList<Category>();
		for (Entity entity : entities) {
			// Only id and name carry over here; entity attributes are gathered separately by
			// attributeValuesFromDimension.
			categories.add(builder.id(entity.getId()).withName(entity.getName()).build());
		}
		return categories;
	}
}
