/*
 * Defines an optional, expandable category search group that adds a free-text category expression
 * to the checkbox-controlled pane it inherits. The label set before initialization is kept as this
 * group's own heading, and the pane is given a fixed message key as its label instead. When a
 * query is built, the inherited step runs first and adds the contained widgets' clauses if the
 * pane is active. Then the text is split into slash-separated paths, and each path is looked up in
 * every category dimension collected from the contained widgets.
 */
package com.dorvavia.cm.app.search.searchwidget.group;

import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.OHelpPopupWidget;
import com.dorvavia.cm.app.search.categorization.dimension.tree.CategoryTreePolicy;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.BooleanQuery;

/**
 * Optional expandable search widget group with a text field for a category
 * search expression.
 * 
 * The category search expression consists of category paths with
 * slash (/) separators, delimited by space.
 * E.g: travel/austria/salzburg sport/skiing
 */
@PublicApi
public class OAdvancedCategoryTreeSearchWidgetGroup extends OExpandableOptionalSearchWidgetGroup 
implements OSearchWidgetGroup
{
    private static String CLASS = OAdvancedCategoryTreeSearchWidgetGroup.class
            .getName();
    private static Logger logger = Logger
            .getLogger(CLASS);
    /**
     * Created and added as a child in initSelf, so it is null until initSelf has run.
     */
    private OTextInput searchInput;
    private OHelpPopupWidget helpPopup;
    /**
     * Holds the label set before initSelf, because the inherited label is replaced with a message
     * key during initSelf.
     */
    private String widgetGroupLabel;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        widgetGroupLabel = getLabel();
        // This must happen before super.initSelf, which copies the label into the expandable pane
        // it creates there.
        setLabel("cm.label.SearchSpecificCategories");
        super.initSelf(oc);

        this.searchInput = new OTextInput();
        addAndInitChild(oc, searchInput);
        searchInput.setSize(32);

        this.helpPopup = new OHelpPopupWidget();
        helpPopup.setHelpText(LocaleUtil.format(
                "cm.search.CategorySearchExpression.help", oc.getMessageBundle()));
        addAndInitChild(oc, helpPopup);
    }

    /**
     * The text expression is processed after the inherited step and is not checked against the
     * pane's checkbox.
     */
    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery,
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        super.buildSearchQuery(oc, parentQuery, sequenceModel, searchContext);
        
        String searchText = searchInput.getText();
        if (searchText != null && searchText.length() > 0)
        {
            // category searchItems: "c1/c2/c3 category1/category2/category3 ..."
            String searchCategories[] = searchText.split("[ ]");
            for (int i = 0; i < searchCategories.length; i++)
            {
                // single searchItem: travel/sport/snowboarding
                String searchCategoryPath = searchCategories[i];  
                buildSearchQueryFromPath(parentQuery, searchCategoryPath);
            }
        }
    }

    /**
     * Each path is looked up in every dimension in categoryDimensions, and each dimension adds its
     * own matches to the parent query.
     */
    private void buildSearchQueryFromPath(BooleanQuery parentQuery,
            String searchCategoryPath)
    {
        // The character class holds only '/', so this splits on each slash:
        // "travel/austria/salzburg" becomes ["travel", "austria", "salzburg"].
        String searchPath[] = searchCategoryPath.split("[//]");
        int numFoundCategories = 0;

        Iterator iter = categoryDimensions.iterator();
        while (iter.hasNext())
        {
            CategoryTreePolicy hierarchicalDimension = (CategoryTreePolicy) iter.next();
            try
            {
                List foundCategories = hierarchicalDimension
                        .findByPath(searchPath);
                numFoundCategories += foundCategories.size();
                hierarchicalDimension.buildSearchQuery(foundCategories, parentQuery);
            }
            catch (CMException e)
            {
                logger.logp(Level.WARNING, CLASS, "getSearchQuery",
				"Unable get search query for dimension.", e);
            }
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        // Writes the heading and the input markup straight to the device, followed by the
        // inherited expander.
        device.print("<h2 class=\"inline\">");
        device.printLocalized(widgetGroupLabel);
        device.print("</h2><div>");

        this.searchInput.render(oc);
        this.helpPopup.render(oc);

        device.print("</div>");
        super.localRender(oc);
    }
}
