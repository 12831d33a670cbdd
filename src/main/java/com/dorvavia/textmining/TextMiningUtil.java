/*
 * Builds Taxonomy objects from CM dimension policies and annotates text against them through a
 * TextMiningClient. getAnnotation groups the taxonomy's dimensions by the plan the DAO reports and
 * sends one request per plan. It squeezes each raw result against only that plan's dimensions and
 * merges the hits. findDimensions walks dimension content ids, expanding dimension lists and
 * copying the category trees of enumerable dimensions into Entity trees. getCategorization
 * converts the result to the legacy Categorization form, and addEntityToAnnotationEngine pushes a
 * new entity under the engine's dimension name.
 */
package com.dorvavia.textmining;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.dimension.DimensionPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategoryBase;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Taxonomy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;

public class TextMiningUtil {

	/**
	 * The default plan key, also returned by TextMiningDAOImpl.getPlan when a dimension sets no
	 * plan of its own.
	 */
	public static final String DORVAVIA_PLAN = "dorvavia_plan";

    /**
     * One instance is shared by all calls to the static methods.
     */
    private static final AnnotationSqueezer annotationSqueezer = new AnnotationSqueezer();
    
    private static final LegacyCategorizationConverter converter = new LegacyCategorizationConverter();

    public static Annotation getAnnotation(TextMiningClient client, TextMiningDAO dao, Taxonomy taxonomy, String textRepresentation) {
    	// A taxonomy with no dimensions makes no client calls and yields an annotation holding
    	// only the taxonomy id and name.
    	Annotation annotation = new Annotation();
    	annotation.setTaxonomyId(taxonomy.getId());
    	annotation.setTaxonomyName(taxonomy.getName());
    	// A HashMap, so plans are requested in no fixed order, and hits are appended in that
    	// order.
    	Map<String, Collection<Dimension>> requests = organizeDimensionsByPlan(dao, taxonomy);

    	for (Map.Entry<String, Collection<Dimension>> entry: requests.entrySet()) {
    		// The same text goes out once per plan, so two plans mean two requests carrying the
    		// full text.
    		Document document = new Document(
    				textRepresentation, 
    				entry.getKey());
    		// The squeezer sees only this plan's dimensions; this partial taxonomy's id and name
    		// are left unset.
    		Taxonomy partialTaxonomy = new Taxonomy();
    		partialTaxonomy.addDimensions(entry.getValue());
    		
    		Annotation rawAnnotation = client.getAnnotation(document);
    		
    		// Hits from every plan are appended to one annotation, and nothing here removes
    		// duplicates across plans.
    		annotation.addHits(annotationSqueezer.squeeze(rawAnnotation, partialTaxonomy, dao).getHits());
    	}
    	
    	return annotation;
    }
    
    public static Categorization getCategorization(
            PolicyCMServer cmServer, TextMiningClient client, TextMiningDAO dao, Categorization taxonomyTemplate, String textRepresentation)
            throws CMException {
        Annotation annotation = getAnnotation(
                cmServer, client, dao, taxonomyTemplate,
                textRepresentation);

        // CMException from the policy lookups propagates to the caller.
        return converter.getLegacyCategorization(annotation);
    }

    public static Annotation getAnnotation(PolicyCMServer cmServer,
            TextMiningClient client, TextMiningDAO dao,
            Categorization taxonomyTemplate, String textRepresentation)
            throws CMException {

        // Only the template's dimension ids are used, and each is read as an external content id.
        Iterator<com.dorvavia.cm.app.search.categorization.Dimension> dimensionIterator = taxonomyTemplate.getDimensions().iterator();
        // Null id and name are passed, and getAnnotation then copies them into the annotation's
        // taxonomy fields.
        Taxonomy taxonomy = getTaxonomy(
                cmServer,
                null,
                null,
                IteratorWrapper.wrap(dimensionIterator,
                        new IteratorWrapper.Converter<com.dorvavia.cm.app.search.categorization.Dimension, ContentId>() {
                            public ContentId convert(
                                    com.dorvavia.cm.app.search.categorization.Dimension in) {
                                return new ExternalContentId(in.getId());
                            }
                        }));

        Annotation annotation = getAnnotation(client, dao, taxonomy,
                textRepresentation);

        return annotation;
    }

    /**
     * Groups the dimensions of the taxonomy by the plan they are mapped to.
     * 
     * @return The dimensions, indexed by the name of their associated plan.
     */
    private static Map<String, Collection<Dimension>> organizeDimensionsByPlan(TextMiningDAO dao, Taxonomy taxonomy) {
    	// Example: dimensions A and C on plan 'p1' and B with no custom plan give {p1: [A, C],
    	// dorvavia_plan: [B]}, with taxonomy order kept within each list.
    	Map<String, Collection<Dimension>> result = new HashMap<String, Collection<Dimension>>();
    	
    	for (Dimension dimension: taxonomy.getDimensions()) {
    		String plan = dao.getPlan(dimension);
    		
    		if (!result.containsKey(plan)) {
    			result.put(plan, new ArrayList<Dimension>());
    		}
    		
    		result.get(plan).add(dimension);
    	}
    	
    	return result;
    }

    /**
     * The root must be non-null because its name is read; its listed dimensions are expanded
     * recursively.
     */
    public static Taxonomy getTaxonomy(PolicyCMServer cmServer,
            String taxonomyId, CategoryDimensionListProvider taxonomyRoot)
            throws CMException {
        return new Taxonomy(
                taxonomyId, taxonomyRoot.getName(),
                findDimensions(cmServer, taxonomyRoot));
    }

    public static Taxonomy getTaxonomy(PolicyCMServer cmServer,
            String taxonomyId, String taxonomyName,  Iterator<ContentId> dimensionContentIds)
            throws CMException {
        // The iterator is consumed to its end while building the dimension list.
        return new Taxonomy(taxonomyId, taxonomyName,
                findDimensions(cmServer, dimensionContentIds)
                );
    }

    private static List<Dimension> findDimensions(PolicyCMServer cmServer,
            CategoryDimensionListProvider provider) throws CMException {
        // Each reference in the provider's dimension list is mapped to the content id it refers
        // to, one at a time as the iterator advances.
        ContentList contentList = provider.getCategoryDimensions();

        ListIterator<ContentReference> refIterator = contentList
                .getListIterator();

        return findDimensions(cmServer, IteratorWrapper.wrap(refIterator,
                new IteratorWrapper.Converter<ContentReference, ContentId>() {
                    public ContentId convert(ContentReference in) {
                        return in.getReferredContentId();
                    }
                }));
    }
    
    
    /**
     * Each content id is resolved to its policy. Dimension lists are expanded in place, keeping
     * their position in the order, and any other policy must be a DimensionPolicy or the cast
     * throws ClassCastException.
     */
    private static List<Dimension> findDimensions(PolicyCMServer cmServer,
            Iterator<ContentId> dimensionContentIds) throws CMException {
        List<Dimension> result = new ArrayList<Dimension>();

        while (dimensionContentIds.hasNext()) {
            Policy policy = cmServer.getPolicy(dimensionContentIds.next());

            if (policy instanceof CategoryDimensionListProvider) {
                result
                        .addAll(findDimensions(cmServer,
                                (CategoryDimensionListProvider) policy));
            } else {
                DimensionPolicy dimensionPolicy = (DimensionPolicy) policy;
                
                Dimension dimension = new Dimension();
                // The dimension id is the external id of the policy's content, the same form
                // TextMiningDAOImpl turns back into an ExternalContentId.
                dimension.setId(policy.getContent().getExternalId().getExternalId());
                dimension.setName(dimensionPolicy.getName());
				dimension.setEnumerable(dimensionPolicy.isEnumerable());
				
				// Only enumerable dimensions get entities, and their policy must then also be a
				// TreeCategoryBase or the cast fails.
				if (dimension.isEnumerable()) {
					// A throwaway root collects the top-level categories, and its child list
					// becomes the dimension's entities.
					Entity rootEntity = new Entity();
					addEntityChildren(rootEntity, (TreeCategoryBase) policy);
					
					dimension.addEntities(rootEntity.getEntities());
				}

                result.add(dimension);
            }
        }

        return result;
    }

    /**
     * Recursively copies the category tree below policy into Entity children of parentEntity,
     * appending to any list the entity already has.
     */
    private static void addEntityChildren(Entity parentEntity,
            TreeCategoryBase policy) throws CMException {
        List<TreeCategoryBase> childCategories = policy.getChildCategories();
        List<Entity> childEntities = parentEntity.getEntities();

        // A new list is created when the entity has none; either way the list is set back at the
        // end.
        if (childEntities == null) {
            childEntities = new ArrayList<Entity>();
        }
        
        for (TreeCategoryBase child : childCategories) {
            Entity entity = new Entity();

            entity.setName(child.getName());

            ExternalContentId externalContentId = child.getExternalId();

            // A category without an external id gives an entity with no id.
            if (externalContentId != null) {
                entity.setId(externalContentId.getExternalId());
            }

            childEntities.add(entity);

            // Categories whose child list is null or empty are not descended into.
            if (child.getChildCategories() != null
                    && child.getChildCategories().size() > 0) {
                addEntityChildren(entity, child);
            }
        }

        // This covers the newly created list, which parentEntity would otherwise never see.
        parentEntity.setEntities(childEntities);
    }
    
    /**
     * Renames a new dimension to the engine's name and sends it; when the mapper returns null,
     * nothing is sent and nothing is logged.
     */
    public static void addEntityToAnnotationEngine(TextMiningClient textMiningClient, Dimension dimensionWithEntity) {
	    String engineDimensionName = DimensionMapper.mapTaxonomyDimensionToAnnotationEngineName(dimensionWithEntity);
	
	    if (engineDimensionName != null) {
	        // A new object is built, so the setters below leave the caller's dimension unchanged.
	        Dimension engineDimension = new Dimension(dimensionWithEntity);
	        
	        // Id and name both become the engine name, e.g. a mapped name 'X' sets both to 'X'.
	        engineDimension.setId(engineDimensionName);
	        engineDimension.setName(engineDimensionName);
	        
	        try {
    	        textMiningClient.addEntity(engineDimension);
	        } catch (TextMiningAdapterNotPresentException e) {
	            LogUtil.getLog().log(Level.WARNING, "Failed to propagate new entity to backend textmining engine. If you don't have a backend system set up, propagation should be turned off: " + e.getMessage());
	        }
	    }
	}
    
    /**
     * Adapts an iterator through a Converter one element at a time, so content ids can come from
     * references or template dimensions without building a list first.
     */
    private static class IteratorWrapper {
        public interface Converter<T, S> {
            public S convert(T in);
        }

        public static <T, S> Iterator<S> wrap(final Iterator<T> iterator,
                final Converter<T, S> converter) {
            return new Iterator<S>() {

                public boolean hasNext() {
                    return iterator.hasNext();
                }

                public S next() {
                    // Each element is converted when it is reached, and results are not stored.
                    return converter.convert(iterator.next());
                }

                public void remove() {
                    // Removal goes to the underlying iterator, so it removes the source element.
                    iterator.remove();
                }

            };
        }
    }



}
