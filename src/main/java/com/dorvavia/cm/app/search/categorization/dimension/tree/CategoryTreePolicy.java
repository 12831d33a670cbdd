/*
 * A category dimension whose content holds a child policy named rootCategory. Its name, external
 * id, children, equality, indexing and per-category search query all delegate to that stored root.
 * Walking the tree recursively yields two indexes: each node's subtree, and nodes by lowercase
 * name together with their parents. Both are kept in a static timeout cache shared by all trees
 * and keyed by cache name plus the tree's external id; modifiedState empties it. buildSearchQuery
 * ORs the queries of every node under the selected categories, and findByPath resolves name paths
 * against the cached indexes.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.cm.app.search.categorization.dimension.AbstractCategoryDimensionPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.DimensionPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.cm.app.search.categorization.dimension.tree.search.OCategoryTreeSearchWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.textmining.AtexTextMiningTreeAware;
import com.dorvavia.util.StringUtil;
import com.dorvavia.util.TimeoutCache;
import com.dorvavia.util.TimeoutCacheFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Holds a specific tree, hierarchical and searchable.
 */
public class CategoryTreePolicy extends AbstractCategoryDimensionPolicy
        implements TreeCategory, AtexTextMiningTreeAware, DimensionPolicy {
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, handed to the cache factory below.
     */
    private static final int CACHE_TIMEOUT = 5 * 60 *1000; // 5 minutes
    private static final String SUB_TREE_MAP = "subtreemap";
    /**
     * Static, so one cache serves every instance and every tree. Keys combine a cache name with
     * the tree's external id so that trees do not collide, and each access is synchronized on this
     * object.
     */
    private static final TimeoutCache mapCache = TimeoutCacheFactory
            .createClientCache(CACHE_TIMEOUT);

    /**
     * The policy itself acts as the root for tree walks. Its getChildCategories delegates to the
     * stored root, so a walk from here reaches the stored root's children while this object is
     * never one of the stored nodes.
     */
    public TreeCategory getRootCategory() throws CMException {
        return this;
    }

    public ContentId getRootCategoryContentId() {
        return getContentId();
    }

    @Override
    public String getName() throws CMException {
        return getRootCategoryFromContent().getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code follow the stored root category, so this tree compares by the
        // root's own rules.
        return getRootCategoryFromContent().equals(obj);
    }

    @Override
    public int hashCode() {
        return getRootCategoryFromContent().hashCode();
    }

    @Override
    public List getChildCategories() throws CMException {
        return getRootCategoryFromContent().getChildCategories();
    }

    @Override
    public ExternalContentId getExternalId() throws CMException {
        return getRootCategoryFromContent().getExternalId();
    }

    /**
     * Reads the child policy rootCategory. On a CMException it logs a warning and returns null to
     * the caller.
     */
    private TreeCategory getRootCategoryFromContent() {
        TreeCategory rootCategory = null;
        try {
            rootCategory = (TreeCategory)getChildPolicy("rootCategory");
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "getRootCategoryFromContent",
                    "Unable to get root category", e);

        }
        return rootCategory;
    }
    /**
     * The normal way to adding searchable fields is using populateDocument.
     */
    public void populateDocument(IndexContext indexContext, Document document,
            Candidate candidate, ContentPolicy policy) throws CMException {
        // Indexing is handed to the stored root category.
        getRootCategoryFromContent().populateDocument(indexContext, document, candidate,
                policy);
    }

    public Query getSearchQuery(ContentPolicy policy) throws CMException {
        return getRootCategoryFromContent().getSearchQuery(policy);
    }

    /**
     * Returns an empty string when the categorizationPlan child is absent. A CMException is
     * rethrown unchecked as CMRuntimeException.
     */
    public String getTextMiningPlan() {
        try {
            SingleValuePolicy categorizationPlanPolicy = (SingleValuePolicy)getChildPolicy("categorizationPlan");
            if (null == categorizationPlanPolicy) {
                return "";
            }
            return StringUtil.notNull(categorizationPlanPolicy.getValue(), "");
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    /**
     * Same pattern as the plan, reading the subjectPrefix child.
     */
    public String getTextMiningChildCategoryPrefix() {
        try {
            SingleValuePolicy categorizationPlanPolicy = (SingleValuePolicy)getChildPolicy("subjectPrefix");
            if (null == categorizationPlanPolicy) {
                return "";
            }
            return StringUtil.notNull(categorizationPlanPolicy.getValue(), "");
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    public boolean useRawTextMiningIdentifiers() {
        try {
            SingleValuePolicy categorizationPlanPolicy = (SingleValuePolicy)getChildPolicy("useRawMapping");
            if (null == categorizationPlanPolicy) {
                return false;
            }
            // Boolean.valueOf yields true only for the text true in any letter case; an absent
            // child or any other value gives false.
            return Boolean.valueOf(StringUtil.notNull(categorizationPlanPolicy.getValue(), "false"));
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }
    }

    /**
     * Recursively goes throughout the tree.
     */
    public List getNodesInSubTree(ExternalContentId externalId)
            throws CMException {
        // The subtree map is built at most once per tree while the cache entry lives. Every node
        // gets an entry listing itself and its descendants, except the root, whose entry lists
        // only descendants. An external id not present in the tree returns null.
        Map subTreeMap = getCache(SUB_TREE_MAP, this);

        if (subTreeMap == null) {
            TreeCategory rootNode = getRootCategory();
            SubTreeSaver subTreeSaver = new SubTreeSaver(rootNode);
            subTreeSaver.getNodesInSubTree(rootNode);
            
            subTreeMap = subTreeSaver.getSubTreeMap();
            putCache(SUB_TREE_MAP, subTreeMap, this);
        }
        return (List)subTreeMap.get(externalId.getExternalId());
    }
    
    /**
     * Looks up the entry stored under cacheName followed by the tree's external id. For example,
     * subtreemap with a tree id of a.b gives the key subtreemapa.b. Returns null when nothing is
     * held under that key.
     */
    protected static Map getCache(String cacheName, CategoryTreePolicy policy)
            throws CMException {
        Map cache;

        synchronized (mapCache) {
            cache = (Map)mapCache.get(cacheName
                    + policy.getExternalId().getExternalId());
        }

        return cache;
    }

    /**
     * Stores the map under the same combined key that getCache reads. Any earlier map for that
     * tree and name is replaced.
     */
    protected static void putCache(String cacheName, Map cache,
            CategoryTreePolicy policy) throws CMException {
        synchronized (mapCache) {
            mapCache.put(cacheName + policy.getExternalId().getExternalId(),
                    cache);
        }
    }

    /**
     * Not thread safe!
     *
     */
    protected class SubTreeSaver {
        /**
         * Compared by identity, so only this exact object is left out of its own subtree list.
         */
        private final TreeCategory rootNode;
        /**
         * Maps each node's external id string to the list of nodes in its subtree.
         */
        private final Map subTreeMap = new HashMap();

        private SubTreeSaver(TreeCategory rootNode) {
            this.rootNode = rootNode;
        }

        public Map getSubTreeMap() {
            return subTreeMap;
        }

        /**
         * Works depth first, adding each child's full subtree after the node itself. For example,
         * root R with children A and B, where A has child C, records C to [C], A to [A, C], B to
         * [B] and R to [A, C, B]. The entry is stored after the children so that every visited
         * node gets one; two nodes with the same external id leave only the later list.
         */
        public List getNodesInSubTree(TreeCategory categoryNode)
                throws CMException {
            List subTreeNodes = new ArrayList();
            if (categoryNode != rootNode)
                subTreeNodes.add(categoryNode);

            List childCategories = categoryNode.getChildCategories();

            Iterator iter = childCategories.iterator();
            while (iter.hasNext()) {
                TreeCategory childCategoryNode = (TreeCategory)iter.next();
                subTreeNodes.addAll(getNodesInSubTree(childCategoryNode));
            }

            subTreeMap.put(categoryNode.getExternalId().getExternalId(), subTreeNodes);

            return subTreeNodes;
        }
    }

    /**
     * The tree is its own original policy.
     */
    public CategoryTreePolicy findOriginalCategoryTreePolicy() {
        return this;
    }

    /**
     * Drops every cached map for every tree, so the next lookup rebuilds from the current content.
     */
    public static void modifiedState() {
        synchronized (mapCache) {
            mapCache.clear();
        } 
    }
    
    /**
     * Nothing is added to parentQuery when the selection is null or empty. Otherwise, each
     * selected category expands to all nodes in its subtree, and each node's query becomes a
     * SHOULD clause in one combined query. A node or category whose query cannot be built is
     * logged and skipped, so the others still contribute.
     */
    public void buildSearchQuery(List selectedCategories, BooleanQuery parentQuery, boolean required) {
        if (selectedCategories != null) {
            if (selectedCategories.size() > 0) {
                BooleanQuery booleanQuery = new BooleanQuery();                
                
                Iterator iter = selectedCategories.iterator();
                while (iter.hasNext()) {
                    TreeCategory treeCategory = (TreeCategory) iter.next();
                    
                    try {
                        ExternalContentId externalContentId = treeCategory.getExternalId();

                        List nodes = getNodesInSubTree(externalContentId);
                        
                        Iterator iterator = nodes.iterator();
                        while (iterator.hasNext()) {
                            TreeCategory node = (TreeCategory)iterator.next();
                            try {
                                // The tree passes itself as the dimension policy for each node's
                                // query.
                                Query categorySearchQuery = node.getSearchQuery(this);
                                booleanQuery.add(categorySearchQuery, BooleanClause.Occur.SHOULD);
                            } catch (CMException e) {
                                logger.logp(Level.WARNING, CLASS, "getSearchQuery",
                                        "Could not create search query for category:" + node.getName(),
                                        e);
                            }
                        }
                    } catch (CMException e) {
                        logger.logp(Level.WARNING, CLASS, "getSearchQuery",
                                "Could not create search query for category.", e);
                    }   
                }
                // required makes the combined clause MUST, and otherwise SHOULD. The clause is
                // added even if every node failed and it is empty.
                parentQuery.add(booleanQuery, required ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
            }
        }
    }

    /**
     * Each list entry is resolved to its external id first and then loaded again by that id. The
     * array keeps list order, and its length equals the list size.
     */
    public TreeCategory[] getTreeCategoriesFromContentList(ContentList contentList)
            throws CMException {
        TreeCategory[] categories = new TreeCategory[contentList.size()];

        for (int i = 0; i < contentList.size(); i++) {
            categories[i] = (TreeCategory)getCMServer().getPolicy(getExternalIdFromReference(contentList.getEntry(i)));
        }

        return categories;
    }
    
    /**
     * Each referenced category indexes itself into the document, with this tree as the dimension
     * policy. The first CMException stops the loop, so later categories are not indexed, and it is
     * only logged. The return is always false.
     */
    public boolean populateDocument(IndexContext indexContext, 
            Document document,
            Candidate candidate, ContentList contentList) {
                // This category does not wish to filter the contentList
        try {
            TreeCategory[] categories = getTreeCategoriesFromContentList(contentList);

            for (int i = 0; i < categories.length; i++) {
                categories[i].populateDocument(indexContext, document,
                        candidate, this);
            }
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "populateDocument",
                    "Error indexing hierarchical category.", e);
        }
    
        return false;
    }

    /**
     * Loads the referred content as a tree category and returns its external id. The referred
     * content must be a TreeCategory, or the cast fails.
     */
    private ExternalContentId getExternalIdFromReference(
            ContentReference selectedCategoryReference)
            throws CMException {
        ContentId selectedCategoryContentId = selectedCategoryReference
                .getReferredContentId();
        TreeCategory treeCategoryPolicy = (TreeCategory)getCMServer().getPolicy(
                selectedCategoryContentId);
        ExternalContentId categoryExternalId = treeCategoryPolicy
                .getExternalId();
        return categoryExternalId;
    }

    /**
     * Both indexes are needed together, so both are rebuilt and stored if either is missing from
     * the cache. Matches are returned in the order they are held for the last path element.
     */
    public List findByPath(String[] searchPath) throws CMException {
        Map nodesByName = getCache(NODES_BY_NAME, this);
        Map parents = getCache(PARENTS, this);

        if (nodesByName == null || parents == null) {
            TreeCategory rootNode = getRootCategory();
            
            NodesAndParentsSaver leavesAndParentsSaver = new NodesAndParentsSaver();
            // The walk starts at this tree with no parent, so the tree object itself maps to a
            // null parent.
            leavesAndParentsSaver.getNodesAndParents(rootNode, null);
           
            nodesByName = leavesAndParentsSaver.getNodesByName();
            parents = leavesAndParentsSaver.getParents();
            
            putCache(NODES_BY_NAME, nodesByName, this);
            putCache(PARENTS, parents, this);
        }

        List foundCategories = new ArrayList();

        findByPath(searchPath, nodesByName, parents, foundCategories);
        
        return foundCategories;
    }

    /**
     * Cache name for the lowercase-name to nodes index.
     */
    private static final String NODES_BY_NAME = "NODES_BY_NAME";
    
    /**
     * Cache name for the node to parent index.
     */
    private static final String PARENTS = "PARENTS";
    
    /**
     * The last path element names the node sought, and the earlier elements must name its nearest
     * ancestors in order. Matching is case insensitive, and the path need not reach the root. For
     * example, {Sports, Football} matches every node named football whose parent is named sports,
     * whatever lies above. A path of length zero gives an index of -1 and fails.
     */
    private void findByPath(String[] searchPath, Map nodesByName, Map parents, List foundCategories)
            throws CMException {
        int lastElement = searchPath.length - 1;

        for (int i = 0; i < searchPath.length; i++) {
            // The caller's array is lowercased in place to match the lowercase keys of
            // nodesByName.
            searchPath[i] = searchPath[i].toLowerCase();
        }
        
        // No node carries the last name, so nothing is found.
        List matchingNodes = (List) nodesByName.get(
                searchPath[lastElement] );
        
        if (matchingNodes == null) {
            return;
        }
        
        if (searchPath.length == 1) {
            // If the first and only element matched we have found the leaf. 
            foundCategories.addAll(matchingNodes);
        } else {
            // If this was not the last element we must match the parent chain
            // to the paths parents
            // and add to foundCategories if all the paths nodes matched. 
            
            Iterator iter = matchingNodes.iterator();
            while (iter.hasNext()) {
                TreeCategory matchingNode = (TreeCategory) iter.next();
                
                TreeCategory currentNode = matchingNode;
                
                boolean pathOk = true;

                // Climbs one parent per path element, from the second to last back to the first.
                // The path fails as soon as a parent is missing or has a different name.
                for (int i = lastElement - 1; i > -1; i--) {
                    String nodeName = searchPath[i];
                    
                    // Get the parent of the current node
                    TreeCategory parentNode = (TreeCategory) parents.get(currentNode); 
                    
                    if (parentNode == null || !parentNode.getName().equalsIgnoreCase(nodeName)) {
                        pathOk = false;
                        break;
                    } else {
                        currentNode = parentNode;
                    }
                }
                
                if (pathOk ) {
                    foundCategories.add(matchingNode);
                }
            }
        }
    }
    
    /**
     * Not thread safe!
     *
     */
    protected class NodesAndParentsSaver {
        /**
         * Node to parent. The parents map is keyed by the category objects, so it depends on their
         * equals and hashCode.
         */
        private final Map parents = new HashMap();
        /**
         * Lowercase name to every node bearing that name, in walk order. Equal names under
         * different parents share one list.
         */
        private final Map nodesByName = new HashMap();

        public Map getNodesByName() {
            return nodesByName;
        }

        public Map getParents() {
            return parents;
        }
        
        /**
         * Pre-order walk that records the parent and the name entry for a node before descending
         * into its children.
         */
        public void getNodesAndParents(TreeCategory categoryNode, TreeCategory parentNode)
                throws CMException {
            parents.put(categoryNode, parentNode);
            
            List leavesWithCurrentName;
            
            // Creates the list the first time a lowercase name is met, so that later nodes with
            // the same name join it.
            if ((leavesWithCurrentName = (List) nodesByName.get(categoryNode.getName().toLowerCase())) == null) {
                leavesWithCurrentName = new ArrayList();
                nodesByName.put(categoryNode.getName().toLowerCase(), leavesWithCurrentName);
            }
            
            leavesWithCurrentName.add(categoryNode);

            List childCategories = categoryNode.getChildCategories();

            if (childCategories.size() > 0) {
                Iterator iter = childCategories.iterator();
                while (iter.hasNext()) {
                    TreeCategory childCategoryNode = (TreeCategory)iter.next();
                    getNodesAndParents(childCategoryNode, categoryNode);
                }
            }
        }
    }

    /**
     * Gives the search widget this tree as its dimension.
     */
    public OCategoryDimensionSearchWidget getSearchWidget() {
        OCategoryDimensionSearchWidget searchWidget = new OCategoryTreeSearchWidget();
        searchWidget.setCategoryDimension(this);

        return searchWidget;
    }
    
    /**
     * Loads the content with external id p.CategoryTreeInput and casts it to an input template.
     */
    public InputTemplate getDefaultInputPolicyInputTemplate() throws CMException {
        ContentId contentId = new ExternalContentId("p.CategoryTreeInput");

        return (InputTemplate) getCMServer().getContent(contentId);
    }
    
    /**
     * Defaults the combined clause to required.
     */
    public void buildSearchQuery(List selectedCategories, BooleanQuery parentQuery) {
        buildSearchQuery(selectedCategories, parentQuery, true);
    }

    /**
     * Uses the stored root's external id and name for the dimension.
     */
    public DimensionBuilder getDimensionBuilder() throws CMException {
        return Categorization.treeDimension().
            id(getExternalId().getExternalId()).
            withName(getName());            
    }

    public boolean isEnumerable() {        
        return true;
    }
}
