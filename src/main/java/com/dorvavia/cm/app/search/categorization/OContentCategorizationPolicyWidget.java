/*
 * Renders a content's categorization with a button that clears it and, unless switched off, a
 * button that runs a Solr search for other content sharing that categorization. initSelf builds
 * the child widgets and wires an Ajax click listener to the search button. localRender prints
 * them, showing the clear button only in edit mode and putting the results in a hidden div that a
 * JavaScript callback reveals. The categorization itself is read and written through the
 * ContentCategorizationPolicy returned by getPolicy.
 */
package com.dorvavia.cm.app.search.categorization;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.search.OSearchResultProvider;
import com.dorvavia.cm.app.search.widget.OSearchResult;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.impl.OAjaxButton;
import com.dorvavia.search.solr.querydecorators.WithCategorization;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class OContentCategorizationPolicyWidget extends OComplexFieldPolicyWidget implements Editor, Viewer,
        CategorizationProvider, OSearchResultProvider {

    private static final long serialVersionUID = -1722631898587728609L;

    protected static final String CLASS = OContentCategorizationPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Starts true. hideResourceSearchButton can switch it off, but only before initSelf reads it.
     */
    private boolean showResourceSearchButton = true;

    /**
     * The search button, the search area and the trigger stay null when the search feature is off.
     * localRender and getSearchResult test for that.
     */
    private OButton resourceSearchButton;

    private OAjaxButton clearButton;

    private OSearchResult searchArea;

    private OAjaxTrigger searchTrigger;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Combined with AND, so an earlier hideResourceSearchButton call wins over the policy
        // parameter, which counts as true when it is absent.
        showResourceSearchButton = showResourceSearchButton && PolicyUtil.getParameterAsBoolean("showSearchForResourcesButton", true, getPolicy());

        if (showResourceSearchButton) {
            resourceSearchButton = new OButton();

            addAndInitChild(oc, resourceSearchButton);

            String resourceSearchLabel = LocaleUtil.format("cm.label.initResourceSearch", oc.getMessageBundle());
            resourceSearchButton.setLabel(resourceSearchLabel);
            resourceSearchButton.setTitle(resourceSearchLabel);

            searchArea = new OSearchResult(getContentSession(), oc, "search_solrClientInternal");
            addAndInitChild(oc, searchArea);

            // On a click, builds a query from the current categorization and either fills or
            // clears the result area.
            StandardAjaxEventListener listener = new StandardAjaxEventListener() {
                @Override
                public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
                    return e instanceof ClickEvent;
                }

                @Override
                public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {

                    try {
                        WithCategorization decorator =
                                new WithCategorization(OContentCategorizationPolicyWidget.this.getPolicy().getCategorization());
                        // Starts from a query that excludes the edited content's own id, then lets
                        // the decorator add the categorization as filter queries.
                        SolrQuery query = decorator.decorate(
                                new SolrQuery("-"+IndexFields.CONTENT_ID+":"+OContentCategorizationPolicyWidget.this.getPolicy().getContentId().getContentId().getContentIdString()));

                        // If the decorator added no filter queries, the query would match
                        // everything except this content, so the result area is cleared instead of
                        // searched.
                        if (query.getFilterQueries() != null) {
                            OContentCategorizationPolicyWidget.this.searchArea.doSearch(oc, query);
                        } else {
                            OContentCategorizationPolicyWidget.this.searchArea.clear();
                        }
                    } catch (CMException e1) {
                        throw new OrchidException(e1);
                    }

                    // Names the function printed inline by localRender and passes this widget's
                    // compound id, so only this widget's search div slides open.
                    return new JSCallback("showCategorySearch", OContentCategorizationPolicyWidget.this.getCompoundId());
                }

            };

            // When the event fires, this widget is decoded and the result area's Ajax widget is
            // re-rendered.
            listener.addDecodeWidget(this);
            listener.addRenderWidget(searchArea.getAjaxRenderWidget());

            getTree().registerAjaxEventListener(resourceSearchButton, listener);

            // Fires the Ajax event on a client-side click of the search button.
            searchTrigger = new OAjaxTriggerOnEvent(resourceSearchButton,
                    JsEventTriggerType.CLICK);
            searchTrigger.setFormPostSource(this);
            addAndInitChild(oc, searchTrigger);
        }

        clearButton = new OAjaxButton() {

            private static final long serialVersionUID = -8164860989580654604L;

            @Override
            public void onClick(OrchidContext oc, ClickEvent clickEvent) throws OrchidException {
                try {
                    // Replaces the categorization with one built without any dimension. A
                    // CMException is reported through handleError instead of being thrown.
                    OContentCategorizationPolicyWidget.this.getPolicy().setCategorization(Categorization.categorization().build());
                } catch (CMException e) {
                    OContentCategorizationPolicyWidget.this.handleError("Couldn't clear categorization", e, oc);
                }
            }
        };

        clearButton.updateMessageAreaOnClick(true);
        // Re-renders this widget after the click so that the emptied categorization is shown.
        clearButton.setUpdateWidgetOnClick(this);
        clearButton.setLabel(LocaleUtil.format("cm.label.ClearCategorization", oc.getMessageBundle()));

        addAndInitChild(oc, clearButton);
    }

    @Override
    public void initChildPolicyWidgets(OrchidContext oc) throws CMException, OrchidException {
        super.initChildPolicyWidgets(oc);
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        super.localRender(oc);

        Device device = oc.getDevice();

        device.print("<div class=\"categoryResourceButtonContainer\">");

        // Clearing is offered only in edit mode.
        if (PolicyWidgetUtil.isEditMode(this)) {
            clearButton.render(oc);
        }

        // Non-null only when initSelf created the search feature.
        if (resourceSearchButton != null) {

            JSUtils
                    .inLineScript(
                            device,
                            "function showCategorySearch(categoryWidgetId) { $('#' + categoryWidgetId + ' .categorizationSearch').slideDown(); $('#' + categoryWidgetId + ' .categorizationSearchEmpty').slideUp(); }");

            resourceSearchButton.render(oc);
            searchTrigger.render(oc);

            // Hidden at first. The showCategorySearch callback slides it down after a search.
            device.print("<div class='categorizationSearch' style='display: none; margin: 5px 2px 2px 2px'>");
            searchArea.render(oc);
            device.print("</div>");
        }

        device.print("</div>");
    }

    /**
     * Must be called before initialization, because initSelf reads the flag only once. After that,
     * the call throws.
     */
    public void hideResourceSearchButton() throws OrchidException {
        if (isInitialized()) {
            throw new OrchidException("Field already initialized");
        }

        showResourceSearchButton = false;
    }

    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }

    @Override
    public Categorization getCategorization() throws CMException {
        return getPolicy().getCategorization();
    }

    @Override
    public void setCategorization(Categorization categorization) throws CMException {
        getPolicy().setCategorization(categorization);
    }

    @Override
    public ContentCategorizationPolicy getPolicy() {
        return (ContentCategorizationPolicy) super.getPolicy();
    }

	@Override
	public List<ContentId> getSearchResult() {
		// Returns an empty list when the search area was never created.
		if (searchArea == null) {
			return Collections.emptyList();
		}
		return searchArea.getSearchResult();
	}


}
