/*
 * Renders a local search form with free text, sort order, save time, saved-by and categorization
 * inputs, a search button, and an OSearchResult list. A button click posts the form through Ajax.
 * The listener then builds a Solr query from the free text, limits it to content under the nearest
 * page when init found one, and lets every QueryDecorator widget in the subtree add its part. It
 * then runs the search and repaints the result area and the system message announcer. The nearest
 * page is found once, by walking parent content up from the top policy until a Page or a SiteRoot
 * is reached.
 */
package com.dorvavia.siteengine.field.site;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.search.OSearchResultProvider;
import com.dorvavia.cm.app.search.searchwidget.OCategorizationSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OCommitTimeSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OCommittedBySearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OExpandableWidgetPane;
import com.dorvavia.cm.app.search.searchwidget.OFreeTextSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.OSortOrderSearchWidget;
import com.dorvavia.cm.app.search.widget.OSearchResult;
import com.dorvavia.cm.app.widget.OComplexFieldTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.tree.impl.traversestrategy.SingleParentFetcher;
import com.dorvavia.common.logging.LogUtil;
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
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.querydecorators.UnderPage;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.SiteRoot;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * A widget that finds the nearest page of the content and restricts its search
 * to content under that page.
 */
public class OLocalContentSearchPolicyWidget extends OComplexFieldTopPolicyWidget implements OSearchResultProvider
{
    /**
     * List entry context used when the policy sets no entryContextName parameter.
     */
    private static final String DEFAULT_CONTEXT_NAME = "orchid_SIMPLESEARCHITEM";

    private static final Logger LOG = LogUtil.getLog();
    
    private OSearchResult searchResult;
    private OButton searchButton;
    private OAjaxBusyIndicator busyIndicator;
    private OAjaxTrigger onClickTrigger;
    
    private OFreeTextSearchWidget freeTextSearch;
    private OSortOrderSearchWidget sortOrder;
    private OExpandableWidgetPane searchSettingsPane;
    private OCommittedBySearchWidget savedBy;
    
    private OCommitTimeSearchWidget timeOfSave;
    
    private OExpandableWidgetPane categorizationPane;
    private OCategorizationSearchWidget categorizedSearch;
    private UnderPage pageQueryDecorator;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        freeTextSearch = new OFreeTextSearchWidget();
        addAndInitChild(oc, freeTextSearch);
        
        searchSettingsPane = new OExpandableWidgetPane();
        searchSettingsPane.setWidgetName("searchSettingsExpander");
        searchSettingsPane.setLabel("cm.label.SearchSettings");
        addAndInitChild(oc, searchSettingsPane);
        
        sortOrder = new OSortOrderSearchWidget();
        searchSettingsPane.addAndInitChild(oc, sortOrder);
        searchSettingsPane.addChildToExpandablePaneLazyInit(sortOrder);

        timeOfSave = new OCommitTimeSearchWidget();
        searchSettingsPane.addAndInitChild(oc, timeOfSave);
        searchSettingsPane.addChildToExpandablePaneLazyInit(timeOfSave);
        
        savedBy = new OCommittedBySearchWidget();
        searchSettingsPane.addAndInitChild(oc, savedBy);        
        searchSettingsPane.addChildToExpandablePaneLazyInit(savedBy);
        
        categorizationPane = new OExpandableWidgetPane();
        categorizationPane.setWidgetName("categorizationExpander");
        categorizationPane.setLabel("cm.general.Categorization");
        addAndInitChild(oc, categorizationPane);
        
        categorizedSearch = new OCategorizationSearchWidget();
        categorizationPane.addAndInitChild(oc, categorizedSearch);
        categorizationPane.addChildToExpandablePaneLazyInit(categorizedSearch);
        
        searchButton = new OButton();        
        searchButton.setLabel(oc.getMessageBundle().getString("cm.action.Search"));
        addAndInitChild(oc, searchButton);
        
        searchResult = new OSearchResult(getContentSession(), oc, "search_solrClientInternal");
        searchResult.setCssClass("localSearchResult");
        // Results show 40 hits per page. The entry context and whether hits get copy buttons come
        // from the policy parameters entryContextName and showCopyButtons, which default to
        // DEFAULT_CONTEXT_NAME and true.
        searchResult.setResultPageSize(40);
        searchResult.setListentryContext(PolicyUtil.getParameter("entryContextName", DEFAULT_CONTEXT_NAME, getPolicy()));
        searchResult.setShowCopyButtonsOnResultHits(PolicyUtil.getParameterAsBoolean("showCopyButtons", true, getPolicy()));
        addAndInitChild(oc, searchResult);
        
        busyIndicator = new OAjaxBusyIndicator();
        addAndInitChild(oc, busyIndicator);
        
        StandardAjaxEventListener onClickListener = new StandardAjaxEventListener()
        {            
            @Override
            public boolean triggeredBy(OrchidContext orchidContext, AjaxEvent e)
            {
                return e instanceof ClickEvent;
            }
            
            @Override
            public JSCallback processEvent(OrchidContext orchidContext, AjaxEvent event) throws OrchidException
            {
                // The query is rebuilt on every click from the widgets' current values rather than
                // cached.
                searchResult.doSearch(orchidContext, getQuery());    
                return null;
            }
        };
        
        onClickListener.addDecodeWidget(this);
        // Only the result's Ajax render widget and the system message announcer are repainted, not
        // the whole form.
        onClickListener.addRenderWidget(searchResult.getAjaxRenderWidget());
        onClickListener.addRenderWidget(getTree().getWidget("systemMessageAnnouncer"));

        onClickTrigger = new OAjaxTriggerOnEvent(searchButton, JsEventTriggerType.CLICK);
        // The trigger posts this widget's form fields with the click and uses the busy indicator
        // as its lifecycle hook.
        onClickTrigger.setFormPostSource(this);
        onClickTrigger.setLifecycleHookFactory(busyIndicator);
        addAndInitChild(oc, onClickTrigger);
        
        getTree().registerAjaxEventListener(searchButton, onClickListener);
        // The fieldset is turned off here because localRender writes its own fieldsets.
        showFieldset = false;
        
        // The nearest page is resolved only once. When none is found, no page restriction is kept
        // and the search covers all content that matches the other criteria.
        ContentId pageId = getNearestPage();
        this.pageQueryDecorator = pageId != null ? new UnderPage(pageId) : null;
    }
    
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        
        device.println("<div id='" + getCompoundId() + "'>");

        // The trigger and the busy indicator go inside the first fieldset, the button goes between
        // the two fieldsets, and the results go in the second.
        device.println("<fieldset class='field'>");
        freeTextSearch.render(oc);
        searchSettingsPane.render(oc);
        categorizationPane.render(oc);
        onClickTrigger.render(oc);
        busyIndicator.render(oc);
        device.println("</fieldset>");
        
        searchButton.render(oc);
        
        device.println("<fieldset class='field'>");
        device.println("<div class='resultWrapper'>");
        searchResult.render(oc);
        device.println("</div>");
        device.println("</fieldset>");
        
        device.println("</div>");
    }

    /**
     * Walks up through single parents: the first Page found gives the result, and reaching a
     * SiteRoot or running out of parents gives null. For example, article, then section Page, then
     * SiteRoot returns the section's id. Lookup failures are logged and also give null.
     */
    private ContentId getNearestPage() {
        Policy policy = getPolicy();

        SingleParentFetcher parentFetcher = null;

        try {
            // The walk starts at the top policy, not at this widget's own policy.
            policy = PolicyUtil.getTopPolicy(policy);

            parentFetcher = new SingleParentFetcher(policy.getCMServer());

            while (policy != null) {
                if (policy instanceof Page) {
                    return policy.getContentId().getContentId();
                }
                if (policy instanceof SiteRoot) {
                    return null;
                }

                policy = parentFetcher.getParentPolicy(policy);
            }
            return null;
        } catch (ContentOperationFailedException e) {
            // The warning names the content whose parent chain broke and, when the parent id can
            // still be read, that missing parent.
            String message = "Failed to look up parent chain for "
                    + policy.getContentId().getContentId()
                            .getContentIdString() + ".";
            
            if (parentFetcher != null) {
                try {
                    ContentId contentId = parentFetcher.getParentContentId(policy);
                    
                    message += " Parent " + contentId.getContentIdString() + " does not exist.";
                } catch (CMException e2) {
                    LOG.log(Level.FINE, "Failed to look up parent.", e2);
                }
            }
            
            LOG.warning(message);
            
            return null;
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Failed to look up parent.", e);
        }
    
        return null;
    }

    /**
     * Empty free text matches everything with *:*. Otherwise the text is searched in the TEXT
     * index field, e.g. "budget" becomes IndexFields.TEXT + ":budget". The page restriction is
     * applied before the child widgets add their decorations.
     */
    private SolrQuery getQuery() {
        SolrQuery query = new SolrQuery();

        if (StringUtil.isEmpty(freeTextSearch.getValue())) {
            query.setQuery("*:*");
        } else {
            query.setQuery(IndexFields.TEXT + ":" + freeTextSearch.getValue());
        }

        if (this.pageQueryDecorator != null) {
            query = this.pageQueryDecorator.decorate(query);
        }

        // Each direct child, and through decorate every descendant, is visited, so decorator
        // widgets nested in the expandable panes still contribute.
        Iterator<?> children = getChildren();

        while (children.hasNext()) {
            OWidget child = (OWidget) children.next();
            decorate(child, query);
        }

        return query;
    }

    /**
     * Depth-first: a widget decorates the query before its children do. The value a decorator
     * returns is not used here, so only changes it makes to the passed query take effect.
     */
    private SolrQuery decorate(OWidget widget, SolrQuery query) {
        if (widget instanceof QueryDecorator) {
            ((QueryDecorator) widget).decorate(query);
        }

        Iterator<?> children = widget.getChildren();

        while (children.hasNext()) {
            OWidget child = (OWidget) children.next();

            decorate(child, query);
        }

        return query;
    }

    /**
     * Delegates to the result widget's list of found content ids.
     */
    public List<ContentId> getSearchResult()
    {
        return searchResult.getSearchResult();
    }
}
