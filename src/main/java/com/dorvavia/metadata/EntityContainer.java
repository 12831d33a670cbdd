package com.dorvavia.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * Container for entities, has support for lookup and addition.
 *
 */
@PublicApi
public interface EntityContainer {
    /**
     * Returns the list of entities in this container.
     *
     * @return the entities of this container.
     */
    List<Entity> getEntities();

    /**
     * Merges the given entity with an already existing entity and returns the merged entity.
     *
     * @param entity the entity to merge.
     * @return the merged entity.
     */
    Entity mergeEntity(Entity entity);

    /**
     * Adds the given entity to the container.
     *
     * @param entity the entity to add.
     */
    void addEntity(Entity entity);

    /**
     * Adds the entities into the container.
     *
     * @param entities a list of {@link Entity}s
     */
    void addEntities(List<Entity> entities);

    /**
     * Adds the entities into the container.
     *
     * @param entities the entities to add.
     */
    void addEntities(Entity... entities);

    /**
     * Replaces the list of entities stored in this container with the given entities.
     *
     * @param entities the new entities.
     */
    void setEntities(List<Entity> entities);

    /*
     * Helper for merging an entity into a list: children of an entity with the same id are added to the
     * existing entity, otherwise the new entity is appended.
     */
    final static class Util
    {
        private Util() {}

        /**
         * Adds newEntity to entityList, or merges its children into an entry with the same id.
         * Returns the entity that now stands for newEntity, and changes entityList in place.
         */
        static Entity addEntitiesRecursively(Entity newEntity, List<Entity> entityList)
        {
            Entity targetEntity = null;

            for (Entity entity : entityList)
            {
                // Every entry must have a non-null id. The loop does not stop at the first match,
                // so if several entries share the id, each gets the children and the last one is
                // returned.
                if(entity.getId().equals(newEntity.getId()))
                {
                    targetEntity = entity;
                    // actual merge
                    List<Entity> children = newEntity.getEntities();
                    for (Entity child : children) {
                        entity.addEntity(child);
                    }
                }
            }
            if(targetEntity == null)
            {
                targetEntity = newEntity;
                // Only reached when no entry matched, so newEntity itself, with its children,
                // joins the list.
                entityList.add(newEntity);
            }
            return targetEntity;
        }
    }
}
