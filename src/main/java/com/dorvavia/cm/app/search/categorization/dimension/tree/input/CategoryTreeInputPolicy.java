/*
 * Holds an editor's selection of categories from one category tree and feeds it to indexing and
 * search. On init it binds the selection to a content list named after the policy and reads
 * newline-separated attributes. The selection accessors, the search entry and the indexing hook
 * all read that list. Indexing runs initialization again and then delegates to the tree policy.
 * Most read failures are logged and replaced with empty results or defaults; addTreeCategory and
 * getSelectedTreeCategories declare CMException instead.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.search.CategorizedSearchEntry;
import com.dorvavia.cm.app.search.categorization.dimension.AbstractCategoryDimensionInputPolicy;
import com.dorvavia.cm.app.search.categorization.dimension.SeparatedStringUtil;
import com.dorvavia.cm.app.search.categorization.dimension.TreeDimensionAccessor;
import com.dorvavia.cm.app.search.categorization.dimension.tree.CategoryTreePolicy;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategory;
import com.dorvavia.cm.app.search.categorization.dimension.tree.search.CategoryTreeSearchModel;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;

public class CategoryTreeInputPolicy extends AbstractCategoryDimensionInputPolicy
    implements DocumentBuilder, ContentListAware
{
    private static Logger LOG = LogUtil.getLog(CategoryTreeInputPolicy.CLASS);
    /**
     * Stays null until initSelf finds a category tree and loads the list.
     */
    private ContentList selectedCategories;
    private final SeparatedStringUtil separatedStringUtil = new SeparatedStringUtil();

    public CategoryTreeInputPolicy()
    {
        super(new TreeDimensionAccessor());
    }

    @Override
    protected void initSelf()
    {
        super.initSelf();

        try {
            // Without a category tree nothing is loaded, so the selection and attributes keep
            // their previous values.
            if (getCategoryTreePolicy() != null) {
                this.selectedCategories = getContentList(getPolicyName());
                // The LinkedHashSet keeps the attribute lines in their given order and drops
                // repeated lines.
                attributes = new LinkedHashSet<String>(
                        separatedStringUtil.createList(getComponent("attributes"),
                                "\n"));
            }
        } catch (CMException e) {
            LOG.logp(
                    Level.WARNING,
                    CLASS,
                    "initSelf",
                    "Unable to initialize hierarchical category chooser.",
                    e);
        }
    }

    public ContentList getContentList()
            throws CMException
    {
        return selectedCategories;
    }

    public CategoryTreePolicy getCategoryTreePolicy()
    {
        return (CategoryTreePolicy)getCategoryDimension();
    }

    /**
     * Falls back to the shared empty list only when getContentList throws; a null selection is
     * returned as null.
     */
    private ContentList getSelectedCategoriesContentList() {
        try {
            return getContentList();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to get selected categories", e);
        }

        return ContentListUtil.EMPTY_CONTENT_LIST;
    }

    public TreeCategory[] getSelectedTreeCategories() throws CMException {
        return getCategoryTreePolicy().getTreeCategoriesFromContentList(selectedCategories);
    }

    public boolean populateDocument(IndexContext context, Document document,
            Candidate candidate)
    {
        try {
            // Running initSelf again reloads the selection and attributes before indexing.
            initSelf();

            ContentList contentList = getSelectedCategoriesContentList();

            getCategoryTreePolicy().populateDocument(context, document,
                    candidate, contentList);
        } catch (Exception e) {
            // Any exception, runtime ones included, is logged and not rethrown to the caller.
            LOG.logp(
                    Level.WARNING,
                    CLASS,
                    "populateDocument",
                    "Error indexing hierarchical category.",
                    e);
        }

        // Returns false in every case, whether or not a field was added.
        return false;
    }

    public ContentId[] getSelectedCategoriesContentIds()
    {
        Collection<ContentId> selectedCategoryIds = getSelectedCategories();

        // A zero-length array lets toArray allocate a new array of the right size and type.
        ContentId[] contentId = new ContentId[0];
        return selectedCategoryIds.toArray(contentId);
    }

    public Collection<ContentId> getSelectedCategories() {
        List<ContentId> selectedIds = new ArrayList<ContentId>();

        try {
            ContentList contentList = getSelectedCategoriesContentList();

            // The null check makes an uninitialized selection yield an empty collection. IDs keep
            // list order and repeat if the list repeats them.
            for (int i = 0; contentList != null && i < contentList.size(); i++) {
                ContentReference contentReference = contentList.getEntry(i);

                selectedIds.add(contentReference.getReferredContentId());
            }
        } catch (CMException e) {
            LOG.logp(Level.WARNING, CLASS, "getSelectedCategories",
                    "Unable to get selected categories", e);
        }

        return selectedIds;
    }

    public CategorizedSearchEntry getSearchEntry()
    {
        String name;

        try {
            name = getCategoryDimension().getName();
        } catch (CMException e) {
            LOG.logp(Level.WARNING, CLASS, "getSearchEntry",
                    "Unable to get name for search entry", e);

            // Fallback label used when the dimension name cannot be read.
            name = "Category";
        }

        CategoryTreeSearchModel searchModel = new CategoryTreeSearchModel(name,
                getSelectedCategoriesContentIds());

        return new CategorizedSearchEntry(getCategoryDimension(), searchModel);
    }

    public void addTreeCategory(ContentId contentId) throws CMException {
        ContentList contentList = getContentList();

        // Storing the unversioned ID makes different versions of the same content count as one
        // selection, and the check below skips it if it is already listed.
        ContentId unversionedId = contentId.getContentId();

        if (contentList.indexOf(unversionedId) < 0) {
            contentList.add(Integer.MAX_VALUE, new ContentReference(unversionedId, null));
        }
    }

    public void setSelectedCategories(Collection<ContentId> selected) {
        // Replaces the list's contents with the given IDs through the shared utility. The target
        // is the current selection list, or the empty fallback when reading it fails.
        ContentListUtil.setContentListFromCollection(
                getSelectedCategoriesContentList(), selected);
    }

}
