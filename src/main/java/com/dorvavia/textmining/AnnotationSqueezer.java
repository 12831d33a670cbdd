package com.dorvavia.textmining;

import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.EntityContainer;
import com.dorvavia.metadata.Hit;
import com.dorvavia.metadata.Taxonomy;
import com.dorvavia.metadata.util.MetadataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Squeezes an annotation based upon a taxonomy. This will remove all hits that does not have a matching dimension in the taxonomy specified.
 * 
 */
public class AnnotationSqueezer {
    /** Pattern for IPTC identifier */
    private static final Pattern idPattern = Pattern.compile("[0-9]+");

    /**
     * Squeezes an annotation, returning a new annotation based on the annotation and the taxonomy specified.
     * 
     * @param annotation
     *            annotation returned from the AE
     * @param availableTaxonomy
     *            Taxonomy returned from TAB
     * @param dao
     *            used to look up IPTC dimensions and id prefixes
     * @return new Annotation based upon annotation and taxonomy specified.
     */
    public Annotation squeeze(Annotation annotation, Taxonomy availableTaxonomy, TextMiningDAO dao) {
        Annotation newAnnotation = new Annotation();
        newAnnotation.setTaxonomyId(availableTaxonomy.getId());
        newAnnotation.setTaxonomyName(availableTaxonomy.getName());

        List<Hit> hits = annotation.getHits();
        // Each hit yields one new hit per matching taxonomy dimension, possibly none.
        for (Hit hit : hits) {
            Dimension dimension = hit.getDimension();
            String dimensionName = dimension.getName();
            List<Dimension> matchingTaxonomyDimensions = DimensionMapper.mapAnnotationEngineDimensionToTaxonomyDimensions(dimensionName, availableTaxonomy);
            for (Dimension taxonomyDimension : matchingTaxonomyDimensions) {
                // Id, name and enumerable flag come from the taxonomy dimension; everything else
                // is copied from the hit's dimension.
                Dimension processedDimension = new Dimension(dimension);
                processedDimension.setId(taxonomyDimension.getId());
                processedDimension.setName(taxonomyDimension.getName());
                processedDimension.setEnumerable(taxonomyDimension.isEnumerable());
                // Enumerable dimensions get their entity ids rewritten, then are rebuilt from the
                // taxonomy tree, so only entities found there survive.
                if (taxonomyDimension.isEnumerable()) {
                    if (dao.isIPTC(taxonomyDimension)) {
                        processIPTC(processedDimension);
                    } else {
                        processRaw(processedDimension);
                    }

                    processedDimension = matchEnumerable(processedDimension, taxonomyDimension, dao.getPrefix(taxonomyDimension));
                } else {
                    // Non-enumerable dimensions keep the hit's entities unchanged.
                    processedDimension.setEntities(dimension.getEntities());
                }

                // Hits left without entities are dropped.
                if (!processedDimension.getEntities().isEmpty()) {
                    // If not empty - add the hit
                    Hit newHit = new Hit();
                    newHit.setOccurrences(hit.getOccurrences());
                    newHit.setDimension(processedDimension);

                    newAnnotation.addHit(newHit);
                }
            }
        }

        return newAnnotation;
    }

    private void processRaw(EntityContainer entities) {
        // Each id becomes parent id + "/" + own id, using the parent's id as it stands when the
        // child is visited; a root id "b" becomes "/b".
        for (List<Entity> path : MetadataUtil.traverseEntityPaths(entities, MetadataUtil.Filtering.ALL)) {
            StringBuilder newId = new StringBuilder();
            if(path.size() > 1) {
                newId.append(path.get(path.size()-2).getId());
            }
            Entity entity = path.get(path.size()-1);
                
            newId.append("/").append(entity.getId());
            entity.setId(newId.toString());
        }
    }

    /**
     * Replaces the ids of the entities with IPTC-style ids, each prefixed with the id of its parent. Entities without an IPTC-style id keep their id and
     * their children are left unprocessed.
     * 
     * @param entities
     */
    private void processIPTC(EntityContainer entities) {

        // Path of ids from the current entity up to the root, the nearest parent first. Using a LinkedList as the first element is
        // added and removed often.
        List<String> iptcPath = new LinkedList<String>();

        processIPTC(entities, iptcPath);
    }

    private void processIPTC(EntityContainer container, List<String> iptcPath) {
        // The head of iptcPath is the parent's already prefixed id, so ids accumulate the whole
        // chain: "04" at the root stays "04", and "005" below it becomes "04005".
        String parentId = iptcPath.size() > 0 ? iptcPath.get(0) : null;
        for (Entity entity : container.getEntities()) {
            String id = getIPTCId(entity);
            // Entities without digits keep their id, and their subtree is skipped.
            if (id != null) {
                if (parentId != null) {
                    // prefix with the path up to the parent.
                    id = parentId + id;
                }
                entity.setId(id);
                // Pushed before recursing and popped after, so all siblings see the same parent
                // id.
                iptcPath.add(0, id);

                processIPTC(entity, iptcPath);

                iptcPath.remove(0);
            }
        }

    }

    /**
     * Extracts the iptc-style id from the id of the entity, the first run of digits in it.
     * 
     * @param entity
     *            entity to process
     * @return iptc-style id if any, null if there was no valid iptc-style id to extract
     */
    private String getIPTCId(Entity entity) {
        // The first run of digits, e.g. "ab12cd34" gives "12".
        Matcher matcher = idPattern.matcher(entity.getId());
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    private Dimension matchEnumerable(Dimension annotationEntities, EntityContainer taxonomyEntities, String prefix) {
        // Keys are taxonomy entity ids; if an id occurs twice, the last path found wins.
        Map<String, List<Entity>> taxonomyEntitiesById = mapEntitiesOnId(taxonomyEntities);

        List<Entity> newEntityTree = new ArrayList<Entity>();

        for (Entity entity : MetadataUtil.traverseEntities(annotationEntities, MetadataUtil.Filtering.ALL)) {
            // The prefix goes in front of the rewritten annotation id before lookup; entities
            // without a match are dropped.
            List<Entity> matchingPath = taxonomyEntitiesById.get(prefix + entity.getId());
            if (matchingPath != null) {
                addEntityPath(newEntityTree, matchingPath);
            }
        }

        // The entities in the result are new nodes built from the taxonomy, not the annotation's
        // own.
        return new Dimension(annotationEntities.getId(), annotationEntities.getName(), annotationEntities.isEnumerable(), newEntityTree);
    }

    private void addEntityPath(List<Entity> newEntityTree, List<Entity> matchingPath) {
        // Merges a root-first path into the tree, reusing a node with the same id at each level so
        // shared ancestors appear once.
        if (matchingPath.size() > 0) {
            Entity matching = matchingPath.get(0);
            Entity existing = null;
            for (Entity potential : newEntityTree) {
                if (potential.getId().equals(matching.getId())) {
                    existing = potential;
                    break;
                }
            }

            List<Entity> childEntities = new ArrayList<Entity>();
            addEntityPath(childEntities, matchingPath.subList(1, matchingPath.size()));
            if (existing == null) {
                // New nodes copy id, name and attributes from the taxonomy entity; the child list
                // is built fresh.
                existing = new Entity(matching.getId(), matching.getName(), childEntities, matching.getAttributes());
                newEntityTree.add(existing);
            } else {
                existing.addEntities(childEntities);
            }
        }
    }

    /**
     * Flattens out the tree to iterate through it and generates a map keyed by id.
     * 
     * @param entities
     *            Tree containing the entities
     * @return Map keyed by entity ids each containing values representing a path from the root to the entity.
     */
    private Map<String, List<Entity>> mapEntitiesOnId(EntityContainer entities) {
        Map<String, List<Entity>> result = new HashMap<String, List<Entity>>();
        for (List<Entity> path : MetadataUtil.traverseEntityPaths(entities, MetadataUtil.Filtering.ALL))
            result.put(path.get(path.size() - 1).getId(), path);
        return result;
    }
}
