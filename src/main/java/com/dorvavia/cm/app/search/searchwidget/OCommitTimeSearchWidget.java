/*
 * Offers a drop-down that narrows content searches by when content was last saved: no filter, the
 * current hour, the past three hours, or today. initSelf builds the select with its four option
 * keys and preselects the value read from the p.SearchConfigSettings policy, falling back to the
 * today key when that policy gives no value. The selected key then drives two query paths:
 * buildSearchQuery adds Lucene term clauses on the UTC commit hour, date, month and year fields,
 * while decorate hands the Solr query to a ModifiedSince decorator. initSelf has to run before
 * either path, since both read the select it creates.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.app.search.SearchConfig;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.querydecorators.ModifiedSince;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class OCommitTimeSearchWidget
    extends OWidgetBase 
    implements OSearchWidget, QueryDecorator
{
    private static String CLASS = OCommittedBySearchWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Option keys stored as the select's values; buildSearchQuery and decorate compare the
     * selected value with these, and the literal "today" fallback in initDefaultSelectedValue has
     * to stay equal to COMMIT_TODAY.
     */
    private final String NO_FILTER = "noFilter";
    private final String COMMIT_THIS_HOUR = "thisHour";
    private final String COMMIT_PAST_THREE_HOURS= "3Hours";
    private final String COMMIT_TODAY = "today";

    private OSelect committedWhen;

    public OCommitTimeSearchWidget()
    {
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        committedWhen = new OSelect();

        committedWhen.addOption(LocaleUtil.format("cm.label.NoFilter", oc.getMessageBundle()), NO_FILTER, oc);
        committedWhen.addOption(LocaleUtil.format("cm.label.CommittedThisHour", oc.getMessageBundle()), COMMIT_THIS_HOUR, oc);
        committedWhen.addOption(LocaleUtil.format("cm.label.CommittedPastThreeHours", oc.getMessageBundle()), COMMIT_PAST_THREE_HOURS, oc);
        committedWhen.addOption(LocaleUtil.format("cm.label.CommittedToday", oc.getMessageBundle()), COMMIT_TODAY, oc);

        // The default is set before the select is added as a child; if the search config can't be
        // read, the CMException is only logged as a warning and no selection is set explicitly.
        initDefaultSelectedValue(oc);
        
        addAndInitChild(oc, committedWhen);
    }


    private void initDefaultSelectedValue(OrchidContext oc)
    {
        DorvaviaApplication application = DorvaviaApplication.getApplication(oc);
        PolicyCMServer server = application.getCMServer();
        try {
            // The policy at this external id is cast to SearchConfig, and its time-of-save select
            // value becomes the initial option.
            SearchConfig searchConfig = (SearchConfig) server.getPolicy(new ExternalContentId("p.SearchConfigSettings"));
            SelectPolicy timeOfSave = searchConfig.getTimeOfSave();
            String selectedValue = timeOfSave.getValue();
            if (selectedValue == null) {
                selectedValue = "today";
            }
            committedWhen.setSelectedValue(selectedValue);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get search config", e);
        }
    }

    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery, LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        String commitedWhenKey = committedWhen.getSelectedValue();
        // One UTC calendar is read once so all the terms below describe the same instant;
        // Calendar.MONTH is zero-based, hence the +1 further down, e.g. March gives commitmonth 3.
        Calendar calendar = TimeUtil.getCalendarUTC(System.currentTimeMillis());

        // This hour needs all four fields as MUST clauses, since an hour term alone would match
        // that hour on any day.
        if (COMMIT_THIS_HOUR.equals(commitedWhenKey)) {            
            parentQuery.add(new TermQuery(new Term("commithour", "" + calendar.get(Calendar.HOUR_OF_DAY))),
                    BooleanClause.Occur.MUST);

            parentQuery.add(new TermQuery(new Term("commitdate", "" + calendar.get(Calendar.DAY_OF_MONTH))),
                    BooleanClause.Occur.MUST);

            parentQuery.add(new TermQuery(new Term("commitmonth", "" + (calendar.get(Calendar.MONTH) + 1))),
                    BooleanClause.Occur.MUST);

            parentQuery.add(new TermQuery(new Term("commityear", "" + calendar.get(Calendar.YEAR))),
                    BooleanClause.Occur.MUST);
        } else if (COMMIT_PAST_THREE_HOURS.equals(commitedWhenKey)) {            
            // Builds terms for the current hour and the two before it. add moves the date along
            // with the hour, e.g. at 01:xx the hours are 1 and 0 today and 23 on the previous
            // day, so each hour is matched together with its own UTC date.
            BooleanQuery tq1 = commitHourQuery(calendar);
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            BooleanQuery tq2 = commitHourQuery(calendar);
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            BooleanQuery tq3 = commitHourQuery(calendar);

            // The three hour queries are SHOULD clauses in one group and the group is added as
            // MUST, so a hit has to fall in at least one of the three hours.
            BooleanQuery bq = new BooleanQuery();
            bq.add(tq1, BooleanClause.Occur.SHOULD);
            bq.add(tq2, BooleanClause.Occur.SHOULD);
            bq.add(tq3, BooleanClause.Occur.SHOULD);

            parentQuery.add(bq, BooleanClause.Occur.MUST);
        } else if (COMMIT_TODAY.equals(commitedWhenKey)) {
            parentQuery.add(new TermQuery(new Term("commitdate", "" + calendar.get(Calendar.DAY_OF_MONTH))),
                    BooleanClause.Occur.MUST);

            parentQuery.add(new TermQuery(new Term("commitmonth", "" + (calendar.get(Calendar.MONTH) + 1))),
                    BooleanClause.Occur.MUST);

            parentQuery.add(new TermQuery(new Term("commityear", "" + calendar.get(Calendar.YEAR))),
                    BooleanClause.Occur.MUST);
        }
    }

    /**
     * Builds one MUST-only query that pins hour, day of month, month (made one-based) and year
     * from the given calendar, so a hit has to match that exact UTC hour.
     */
    private BooleanQuery commitHourQuery(Calendar calendar)
    {
        BooleanQuery hq = new BooleanQuery();
        hq.add(new TermQuery(new Term("commithour", "" + calendar.get(Calendar.HOUR_OF_DAY))),
                BooleanClause.Occur.MUST);
        hq.add(new TermQuery(new Term("commitdate", "" + calendar.get(Calendar.DAY_OF_MONTH))),
                BooleanClause.Occur.MUST);
        hq.add(new TermQuery(new Term("commitmonth", "" + (calendar.get(Calendar.MONTH) + 1))),
                BooleanClause.Occur.MUST);
        hq.add(new TermQuery(new Term("commityear", "" + calendar.get(Calendar.YEAR))),
                BooleanClause.Occur.MUST);
        return hq;
    }

    /**
     * Writes a localized heading, then the select wrapped in a div; the select is created in
     * initSelf, so that has to run first.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();         
        device.print("<h2 style='padding: 2px 5px 0px 5px;'>");
        device.printLocalized("cm.label.TimeOfSave");
        device.print("</h2><div>");
        committedWhen.render(oc);
        device.print("</div>");
    }

    /**
     * The session is ignored; nothing in this widget reads from it.
     */
    public void setContentSession(ContentSession contentSession)
    {        
    }

    /**
     * Solr counterpart of buildSearchQuery: each time key picks a ModifiedSince decorator (last
     * hour, last three hours, last day) and returns the query it produces, while the no-filter key
     * or any other value returns sourceQuery as is.
     */
    public SolrQuery decorate(SolrQuery sourceQuery)
    {
        String selectedValue = committedWhen.getSelectedValue();

        if (selectedValue.equals(COMMIT_THIS_HOUR)) {
            return ModifiedSince.lastHour().decorate(sourceQuery);
        } else if (selectedValue.equals(COMMIT_PAST_THREE_HOURS)) {
            return ModifiedSince.lastXHours(3).decorate(sourceQuery);
        } else if (selectedValue.equals(COMMIT_TODAY)) {
            return ModifiedSince.lastDay().decorate(sourceQuery);
        } else {
            return sourceQuery;
        }
    }
}
