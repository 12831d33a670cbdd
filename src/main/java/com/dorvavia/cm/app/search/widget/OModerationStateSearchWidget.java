/*
 * Builds a moderation search form with a free-text field, a moderation-state select and a search
 * button, and runs a Solr query into an OSearchResult list. The query runs when the button is
 * clicked or Enter is pressed in the text field. initSelf creates the children and then one shared
 * listener, registered on both the button and the text input. The listener decodes this widget's
 * form and re-renders only the result container's AJAX render widget. getQuery reads the text and
 * the selected state at event time, filters on moderation state and sorts by modified date.
 */
package com.dorvavia.cm.app.search.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.gui.orchid.widget.impl.OTextInputField;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventTriggerControllerFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.event.KeyEvent;
import com.dorvavia.orchid.ajax.lifecyclehook.OAjaxBusyIndicator;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.search.solr.schema.InternalIndexFields;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.solr.client.solrj.SolrQuery;

public class OModerationStateSearchWidget extends OComplexPolicyWidget implements Viewer, Editor {

    private OSearchResult searchResultContainer;

    private OSelect select;
    
    private OButton searchButton;
    
    private OTextInputField textInput;
    
    private OAjaxBusyIndicator busyIndicator;
    
    private OAjaxTrigger onClickTrigger;
    
    private OAjaxTrigger onEnterKeyDownTrigger;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        ResourceBundle bundle = oc.getMessageBundle();

        busyIndicator = new OAjaxBusyIndicator();
        
        addAndInitChild(oc, busyIndicator);
        
        // Item context for result entries comes from the policy parameter itemContextName,
        // defaulting to orchid_MODERATIONITEM.
        String contextName = PolicyUtil.getParameter("itemContextName",
                "orchid_MODERATIONITEM", getPolicy());

        searchResultContainer = new OSearchResult(getContentSession(), oc, "search_solrClientInternal");
        searchResultContainer.setListentryContext(contextName);
        searchResultContainer.setCssClass("commentSearchHit");
        searchResultContainer.setBusyIndicator(busyIndicator);
        
        addAndInitChild(oc, searchResultContainer);
        
        textInput = new OTextInputField();
        addAndInitChild(oc, textInput);
        
        select = new OSelect();
        
        // The All option has an empty value, which getQuery turns into a filter listing every
        // state.
        select.addOption(LocaleUtil.format("cm.widget.ModerationSearchSelect.All", bundle), "");
        // The value is two states joined by " || ", which getQuery wraps in parentheses, e.g.
        // field:(PUBLIC_PENDING || NON_PUBLIC_PENDING).
        select.addOption(LocaleUtil.format("cm.widget.ModerationSearchSelect.Pending", bundle),
                ModerationState.State.PUBLIC_PENDING + " || " + ModerationState.State.NON_PUBLIC_PENDING);
        select.addOption(LocaleUtil.format("cm.widget.ModerationSearchSelect.Rejected", bundle),
                ModerationState.State.REJECTED.name());
        select.addOption(LocaleUtil.format("cm.widget.ModerationSearchSelect.Accepted", bundle),
                ModerationState.State.ACCEPTED.name());
        
        // The default selection is All, so a search without touching the select covers every
        // state.
        select.setSelectedValue("");
        addAndInitChild(oc, select);
        
        searchButton = new OButton();
        // The label key can be overridden by the policy parameter searchButtonLabel.
        String searchButtonLocalizationKey = PolicyUtil.getParameter("searchButtonLabel",
                "cm.moderation.findComments", getPolicy());
        searchButton.setLabel(LocaleUtil.format(searchButtonLocalizationKey, oc.getMessageBundle()));
        
        addAndInitChild(oc, searchButton);
        
        // One listener serves both triggers; key events only reach it for Enter because of the
        // check function below.
        StandardAjaxEventListener ajaxEventListener = new StandardAjaxEventListener() {
            @Override
            public boolean triggeredBy(OrchidContext orchidContext, AjaxEvent e) {
                return e instanceof ClickEvent || e instanceof KeyEvent;
            }

            @Override
            public JSCallback processEvent(OrchidContext orchidContext,
                    AjaxEvent event) throws OrchidException {
                // Built fresh on each event from the values just decoded, so it reflects the
                // current form state.
                SolrQuery q = getQuery();
                searchResultContainer.doSearch(orchidContext, q);

                return null;
            }
        };
        
        // Decoding this widget posts the text and select values before processEvent runs; only the
        // result area is re-rendered, so the inputs keep their client-side state.
        ajaxEventListener.addDecodeWidget(this);
        ajaxEventListener.addRenderWidget(searchResultContainer.getAjaxRenderWidget());
        
        onEnterKeyDownTrigger = new OAjaxTriggerOnEvent(textInput, JsEventTriggerType.KEY_DOWN);
        onEnterKeyDownTrigger.setFormPostSource(this);
        // Client-side check that passes the key-down to the server only when the client-side
        // isEnter accepts it.
        onEnterKeyDownTrigger.setTriggerControllerFactory(new AjaxEventTriggerControllerFactory() {
            @Override
            public String getCheckTriggerFunction() {
                return "function (e) { return isEnter(e); }";
            }
        });
        
        addAndInitChild(oc, onEnterKeyDownTrigger);
        
        onClickTrigger = new OAjaxTriggerOnEvent(searchButton, JsEventTriggerType.CLICK);
        onClickTrigger.setFormPostSource(this);
        // The busy indicator is hooked only to the button click, not to the Enter trigger.
        onClickTrigger.setLifecycleHookFactory(busyIndicator);
        
        addAndInitChild(oc, onClickTrigger);
        
        getTree().registerAjaxEventListener(searchButton, ajaxEventListener);
        getTree().registerAjaxEventListener(textInput, ajaxEventListener);
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        device.print("<div class=\"moderationStateSearchContainer\">");
        
        device.print("<h2 class='inline'>");
        device.printLocalized("cm.label.FreeText");
        device.print("</h2><div>");
        textInput.render(oc);
        device.print("</div>");
        
        device.print("<h2 class='inline' style='padding-top: 4px'>");
        device.printLocalized("cm.widget.ModerationState.label");
        device.print("</h2><div style='padding-bottom: 4px'>");
        select.render(oc);
        device.print("</div>");
        
        onClickTrigger.render(oc);
        searchButton.render(oc);
        busyIndicator.render(oc);
        
        searchResultContainer.render(oc);
        onEnterKeyDownTrigger.render(oc);
        
        device.print("</div>");
    }

    /**
     * Empty text falls back to *:*, which matches all documents, so the search then relies on the
     * state filter alone.
     */
    private SolrQuery getQuery() {
        String selectedValue = select.getSelectedValue();
        
        SolrQuery q = new SolrQuery();
        
        if (!StringUtil.isEmpty(textInput.getText())) {
            q.setQuery(textInput.getText());
        } else {
            q.setQuery("*:*");
        }
        
        // Lists every State value, e.g. for states A and B the loop gives "field:(A || B || " and
        // the replace from the last " ||" gives "field:(A || B)".
        if (StringUtil.isEmpty(selectedValue)) {
            StringBuilder s = new StringBuilder(InternalIndexFields.MODERATION_STATE.fieldName());
            s.append(":(");
            
            for (ModerationState.State state : ModerationState.State.values()) {
                s.append(state + " || ");
            }
            
            s.replace(s.lastIndexOf(" ||"), s.length(), ")");
            
            q.addFilterQuery(s.toString());
        } else {
            // The parentheses keep a multi-state value such as the Pending option grouped under
            // this one field.
            q.addFilterQuery(InternalIndexFields.MODERATION_STATE + ":(" + selectedValue + ")");
        }
        
        // Oldest modified first.
        q.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.asc);
        
        return q;
    }

}
