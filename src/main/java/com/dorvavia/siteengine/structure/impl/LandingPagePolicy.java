/*
 * Landing-page content policy that reads its settings from child fields and extends URL handling
 * with an optional dimension/category pair. translatePath consumes the two segments after the
 * page, resolves them against the page's taxonomy and stores the result as per-thread Metadata.
 * getMetadata and getCategorization read that metadata back. createPath turns either request
 * parameters or that metadata into the same two segments when building URLs. initSelf must run
 * first, because it creates the translator, taxonomy provider and ancestor ids that these methods
 * use, and the stored metadata stays on the thread until clearCategorizationFromThreadLocal
 * removes it.
 */
package com.dorvavia.siteengine.structure.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.UnmodifiableContentList;
import com.dorvavia.cm.path.PathSegment;
import com.dorvavia.cm.path.impl.PathEntry;
import com.dorvavia.cm.path.impl.PathSegmentTranslator;
import com.dorvavia.cm.path.impl.PathSegmentTranslatorFromPathSegmentProviderAndId;
import com.dorvavia.cm.path.impl.PathTranslator;
import com.dorvavia.cm.path.impl.SiteEngineContentPathTranslator;
import com.dorvavia.cm.policy.ContentIdFetcherSecurityParent;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyObjectResolverLatestVersion;
import com.dorvavia.cm.policy.path.PathResolverParent;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.servlet.dispatcher.NotFoundException;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metadata.Dimension;
import com.dorvavia.metadata.Entity;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.metadata.Taxonomy;
import com.dorvavia.metadata.exception.ObjectNotFoundException;
import com.dorvavia.metadata.taxonomy.TaxonomyProvider;
import com.dorvavia.metadata.util.CategorizationToMetadata;
import com.dorvavia.metadata.util.MetadataPolicyUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.siteengine.field.model.IntegerSelectable;
import com.dorvavia.siteengine.search.ParentHierarchyIndexer;
import com.dorvavia.siteengine.search.ParentHierarchyIndexerFactory;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.SiteRoot;
import com.dorvavia.siteengine.structure.SourcesProvider;
import com.dorvavia.siteengine.tree.PolicyFetcher;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;
import com.dorvavia.siteengine.util.FriendlyUrlConverter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.document.Document;

public class LandingPagePolicy extends ContentPolicy implements PathTranslator,
	Page, Department, ModelTypeDescription, CategorizationProvider, DocumentBuilder, SourcesProvider, PathSegment, LandingPageModelTypeDescription,
	MetadataAware {
	/**
	 * A single shared, unmodifiable empty list, returned by getSubPages for every instance.
	 */
	private static final ContentList EMPTY_CONTENT_LIST = new UnmodifiableContentList(new ContentListSimple(Collections.emptyList()));

	private static final Logger LOG = LogUtil.getLog();

	/**
	 * Category metadata chosen by translatePath for the current thread and removed by
	 * clearCategorizationFromThreadLocal; readers treat a null from get as "no category".
	 */
	DisposableThreadLocal<Metadata> metadata = new DisposableThreadLocal<>();
	PolicyFetcher siteFetcher;
	/**
	 * Ancestor content ids computed once in initSelf; this stays null until initSelf has run.
	 */
	ContentId[] parentIds;

	PathSegmentTranslator segmentTranslator;

	ParentHierarchyIndexerFactory parentHierarchyIndexerFactory = new ParentHierarchyIndexerFactory();

	public static final String CATEGORY_DIMENSION_ATTRIBUTE = "example.layout.page.landing.categoryDimension";

	public static final String CATEGORY_ATTRIBUTE = "example.layout.page.landing.category";

	TaxonomyProvider taxonomyProvider;

	MetadataPolicyUtil metadataUtil;

	/**
	 * Returns null instead of throwing when the name cannot be read, so getPathSegmentString and
	 * the log messages here must cope with a null name.
	 */
	@Override
	public String getName() {
		try {
			return super.getName();
		} catch (CMException e) {
			PolicyImplBase.logger.log(Level.WARNING, "Unable to get content name", e);

			return null;
		}
	}

	@Override
	protected void initSelf() {
		super.initSelf();

		this.siteFetcher = new PolicyFetcherFactory()
				.createFetcherForAssociatedSites(this.getCMServer());
		this.taxonomyProvider = new TaxonomyProvider(getCMServer(), null);
		this.metadataUtil = new MetadataPolicyUtil();
		this.segmentTranslator = new PathSegmentTranslatorFromPathSegmentProviderAndId(
				getCMServer());

		PathResolverParent pathResolver = createSecurityParentPathResolver(getCMServer());

		// Resolves the ancestor chain through security parents, with the resolver configured for
		// SiteRoot, and caches it as an array; later moves in the hierarchy are not seen until
		// initSelf runs again.
		parentIds = pathResolver.getContentPath(this).toArray(new ContentId[0]);
	}

    /**
     * Any failure while reading the policy's taxonomy ids or loading the taxonomy is logged and
     * replaced by an empty Taxonomy, so translatePath then finds no dimension and reports not
     * found.
     */
    private Taxonomy getTaxonomy () {
	        Taxonomy taxonomy;

	        try{
	            Set<String> taxonomyIdsForPolicy = this.metadataUtil.getTaxonomyIdsForPolicy(this);
	            taxonomy = this.taxonomyProvider.getTaxonomy(taxonomyIdsForPolicy, false);
	        } catch ( Exception e ){
	            LOG.log(Level.WARNING, "Couldn't find taxonomies for " + getName() + " (" + getContentId() + "), using empty taxonomy", e);
	            taxonomy = new Taxonomy();
	        }

	        return taxonomy;
	}

	private static PathResolverParent createSecurityParentPathResolver(PolicyCMServer policyCMServer) {
		ObjectResolver objectResolver = new PolicyObjectResolverLatestVersion(policyCMServer);
		PathResolverParent securityParentPathResolver = new PathResolverParent(
				objectResolver,
				new ContentIdFetcherSecurityParent(),
				SiteRoot.class);
		return securityParentPathResolver;
	}

	/**
	 * Reads the content list of the feeds child field; a read failure is logged and yields null,
	 * not an empty list.
	 */
	public ContentList getFeeds() {
		try {
			return ((ContentListAware) getChildPolicy("feeds")).getContentList();
		} catch (CMException e) {
			PolicyImplBase.logger.log(Level.WARNING, "Unable to get feeds", e);

			return null;
		}
	}

	@Override
	public ContentList getSubPages() {
		return EMPTY_CONTENT_LIST;
	}

	@Override
	public boolean getDisallowIndexing() {
		try {
			// Returns true only when the checkbox field exists, holds a stored value and is
			// checked; a missing field, an unset value or a read error all give false.
			CheckboxPolicy disallowIndexingPolicy = (CheckboxPolicy) getChildPolicy("disallowIndexing");

			if(disallowIndexingPolicy != null && disallowIndexingPolicy.getValue() != null) {
				return disallowIndexingPolicy.getChecked();
			} else {
				return false;
			}
		} catch (CMException cme) {
			PolicyImplBase.logger.log(Level.WARNING, "Unable to get allowIndexing field", cme);
			return false;
		}
	}

	@Override
	public ContentList getStyleSheets() {
		try {
			return ((ContentListAware) getChildPolicy("css")).getContentList();
		} catch (CMException e) {
			PolicyImplBase.logger.log(Level.WARNING, "Unable to get stylesheets", e);

			return null;
		}
	}

	/**
	 * Takes the sub-field currently selected in the pageLayout field and asks it for its output
	 * template for the given controller.
	 */
	public OutputTemplate getLayoutOutputTemplate(String controller)
			throws CMException {
		return getSelectedPageLayout().getOutputTemplate(controller);
	}

	public Policy getSelectedPageLayout() throws CMException {
		return ((SelectableFieldPolicy) (getChildPolicy("pageLayout"))).getSelectedSubField();
	}

        /**
         * Reads the nested cacheTime field inside the cacheTime group and returns its selected
         * value.
         */
        public long getSelectedCacheTime() throws CMException {
                return ((IntegerSelectable) getChildPolicy("cacheTime/cacheTime")).getSelectedValue();
        }

    /**
     * Reflects only the category that translatePath chose on this thread; with none set, the empty
     * categorization is returned.
     */
    public Categorization getCategorization () throws CMException {
        Metadata result = this.metadata.get();
        if ( result != null ) {
            return CategorizationToMetadata.convert(result);
        }

        return Categorization.EMPTY_CATEGORIZATION;
    }

    public void setCategorization(Categorization categorization)
			throws CMException {
	}

	@Override
	public List<PathEntry> translatePath(List<String> translatedSegments,
			List<String> remainingSegments, List<PathEntry> contentPath,
			HttpServletRequest request, PathTranslator pathTranslator)
			throws CMException {
		 // With two or more remaining segments, the first is read as a dimension name and the
		 // second as a category. For example, [sports, football, archive] matches dimension
		 // sports, resolves football, stores it and passes [archive] on. Fewer segments pass
		 // through unchanged.
		 if (remainingSegments.size() >= 2) {
	            try {
	                String dimensionName = remainingSegments.get(0);

	                Dimension dimension = null;

	                Taxonomy taxonomy = getTaxonomy();

	                // Dimensions are matched by exact, case-sensitive name, and the first match
	                // wins.
	                for (Dimension candidateDimension : taxonomy.getDimensions()) {
	                    if (candidateDimension.getName().equals(dimensionName)) {
	                        dimension = candidateDimension;
	                        break;
	                    }
	                }

	                if (dimension == null) {
	                    throw new NotFoundException("No dimension " + dimensionName + " in taxonomy " + taxonomy.getId());
	                }

	                // get category
	                String categoryId = remainingSegments.get(1);

	                Object entity = null;

	                // For an enumerable dimension, a segment that translates to a content id is
	                // replaced by that content's external id before the taxonomy lookup; otherwise
	                // the raw segment is looked up. A non-enumerable dimension accepts any segment
	                // as a new Entity.
	                if (dimension.isEnumerable()) {
	                    ContentId contentId = segmentTranslator.translate(categoryId, null);

	                    if (contentId != null) {
	                        categoryId = getCMServer().getContentInfo(contentId).getExternalId();
	                    }

	                    entity = taxonomyProvider.getObject(categoryId);
	                } else {
	                    entity = new Entity(categoryId);
	                }

	                // Metadata is stored only when the lookup yields an Entity, and the list is
	                // set on a new Dimension built from the matched one. The two segments are
	                // consumed even when no Entity is stored.
	                if (entity instanceof Entity) {
	                    Dimension entities = new Dimension(dimension);

	                    entities.setEntities(Arrays.asList(((Entity) entity)));

	                    this.metadata.set(new Metadata(entities));
	                }

	                // remove the first two segments
	                remainingSegments = Collections.unmodifiableList(remainingSegments.subList(2, remainingSegments.size()));

	                // Delegation continues with the same pathTranslator on a read-only view of the
	                // rest of the path.
	                return pathTranslator.translatePath(translatedSegments, remainingSegments, contentPath, request, pathTranslator);
	            } catch (CMException e) {
	                throw new NotFoundException("Category dimension not found: " + e.getMessage());
	            } catch (ObjectNotFoundException e) {
	                throw new NotFoundException("Category not found: " + e.getMessage(), e);
	            }
	        } else {
	        	return pathTranslator.translatePath(translatedSegments, remainingSegments, contentPath, request, pathTranslator);
	        }
	}

	/**
	 * Appends /dimensionName/category to path before delegating. The pair comes from request
	 * parameters for the last handled content or, failing that, from the first entity in this
	 * thread's metadata. For example, path /news with dimension sports and category football
	 * becomes /news/sports/football.
	 */
	@Override
	public String createPath(List<PathEntry> handled,
			List<ContentId> remaining, String path, HttpServletRequest request,
			PathTranslator pathTranslator) throws CMException {
		String expandedPath = path;

                String dimensionId = null;
                String category = null;

                if ( request != null ) {
                	Map<ContentId, Object> params = SiteEngineContentPathTranslator.retrieveContentPathWithParams(request);

                	// Parameters are keyed by the id of the last handled path entry, so handled
                	// needs at least one entry whenever a request is given.
                	ContentId contentId = new ContentId(handled.get(handled.size() - 1).getContentId());

                    if (params != null && params.get(contentId) != null) {
                        Map<String, String> myParams = (Map<String, String>) params.get(contentId);

                        dimensionId = myParams.get("dimension");
                        category = myParams.get("category");
                    }
                }

                Dimension dimension = null;

                Metadata metadata = getMetadata();

                // Request parameters are used only when both the dimension id and the category are
                // present; the dimension is then fetched from the taxonomy by id, and a missing
                // one surfaces as a CMException.
                if ( category != null && dimensionId != null ) {
                    if (dimensionId != null ) {
                        try {
							dimension = (Dimension) taxonomyProvider.getObject(dimensionId);
						} catch (ObjectNotFoundException e) {
							throw new CMException(e);
						}
                    }
                } else {
                    // use the first dimension of the current metadata

                    List<Dimension> dimensions = metadata.getDimensions();

                    // The fallback applies only if the first dimension has at least one entity,
                    // and other dimensions and entities are ignored. With no metadata on the
                    // thread, getMetadata gives an empty Metadata and nothing is appended.
                    if (! dimensions.isEmpty() && ! dimensions.get(0).getEntities().isEmpty()) {
                        dimension = dimensions.get(0);

                        Entity entity = dimension.getEntities().get(0);

                        category = entity.getId();
                    }
                }

                if (dimension != null && category != null) {
                    // For an enumerable dimension the category holds an external id. If it maps to
                    // a content, that content's path segment replaces it in the URL, which
                    // reverses the translation done in translatePath.
                    if (dimension.isEnumerable()) {
                        ContentId contentId = getCMServer().findContentIdByExternalId(new ExternalContentId(category));

                        if (contentId != null) {
                            category = this.segmentTranslator.translate(contentId.getContentId(), null);
                        }
                    }

                    expandedPath = expandedPath + "/" + dimension.getName() + "/" + category;
                }

		return pathTranslator.createPath(handled, remaining, expandedPath, request, pathTranslator);
	}

    /**
     * Must be called once the request that went through translatePath is finished; otherwise later
     * work on this thread still sees the old category.
     */
    public void clearCategorizationFromThreadLocal() {
        metadata.remove();
    }

	@Override
	public boolean populateDocument(IndexContext indexContext, Document document,
			Candidate candidate) {
		// Adds the page's parent hierarchy to the search document; a failure there is only logged
		// and indexing goes on.
		ParentHierarchyIndexer parentHierarchyIndexer = parentHierarchyIndexerFactory.createParentHierarchyIndexer(getCMServer(), document, false);

		try {
			parentHierarchyIndexer.indexParentHierarchy(this);
		} catch (CMException e) {
			PolicyImplBase.logger.log(Level.WARNING, "Unable to index parents", e);
		}

		return false;
	}

	/**
	 * Prefers a non-empty pathsegment field and falls back to the content name. Either one is run
	 * through the permissive friendly-URL conversion and lower-cased, and with neither available
	 * null is returned.
	 */
	@Override
	public String getPathSegmentString () throws CMException {
        SingleValued pathSegmentPolicy = (SingleValued)getChildPolicy("pathsegment");

        if (pathSegmentPolicy != null && pathSegmentPolicy.getValue() != null && !pathSegmentPolicy.getValue().isEmpty()) {
            String pathSegment = FriendlyUrlConverter.convertPermissive(pathSegmentPolicy.getValue()).toLowerCase();
            return pathSegment;
        } else {
            if (getName() != null) {
                String pathSegment = FriendlyUrlConverter.convertPermissive(getName()).toLowerCase();
                return pathSegment;
            }

            return null;
        }
    }

    public ContentList getSources() {
        try {
                return ((ContentListAware)getChildPolicy("sources")).getContentList();
        } catch (CMException e) {
            PolicyImplBase.logger.log(Level.WARNING, "Unable to get sources", e);

            return null;
        }
    }

	@Override
	public ContentId[] getParentIds () {
		return this.parentIds;
	}

    @Override
    public Metadata getMetadata() {
        Metadata currentMetadata = this.metadata.get();

        // Never returns null: an empty Metadata stands for "no category", and createPath depends
        // on that when it reads the dimensions.
        return currentMetadata != null ? currentMetadata : new Metadata();
    }

    @Override
    public void setMetadata(Metadata metadata) {
    }
}
