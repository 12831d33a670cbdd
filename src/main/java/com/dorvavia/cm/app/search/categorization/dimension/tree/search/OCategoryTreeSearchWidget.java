/*
 * Provides a search form field that lets the user pick categories from one category dimension's
 * tree and turns them into Lucene query clauses. setCategoryDimension, and optionally
 * setSearchModel, must be called before initSelf. initSelf creates a default model named after the
 * dimension when none is set, builds a tree selection widget inside an expandable pane and
 * preselects the model's categories. buildSearchQuery loads the policy for each selected id and
 * passes the list to the dimension, which adds to the top query. localRender draws the pane and
 * renderExpandedSection draws the tree.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentTreeSelectWidget;
import com.dorvavia.cm.app.search.SearchModel;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.cm.app.search.categorization.dimension.tree.TreeCategory;
import com.dorvavia.cm.app.search.searchwidget.OExpandableSearchWidgetPane;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;

public class OCategoryTreeSearchWidget extends OWidgetBase implements OCategoryDimensionSearchWidget
{

    private OContentTreeSelectWidget treeWidget;

    private OExpandableSearchWidgetPane expandableSearchWidget;

    private CategoryDimension categoryDimension;

    /**
     * Stays null until setSearchModel or initSelf runs; initSelf keeps a model set beforehand, so
     * its earlier selections are restored.
     */
    private CategoryTreeSearchModel categoryTreeSearchModel = null;

    protected final static String CLASS = OCategoryTreeSearchWidget.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);

        // If the name lookup fails, a warning is logged and a null name is passed, so the model
        // falls back to "Categories".
        if (categoryTreeSearchModel == null) {

            String name = null;

            try {
                name = getCategoryDimension().getName();
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "initSelf", "Couldn't set name, using default.", e);
            }

            categoryTreeSearchModel = new CategoryTreeSearchModel(name);
        }

        // The tree root is the dimension's own content, so the dimension must be set before init.
        ContentId rootId = getCategoryDimension().getContentId().getContentId();

        treeWidget = new OContentTreeSelectWidget();
        treeWidget.setRootId(rootId);
        treeWidget.setMaxSelections(Integer.MAX_VALUE);
        // Only Department content is shown in the tree.
        treeWidget.setDisplayContentFilter(new ContentFilter() {
            public boolean accept(ContentRead content)
            {
                if (content instanceof Department) {
                    return true;
                }

                return false;
            }

        });
        treeWidget.setFrameHeight(categoryTreeSearchModel.getHeight());
        // The frame width of 100 is taken as a relative value rather than pixels.
        treeWidget.setWidthRelative(true);

        treeWidget.setFrameWidth(100);

        HierarchyModel hm = null;

        if (hm == null) {
            hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();
        }

        treeWidget.setHierarchyModel(hm);

        expandableSearchWidget = new OExpandableSearchWidgetPane();

        expandableSearchWidget.setWidgetName(categoryTreeSearchModel.getName());

        expandableSearchWidget.setLabel(categoryTreeSearchModel.getName());
        expandableSearchWidget.setOptional(false);

        addAndInitChild(oc, expandableSearchWidget);

        expandableSearchWidget.addChildToExpandablePane(oc, treeWidget);

        ContentTreeModel treeModel = treeWidget.getTreeModel();

        // Preselects the model's categories; the model's empty-array default leaves nothing
        // selected.
        treeModel.setSelectedContentIds(categoryTreeSearchModel.getSelectedCategoriesContentIds());

        // When the model brings selected categories, the pane opens and is marked selected so the
        // restored choice is visible.
        if (categoryTreeSearchModel.hasSearchValues()) {
            expandableSearchWidget.setExpanded(true);
            expandableSearchWidget.setSelected(true);
        }
    }

    /**
     * With no selection the query is left untouched. Each selected id's policy is cast to
     * TreeCategory; lookups that fail are logged and skipped, so the dimension can receive a
     * shorter list, or an empty one if every lookup fails.
     */
    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
            LuceneContentSequenceModel searchModel, SearchContext searchContext)
    {
        List selectedCategories = new ArrayList();

        Iterator selectedIds = treeWidget.getSelectedContentIds();

        if (selectedIds.hasNext()) {

            Iterator iter = selectedIds;

            while (iter.hasNext()) {
                ContentId selectedContentId = (ContentId) iter.next();

                try {
                    TreeCategory treeCategory = (TreeCategory) getCMServer().getPolicy(
                            selectedContentId);

                    selectedCategories.add(treeCategory);
                } catch (CMException e) {
                    logger.logp(Level.WARNING, CLASS, "getSearchQuery",
                            "Couldn't get selected category policy", e);
                }
            }

            getCategoryDimension().buildSearchQuery(selectedCategories, topQuery);
        }
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        expandableSearchWidget.render(oc);
    }

    public void renderExpandedSection(OrchidContext oc) throws OrchidException, IOException
    {
        treeWidget.render(oc);
    }

    /**
     * Takes the policy server from the global application, cast to CMApplication.
     */
    private PolicyCMServer getCMServer()
    {
        return ((CMApplication) ApplicationFactory.getApplication()).getPolicyCMServer();
    }

    public void setCategoryDimension(CategoryDimension categoryDimension)
    {
        this.categoryDimension = categoryDimension;
    }

    /**
     * The model must be a CategoryTreeSearchModel, since it is cast.
     */
    public void setSearchModel(SearchModel searchModel)
    {
        this.categoryTreeSearchModel = (CategoryTreeSearchModel) searchModel;
    }

    public CategoryDimension getCategoryDimension()
    {
        return categoryDimension;
    }

    public SearchModel getSearchModel()
    {
        return categoryTreeSearchModel;
    }

}
