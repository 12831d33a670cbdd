/*
 * Builds a categorized search form. initSelf creates two hidden fields, a search-widget holder
 * that owns the search widgets and the paged result model, and a search button with an Ajax click
 * trigger and busy indicator. It also registers a custom-event listener under "_relatedSearch".
 * Both listeners call search, which delegates to the holder. localRender writes the fieldset with
 * key handling, then the widgets, button and results. After each decode, initRemoteSearch consumes
 * a window-state handoff named by the hidden fields and passes it to search widgets and groups
 * that support remote search.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.OPagedContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListDecoratorWithCopy;
import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.app.search.impl.CategorizedSearchItemFactory;
import com.dorvavia.cm.app.search.impl.ItemFactoryContextAware;
import com.dorvavia.cm.app.search.impl.OSearchWidgetHolder;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.RemoteSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.group.OSearchWidgetGroup;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPageLayoutWidget;
import com.dorvavia.cm.app.widget.impl.OInlinePageMenuLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.session.impl.SessionStateImpl;
import com.dorvavia.orchid.session.impl.WindowStateImpl;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OCategorizedSearch extends OComplexPolicyWidget
        implements Viewer, Editor, OPagedContentSequence.ItemFactory, WidgetFactory, OActiveSearch, HasJSDependencies, JSWidget,
        OSearchResultProvider {
    private static final Logger LOG = LogUtil.getLog();

    private static final long serialVersionUID = 1L;
    /**
     * Prefix joined directly to the policy name in getFriendlyName.
     */
    public static final String JASMINE_NAME_PREFIX = "com.dorvavia.cm.app.search.categorization";

    private OButton searchButton;
    private OAjaxBusyIndicator busyIndicator;
    private OAjaxTrigger onClickTrigger;

    private OSearchWidgetHolder searchWidgetHolder;
    private OPagedContentSequenceModel contentSequenceModel;
    /**
     * Assigned only in createSearchWidgetHolder, so createItem depends on initSelf having run
     * first.
     */
    private CategorizedSearchItemFactory legacyItemFactory;
    /**
     * Receives from the client the window-state key where a Categorization was stored;
     * initRemoteSearch reads it, and the other hidden field supplies the window id.
     */
    private OHidden remoteSearchModelLocation;
    private OHidden remoteSearchModelWindowId;
    private OJavaScript initJSWidget;
    /**
     * Window-state key under which a CategoryDimensionListProvider is expected alongside the
     * categorization; initRemoteSearch clears it after reading.
     */
    static final String CATEGORIZATION_DEPARTMENT = "com.dorvavia.cm.app.search.categorization.department";

    public OCategorizedSearch() {
    }

    @Override
    public void initSelf(final OrchidContext oc) throws OrchidException {
        initJSWidget = new OJavaScript();
        // Deferred script whose text is replaced with the init script on every updateSelf.
        initJSWidget.setIsDeferred(true);
        addAndInitChild(oc, initJSWidget);

        remoteSearchModelLocation = new OHidden();
        addAndInitChild(oc, remoteSearchModelLocation);
        remoteSearchModelWindowId = new OHidden();
        addAndInitChild(oc, remoteSearchModelWindowId);

        // Must run before setting the result label, because createSearchWidgetHolder assigns
        // contentSequenceModel as a side effect.
        searchWidgetHolder = createSearchWidgetHolder(oc);
        searchWidgetHolder.initSelf(this, oc);

        String searchResultLabel = PolicyUtil.getParameter("searchResultLabel", "search.SearchResult", getPolicy());
        contentSequenceModel.setSearchResultLabel(searchResultLabel);

        searchButton = new OButton();
        String searchButtonLocalizationKey = PolicyUtil.getParameter("searchButtonLabel", "cm.action.Search", getPolicy());
        searchButton.setLabel(LocaleUtil.format(searchButtonLocalizationKey, oc.getMessageBundle()));
        addAndInitChild(oc, searchButton);

        busyIndicator = new OAjaxBusyIndicator();
        addAndInitChild(oc, busyIndicator);

        // The click listener decodes this whole widget, so the form values are in place before
        // search runs, but it re-renders only the result model.
        StandardAjaxEventListener onClickListener = new StandardAjaxEventListener() {
            @Override
            public boolean triggeredBy(OrchidContext orchidContext, AjaxEvent e) {
                return e instanceof ClickEvent;
            }

            public JSCallback processEvent(OrchidContext orchidContext, AjaxEvent event) throws OrchidException {
                OCategorizedSearch.this.search(orchidContext);
                return null;
            }
        };

        onClickListener.addDecodeWidget(this);
        onClickListener.addRenderWidget(searchWidgetHolder.contentSequenceModel);
        // Fires on CustomEvent instead of clicks and re-renders the whole widget. It is registered
        // under the compound id plus "_relatedSearch", the same name releaseSelf unregisters.
        StandardAjaxEventListener releatedSearchListener = new StandardAjaxEventListener() {
            @Override
            public JSCallback processEvent(OrchidContext orchidContext, AjaxEvent event) throws OrchidException {
                OCategorizedSearch.this.search(orchidContext);
                return null;
            }

            @Override
            public boolean triggeredBy(OrchidContext orchidContext, AjaxEvent e) {
                return e instanceof CustomEvent;
            }
        };
        releatedSearchListener.addDecodeWidget(this);
        releatedSearchListener.addRenderWidget(this);

        getTree().registerAjaxEventListener(getCompoundId() + "_relatedSearch", releatedSearchListener);

        // Clicking the button posts this widget's form and shows the busy indicator while the
        // request runs.
        onClickTrigger = new OAjaxTriggerOnEvent(searchButton, JsEventTriggerType.CLICK);
        onClickTrigger.setFormPostSource(this);
        onClickTrigger.setLifecycleHookFactory(busyIndicator);
        addAndInitChild(oc, onClickTrigger);

        getTree().registerAjaxEventListener(searchButton, onClickListener);

        // Runs last so the generated init script can refer to the children created above.
        updateSelf(oc);
    }

    @Override
    public void releaseSelf() {
        try {
            OrchidTree theTree = getTree();
            if (theTree != null) {
                theTree.unregisterAjaxEventListener(getCompoundId() + "_relatedSearch");
            }
        } catch (OrchidException e) {
            LogUtil
                    .getLog().log(Level.WARNING, "Error while unregistering ajax event listener!",
                    e);
        }
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        super.updateSelf(oc);
        initJSWidget.setScript(getInitScript());
    }

    /**
     * Both display flags default to true and the item context name defaults to
     * "orchid_SEARCHITEM", all read from the policy. When copy-all is on, the basic list is
     * wrapped in a copy decorator. Sets legacyItemFactory and contentSequenceModel before
     * returning the holder.
     */
    private OSearchWidgetHolder createSearchWidgetHolder(final OrchidContext oc) throws OrchidException {
        boolean displayCopyAllButton =
                PolicyUtil.getParameterAsBoolean("displayCopyAllButton", true, getPolicy());
        boolean displayCopyButtons =
                PolicyUtil.getParameterAsBoolean("displayCopyButtons", true, getPolicy());
        CategorizedSearchPolicy categorizedSearchPolicy = getCategorizedSearchPolicy();

        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();

        String contextName =
                PolicyUtil.getParameter("itemContextName", "orchid_SEARCHITEM", categorizedSearchPolicy);

        ItemFactoryContextAware itemFactory =
                new ItemFactoryContextAware(oc, cmServer, getContentSession(), contextName);
        legacyItemFactory = new CategorizedSearchItemFactory(itemFactory, displayCopyAllButton, displayCopyButtons);

        if (displayCopyAllButton) {
            contentSequenceModel =
                    new OPagedContentSequenceModel(new OListDecoratorWithCopy(new OListBasic(legacyItemFactory)));
        } else {
            contentSequenceModel = new OPagedContentSequenceModel(new OListBasic(legacyItemFactory));
        }

        OSearchWidgetHolder oSearchWidgetHolder = new OSearchWidgetHolder(cmServer, contentSequenceModel, categorizedSearchPolicy);
        return oSearchWidgetHolder;
    }

    private CategorizedSearchPolicy getCategorizedSearchPolicy() {
        // The widget's policy must be a CategorizedSearchPolicy, or this cast fails.
        return (CategorizedSearchPolicy) getPolicy();
    }

    public OButton getSearchButton() {
        return searchButton;
    }

    public void search(final OrchidContext oc) {
        searchWidgetHolder.search(oc);
    }

    /**
     * Returns an empty list until initSelf has created the result model.
     */
    public List<ContentId> getSearchResult() {
        if (contentSequenceModel != null) {
            return contentSequenceModel.getList();
        } else {
            return Collections.emptyList();
        }
    }

    public OWidget createItem(final OrchidContext oc, final ContentId cid) {
        return legacyItemFactory.createItem(oc, cid);
    }

    @Override
    public void localRender(final OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        device.print("<div id='" + getCompoundId() + "'>");

        if (searchWidgetHolder.searchConfig.isAutoSearchActive()) {
            int instantSearchDelay = searchWidgetHolder.searchConfig.getAutoSearchDelay();
            device.print("<fieldset class='field' onkeyup='instantSearch(\"" + searchButton.getCompoundId()
                    + "\", " + instantSearchDelay + ")'>");
        } else {
            String handleEnterJS = "if (isEnter(event)) { jQuery(\"#" + searchButton.getCompoundId()
                    + "\").click(); return false;}";
            device.print("<fieldset class='field' onkeypress='" + handleEnterJS + "'>");
        }

        searchWidgetHolder.renderSearchWidgets(oc);
        device.print("</fieldset>");

        searchButton.render(oc);

        searchWidgetHolder.renderSearchResults(oc);

        device.print("</div>");

        onClickTrigger.render(oc);
        busyIndicator.render(oc);
        remoteSearchModelLocation.render(oc);
        remoteSearchModelWindowId.render(oc);
        initJSWidget.render(oc);
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }

    /**
     * Left empty on purpose, so callers asking for a refresh cause no work here.
     */
    public void shouldRefreshWidgets() {
        // Intentionally empty.
    }

    /**
     * Used by search widgets to add themselves to the correct search widget group.
     */
    public void addToSearchWidgetGroup(OrchidContext oc, String searchWidgetGroupName, OSearchWidget searchWidget)
            throws CMException, OrchidException {
        searchWidgetHolder.addToSearchWidgetGroup(oc, searchWidgetGroupName, searchWidget);
    }

    public void initSearchWidgetGroups(OrchidContext oc) throws OrchidException {
        searchWidgetHolder.initSearchWidgetGroups(oc);
    }

    public void initSearchWidgets(OrchidContext oc) throws OrchidException {
        searchWidgetHolder.initSearchWidgets(oc);
    }

    public String[] getJSScriptDependencies() {
        return new String[]{"script/dorvavia-search.js"};
    }

    /**
     * Produced by JSWidgetUtil from this widget; updateSelf stores the result in the deferred
     * script.
     */
    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String getJSWidgetClassName() throws OrchidException {
        return "JSCategorizedResourceSearchWidget";
    }

    /**
     * The prefix and policy name are joined with no separator. If the name cannot be read, the
     * result is "com.dorvavia.cm.app.search.categorizationdefault".
     */
    public String getFriendlyName() throws OrchidException {
        String policyName;

        try {
            policyName = getPolicy().getPolicyName();
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable get policy name.", e);
            policyName = "default";
        }

        return JASMINE_NAME_PREFIX + policyName;
    }

    /**
     * Order matters to the client: location field id, window id field id, the compound id wrapped
     * in single quotes as a script string literal, then the source of the focus function.
     */
    public String[] getInitParams() throws OrchidException {
        return new String[]{remoteSearchModelLocation.getJSElementId(), remoteSearchModelWindowId.getJSElementId(),
                "'" + getCompoundId() + "'", getJSFocusFunction()};
    }

    /**
     * Produces "function() {" plus one activatePage call for each enclosing inline page menu, then
     * "}".
     */
    private String getJSFocusFunction() throws OrchidException {
        StringBuffer focusFunction = new StringBuffer();
        focusFunction.append("function() {");
        getJSFocusPagePath(focusFunction);
        focusFunction.append("}");

        return focusFunction.toString();
    }

    /**
     * Walks the ancestors upward and remembers the name of the latest page layout passed. Each
     * inline page menu appends a call that activates that page. For a widget on page P inside menu
     * M, it appends Jasmine.findWidgetByName(M's friendly name).activatePage("P"). A menu reached
     * before any page gets the empty name.
     */
    private void getJSFocusPagePath(StringBuffer script) throws OrchidException {
        OWidget parent = this;
        String currentPageName = "";
        while ((parent = parent.getParent()) != null) {
            if (parent instanceof OPageLayoutWidget) {
                currentPageName = ((OPageLayoutWidget) parent).getName();
            } else if (parent instanceof OInlinePageMenuLayoutWidget) {
                script.append("Jasmine.findWidgetByName(\"");
                script.append(((OInlinePageMenuLayoutWidget) parent).getFriendlyName());
                script.append("\").activatePage(\"");
                script.append(currentPageName);
                script.append("\");\n");
            }
        }
    }

    /**
     * Runs only when both hidden values are non-empty. The stored categorization and department
     * provider are read, then both window-state entries and the location field are set to null.
     * Because the condition needs both values, the same handoff is not applied again on later
     * decodes. The context and session state must be the Impl classes, or the casts fail.
     */
    private void initRemoteSearch(OrchidContext oc) throws OrchidException {
        SessionStateImpl sessionState = (SessionStateImpl) ((OrchidContextImpl) oc).getSessionState();
        String windowId;
        String searchModelLocation;

        if ((windowId = remoteSearchModelWindowId.getValue()) != null &&
                !windowId.equals("") &&
                (searchModelLocation = remoteSearchModelLocation.getValue()) != null &&
                !searchModelLocation.equals("")) {
            WindowStateImpl windowStateImpl = sessionState.getWindowState(windowId);
            Categorization categorization = (Categorization) windowStateImpl.getValue(searchModelLocation);
            CategoryDimensionListProvider categorizationDepartmentPolicy =
                    (CategoryDimensionListProvider) windowStateImpl.getValue(CATEGORIZATION_DEPARTMENT);
            windowStateImpl.setValue(searchModelLocation, null);
            windowStateImpl.setValue(CATEGORIZATION_DEPARTMENT, null);
            remoteSearchModelLocation.setValue(null);

            // Each RemoteSearchWidget among the plain widgets, then among the groups, receives the
            // same categorization and provider.
            for (OSearchWidget searchWidget : searchWidgetHolder.searchWidgets) {
                if (searchWidget instanceof RemoteSearchWidget) {
                    ((RemoteSearchWidget) searchWidget).initRemoteSearch(oc, categorization,
                            categorizationDepartmentPolicy);
                }
            }

            for (Iterator iterator = searchWidgetHolder.searchWidgetGroups.values().iterator(); iterator.hasNext(); ) {
                // Every value in the group map is cast to OSearchWidgetGroup before the
                // remote-search check.
                OSearchWidget searchWidgetGroup = (OSearchWidgetGroup) iterator.next();

                if (searchWidgetGroup instanceof RemoteSearchWidget) {
                    ((RemoteSearchWidget) searchWidgetGroup).initRemoteSearch(oc, categorization,
                            categorizationDepartmentPolicy);
                }
            }
        }
    }

    @Override
    public void postDecode(OrchidContext oc) throws OrchidException {
        super.postDecode(oc);
        initRemoteSearch(oc);
    }

}
