/*
 * Builds and renders a search panel made of a text input, a hidden search button, a busy spinner,
 * a facet panel, a result view selector and a result list, all created in initSelf and written out
 * as HTML by localRender. Pressing Enter in the input clicks the button, which sends an Ajax click
 * to an anonymous listener. That listener first tries to read the query as a content id the user
 * may read and, if it finds one, returns a callback to view that content; otherwise it runs
 * doSearch. doSearch builds a Solr query, passes it through a shared chain of query decorators and
 * runs a post-filtered search. initSelf must run before localRender or doSearch, because both use
 * the children and the client it sets up.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.model.impl.ReadPermissionContentIdFilter;
import com.dorvavia.cm.app.orchid.widget.impl.OSearchResultContainer;
import com.dorvavia.cm.app.policy.SearchFrameQuerySyntaxPolicy;
import com.dorvavia.cm.app.util.KeyboardShortcutsDefinition;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSearchInput;
import com.dorvavia.orchid.widget.impl.OKeyboardShortcuts;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.querydecorators.UnderPage;
import com.dorvavia.search.solr.querydecorators.WithDecorators;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * A widget that renders the search area.
 */
@SuppressWarnings("serial")
public class OSearchAreaPolicyWidget extends OComplexPolicyWidget implements HasJSDependencies,
        Viewer, Editor, SearchTrigger {

    /**
     * The %s receives a localized tooltip; the onclick calls the client-side
     * Dorvavia.searchFrame.minimize() function.
     */
    private static final String MINIMIZE_BUTTON_FORMAT_STRING =
        "<a href='#' title='%s' onclick='" +
        "Dorvavia.searchFrame.minimize()' " +
        "class='resize arrow_down'></a>";

    private static final String MAXIMIZE_BUTTON_FORMAT_STRING =
        "<a href='#' title='%s' onclick='" +
        "Dorvavia.searchFrame.maximize()' " +
        "class='resize arrow_up'>" +
        "</a>";

    private static final String SYNTAX_HELP_BUTTON_FORMAT_STRING =
            "<a href='#' title='%s' onclick='" +
            "Dorvavia.searchFrame.syntaxHelp.toggle()'" +
            " class='syntax-help'></a>";

    /**
     * Policy id parameter naming the content that holds the Solr search settings (facet settings
     * and slice size) read in initSelf.
     */
    private static final String SEARCH_SETTINGS_ID_PARAM = "solrSearchSettingsContent";

    /**
     * External id of the content whose help text is embedded in the header; it is fetched again on
     * every render.
     */
    private static final ContentId SEARCH_SYNTAX_HELP_CONTENT_ID = new ExternalContentId("p.SearchFrameQuerySyntax");

    /**
     * Looked up by component name from the application in initSelf and used by doSearch for every
     * search.
     */
    private PostFilteredSearchClient solrClient;

    private static final Logger LOG = LogUtil.getLog();

    private OSearchInput queryInput;

    private OButton searchButton;

    private OAjaxTrigger onClickTrigger;
    private OAjaxBusyIndicator busyIndicator;
    private OSearchResultContainer searchResultContainer;
    private OKeyboardShortcuts shortcuts;
    private OSearchResultContainer.ONumberOfResultsWidget numberOfResultsWidget;

    private PolicyCMServer cmServer;
    private ReadPermissionContentIdFilter postFilter;
    private OSearchFacetsWidget searchFacets;
    private OSearchResultViewSelectWidget searchResultViewSelectWidget;

    /**
     * Shared decorator chain applied to every query. Decorators are added in this order: the
     * UnderPage restriction (only when working sites exist), then the facets widget, then any
     * passed to addQueryDecorator.
     */
    private WithDecorators queryDecorator = new WithDecorators();

    /**
     * Ready-made HTML links built in initSelf. minimizeButton may be rebuilt in
     * addKeyboardShortcuts to show the shortcut in its tooltip.
     */
    private String maximizeButton;

    private String minimizeButton;

    /**
     * Number of hits asked for per search; the default of 40 is replaced by the settings value in
     * initSelf.
     */
    private int sliceSizeToUse = 40;

    public OSearchAreaPolicyWidget() {
    }

    @Override
    public void initSelf(OrchidContext context) throws OrchidException {
        solrClient = (PostFilteredSearchClient) context.getApplication().
              getApplicationComponent("search_solrClientInternal");

        try {
            cmServer = getPolicy().getCMServer();

            ContentId searchSettingsId = PolicyUtil.getIdParameter(
                    SEARCH_SETTINGS_ID_PARAM,
                    getPolicy());

            SolrSearchSettingsPolicy searchSettings = (SolrSearchSettingsPolicy) cmServer
                    .getPolicy(searchSettingsId);

            List<FacetSetting> facetSettings = searchSettings.getFacetSettings(context.getMessageBundle());

            sliceSizeToUse = searchSettings.getSearchSliceSize();

            // The button must exist before the input's key handler is built, because that handler
            // clicks it through its JS element id.
            searchButton = new OButton();
            searchButton.setLabel("Search");
            searchButton.setStylesheetClass("display_no");
            addAndInitChild(context, searchButton);

            maximizeButton = String.format(MAXIMIZE_BUTTON_FORMAT_STRING,
                    LocaleUtil.format("p.flowsearch.Maximize", context.getMessageBundle()));

            minimizeButton = String.format(MINIMIZE_BUTTON_FORMAT_STRING,
                    LocaleUtil.format("p.flowsearch.Minimize", context.getMessageBundle()));

            queryInput = new OSearchInput();

            queryInput.setSize(30);

            String placeHolderText = LocaleUtil.format("p.flowsearch.EnterSearchText", context.getMessageBundle());

            queryInput.setPlaceHolder(placeHolderText);

            queryInput.setAutosave("bsn_srch");

            queryInput.setStylesheetClass("searchInput");

            queryInput.setResults(0);

            // Enter clicks the button, which fires onClickTrigger; "return false" cancels the key
            // press's default action.
            queryInput.setOnKeyPress("if (isEnter(event)) {" + searchButton.getJSElementId() + ".click(); return false; }");

            queryInput.setTitle(placeHolderText);

            addAndInitChild(context, queryInput);

            busyIndicator = new OAjaxBusyIndicator();

            busyIndicator.setImagePathRelative(
                    context, "/ajax/search-spinner.gif");

            busyIndicator.setCenterInWindow(false);

            busyIndicator.setCustomCssClass("searchSpinnerImageDiv");

            addAndInitChild(context, busyIndicator);

            // on click trigger on button

            onClickTrigger = new OAjaxTriggerOnEvent(
                searchButton,
                JsEventTriggerType.CLICK);

            // Posting this widget's form, together with addDecodeWidget(this) below, makes
            // queryInput hold the typed text when processEvent reads it.
            onClickTrigger.setFormPostSource(this);

            // Links the spinner into the lifecycle of the Ajax request.
            onClickTrigger.setLifecycleHookFactory(busyIndicator);

            addAndInitChild(context, onClickTrigger);

            // Needs cmServer, which is set at the top of this try block.
            ContentId[] workingSites = getWorkingSites(context);

            // With an empty array, no page restriction is added to the decorator chain.
            if (workingSites.length > 0) {
                queryDecorator.add(new UnderPage(workingSites));
            }

            // Passed to filteredSearch together with every query in doSearch.
            postFilter = new ReadPermissionContentIdFilter(cmServer);

            // Listener for clicks on the search button. It uses searchFacets and
            // searchResultContainer, which are assigned further down in initSelf but before the
            // listener is registered.
            StandardAjaxEventListener onClickListener = new StandardAjaxEventListener() {
                public boolean triggeredBy(OrchidContext context, AjaxEvent e) {
                    return e instanceof ClickEvent;
                }

                public JSCallback processEvent(OrchidContext context, AjaxEvent event)
                        throws OrchidException {
                    String queryString = queryInput.getValue();

                    // Both are reset before the id check, so even a direct content hit clears
                    // earlier results and facets.
                    searchFacets.reset();
                    searchResultContainer.reset();
                    // A non-empty query is first tried as a content id. Text that is not a valid
                    // id becomes an ExternalContentId; if no such content exists, null comes back
                    // and the text is searched normally.
                    if (queryString != null && !"".equals(queryString)) {

                        ContentId contentId = getReadableContentId(queryString);
                        if (contentId != null) {
                            // Returns a "view" event for the found content, so the client opens it
                            // instead of showing hits.
                            EventData eventData =
                                EventDataUtil.createContentEventData("view");
                            EventDataUtil.setContentId(eventData, contentId);
                            EventDataUtil.setSignificantVersion(eventData, contentId);
                            return eventData.getAsJSCallback();
                        }
                    }

                    // An empty or null query also ends up here; after trimming, doSearch turns it
                    // into a wildcard query.
                    doSearch(context);

                    // The client is told to display results only when there are hits. A null
                    // callback still lets the registered render widgets re-render.
                    if (searchResultContainer.getCurrentNumberOfResults() > 0) {
                        return new JSCallback(
                            "Dorvavia.searchFrame.displayResults",
                            null);
                    } else {
                        return null;
                    }
                }

                // Returns an id that exists and is readable, resolved from any symbolic form and
                // versioned only if the text named a version; otherwise it returns null.
                private ContentId getReadableContentId(String queryString) {
                    ContentId contentId = null;
                    boolean versionIsSignificant = false;
                    try {
                        contentId = ContentIdFactory.createContentId(queryString);

                        // Only an id parsed from the text as versioned keeps its version at the
                        // end.
                        if (contentId instanceof VersionedContentId) {
                            versionIsSignificant = true;
                        }
                    } catch (IllegalArgumentException ignore) {
                        // Text that is not a parsable id is treated as an external id, so every
                        // free-text query also costs an existence lookup.
                        contentId = new ExternalContentId(queryString);
                    }

                    try {
                        if (!cmServer.contentExists(contentId)) {
                            return null;
                        }

                        // Symbolic ids are translated first, so the permission check and the
                        // returned id use the resolved id.
                        if (contentId.isSymbolicId()) {
                            contentId = cmServer.
                                translateSymbolicContentId(contentId);
                        }

                        // The permission name is the major part followed by "READ"; for example,
                        // major 1 gives "1READ".
                        if (!cmServer.
                            checkPermission(contentId,
                                contentId.getMajor() + "READ", true)) {
                            return null;
                        }

                        // Unless the text named a version, the id is replaced by its
                        // getContentId() form.
                        if (!versionIsSignificant) {
                            contentId = contentId.getContentId();
                        }

                        return contentId;
                    } catch (CMException e) {
                        LOG.log(Level.WARNING, "Error getting content: " +
                                queryString, e);

                        return null;
                    }
                }
            };

            // Decoding this widget on click updates queryInput with the posted value.
            onClickListener.addDecodeWidget(this);

            searchResultContainer = new OSearchResultContainer(getContentSession(), this);
            searchResultContainer.setBusyIndicator(busyIndicator);
            addAndInitChild(context, searchResultContainer);

            searchResultViewSelectWidget = new OSearchResultViewSelectWidget();
            searchResultViewSelectWidget.addCustomEventListenter(searchResultContainer);
            addAndInitChild(context, searchResultViewSelectWidget);
            searchResultViewSelectWidget.addRenderWidget(searchResultContainer.getAjaxRenderWidget());

            // An inner-class instance tied to this container; the container re-renders it on
            // scroll events.
            numberOfResultsWidget = searchResultContainer.new ONumberOfResultsWidget();
            addAndInitChild(context, numberOfResultsWidget);
            searchResultContainer.renderOnScrollEvent(numberOfResultsWidget);

            // The facets get the count widget and the result render widget, so facet changes can
            // re-render them. Adding them to the decorator chain lets the selected facets shape
            // the queries.
            searchFacets = new OSearchFacetsWidget(facetSettings, this, numberOfResultsWidget, searchResultContainer.getAjaxRenderWidget());
            searchFacets.setBusyIndicator(busyIndicator);
            queryDecorator.add(searchFacets);
            addAndInitChild(context, searchFacets);

            // After a search click, the count, the results and the facets are re-rendered.
            onClickListener.addRenderWidget(numberOfResultsWidget);
            onClickListener.addRenderWidget(searchResultContainer.getAjaxRenderWidget());
            onClickListener.addRenderWidget(searchFacets);

            getTree().registerAjaxEventListener(searchButton, onClickListener);

            // Runs last because it reads queryInput's name and title and may replace
            // minimizeButton.
            addKeyboardShortcuts(context);

        } catch (CMException e) {
            // CM failures during setup are wrapped, so the widget fails to initialize rather than
            // continuing half-built.
            throw new OrchidException("Failed to initialize search area",
                                      e);
        }
    }

    /**
     * Returns the user's working sites if their user-data policy provides any; if the list is
     * empty, the home department, if that is a Page; otherwise an empty array. It throws if there
     * is no user data.
     */
    private ContentId[] getWorkingSites(OrchidContext context) throws OrchidException {
        try {
            UserData userData =
                DorvaviaApplication.getUserData(context);

            if (userData == null) {
                throw new OrchidException("Problems retrieving userdata");
            }

            Policy userDataPolicy = cmServer.getPolicyFor(userData);

            if (userDataPolicy instanceof WorkingSitesProvider) {
                WorkingSitesProvider workingSitesProvider = (WorkingSitesProvider)userDataPolicy;

                List<ContentId> workingSites = Arrays.asList(workingSitesProvider.getWorkingSites());

                if (workingSites.size() > 0) {
                    return workingSites.toArray(new ContentId[0]);
                } else {
                    ContentId homeDepartmentContentId = CMUserUtil.getHomeDepartmentId(userData);
                    if (this.cmServer.getPolicy(homeDepartmentContentId) instanceof Page) {
                        return new ContentId[] { CMUserUtil.getHomeDepartmentId(userData) };
                    } else {
                        return new ContentId[] { };
                    }
                }
            } else {
                return new ContentId[] { };
            }

        } catch (CMException cme) {
            throw new OrchidException(cme);
        }
    }

    /**
     * Returns the syntax help text; on a CM error it logs and returns an empty string, so
     * rendering goes on.
     */
    private String getSearchHelpText() {
        try {
            SearchFrameQuerySyntaxPolicy helpPolicy = (SearchFrameQuerySyntaxPolicy) cmServer
                    .getPolicy(SEARCH_SYNTAX_HELP_CONTENT_ID);
            return helpPolicy.getHelpText();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Error while retrieving search syntax help text!", e);
        }
        return "";
    }

    /**
     * Writes the header (shortcuts, resize links, filter toggle and view selector on the left;
     * help, search box, count and spinner on the right), then the facets and results container;
     * each child is rendered at its place in the markup.
     */
    @Override
    public void localRender(OrchidContext context)
            throws IOException, OrchidException {
        Device device = context.getDevice();

        device.println("<div id='search'>");

        // header
        device.println("<div class='header'>");
        // ---- left header
        shortcuts.render(context);

        device.println("<div class='customize'>");
        device.println(maximizeButton);
        device.println(minimizeButton);

        device.println("<div class='nav'><div class='toolbar'>");

        // Static toolbar images: a start cap before the filter toggle list and an end cap after
        // it.
        device.println("<img class='start' src='stylesheets/images/toolbar/start.png' />");

        device.println("<ul><li class='facets_toggle toolbar-button'><a href='#'><span>");
        device.printLocalized("cm.label.Filter");
        device.println("</span></a></li></ul>");

        device.println("<img class='end' src='stylesheets/images/toolbar/end.png' />");
        device.println("</div></div>");

        searchResultViewSelectWidget.render(context);
        device.println("</div>");
        // /---- left header

        // ---- right header
        device.println("<div class='headerRight'>");
        // The help text sits in a hidden span, with the localized close label in a data attribute
        // for client-side use.
        device.println(String.format("<span id='searchHelpTextSource' " +
                    "data-close-button-text='%s' style='display:none'>%s</span>",
                LocaleUtil.format("cm.action.Close", context.getMessageBundle()),
                getSearchHelpText()));
        device.println(String.format(SYNTAX_HELP_BUTTON_FORMAT_STRING,
                LocaleUtil.format("p.flowsearch.SyntaxHelp", context.getMessageBundle())));
        device.println("<div class='searchbox'>");
        queryInput.render(context);
        searchButton.render(context);
        // The trigger is rendered right after the button it attaches to.
        onClickTrigger.render(context);
        device.println("</div>");
        device.println("<div class='right searchResultText'>");
        numberOfResultsWidget.render(context);
        device.println("</div>");
        device.println("<div class='right searchSpinner'>");
        busyIndicator.render(context);
        device.println("</div>");
        device.println("</div>");
        // /---- right header
        device.println("</div>");
        // /header

        // container
        device.println("<div class='container' id='searchContainer'>");

        // facets
        device.println("<div class='search_facets_wrapper'>");
        searchFacets.render(context);
        device.println("</div>");

        // results
        searchResultContainer.render(context);
        device.println("</div>");

        device.println("</div>"); // 'search'
    }

    /**
     * Script loaded for this widget; the inline handlers call Dorvavia.searchFrame functions.
     */
    public String[] getJSScriptDependencies() {
        return new String[] {
            "script/dorvavia-searchframe.js",
        };
    }

    /**
     * Null becomes "" and whitespace is trimmed; for example, "  news " gives "news" and "   "
     * gives "".
     */
    private String getTrimmedQueryString() {
        String queryString = queryInput.getValue() != null ? queryInput.getValue() : "";
        queryString = queryString.trim();
        return queryString;
    }

    /**
     * Public through SearchTrigger; the click listener calls it after the content-id check.
     */
    public void doSearch(OrchidContext oc) throws OrchidException {
        String queryString = getTrimmedQueryString();

        // A query that is empty after trimming becomes a wildcard query; for example, "   " skips
        // the id match in the listener's lookup and then lists everything allowed by the
        // decorators.
        SolrQuery query = StringUtil.isEmpty(queryString) ? createWildcardSolrQuery() : createStandardSolrQuery(queryString);

        SearchResult searchResult = solrClient.filteredSearch(query, sliceSizeToUse, postFilter);

        searchResultContainer.search(oc, searchResult, searchFacets);

        // Facets are hidden only for a completed search with zero hits; an aborted search keeps
        // them visible.
        if(searchResultContainer.getCurrentNumberOfResults() == 0 && !searchResultContainer.wasAborted()) {
            searchFacets.showAvailableFacets(false);
        } else {
            searchFacets.showAvailableFacets(true);
        }

    }

    private SolrQuery createStandardSolrQuery(String queryString) {
        SolrQuery query = new SolrQuery(queryString);

        query = queryDecorator.decorate(query);

        // Sets the Solr qt parameter after decoration.
        query.setQueryType("freetextSearch");

        return query;
    }

    private SolrQuery createWildcardSolrQuery() {
        SolrQuery query = new SolrQuery("*:*");

        query = queryDecorator.decorate(query);

        // The newest-first sort is used only when no decorator has set a sort, so a sort chosen
        // elsewhere is kept.
        if(query.getSortFields() == null || query.getSortFields().length == 0) {
            query.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);
        }

        return query;
    }

    /**
     * Register the keyboard shortcut definitions.
     */
    protected void addKeyboardShortcuts(OrchidContext context)
    throws OrchidException {
        // Created during init because localRender renders it first in the header.
        shortcuts = new OKeyboardShortcuts();
        addAndInitChild(context, shortcuts);

        KeyboardShortcutsDefinition keyboardShortcutsDefinition =
            new KeyboardShortcutsDefinition(context);

        // Each shortcut is registered only when a description is defined; the description is then
        // appended to the input's title as " [description]".
        String searchShortcut = keyboardShortcutsDefinition.getShortcutDescription("Search", context);
        if (searchShortcut != null) {
            // The focus handler selects the input by its name used as the element id.
            shortcuts.registerListenerFunction("Search", String.format("function() {$('#%s').focus()}", queryInput.getName()));
            queryInput.setTitle(queryInput.getTitle() +" [" +searchShortcut+"]");
        }

        String hideShortcut = keyboardShortcutsDefinition.getShortcutDescription("HideSearch", context);
        if (hideShortcut != null) {
            shortcuts.registerListenerFunction("HideSearch", "function() { Dorvavia.searchFrame.minimizeSearch() }");
            // Replaces the minimize link built in initSelf with one whose tooltip also shows the
            // shortcut.
            minimizeButton = String.format(MINIMIZE_BUTTON_FORMAT_STRING,
                    LocaleUtil.format("p.flowsearch.Minimize", context.getMessageBundle()) +" [" + hideShortcut + "]");
        }
    }

    /**
     * Appends to the shared chain, so it affects every later query built by doSearch.
     */
    @Override
    public void addQueryDecorator(QueryDecorator queryDecorator) {
        this.queryDecorator.add(queryDecorator);
    }


}
