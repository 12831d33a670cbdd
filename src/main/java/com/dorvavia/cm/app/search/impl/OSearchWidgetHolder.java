/*
 * Builds and drives a categorized search user interface from policy parameters. After
 * construction, initSelf must run before search or rendering, because it creates the search model,
 * post filter chain and widget lists. Widgets and named groups are loaded by class name through
 * reflection, in the order given by the render0, render1 and later parameters, and shared in a map
 * of groups by name. Then indexed widgets and category dimension widgets from the legacy search
 * model join the groups mapped to them. search asks every top-level widget to add clauses to one
 * Lucene query, restricts it to handled majors, and refreshes the result sequence model.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.app.orchid.model.impl.LuceneSearchServiceSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSequenceModel;
import com.dorvavia.cm.app.search.CategorizedSearchEntry;
import com.dorvavia.cm.app.search.CategorizedSearchModel;
import com.dorvavia.cm.app.search.CategorizedSearchPolicy;
import com.dorvavia.cm.app.search.SearchConfig;
import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.app.search.categorization.dimension.CategoryDimension;
import com.dorvavia.cm.app.search.categorization.dimension.OCategoryDimensionSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.cm.app.search.searchwidget.group.OExpandableSearchWidgetGroup;
import com.dorvavia.cm.app.search.searchwidget.group.OSearchWidgetGroup;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * The code for a dorvavia categorized search aspect widget.
 * Collects and initializes all sub widgets and renders them.
 * 
 */
public class OSearchWidgetHolder {
    public static final Logger LOG = LogUtil.getLog();
    public static final String CLASS = OSearchWidgetHolder.class.getName();

    /**
     * Container child of the parent policy widget; every top-level search widget and every group
     * is added and initialised under it.
     */
    public OWidgetBase widgetHolder;
    public LuceneSearchServiceSequenceModel searchServiceModel;
    /**
     * Receives each loaded search widget that is also a SearchPostFilter, and is installed as the
     * search model's post filter in initSelf.
     */
    public MultiSearchPostFilter multiSearchPostFilter;

    public OContentSequenceModel contentSequenceModel;
    public PolicyCMServer cmServer;

    /**
     * Cache of groups by name; getSearchWidgetGroup fills it on first request, so each name maps
     * to one group instance. A null name is never stored.
     */
    public HashMap<String, OSearchWidgetGroup> searchWidgetGroups;
    /**
     * Top-level widgets and groups in render order; both search and renderSearchWidgets iterate
     * only this list.
     */
    public List<OSearchWidget> searchWidgetsToRender;
    /**
     * Filled only by initSearchWidgetGroups, by index position.
     */
    public List<OSearchWidget> searchWidgets;
    public CategorizedSearchModel searchModel;
    public SearchConfig searchConfig;

    private final CategorizedSearchPolicy policy;

    public OSearchWidgetHolder(PolicyCMServer policyCMServer,
            OContentSequenceModel contentSequenceModel,
            CategorizedSearchPolicy policy) {
        this.policy = policy;
        this.cmServer = policyCMServer;
        this.searchModel = policy.getDefaultSearchModel();
        this.contentSequenceModel = contentSequenceModel;
        // Anonymous subclass so a plain container widget can be made from the base type; it
        // carries no behaviour of its own.
        this.widgetHolder = new OWidgetBase() {
            private static final long serialVersionUID = 1L;
        };
    }

    public void initSelf(OComplexPolicyWidget parent, OrchidContext oc)
            throws OrchidException {
        // Must be created before initWidgets, since getSearchWidget registers post filters in it
        // while widgets load.
        multiSearchPostFilter = new MultiSearchPostFilter();

        searchServiceModel = new LuceneSearchServiceSequenceModel();
        searchServiceModel.init(oc);

        searchServiceModel.setIndexName("DefaultIndex");
        searchServiceModel.setPostFilter(multiSearchPostFilter);
        searchServiceModel.addContentInfoBuilder(new ActionInfoBuilder());
        searchServiceModel.addContentInfoBuilder(new ResourceInfoBuilder());
        searchServiceModel.addContentInfoBuilder(new LocalizationInfoBuilder(
                "language"));

        // If the settings policy cannot be read, searchConfig stays null, and every SearchContext
        // built in search then wraps null.
        try {
            ExternalContentId searchSettingsContentId = new ExternalContentId(
                    "p.SearchConfigSettings");
            this.searchConfig = (SearchConfig) getPolicy().getCMServer()
                    .getPolicy(searchSettingsContentId);
        } catch (CMException e1) {
            LOG
                    .log(Level.WARNING,
                            "Unable to get search config, using default settings instead.");
        }

        // Parent children are added in this order: widget holder, then results model, then the
        // search widgets inside the holder.
        initWidgets(parent, oc);
    }

    private void initWidgets(OComplexPolicyWidget parent, OrchidContext oc)
            throws OrchidException {
        parent.addAndInitChild(oc, widgetHolder);

        parent.addAndInitChild(oc, contentSequenceModel);

        initSearchWidgets(oc);
    }

    public void renderSearchWidgets(OrchidContext oc) throws OrchidException,
            IOException {
        // Only top-level entries are visited here; widgets held by groups are not iterated here.
        Iterator iter = searchWidgetsToRender.iterator();

        while (iter.hasNext()) {
            OWidget searchWidget = (OWidget) iter.next();
            searchWidget.render(oc);
        }
    }

    public void renderSearchResults(OrchidContext oc) throws OrchidException,
            IOException {
        contentSequenceModel.render(oc);
    }

    protected CategorizedSearchPolicy getPolicy() {
        return policy;
    }

    public void initSearchWidgets(OrchidContext oc) throws OrchidException {
        // Fresh collections each call, so calling this again drops earlier groups and render
        // entries from these structures.
        searchWidgetGroups = new HashMap<String, OSearchWidgetGroup>();
        searchWidgetsToRender = new ArrayList<OSearchWidget>();
        searchWidgets = new ArrayList<OSearchWidget>();
        // Order matters: groups named in the render parameters are created first, because
        // addSearchWidgetsToGroups only fills groups already in the map.
        initRenderingOrder(oc);

        addSearchWidgetsToGroups(oc);

        addLegacyModelToSearchWidgetGroup(oc);
    }

    /**
     * Any failure is logged, not thrown, and then the result view is left unrefreshed.
     */
    public void search(OrchidContext oc) {
        try {
            // Re-initialised on each search with the current context before the new query is set.
            searchServiceModel.init(oc);

            BooleanQuery booleanQuery = new BooleanQuery();
            Iterator iter = searchWidgetsToRender.iterator();

            while (iter.hasNext()) {
                OSearchWidget searchWidget = (OSearchWidget) iter.next();
                // Each widget gets its own SearchContext, but all of them add to the same
                // booleanQuery.
                SearchContext searchContext = new SearchContext(searchConfig);
                searchWidget.buildSearchQuery(oc, booleanQuery,
                        searchServiceModel, searchContext);
            }

            /* only filter on handled majors */
            MajorInfo[] handledMajors = cmServer.getHandledMajors();
            // Adds one MUST clause holding a SHOULD clause on field "major" per handled major.
            // If there are no handled majors, none are added.
            BooleanQuery majorQuery = new BooleanQuery();
            for (int i = 0; i < handledMajors.length; i++) {
                String text = handledMajors[i].getName();
                Term term = new Term("major", text);
                TermQuery termQuery = new TermQuery(term);
                majorQuery.add(termQuery, BooleanClause.Occur.SHOULD);
            }
            if (handledMajors.length > 0) {
                booleanQuery.add(majorQuery, BooleanClause.Occur.MUST);
            }

            searchServiceModel.setQuery(booleanQuery);
            contentSequenceModel.refreshResultView(oc, searchServiceModel);
        } catch (Exception e) {
            // Logged with class and method names for the search entry point.
            LOG.logp(Level.WARNING, CLASS, "search",
                    "Exception when searching", e);
        }
    }

    /**
     * Reads render0, render1 and so on until the first missing index. A numeric value names a
     * search widget index, and anything else names a group. For example, render0="2" and
     * render1="filters" load SearchWidget[2] and then group "filters"; a gap such as a missing
     * render1 stops the scan, so a render2 after it is ignored.
     */
    private void initRenderingOrder(OrchidContext oc) throws OrchidException {
        String widgetName = "";

        for (int index = 0; widgetName != null; index++) {
            widgetName = PolicyUtil.getParameter("render" + index, getPolicy());

            if (widgetName != null) {

                int searchWidgetIndex;

                try {
                    searchWidgetIndex = Integer.parseInt(widgetName);
                } catch (NumberFormatException e) {
                    // A value of "-1" also parses to -1, so it is taken as a group name, not an
                    // index.
                    searchWidgetIndex = -1;
                }

                if (searchWidgetIndex != -1) {
                    OSearchWidget searchWidget = getSearchWidget(oc,
                            searchWidgetIndex);
                    searchWidgetsToRender.add(searchWidget);
                    // Groups are added to widgetHolder inside getSearchWidgetGroup, so only the
                    // single-widget branch adds the child here.
                    widgetHolder.addAndInitChild(oc, searchWidget);
                } else {
                    OSearchWidgetGroup searchWidgetGroup = getSearchWidgetGroup(
                            oc, widgetName);
                    searchWidgetsToRender.add(searchWidgetGroup);
                }
            }
        }
    }

    /**
     * Loads a new instance on every call, so an index that is both rendered and mapped to a group
     * yields two separate widgets, each registered as a post filter if it is one.
     */
    private OSearchWidget getSearchWidget(OrchidContext oc,
            int searchWidgetIndex) throws OrchidException {
        String className = getSearchWidgetClassNameParameter(searchWidgetIndex);

        OSearchWidget searchWidget = loadSearchWidget(oc, className);

        if (searchWidget instanceof SearchPostFilter) {
            multiSearchPostFilter.add((SearchPostFilter) searchWidget);
        }

        return searchWidget;
    }

    /**
     * Walks SearchWidget[0], SearchWidget[1] and later indices until one is missing, and adds a
     * widget only when its groupMapping names a group already created. An unmapped index gives a
     * null name, which the map never contains, so it is skipped.
     */
    private void addSearchWidgetsToGroups(OrchidContext oc)
            throws OrchidException {
        for (int searchWidgetIndex = 0; hasSearchWidget(searchWidgetIndex); searchWidgetIndex++) {
            String searchWidgetGroupName = getSearchWidgetGroupMappingParameter(searchWidgetIndex);

            try {
                if (searchWidgetGroups.containsKey(searchWidgetGroupName)) {
                    OSearchWidget searchWidget = getSearchWidget(oc,
                            searchWidgetIndex);

                    addToSearchWidgetGroup(oc, searchWidgetGroupName,
                            searchWidget);
                }
            } catch (CMException e) {
                LOG.logp(Level.WARNING, CLASS, "initSearchWidgetGroup",
                        "Unable to add to search widget group", e);
            }
        }
    }

    private boolean hasSearchWidget(int searchWidgetIndex) {
        return getSearchWidgetClassNameParameter(searchWidgetIndex) != null;
    }

    /**
     * Loads each indexed widget once, stores it at its index in searchWidgets, and adds it to its
     * mapped group; unlike addSearchWidgetsToGroups, this creates any missing group.
     */
    public void initSearchWidgetGroups(OrchidContext oc) throws OrchidException {
        String searchWidgetClassName = null;

        int searchWidgetIndex = 0;

        while ((searchWidgetClassName = getSearchWidgetClassNameParameter(searchWidgetIndex)) != null) {
            OSearchWidget searchWidget = loadSearchWidget(oc,
                    searchWidgetClassName);

            if (searchWidget != null) {
                searchWidgets.add(searchWidgetIndex, searchWidget);

                String searchWidgetGroupName = getSearchWidgetGroupMappingParameter(searchWidgetIndex);

                try {
                    addToSearchWidgetGroup(oc, searchWidgetGroupName,
                            searchWidget);
                } catch (CMException e) {
                    LOG.logp(Level.WARNING, CLASS, "initSearchWidgetGroup",
                            "Unable to add to search widget group", e);
                }
            }

            searchWidgetIndex++;
        }
    }

    /**
     * Reads each entry's dimension type external id and dimension external id to find the group
     * mapping. A mapping failure for one entry is logged and the loop moves on to the next.
     */
    private void addLegacyModelToSearchWidgetGroup(OrchidContext oc)
            throws OrchidException {

        List searchEntries = searchModel.getSearchEntries();
        Iterator iter = searchEntries.iterator();

        while (iter.hasNext()) {
            CategorizedSearchEntry searchEntry = (CategorizedSearchEntry) iter
                    .next();
            try {
                CategoryDimension categoryDimension = searchEntry
                        .getCategoryDimension();

                String dimensionTypeExternalIDString = categoryDimension
                        .getInputTemplate().getExternalId().getExternalId();
                String dimensionExternalIDString = categoryDimension
                        .getExternalId().getExternalId();

                String searchWidgetGroupName = getSearchWidgetGroupId(
                        dimensionTypeExternalIDString,
                        dimensionExternalIDString);
                OCategoryDimensionSearchWidget searchWidget = searchEntry
                        .getSearchWidget();

                // Entries with no search widget are skipped even when a group is mapped.
                if (searchWidget != null) {
                    addToSearchWidgetGroup(oc, searchWidgetGroupName,
                            searchWidget);
                }
            } catch (CMException e) {
                LOG.logp(Level.WARNING, CLASS, "initSearchWidgetGroup",
                        "Unable to init search widget", e);
            }

        }
    }

    /**
     * A null group name means no grouping, so the widget is silently left out. An unconfigured
     * group name throws OrchidException from getSearchWidgetGroup.
     */
    public void addToSearchWidgetGroup(OrchidContext oc,
            String searchWidgetGroupName, OSearchWidget searchWidget)
            throws CMException, OrchidException {
        if (searchWidgetGroupName != null) {
            OSearchWidgetGroup searchWidgetGroup = getSearchWidgetGroup(oc,
                    searchWidgetGroupName);
            // Null here when the configured group class could not be cast to a group type in
            // loadSearchWidgetGroup.
            if (searchWidgetGroup != null) {
                searchWidgetGroup.addAndInitSearchWidget(oc, searchWidget);
            }
        }
    }

    /**
     * Looks up CategoryDimensionMapping[type:dimension].groupMapping first, then
     * CategoryDimensionMapping[type].groupMapping. A value of "null" in any case means no group.
     */
    private String getSearchWidgetGroupId(String externalIDString,
            String dimensionExternalIDString) {
        String topSearchWidgetId = getCategoryDimensionSearchWidgetGroupMappingParameter(
                externalIDString, dimensionExternalIDString);

        if (topSearchWidgetId != null) {
            // An explicit "null" on the specific key returns at once, so it also blocks the
            // fallback to the type-level mapping.
            if ("null".equalsIgnoreCase(topSearchWidgetId)) {
                return null;
            } else {
                return topSearchWidgetId;
            }
        }

        // Fall back to the mapping for the category dimension type.
        topSearchWidgetId = getCategoryDimensionSearchWidgetGroupMappingParameter(externalIDString);
        if (topSearchWidgetId != null) {
            if ("null".equalsIgnoreCase(topSearchWidgetId)) {
                return null;
            } else {
                return topSearchWidgetId;
            }
        }

        return null;
    }

    /**
     * Returns the cached group, or loads, configures and attaches a new one. A group whose name
     * has no SearchWidgetGroup[name].widget parameter causes a logged warning and an
     * OrchidException.
     */
    private OSearchWidgetGroup getSearchWidgetGroup(OrchidContext oc,
            String searchWidgetGroupName) throws OrchidException {
        OSearchWidgetGroup searchWidgetGroup = null;

        if ((searchWidgetGroup = searchWidgetGroups
                .get(searchWidgetGroupName)) == null) {
            String searchWidgetGroupClassName = getSearchWidgetGroupWidgetParameter(searchWidgetGroupName);

            if (searchWidgetGroupClassName != null) {
                searchWidgetGroup = loadSearchWidgetGroup(oc,
                        searchWidgetGroupName, searchWidgetGroupClassName);

                // Make the widget aware that it can use lazy init
                if (searchWidgetGroup instanceof OExpandableSearchWidgetGroup) {
                    ((OExpandableSearchWidgetGroup) searchWidgetGroup)
                            .setLazyInit(useLazyInit());
                }

                // Runs only for newly loaded groups, so each group is attached to widgetHolder
                // once.
                widgetHolder.addAndInitChild(oc, searchWidgetGroup);
            } else {
                String message = "No top search widget defined for "
                        + searchWidgetGroupName;
                LOG.logp(Level.WARNING, CLASS, "getTopSearchWidget", message);
                throw new OrchidException(message);
            }
        }
        return searchWidgetGroup;
    }

    /**
     * Policy parameter lazyInit, false when absent.
     */
    private boolean useLazyInit() {
        return PolicyUtil.getBooleanParameter("lazyInit", false, getPolicy());
    }

    /**
     * Stores the group in the map and sets its label from SearchWidgetGroup[name].label before
     * returning. A class that loads as a widget but is not a group is logged and gives null.
     */
    private OSearchWidgetGroup loadSearchWidgetGroup(OrchidContext oc,
            String searchWidgetGroupName, String searchWidgetGroupClassName)
            throws OrchidException {
        OSearchWidgetGroup searchWidgetGroup = null;

        try {
            searchWidgetGroup = (OSearchWidgetGroup) loadSearchWidget(oc,
                    searchWidgetGroupClassName);

            if (searchWidgetGroup != null) {
                searchWidgetGroups.put(searchWidgetGroupName,
                        searchWidgetGroup);

                String label = getSearchWidgetGroupLabelParameter(searchWidgetGroupName);
                searchWidgetGroup.setLabel(label);
            }
        } catch (ClassCastException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load top search widget.", e);
        }
        return searchWidgetGroup;
    }

    /**
     * Instantiates the class through its no-argument constructor. It either returns a new widget
     * or throws OrchidException wrapping the cause, after logging it.
     */
    private OSearchWidget loadSearchWidget(OrchidContext oc,
            String searchWidgetClassName) throws OrchidException {
        OSearchWidget searchWidget = null;

        try {
            Class searchWidgetClass = Class.forName(searchWidgetClassName);
            searchWidget = (OSearchWidget) searchWidgetClass.newInstance();
            return searchWidget;
        } catch (LinkageError e) {
            // LinkageError also covers a failing static initialiser of the widget class.
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        } catch (ClassNotFoundException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        } catch (IllegalAccessException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        } catch (InstantiationException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        } catch (SecurityException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        } catch (ClassCastException e) {
            LOG.logp(Level.WARNING, CLASS, "loadSearchWidget",
                    "Unable to load widget.", e);
            throw new OrchidException(e);
        }
    }

    /**
     * Parameter keys are built by string concatenation, for example
     * SearchWidgetGroup[filters].widget for group "filters".
     */
    private String getSearchWidgetGroupWidgetParameter(
            String searchWidgetGroupName) {
        return PolicyUtil.getParameter("SearchWidgetGroup["
                + searchWidgetGroupName + "].widget", getPolicy());
    }

    private String getSearchWidgetGroupLabelParameter(
            String searchWidgetGroupName) {
        return PolicyUtil.getParameter("SearchWidgetGroup["
                + searchWidgetGroupName + "].label", getPolicy());
    }

    /**
     * SearchWidget[index] holds a fully qualified widget class name, and a missing key ends the
     * index scans.
     */
    private String getSearchWidgetClassNameParameter(int index) {
        return PolicyUtil
                .getParameter("SearchWidget[" + index + "]", getPolicy());
    }

    /**
     * Gives the group name for SearchWidget[index], or null when the widget has no group.
     */
    private String getSearchWidgetGroupMappingParameter(int index) {
        return PolicyUtil.getParameter("SearchWidgetMapping[" + index
                + "].groupMapping", getPolicy());
    }

    private String getCategoryDimensionSearchWidgetGroupMappingParameter(
            String dimensionTypeExternalIdString) {
        return PolicyUtil.getParameter("CategoryDimensionMapping["
                + dimensionTypeExternalIdString + "].groupMapping", getPolicy());
    }

    /**
     * The type and dimension ids are joined with a colon inside the brackets.
     */
    private String getCategoryDimensionSearchWidgetGroupMappingParameter(
            String dimensionTypeExternalIdString,
            String dimensionExternalIdString) {
        return PolicyUtil.getParameter("CategoryDimensionMapping["
                + dimensionTypeExternalIdString + ":"
                + dimensionExternalIdString + "].groupMapping", getPolicy());
    }

}
