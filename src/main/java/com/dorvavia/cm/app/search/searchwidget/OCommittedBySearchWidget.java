/*
 * Offers a select that limits content searches to items saved by the current user or leaves them
 * open to anyone. initSelf builds the two options, preselects the anyone key and looks up the
 * logged-in user's id once, failing initialization with an OrchidException if that remote lookup
 * throws. buildSearchQuery turns the me choice into a MUST term on the committer field for Lucene,
 * and decorate turns it into a ModifiedBy decorator for Solr.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.querydecorators.ModifiedBy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.client.solrj.SolrQuery;

@PublicApi
public class OCommittedBySearchWidget
    extends OWidgetBase 
    implements OSearchWidget, QueryDecorator
{
    private static String CLASS = OCommittedBySearchWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private final String COMMITTER_ME = "committerMe";
    private final String COMMITTER_ALL = "committerAll";

    private OSelect committedBy;
    /**
     * Id of the user logged in when initSelf ran; both query paths use it instead of looking the
     * user up again.
     */
    private UserId committerId;

    public OCommittedBySearchWidget()
    {
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        super.initSelf(oc);

        committedBy = new OSelect();

        committedBy.addOption(LocaleUtil.format("cm.label.SavedByAnyone", oc.getMessageBundle()), COMMITTER_ALL, oc);               
        committedBy.addOption(LocaleUtil.format("cm.label.SavedByMe", oc.getMessageBundle()), COMMITTER_ME, oc);

        // Anyone is the default, so a fresh widget adds no restriction.
        committedBy.setSelectedValue(COMMITTER_ALL);

        addAndInitChild(oc, committedBy);

        try {
            committerId = DorvaviaApplication.getUser(oc).getUserId();
        }  catch (RemoteException e) {
            logger.warning("Unable to get id of committing user.");
            throw new OrchidException(e);
        }
    }

    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery, LuceneContentSequenceModel sequenceModel, SearchContext searchContext)
    {
        String commitedByKey = committedBy.getSelectedValue();
        // Only the me key adds a clause; with the anyone key the parent query is left untouched.
        // If reading the principal id throws, the failure is logged and the search runs without a
        // user restriction.
        if (COMMITTER_ME.equals(commitedByKey)) {
            try {
                parentQuery.add(new TermQuery(new Term("committer", committerId.getPrincipalIdString())),
                        BooleanClause.Occur.MUST);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "buildSearchQuery","Could not retrieve current user", e);
            }
        }
    }

    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();         
        device.print("<h2 style='padding: 2px 5px 0px 5px;'>");
        device.printLocalized("cm.label.SavedByUser");
        device.print("</h2><div>");
        committedBy.render(oc);
        device.print("</div>");
    }

    public void setContentSession(ContentSession contentSession)
    {        
    }

    /**
     * Solr counterpart of buildSearchQuery; any value other than the me key returns sourceQuery
     * unchanged.
     */
    public SolrQuery decorate(SolrQuery sourceQuery)
    {
        if (committedBy.getValue().equals(COMMITTER_ME)) {
            return new ModifiedBy(committerId).decorate(sourceQuery);
        } else {
            return sourceQuery;
        }
    }
}
