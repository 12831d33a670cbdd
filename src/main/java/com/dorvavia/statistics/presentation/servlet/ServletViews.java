/*
 * Builds the ordered list of statistics view categories for the web interface and maps each
 * category and report type to the view configuration that serves it. The constructor reads the
 * ordered category names from configuration. It registers ViewCategory modules first, so that
 * views join those objects instead of creating new ones, then registers each view, and finally
 * prunes categories that no view serves. After construction, getView, getCategories and
 * getReportTypes only read the maps built here.
 */
package com.dorvavia.statistics.presentation.servlet;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServletViews implements Serializable {
    public static final long serialVersionUID = 1L;
	protected final static String CLASS = ServletViews.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /* All known statistics "views" by name. */
    private Map viewsByName = new HashMap();

    /* All known report categories by name. */
    private Map categories = new HashMap();

    /* List of categories for listing views in the correct order. */
    private LinkedHashSet categoryNameList = new LinkedHashSet();

    /* All configured views in ordered list. */
    private List views = new ArrayList();

    /* Map from a category to a map from report type to
       servlet view configuration. */
    private Map categoryReportTypes = new HashMap();

    public ServletViews(ConfigRead config) throws IOException {
        // Runs the full constructor with no modules, so removeViewless drops every configured name
        // (none has a ViewCategory) and getCategories ends up empty.
        this(config, new Object[0]);
        logger.warning("No statistics views configured");
    }

    /* Convenience constructor for a single view dependency. */
    public ServletViews(ConfigRead config, ServletViewConfiguration module) throws IOException {
        // Its category is created from the view's category name if no such category exists yet.
        this(config, new Object [] { module } );
    }

    /**
     * @throws IOException if the category list is invalid.
     * @param config A PEAR config object containing the ordered
     * list of categories in the "categories" property.
     * @param modules The views and categories to add.
     */
    public ServletViews(ConfigRead config, Object [] modules) throws IOException {

        logger.entering(CLASS, "ServletViews", new Object [] {config, modules});
        try {

            // Every entry is checked for null before any category is built; the first null aborts
            // construction.
            List configedCategories = config.getList("categories");
            for (Iterator categories = configedCategories.iterator(); categories.hasNext();) {
                if (categories.next() == null) {
                    logger.logp(Level.SEVERE, CLASS, "ServletViews", "Invalid category list", categories);
                    throw new ConfigReadException("List contains nulls: " + config.getString("categories"));
                }
            }

            // The LinkedHashSet keeps the configured order and collapses duplicates to their first
            // position, e.g. [b, a, b] gives b, a.
            categoryNameList = new LinkedHashSet(configedCategories);

            // Categories go in before any view so that addView finds them by name and adds report
            // types to them rather than to a new empty category.
            for (int module = 0; module < modules.length; module++) {
                if (modules[module] instanceof ViewCategory) {
                    addCategory((ViewCategory) modules[module]);
                }
            }

            /* Categories were already added above. */
            for (int module = 0; module < modules.length; module++) {
                if (modules[module] instanceof ServletViewConfiguration) {
                    addView((ServletViewConfiguration) modules[module]);
                }
                else if (!(modules[module] instanceof ViewCategory)) {
                    logger.logp(Level.WARNING, CLASS, "ServletViews", "Unexpected dependency", new Object [] {modules[module]});
                }
            }

        	logger.logp(Level.CONFIG, CLASS, "ServletViews", "View categories", new Object [] {categoryNameList});
        } finally {
            logger.exiting(CLASS, "ServletViews");
        }
        // Runs only after every view has registered its report types, because pruning compares
        // each category against categoryReportTypes.
        removeViewless();
    }

    /**
     * Remove any categories that doesn't have any report types
     * because no views produce them. I.e. remove categories
     * that haven't got any real views.
     */
    void removeViewless() {
        // Names are removed through the iterator, so the set can shrink during the walk without a
        // ConcurrentModificationException.
        for (Iterator catIter = categoryNameList.iterator(); catIter.hasNext();) {
            String categoryName = (String) catIter.next();
            ViewCategory category = (ViewCategory) categories.get(categoryName);
            // A configured name with no ViewCategory module and no view naming it is dropped from
            // the listing.
            if (category == null) {
                logger.logp(Level.WARNING, CLASS, "removeViewless", "Category found in category list for which no view exists", new Object [] {categoryName});
                catIter.remove();
            }
            else {
                Set reportTypesFromCategory = category.reportTypes;
                Map reportTypeMap = (Map) categoryReportTypes.get(category.getName());
                // A category that no view named has no entry here, so an empty map is used and the
                // category is left with no report types.
                if (reportTypeMap == null) {
                    reportTypeMap = new HashMap();
                }
                logger.logp(Level.FINER, CLASS, "removeViewless", "Report types for category", new Object [] {category, reportTypesFromCategory, reportTypeMap.keySet()});

                /* Make the category's report types match those that views actually provide. */
                reportTypesFromCategory.retainAll(reportTypeMap.keySet());
                // Together with retainAll, this makes the category's own set, changed in place,
                // equal to the types that views registered: configured {a, b} with views giving
                // {b, c} becomes {b, c}.
                reportTypesFromCategory.addAll(reportTypeMap.keySet());

                // The category is removed from both the map and the ordered list, so later
                // getReportTypes calls for it throw.
                if (reportTypesFromCategory.isEmpty()) {
                    logger.logp(Level.CONFIG, CLASS, "removeViewless", "Category has no report types, removing", new Object [] {category.getName()});
                    categories.remove(category.getName());
                    catIter.remove();
                }
            }
        }
    }

    /**
     * Add a view and register its category and report types.
     */
    protected void addView(ServletViewConfiguration view) {
        logger.entering(CLASS, "addView", new Object [] {view});
        try {
            String categoryName = view.getCategory();
            ViewCategory category;
            // A category not seen before is created and appended by addCategory after the names
            // already listed.
            if (!categories.containsKey(categoryName)) {
                logger.logp(Level.FINER, CLASS, "addView", "Adding category found in view", new Object [] {categoryName});
                category = new ViewCategory(categoryName);
                addCategory(category);
            }
            else {
                category = (ViewCategory) categories.get(categoryName);
            }

            logger.logp(Level.FINER, CLASS, "addView", "Adding view to category", new Object [] {view, category});
            // A later view with the same name replaces the earlier one in viewsByName, while the
            // views list keeps both.
            viewsByName.put(view.getName(), view);
            views.add(view);
            // Report types are recorded both on the ViewCategory and in categoryReportTypes, and
            // removeViewless later makes them agree.
            category.addReportTypes(view.getReportTypes());
            addReportTypes(view);
        } finally {
            logger.exiting(CLASS, "addView");
        }
    }

    /**
     * Maps each of the view's report types to the view inside its category's map, creating that
     * map on first use; if two views in one category list the same type, the one added last wins.
     */
    public void addReportTypes(ServletViewConfiguration view) {
        String category = view.getCategory();
        Map reportTypesForCategory = (Map) categoryReportTypes.get(category);
        if (reportTypesForCategory == null) {
            reportTypesForCategory = new HashMap();
            categoryReportTypes.put(category, reportTypesForCategory);
        }


        Iterator reportTypes = view.getReportTypes();
        logger.logp(Level.FINER, CLASS, "addReportTypes", "Report types for view", new Object [] {view.getName(), category, reportTypes});
        while (reportTypes.hasNext()) {
            reportTypesForCategory.put(reportTypes.next(), view);
        }
    }

    public ServletViewConfiguration getView(String category, String reportType) {
        ServletViewConfiguration view = null;
        logger.entering(CLASS, "getView", new Object [] {category, reportType});
        try {
            // Null results both when the category has no views and when the report type is not
            // served in it.
            Map reportTypes = (Map) categoryReportTypes.get(category);
            logger.logp(Level.FINER, CLASS, "getView", "Report types", new Object [] {reportTypes});
            if (reportTypes != null) {
                view = (ServletViewConfiguration) reportTypes.get(reportType);
            }
        }
        finally {
            logger.exiting(CLASS, "getView", view);
        }
        return view;
    }

    public Iterator getCategories() {
        return categoryNameList.iterator();
    }

    public Set getReportTypes(String category) {
        logger.entering(CLASS, "getReportTypes", new Object [] {category});
        Set reportTypes = null;
        try {
            // Only categories still in the ordered list are accepted, so a category pruned by
            // removeViewless throws here.
            if (!categoryNameList.contains(category)) {
                throw new IllegalArgumentException("No such category: " + category);
            }
            reportTypes = ((ViewCategory) categories.get(category)).getReportTypes();
        } finally {
            logger.exiting(CLASS, "getReportTypes", reportTypes);
        }
        return reportTypes;
    }

    void addCategory(ViewCategory category) {
        if (category == null) {
            throw new IllegalArgumentException("Can't add a null category!");
        }
        // Re-adding a name keeps its original position in the LinkedHashSet, while the map entry
        // is replaced by the new ViewCategory; new names go to the end.
        categoryNameList.add(category.getName());
        categories.put(category.getName(), category);
    }
}
