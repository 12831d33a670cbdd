/*
 * Content policy whose child policies are category dimension input policies, built from the
 * dimensions a CategoryDimensionListProvider lists. initSelf resolves the provider, falling back
 * to the department from parameters. It also reads the optional dimension filter and creates the
 * accessor and index builders. The first child-policy request then runs initChildPolicies once
 * under the object's lock. Children are keyed by each dimension's external id and named by that id
 * in brackets. Categorization values are read and written through CategorizationAccessor, and
 * populateDocument adds them to a Lucene document.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimensionInputPolicy;
import com.dorvavia.cm.app.search.categorization.impl.CategorizationAccessor;
import com.dorvavia.cm.app.search.categorization.impl.CategoryDimensionsFetcher;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServerBase;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.cm.search.index.impl.LuceneIndexDocumentFactory;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.indexer.builder.IndexDocument;
import com.dorvavia.metadata.util.CategorizationToMetadata;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.lucene.document.Document;

/**
 *
 * Use this content policy to implement a content with categorization.
 *
 * <code>CategorizationPolicy</code>[1]-<code>*CategoryDimensionInputPolicy</code>
 *
 * Information about available category dimensions is provided by a department/department input that references
 * available category dimensions and their input policies.
 *
 * This contains content list for internal management of category dimension (used by category dimension input).
 *
 * This policy will override initChildPolicies and not use the standard contents list management as described
 * by the super class. If there is no department provided a department with the name p.StandardCategorization (external)
 * will be used instead.
 *
 * @see ArticleCategorizationPolicy
 */
@PublicApi
public class ContentCategorizationPolicy extends ContentPolicy implements CategorizationProvider, DocumentBuilder
{
    /**
     * Holds names of the form "[externalId]". A null value means child policies are not built yet,
     * which is the flag ensureInitialized checks.
     */
    private List<String> categoryDimensionPolicyNames;
    /**
     * Keyed by the bare external id, without brackets, and filled together with the names list.
     */
    private Map<String, CategoryDimensionInputPolicy> categoryDimensionPolicyMap;

    /**
     * Null means every dimension from the provider is used. Otherwise only dimensions whose
     * content id is listed become children. Changing it after children are built has no effect,
     * since initChildPolicies runs only once.
     */
    private List<ContentId> categorizationDimensions;


    CategorizationAccessor categorizationAccessor;

    BuilderCategorization builderCategorization;

    LuceneIndexDocumentFactory indexDocumentFactory;

    private CategoryDimensionListProvider dimensionListProvider;

    @Override
    protected void initSelf() {
        super.initSelf();

        // The provider is resolved first so that a provider set before initialization is kept.
        useDefaultCategorizationIfNotSet();

        // Get Categorization dimension id list.
        this.categorizationDimensions = CategoryUtil.getDimensionIdsFromParameter(this);

        // Created here, so getCategorization, setCategorization and populateDocument need initSelf
        // to have run.
        categorizationAccessor = new CategorizationAccessor();

        builderCategorization = new BuilderCategorization(new BuilderDimension());

        indexDocumentFactory = new LuceneIndexDocumentFactory();
    }

    private void useDefaultCategorizationIfNotSet()
    {
        // Only fills in a missing provider. If the department lookup fails, it passes null and the
        // provider stays unset.
        if(getDimensionListProvider() == null) {
            setDimensionListProvider(CategoryUtil.getCategorizationDepartmentPolicyFromParameters(this));
        }
    }

    public List<String> getChildPolicyNames()
            throws CMException
            {
        ensureInitialized();

        // A read-only view of the live list, not a snapshot.
        return Collections.unmodifiableList(this.categoryDimensionPolicyNames);
            }

    /**
     * Synchronized with initChildPolicies so concurrent first calls build the children only once.
     */
    private synchronized void ensureInitialized()
            throws CMException
            {
        if (categoryDimensionPolicyNames == null) {
            initChildPolicies();
        }
            }

    public Policy getChildPolicy(String policyName)
            throws CMException
            {
        ensureInitialized();

        // Only the first segment of the parsed path is looked up. An unknown name returns null.
        String[] parsedPath = parsePolicyPath(policyName);
        policyName = parsedPath[0];

        CategoryDimensionInputPolicy result = getCategoryDimensionInputPolicy(policyName);

        return result;
            }

    private CategoryDimensionInputPolicy getCategoryDimensionInputPolicy(String dimensionName)
            throws CMException
            {
        ensureInitialized();

        return this.categoryDimensionPolicyMap.get(dimensionName);
            }

    /**
     * Replaces both collections before filling them, so an explicit call rebuilds every child from
     * the current provider and filter.
     */
    @Override
    protected synchronized void initChildPolicies()
            throws CMException
            {
        Set<CategoryDimension> dimensionPolicies = null;

        this.categoryDimensionPolicyNames = new ArrayList<String>();
        this.categoryDimensionPolicyMap = new HashMap<String, CategoryDimensionInputPolicy>();

        dimensionPolicies = getCategoryDimensionPolicies();

        if (dimensionPolicies != null) {
            for (CategoryDimension categoryDimensionPolicy : dimensionPolicies) {
                ContentId categoryDimensionId = categoryDimensionPolicy.getContentId().getContentId();
                // Example: with a filter of [A], a provider listing A and B yields a child only
                // for A.
                if(this.categorizationDimensions != null  && !this.categorizationDimensions.contains(categoryDimensionId)) {
                    continue;
                }

                InputTemplate inputTemplate = categoryDimensionPolicy.getCategoryDimensionInputPolicyInputTemplate();

                CategoryDimensionInputPolicy categoryDimensionInputPolicy = null;

                try {
                    // The input policy is created over this policy's own contents, using the input
                    // template named by the dimension. A template whose policy is of another class
                    // is logged and skipped.
                    categoryDimensionInputPolicy = (CategoryDimensionInputPolicy)
                    ((PolicyCMServerBase)getCMServer()).getPolicyFor(getContents(), inputTemplate, false);
                }
                catch (ClassCastException e) {
                    logger.logp(Level.WARNING, CLASS, "initChildPolicies", "Category dimension input not of class" +
                            CategoryDimensionInputPolicy.class, e);
                }

                if (categoryDimensionInputPolicy != null) {
                    categoryDimensionInputPolicy.setCategoryDimension(categoryDimensionPolicy);
                    // The dimension must be set before init. The identifier joins this policy's
                    // name with the bracketed external id, for example "categorization[dim.tag]".
                    categoryDimensionInputPolicy.init(getCategoryDimensionInputPolicyIdentifier(
                            categoryDimensionPolicy.getExternalId().getExternalId()),
                            getContents(), inputTemplate, null, getCMServer());

                    this.categoryDimensionPolicyNames.add(getChildName(
                            categoryDimensionPolicy.getExternalId().getExternalId()));
                    this.categoryDimensionPolicyMap.put(categoryDimensionPolicy.getExternalId().getExternalId(),
                            categoryDimensionInputPolicy);
                }
            }
        }
            }

    /**
     * Asks the provider for its dimension content list and resolves it to dimension objects
     * through CategoryDimensionsFetcher.
     */
    protected Set<CategoryDimension> getCategoryDimensionPolicies() throws CMException {
        return (new CategoryDimensionsFetcher()).getCategoryDimensions(getDimensionListProvider().getCategoryDimensions(),getCMServer());
    }

    protected String getCategoryDimensionInputPolicyIdentifier(String id)
    {
        String parentName = "";

        // A null policy name gives just the bracketed id, for example "[dim.tag]".
        if (getPolicyName() != null) {
            parentName = getPolicyName();
        }
        return parentName + getChildName(id);
    }

    private String getChildName(String id)
    {
        return "[" + id + "]";
    }

    /**
     * Builds children on first use and wraps a CMException in CMRuntimeException, since this
     * method declares no checked exception. It returns the live values of the map.
     */
    public Collection<CategoryDimensionInputPolicy> getCategoryDimensionInputPolicies()
    {
        try {
            ensureInitialized();
        } catch (CMException e) {
            throw new CMRuntimeException(e);
        }

        if (this.categoryDimensionPolicyMap != null) {
            return this.categoryDimensionPolicyMap.values();
        }

        return null;
    }

    @Override
    protected String getDelimiter()
    {
        return "";
    }

    public Categorization getCategorization() throws CMException
    {
        // Reading and writing are both delegated to the accessor created in initSelf.
        return categorizationAccessor.getFrom(this);
    }

    public void setCategorization(Categorization categorize) throws CMException
    {
        categorizationAccessor.set(categorize, this);
    }

    public CategoryDimensionListProvider getDimensionListProvider() {
        return dimensionListProvider;
    }

    public void setDimensionListProvider(
            CategoryDimensionListProvider dimensionListProvider) {
        this.dimensionListProvider = dimensionListProvider;
    }

    public void setCategorizationDimensions(List<ContentId> categorizationDimensions) {
        this.categorizationDimensions = categorizationDimensions;
    }

    /**
     * Wraps the Lucene document and indexes the categorization after converting it to metadata
     * dimensions. A CMException is logged with the candidate id, and the document keeps whatever
     * it had. The method always returns false.
     */
    public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate)
    {
        try {
            IndexDocument indexDocument = indexDocumentFactory.createDocument(document);

            builderCategorization.index(indexDocument, CategorizationToMetadata.convert(this.getCategorization()).getDimensions());
        } catch (CMException e) {
            logger.log(Level.WARNING, "Couldn't index content " + candidate.getId() + ": " + e.getMessage(), e);
        }
        return false;
    }
}
