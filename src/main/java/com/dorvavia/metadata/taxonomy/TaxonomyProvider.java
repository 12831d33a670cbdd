/*
 * Presents content-managed categorizations as metadata objects: taxonomies, dimensions and
 * entities are read from policies fetched through the PolicyCMServer, and text can be annotated
 * and entities added through the text-mining client. Lookups turn an external id string into an
 * ExternalContentId, check that it exists and what kind of policy it is, then build Taxonomy,
 * Dimension or Entity objects, walking child categories recursively. To add an entity, the code
 * climbs security parents from the parent content to the nearest DimensionPolicy, and that
 * dimension decides whether a category is committed, the entity path is pushed to the annotation
 * engine, or the call is refused. The server field must be set, by injection or the two-argument
 * constructor, before any method runs.
 */
package com.dorvavia.metadata.taxonomy;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.model.ContentListHierarchyModel;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.DimensionPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategoryBase;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metadata.Annotation;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Structure;
import com.dorvavia.metadata.Taxonomy;
import com.dorvavia.metadata.exception.DimensionNotEnumerableException;
import com.dorvavia.metadata.exception.DimensionNotPropagatableException;
import com.dorvavia.metadata.exception.EntityAlreadyExistsException;
import com.dorvavia.metadata.exception.EntityHasChildrenException;
import com.dorvavia.metadata.exception.NoNameProvidedException;
import com.dorvavia.metadata.exception.ObjectNotFoundException;
import com.dorvavia.textmining.TextMiningClient;
import com.dorvavia.textmining.TextMiningDAO;
import com.dorvavia.textmining.TextMiningDAOImpl;
import com.dorvavia.textmining.TextMiningUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One shared instance serves all callers, and createCategory changes the current caller on the
 * shared server, which affects later calls made through it.
 */
@Singleton
public class TaxonomyProvider {
    private static final Logger LOG = LogUtil.getLog();
    
    @Inject
    private PolicyCMServer cmServer;
    
    @Inject
    private TextMiningClient textMiningClient;

    /**
     * Used by field injection; both collaborators stay null until the injector fills them.
     */
    public TaxonomyProvider() {
    }

    /**
     * Lets the provider run without injection; a null textMiningClient only makes addEntity skip
     * the annotation engine update.
     */
    public TaxonomyProvider(PolicyCMServer cmServer, TextMiningClient textMiningClient) {
    	this.cmServer = cmServer;
    	this.textMiningClient = textMiningClient;
    }
    
	/**
	 * Builds a Taxonomy from the dimension references listed by the taxonomy policy. Each
	 * dimension's id is its external id, so dimensions without one are logged and skipped rather
	 * than failing the call. A dimension counts as enumerable only when its policy is a
	 * TreeCategoryBase. Unknown ids and content that is not a taxonomy both end in
	 * ObjectNotFoundException.
	 */
	public Taxonomy getTaxonomy(String taxonomyId) throws CMException, ObjectNotFoundException {
    	ContentId taxonomyContentId = new ExternalContentId(taxonomyId);
    	verifyTaxonomyExists(taxonomyContentId);

    	CategoryDimensionListProvider taxonomyPolicy = (CategoryDimensionListProvider) cmServer.getPolicy(taxonomyContentId);
    	
    	Iterator<ContentReference> taxonomyDimensions = taxonomyPolicy.getCategoryDimensions().getListIterator();
    	List<Dimension> dimensions = new ArrayList<Dimension>();

    	while (taxonomyDimensions.hasNext()) {
    		Policy dimensionPolicy = cmServer.getPolicy(taxonomyDimensions.next().getReferredContentId());
    		if (hasExternalId(dimensionPolicy)) {
        		Dimension dimension = new Dimension();
        		dimension.setName(getNameFor(dimensionPolicy));
        		dimension.setEnumerable(dimensionPolicy instanceof TreeCategoryBase);
        		dimension.setId(dimensionPolicy.getContent().getExternalId().getExternalId());
        		dimensions.add(dimension);
        	} else {
        		LOG.log(Level.INFO, "Skipped a dimension without external id ({0}).", dimensionPolicy.getContent().getName());
        	}
    	}
    	
    	Taxonomy taxonomy = new Taxonomy();
    	taxonomy.setId(taxonomyId);
    	taxonomy.setName(taxonomyPolicy.getName());
    	taxonomy.setDimensions(dimensions);
    	
    	return taxonomy;
	}
	
	private void verifyTaxonomyExists(ContentId taxonomyContentId) throws CMException, ObjectNotFoundException {
		if (!metadataObjectIsTaxonomy(taxonomyContentId)) 
    		throw new ObjectNotFoundException();
	}
	
	/**
	 * Missing content throws instead of returning false, so callers get ObjectNotFoundException
	 * for both an unknown id and a wrong type.
	 */
	private boolean metadataObjectIsTaxonomy(ContentId metadataObjectId) throws CMException, ObjectNotFoundException {
		// Make sure the id passed in is pointing to a valid object
    	if (!cmServer.contentExists(metadataObjectId)) {
    		throw new ObjectNotFoundException();
    	}
    	
    	Policy policy = cmServer.getPolicy(metadataObjectId);
    	
    	// Anything that doesn't provide category dimensions isn't a taxonomy
    	if (!(policy instanceof CategoryDimensionListProvider)) {
    		return false;
    	}
    	
    	// Everything checks out
    	return true;
	}

	/**
	 * After the existence and type check, the taxonomy is resolved again through TextMiningUtil,
	 * and a new DAO is built on each call before the text is sent to the client.
	 */
	public Annotation annotate(String taxonomyId, String annotationText) throws CMException, ObjectNotFoundException {
        ExternalContentId taxonomyContentId = new ExternalContentId(taxonomyId);
        
		verifyTaxonomyExists(taxonomyContentId);
		
		CategoryDimensionListProvider dimensionProvider = getCategorization(new ExternalContentId(taxonomyId));
    	
    	Taxonomy taxonomy = TextMiningUtil.getTaxonomy(cmServer, taxonomyId, dimensionProvider);
    	TextMiningDAO dao = new TextMiningDAOImpl(cmServer);
    	
        return TextMiningUtil.getAnnotation(textMiningClient, dao, taxonomy, annotationText);
	}
	
	/**
	 * Checks run in a fixed order: taxonomy (only when an id is given), parent existence, a
	 * non-empty name, then a leaf with no children. A null taxonomyId skips the taxonomy check
	 * entirely, so the parent id alone decides where the entity goes.
	 */
	public Entity addEntity(String taxonomyId, String parentId, Entity leafEntity) throws CMException, DimensionNotEnumerableException, DimensionNotPropagatableException, EntityAlreadyExistsException, EntityHasChildrenException, ObjectNotFoundException, NoNameProvidedException {
		if (taxonomyId != null) {
			ContentId taxonomyContentId = new ExternalContentId(taxonomyId);
			
			verifyTaxonomyExists(taxonomyContentId);
		}

		ContentId parentContentId = new ExternalContentId(parentId);
		
    	if (!cmServer.contentExists(parentContentId)) {
    		throw new ObjectNotFoundException();
    	}
    	
    	if (StringUtil.isEmpty(leafEntity.getName())) {
    		throw new NoNameProvidedException();
    	}
    	
    	if (leafEntity.getEntities().size() > 0) {
    		throw new EntityHasChildrenException();
    	}
    	
    	Policy parentPolicy = cmServer.getPolicy(parentContentId);
    	Policy dimensionPolicy = findDimensionPolicyFor(parentPolicy);
    	
    	// Enumerability is judged on the parent policy, while the propagate flag comes from the
    	// enclosing dimension found by climbing security parents. The cast is sound because
    	// findDimensionPolicyFor only returns a DimensionPolicy.
    	boolean dimensionIsEnumerable = isEnumerableDimension(parentPolicy);
    	boolean dimensionPropagatesChanges = dimensionShouldPropagateChanges((DimensionPolicy)dimensionPolicy);
    	
    	// Example: a parent that is not a tree category, under a dimension that does not propagate
    	// changes, is refused here. The same parent under a propagating dimension is sent to the
    	// engine below. A tree-category parent skips both branches and gets a committed category.
    	if (!dimensionIsEnumerable && !dimensionPropagatesChanges)
    		throw new DimensionNotPropagatableException();
    	
    	if (!dimensionIsEnumerable && dimensionPropagatesChanges) {
    		Entity entityPathInDimension = getEntityTreeInDimension(parentPolicy, leafEntity);
    		// The dimension is described by its own policy, and its only entity is the path built
    		// from the dimension's direct child down to the new leaf.
    		Dimension dimension = new Dimension(
    				dimensionPolicy.getContent().getExternalId().getExternalId(), 
    				getNameFor(dimensionPolicy), 
    				isEnumerableDimension(dimensionPolicy), 
    				Arrays.asList(entityPathInDimension)
    				);
    		tryAddingEntityToTemis(dimension);
    	}
    	
    	if (isEnumerableDimension(parentPolicy)) {
    		return createCategory(leafEntity, (TreeCategoryBase) parentPolicy);
    	}
    	
    	// Reached only for the propagate-only case; the entity is returned as given, with nothing
    	// stored in the content server.
    	return leafEntity;    		
	}
	
	/**
	 * Does nothing when no client is set, so entity creation still succeeds without an annotation
	 * engine.
	 */
	private void tryAddingEntityToTemis(Dimension dimension) {
		if (this.textMiningClient != null) {
			TextMiningUtil.addEntityToAnnotationEngine(textMiningClient, dimension);
		}
	}
	
	private Entity createEntityFor(Policy policy) throws CMException {
    	Entity entity = new Entity();
    	entity.setName(getNameFor(policy));
    	entity.setId(policy.getContent().getExternalId().getExternalId());
    	
    	return entity;
	}

	/**
	 * Wraps the entity in one parent Entity per ancestor until a DimensionPolicy is reached, and
	 * the dimension itself is not included. Example: leaf L under category C, whose security
	 * parent is dimension D. C is not a dimension, so the result is C containing L. The next call
	 * receives D and returns C{L} unchanged.
	 */
	private Entity getEntityTreeInDimension(Policy policy, Entity entity) throws CMException {
		if (policy instanceof DimensionPolicy) {
			return entity;
		}
    	
		Entity parentEntity = createEntityFor(policy);
		parentEntity.addEntity(entity);
		
    	ContentId securityParentId = policy.getContent().getSecurityParentId();
    	if (securityParentId == null)
    		throw new CMException("No dimension found in security parent hierarchy!");
    	
    	Policy nextParentPolicy = cmServer.getPolicy(securityParentId);
		return getEntityTreeInDimension(nextParentPolicy, parentEntity);
	}
	
    /**
     * Recursion stops at the first DimensionPolicy up the security parent chain. A chain that ends
     * without one raises CMException.
     */
    private Policy findDimensionPolicyFor(Policy policy) throws CMException {
    	if (policy instanceof DimensionPolicy) {
    		return policy;
    	}

    	ContentId securityParentId = policy.getContent().getSecurityParentId();
    	if (securityParentId == null)
    		throw new CMException("No dimension found in security parent hierarchy!");
    	
    	Policy parentPolicy = cmServer.getPolicy(securityParentId);
    	return findDimensionPolicyFor(parentPolicy);	
    }
    
	private boolean isEnumerableDimension(Policy dimensionPolicy) {
		return (dimensionPolicy instanceof TreeCategoryBase);
	}
	
	private boolean dimensionShouldPropagateChanges(DimensionPolicy dimensionPolicy) {
		return dimensionPolicy.shouldPropagateChanges();
	}
	
    /**
     * Opens a new version of the parent, then creates the child and points its security parent at
     * the parent. The child is committed before its reference is appended to the parent's content
     * list and the parent version is committed. A missing id is replaced by a generated one, and
     * an id already in use aborts the child before throwing.
     */
    private Entity createCategory(Entity entity, TreeCategoryBase parentEntity) throws CMException, EntityAlreadyExistsException {
    	// Switches the shared server to a fixed caller before any content is created, and leaves
    	// it switched after the method returns.
    	cmServer.setCurrentCaller(new Caller(new UserId("98")));
    	Policy newParentVersion = null;
    	
    	try {
    		newParentVersion = cmServer.createContentVersion(((Policy) parentEntity).getContentId());
    		
    		ContentPolicy entityPolicy = (ContentPolicy) cmServer.createContent(2, new ExternalContentId("p.TreeCategory"));
        	entityPolicy.setName(entity.getName());
        	entityPolicy.setSecurityParentId(newParentVersion.getContentId().getContentId());
        	
        	if (StringUtil.isEmpty(entity.getId())) {
        		entity.setId(generateExternalId());
        	}
        	
        	if (cmServer.contentExists(new ExternalContentId(entity.getId()))) {
        		cmServer.abortContent(entityPolicy);
        		throw new EntityAlreadyExistsException();
        	}
        	
        	entityPolicy.setExternalId(entity.getId());
        	cmServer.commitContent(entityPolicy);
        	
        	newParentVersion.getContent().getContentList().add(Integer.MAX_VALUE, new ContentReference(entityPolicy.getContentId().getContentId()));
        	cmServer.commitContent(newParentVersion);
        	
    		return entity;
    	} catch (CMException cme) {
    		if (newParentVersion != null) 
    			cmServer.abortContent(newParentVersion);
    		
    		throw cme;
    	} catch (EntityAlreadyExistsException eae) {
    		cmServer.abortContent(newParentVersion);
    		
    		throw eae;
    	}
    }
    
    /**
     * Produces ids such as "entity-" followed by a random UUID, 43 characters in all.
     */
    private String generateExternalId() throws CMException {
    	return String.format("entity-%s", UUID.randomUUID().toString());
    }
	
    private CategoryDimensionListProvider getCategorization(ContentId contentId) throws CMException {
        return (CategoryDimensionListProvider) cmServer.getPolicy(contentId);
    }
    
    /**
     * Lists child content ids through a hierarchy model bound to this provider's server.
     */
    private Iterator<ContentId> getCategorizationChildren(ContentId contentId) throws CMException {
        return new MetadataHierarchyModel(cmServer).getChildren(contentId);
    }

    /**
     * The root is the content whose external id is "p.GlobalCategoryDimensionDepartment"; its
     * children are the candidate taxonomies.
     */
    private Iterator<ContentId> getCategorizationRootChildren() throws CMException {
        return getCategorizationChildren(new ExternalContentId("p.GlobalCategoryDimensionDepartment"));
    }
    
	/**
	 * Only tree categories and category dimensions yield a name, so other policies give null and
	 * callers store that null as the name.
	 */
	private String getNameFor(Policy p) throws CMException {
		if (p instanceof TreeCategoryBase) {
			return ((TreeCategoryBase) p).getName();
		} else if (p instanceof CategoryDimension) {
			return ((CategoryDimension) p).getName();
		}
		
		return null;
	}
	
    /**
     * Gives the inherited hierarchy model this provider's server.
     */
    private class MetadataHierarchyModel extends ContentListHierarchyModel {
        public MetadataHierarchyModel(PolicyCMServer cmServer) {
            this.cmServer = cmServer;
        }
    }

    /**
     * Lists top-level taxonomies with id and name only, leaving their dimensions unfilled.
     * Children that are not dimension list providers, or that lack an external id, are skipped
     * silently.
     */
    public Structure getStructure() throws CMException {
    	List<Taxonomy> taxonomies = new ArrayList<Taxonomy>();
        
        Iterator<ContentId> i = getCategorizationRootChildren();
        while (i.hasNext()) {
            Policy rawPolicy = cmServer.getPolicy(i.next());
            
            if (!(rawPolicy instanceof CategoryDimensionListProvider)) {
            	continue;
            }
            
            if (hasExternalId(rawPolicy)) {
            	CategoryDimensionListProvider taxonomyPolicy = (CategoryDimensionListProvider) rawPolicy;
            	
                Taxonomy taxonomy = new Taxonomy();
                taxonomy.setName(taxonomyPolicy.getName());
                taxonomy.setId(rawPolicy.getContent().getExternalId().getExternalId());
                
                taxonomies.add(taxonomy);
            }
        }
        
        return new Structure(taxonomies);
    }
    
	/**
	 * A null taxonomyId skips the taxonomy check, so the lookup proceeds by id alone.
	 */
	public Object getObject(String taxonomyId, String id) throws CMException, ObjectNotFoundException {
		if (taxonomyId != null) {
			ContentId taxonomyContentId = new ExternalContentId(taxonomyId);
			
			verifyTaxonomyExists(taxonomyContentId);
		}
		
		return getObject(id);
	}

	/**
	 * Resolves an id in a fixed order: taxonomy, then dimension, then tree category. A policy that
	 * is both a DimensionPolicy and a TreeCategoryBase is therefore returned as a Dimension, whose
	 * entities are still filled from its child categories.
	 */
	public Object getObject(String id) throws CMException, ObjectNotFoundException {
    	ContentId contentId = new ExternalContentId(id);

    	// Check if it exists
    	if (!cmServer.contentExists(contentId)) {
    		throw new ObjectNotFoundException();
    	}
    	
    	// Check if it's a taxonomy
    	boolean objectIsTaxonomy = metadataObjectIsTaxonomy(contentId);
    	if (objectIsTaxonomy) {
    		return getTaxonomy(id);
    	}
    	
    	// We have a dimension or category!
    	Policy policy = cmServer.getPolicy(contentId);
    	String externalId = policy.getContent().getExternalId().getExternalId();
    	
    	// Return a Dimension if it's a dimension
    	if (policy instanceof DimensionPolicy) {
    		return getDimension((DimensionPolicy)policy, externalId);
    	}
    	
    	// Return an Entity if it's an entity
    	if (policy instanceof TreeCategoryBase) {
    		return getEntity((TreeCategoryBase) policy, externalId);				
    	}
    	
    	// ERROR: We don't understand the id
    	throw new ObjectNotFoundException();
	}

	/**
	 * Child entities are fetched through getObject, so the whole subtree below this category is
	 * loaded recursively.
	 */
	public Entity getEntity(TreeCategoryBase policy, String externalId) throws CMException {
		String name = policy.getName();
		Entity entity = new Entity();
		entity.setName(name);
		entity.setId(externalId);
		entity.addEntities(getEntityChildren(policy));
		
		return entity;
	}
	
	private Dimension getDimension(DimensionPolicy policy, String externalId) throws CMException {
		Dimension result = new Dimension(externalId, policy.getName(), policy.isEnumerable());
		
		if (policy instanceof TreeCategoryBase) {
			result.addEntities(getEntityChildren((TreeCategoryBase)policy));
		}
		
		return result;
	}
	
	/**
	 * A child that cannot be found is logged and left out, but a child without an external id
	 * aborts the whole read, since it could not be looked up by id.
	 */
	private List<Entity> getEntityChildren(TreeCategoryBase policy) throws CMException {
		List<Entity> result = new ArrayList<Entity>();
		
		List<TreeCategoryBase> childCategories = policy.getChildCategories();
		
		for (TreeCategoryBase child : childCategories) {
			ExternalContentId externalContentId = child.getExternalId();
			if (externalContentId != null) {
				// Resolves the full child entity (including its own children) through getObject
				try {
					result.add((com.dorvavia.metadata.Entity) getObject(externalContentId.getExternalId()));
				} catch (ObjectNotFoundException e) {
					LOG.log(Level.WARNING, String.format("Could not retrieve child category with id '%s'", externalContentId.getExternalId()));
				}
			} else {
				throw new CMException("Broken categorization tree! Missing external ID for child category " + child.getName());
			}
		}
		
		return result;
	}

	private boolean hasExternalId(Policy p) throws CMException {
		return p.getContent().getExternalId() != null;
	}

	/**
	 * Merges the dimensions of several taxonomies, keeping the first dimension seen for each id.
	 * The set's iteration order decides which taxonomy supplies a shared dimension. With populated
	 * set, each dimension is fetched in full, including entity subtrees; otherwise it is copied
	 * from the summary. An empty set yields a Taxonomy with no id, name or dimensions.
	 */
	public Taxonomy getTaxonomy(Set<String> taxonomyIds, boolean populated) throws CMException, ObjectNotFoundException {
		Taxonomy merged = new Taxonomy();
		
		for (String taxonomyId : taxonomyIds) {
			Taxonomy taxonomy = getTaxonomy(taxonomyId);
			
			if (taxonomy != null) {
				for (Dimension dimension : taxonomy.getDimensions()) {
					if (merged.getDimensionById(dimension.getId()) == null) {
						if (populated) {
							merged.addDimension((Dimension) getObject(taxonomyId, dimension.getId()));
						} else {
							merged.addDimension(new Dimension(dimension));
						}
					}
				}
			}
		}
		return merged;
	}
}
