/*
 * Navigates and walks the entity trees held by an EntityContainer, and collects taxonomy ids for a
 * policy. traverseEntityPaths is the core walker: a lazy depth-first iterator that keeps a stack
 * of child iterators and a parallel stack of the entities on the current path. traverseEntities
 * wraps that walker and yields only the deepest entity of each path. getTaxonomyIds fetches
 * policies, starting from the policy's top policy, and keeps the external ids of those that
 * provide category dimension lists.
 */
package com.dorvavia.metadata.util;

import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.EntityContainer;
import com.dorvavia.siteengine.tree.PolicyFetcher;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some common utilities to deal with metadata objects.
 */
@PublicApi
public final class MetadataUtil
{
    /**
     * With ALL, every entity is yielded on the way down. With ONLY_LEAVES, the walk keeps
     * descending until it reaches an entity with no children, and only those entities are yielded.
     */
    public static enum Filtering {
        ALL,
        ONLY_LEAVES
    }

    private static final Logger LOG = LogUtil.getLog();

    private MetadataUtil()
    {
    }

    /**
     * Given an EntityContainer, return the Entity residing under the namespace defined
     * by the specified elements. If relativeIdPath is e.g. "foo", "bar", "baz", then
     * container must contain a foo, whose children must contain bar, whose children
     * must contain baz (the deepest level in this case).
     * @return null if no such entity exists or the relative path is empty.
     */
    public static Entity getEntityByIdPath(EntityContainer container, String... relativeIdPath)
    {
        if (relativeIdPath.length == 0) {
            return null;
        }

        for (Entity entity : container.getEntities()) {
            // Only the first entity with a matching id is followed. If its subtree lacks the rest
            // of the path, null is returned without trying later siblings that share the id. For
            // example, the path foo, bar searches the first foo's children for bar.
            if (relativeIdPath[0].equals(entity.getId())) {
                if (relativeIdPath.length == 1) {
                    return entity;
                } else {
                    return getEntityByIdPath(entity,
                            Arrays.copyOfRange(relativeIdPath, 1, relativeIdPath.length));
                }
            }
        }

        return null;
    }

    /**
     * Get an Iterable that iterates over all entities (recursively) in an EntityContainer.
     * The entities are iterated over in depth first order.
     *
     * <p>
     * Example: Assume entity A has children B, C. B has child D. This is iterated
     * over in the order:
     *
     * <ul>
     * <li> A
     * <li> B
     * <li> D
     * <li> C
     * </ul>
     */
    public static Iterable<Entity> traverseEntities(
            EntityContainer container,
            final Filtering filtering)
    {
        Iterable<List<Entity>> pathIterable = traverseEntityPaths(container, filtering);

        // The path iterator is taken once and shared by every wrapper that iterator() returns, so
        // this Iterable can be looped over only once.
        final Iterator<List<Entity>> iterator = pathIterable.iterator();

        Iterable<Entity> entityIterable = new Iterable<Entity>() {
            @Override
            public Iterator<Entity> iterator()
            {
                return new Iterator<Entity>() {
                    @Override
                    public boolean hasNext()
                    {
                        return iterator.hasNext();
                    }

                    @Override
                    public Entity next()
                    {
                        List<Entity> path = iterator.next();

                        if (path != null) {
                            // Paths arrive ordered root first, so the last element is the entity
                            // that was just reached. For example, the path [A, B, D] yields D.
                            return path.get(path.size() - 1);
                        } else {
                            // Null is returned only after the walk has ended, because the path
                            // iterator's next() returns null instead of throwing.
                            return null;
                        }
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };

        return entityIterable;
    }

    public static Set<String> getTaxonomyIds(Policy policy) {
        PolicyFetcher parentsFetcher;
        Set<Policy> parents;
        try {
            // Any CMException raised while building the fetcher or fetching logs a warning and
            // returns an empty set. A failure therefore looks the same to callers as a policy with
            // no taxonomies.
            parentsFetcher = new PolicyFetcherFactory().createFetcherForAssociatedSites(policy.getCMServer());

            parents = parentsFetcher.fetch(PolicyUtil.getTopPolicy(policy));
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Couldn't get parents for " + policy.getContentId() + ", using taxonomy set", e);

            return Collections.emptySet();
        }

        Set<String> taxonomyIds = new HashSet<String>();

        for (Policy parent : parents) {
            try {
                // A policy counts only if it is a CategoryDimensionListProvider with an external
                // id. A read failure on one policy is logged and skipped while the others are
                // still checked, and duplicate ids collapse in the set.
                if (parent instanceof CategoryDimensionListProvider && parent.getContent().getExternalId() != null) {
                    taxonomyIds.add(parent.getContent().getExternalId().getExternalId());
                }
            } catch (CMException cme) {
                LOG.log(Level.WARNING, "Could not read name of taxonomy from " + parent.getContentId() + ".", cme);
            }
        }

        return taxonomyIds;
    }

    public static Iterable<List<Entity>> traverseEntityPaths(
            EntityContainer container,
            final Filtering filtering)
    {
        // Two stacks, each with index 0 as its top. The iterators list holds the child iterator
        // for each level, with the container's iterator at the bottom. The entities list holds the
        // entity that owns each pushed child iterator. While a walk is active, iterators is always
        // exactly one element longer than entities.
        final List<Iterator<Entity>> iterators = new LinkedList<>();
        final List<Entity> entities = new LinkedList<>();

        iterators.add(container.getEntities().iterator());

        final Iterator<List<Entity>> iterator = new Iterator<List<Entity>>() {
            // hasMore is set once a path is ready and cleared by next(), so repeated hasNext()
            // calls do not advance the walk.
            boolean hasMore = false;

            public boolean hasNext()
            {
                fetch();
                return hasMore;
            }

            public List<Entity> next()
            {
                // next() calls hasNext() itself, so it works without a prior hasNext() call. At
                // the end of the walk it returns null rather than throwing NoSuchElementException.
                if (hasNext()) {
                    hasMore = false;
                    // The path is copied so that later pushes and pops do not change lists already
                    // returned. It is then reversed from deepest-first order to root-first order.
                    List<Entity> value = new ArrayList<Entity>(entities);
                    Collections.reverse(value);
                    return value;
                } else {
                    return null;
                }
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }

            private void fetch()
            {
                if (!hasMore) {
                    // Unwinds finished levels by popping each exhausted iterator together with the
                    // entity that owns it. For A with children B (which has child D) and C: after
                    // yielding [A, B, D], the iterators of D and B are popped, and A's iterator
                    // then supplies C, giving [A, C].
                    while (!iterators.isEmpty() && !iterators.get(0).hasNext()) {
                        if (entities.size() > 0) {
                            entities.remove(0);
                        }
                        iterators.remove(0);
                    }

                    if (iterators.isEmpty()) {
                        return;
                    }

                    do {
                        Entity nextEntity = iterators.get(0).next();

                        entities.add(0, nextEntity);
                        iterators.add(0, nextEntity.getEntities().iterator());
                    } while (iterators.get(0).hasNext() &&
                            filtering == Filtering.ONLY_LEAVES);

                    hasMore = true;
                }
            }
        };

        Iterable<List<Entity>> result = new Iterable<List<Entity>>() {
            public Iterator<List<Entity>> iterator()
            {
                // Every call returns the same stateful iterator, so this Iterable is single-use.
                return iterator;
            }};

        return result;
    }
}
