/*
 * Shows a search button and a result list. On click it searches all content, restricted by the
 * input template and workflow states given in the policy parameters. The click posts this widget's
 * form, and only the result's ajax render widget is re-rendered. The found ids are exposed through
 * getSearchResult.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.search.widget.OSearchResult;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.search.solr.querydecorators.WithDecorators;
import com.dorvavia.search.solr.querydecorators.WithInputTemplate;
import com.dorvavia.search.solr.querydecorators.WithWorkflowState;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;

public class WorkflowSearch extends OComplexFieldPolicyWidget
    implements Editor, Viewer, OSearchResultProvider {

    private OSearchResult searchResult;
    private OButton searchButton;
    private OAjaxBusyIndicator busyIndicator;
    private OAjaxTrigger onClickTrigger;
    private String inputTemplate;
    private String[] states;

    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        searchResult = new OSearchResult(getContentSession(), oc, "search_solrClientInternal");
        addAndInitChild(oc, searchResult);

        searchButton = new OButton();
        // The label key comes from the searchButtonLabel parameter and defaults to
        // cm.moderation.findComments.
        String searchButtonLocalizationKey = PolicyUtil.getParameter("searchButtonLabel", 
                "cm.moderation.findComments", getPolicy());
        searchButton.setLabel(LocaleUtil.format(searchButtonLocalizationKey, oc.getMessageBundle()));
        addAndInitChild(oc, searchButton);

        busyIndicator = new OAjaxBusyIndicator();
        addAndInitChild(oc, busyIndicator);
        
        // Defaults to "*" when the policy has no inputTemplate parameter.
        inputTemplate = PolicyUtil.getParameter("inputTemplate", "*", getPolicy());

        // Splits on commas plus any following whitespace. For example, "draft, review" gives
        // ["draft", "review"], and the default "*" gives ["*"].
        states = PolicyUtil.getParameter("states", "*", getPolicy()).split(",\\s*");

        StandardAjaxEventListener onClickListener = new StandardAjaxEventListener() {
            public boolean triggeredBy(OrchidContext orchidContext, AjaxEvent e) {
                return e instanceof ClickEvent;
            }

            public JSCallback processEvent(OrchidContext orchidContext, AjaxEvent event) throws OrchidException {
                // Starts from a match-all query and lets WithInputTemplate and WithWorkflowState,
                // built from the values read in initSelf, add their restrictions.
                searchResult.doSearch(orchidContext, 
                        new WithDecorators(
                                new WithInputTemplate(inputTemplate),
                                new WithWorkflowState(states)).
                        decorate(new SolrQuery("*:*")));
                
                return null;
            }
        };

        // Registers this widget for decoding, so its posted form values are processed along with
        // the click event.
        onClickListener.addDecodeWidget(this);
        onClickListener.addRenderWidget(searchResult.getAjaxRenderWidget());
        getTree().registerAjaxEventListener(searchButton, onClickListener);

        // Fires the click event from the button, and setFormPostSource makes it post this widget's
        // form.
        onClickTrigger = new OAjaxTriggerOnEvent(searchButton, JsEventTriggerType.CLICK);
        onClickTrigger.setFormPostSource(this);
        addAndInitChild(oc, onClickTrigger);
    }

    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        super.localRender(oc);

        searchButton.render(oc);
        searchResult.render(oc);
        onClickTrigger.render(oc);
    }

    /**
     * Delegates to the result widget, so it reflects the latest search.
     */
    public List<ContentId> getSearchResult() {
        return searchResult.getSearchResult();
    }
}
