/*
 * Adds an "only search content of the main page" checkbox to a search form and turns the
 * containing policy into a search restriction for both Lucene and Solr. The containing policy
 * belongs to the widget two levels up. At init its content id builds an UnderPage decorator, and a
 * failure there aborts init with an OrchidException. buildSearchQuery adds a required Lucene
 * clause only when that policy is a Page, and decorate narrows a Solr query only while the box is
 * checked.
 */
package com.dorvavia.siteengine.field.site;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.impl.SiteQueryBuilder;
import com.dorvavia.cm.app.search.impl.SiteQueryFactoryImpl;
import com.dorvavia.cm.app.search.searchwidget.OSearchWidget;
import com.dorvavia.cm.app.search.searchwidget.SearchContext;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.querydecorators.UnderPage;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;

public class OSiteSearchWidget extends OWidgetBase implements OSearchWidget,
                                                              QueryDecorator
{

    private static String CLASS = OSiteSearchWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);


    private OLabel includeCheckboxLabel = null;
    private OCheckbox includeCheckbox = null;
    private UnderPage pageQueryDecorator;


    public void initSelf (OrchidContext oc)
    throws OrchidException
    {
        super.initSelf(oc);

        includeCheckbox = new OCheckbox();
        // The box starts unchecked, so by default decorate leaves Solr queries unchanged and the
        // Lucene path uses the site query.
        includeCheckbox.setChecked(false);
        addAndInitChild(oc, includeCheckbox);

        includeCheckboxLabel = new OLabel();
        includeCheckboxLabel.setText(LocaleUtil.format("cm.widget.SiteSearch.OnlySearchContentMainPage", oc.getMessageBundle()));
        // Pointing the label at the checkbox's compound id ties the text to that box.
        includeCheckboxLabel.setTargetId(includeCheckbox.getCompoundId());
        addAndInitChild(oc, includeCheckboxLabel);

        try
        {
            ContentId siteId = getContainingSitePolicy().getContentId().getContentId();
            this.pageQueryDecorator = new UnderPage(siteId);
        }
        catch (CMException e)
        {
            logger.warning("Unable to get site while initializing widget: "+e.getLocalizedMessage());
            throw new OrchidException(e);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dorvavia.cm.app.search.searchwidget.OSearchWidget#buildSearchQuery(com.dorvavia.orchid.context.OrchidContext, org.apache.lucene.search.BooleanQuery,
     *      com.dorvavia.cm.app.model.LuceneContentSequenceModel,
     *      com.dorvavia.cm.app.search.searchwidget.SearchContext)
     */
    public void buildSearchQuery(
        OrchidContext oc,
        BooleanQuery topQuery,
        LuceneContentSequenceModel sequenceModel,
        SearchContext searchContext)
    {
        try
        {
            Policy containingSitePolicy = getContainingSitePolicy();
            ContentId containingSiteId =
                containingSitePolicy.getContentId().getContentId();
            QueryParser queryParser = null;

            // When the container is not a Page, no clause is added and the search is not
            // restricted.
            if (!(containingSitePolicy instanceof Page))
                return;
            if (!includeCheckbox.isChecked()) {
                // No check box markup - use standard lucene query
                SiteQueryBuilder siteQueryBuilder = new SiteQueryFactoryImpl().getQueryBuilder();
                Query query = siteQueryBuilder.getSiteLuceneQuery(containingSiteId, sequenceModel.getAnalyzer());
                topQuery.add(query, BooleanClause.Occur.MUST);

                return;
            }

            // since we know that we index the site id under the field
            // mainPage, only including content with this main page in the
            // search query will build a similar lucene query as having a
            // containing site query but checking the one checkbox.
            queryParser = new QueryParser("mainPage", sequenceModel.getAnalyzer());
            // The id string is parsed with the model's analyzer and added as a MUST clause, so
            // every hit has to match it.
            Query query = queryParser.parse(containingSiteId.getContentIdString());
            topQuery.add(query, BooleanClause.Occur.MUST);

        }
        catch (Exception e)
        {
            // Any failure, including a parse error or a failed policy lookup, is only logged with
            // its message, and the search then runs without this restriction.
            logger.log(Level.WARNING, "Failed to build search query: "
                       + e.getMessage());
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.dorvavia.orchid.widget.OWidgetBase#localRender(com.dorvavia.orchid.context.OrchidContext)
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        // Writes the checkbox and its label in one paragraph, separated by a non-breaking space,
        // followed by a line break.
        Device device = oc.getDevice();
        device.println("<p>");
        includeCheckbox.render(oc);
        device.println("&nbsp;");
        includeCheckboxLabel.render(oc);
        device.println("</p>");
        device.println("<br />");
    }


    public SolrQuery decorate(SolrQuery sourceQuery)
    {
        // When checked, the UnderPage decorator built at init limits the Solr query to content
        // under the container. When unchecked, the same query object comes back untouched.
        if (includeCheckbox.isChecked()) {
            return this.pageQueryDecorator.decorate(sourceQuery);
        } else {
            return sourceQuery;
        }
    }


    /**
     * Finds the site the content is in.
     */
    private Policy getContainingSitePolicy()
    throws CMException
    {
        // The grandparent widget is cast to OPolicyWidget, so this widget has to sit two levels
        // below one, and that widget's policy is taken as the container.
        OPolicyWidget policyWidget =
            (OPolicyWidget) getParent().getParent();
        return policyWidget.getPolicy();
    }
}
