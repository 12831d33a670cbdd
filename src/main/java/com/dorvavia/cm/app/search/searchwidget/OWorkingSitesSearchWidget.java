/*
 * Limits a Lucene search to content on the current user's working sites. getUserWorkingList loads
 * the user's data policy through an external id built from the principal id string. If no working
 * sites are set, it falls back to the user's security parent. buildSearchQuery ORs one "page" term
 * per site into a single required clause. It skips the constraint entirely when the only site is
 * the root department.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class OWorkingSitesSearchWidget
    extends OWidgetBase
    implements OSearchWidget
{
    /**
     * This is compared with equalsIgnoreVersion, so any version of this id counts as the root
     * department.
     */
    private static final ContentId ROOT_DEPARTMENT =
        ContentIdFactory.createContentId("2.0");

    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
            LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {

        BooleanQuery sitesQuery = new BooleanQuery();

        ContentId[] workingList = getUserWorkingList(oc);

        // The constraint is skipped only when the root department is the single entry. A list that
        // holds the root along with other sites is still restricted.
        if (workingList.length == 1 && workingList[0].equalsIgnoreVersion(ROOT_DEPARTMENT)) {
            // the user has the root dept on his working list, dont apply working list constraint
            return;
        }

        for (ContentId cid : workingList) {
            // The version is stripped so the term holds the unversioned id string used for the
            // "page" field.
            ContentId unversionedCid = cid.getContentId();

            sitesQuery.add(new TermQuery(new Term("page", unversionedCid.getContentIdString())), BooleanClause.Occur.SHOULD);
        }

        // The site terms are SHOULD inside a MUST clause, so a hit must be on at least one listed
        // site. An empty list adds an empty required clause.
        topQuery.add(sitesQuery, BooleanClause.Occur.MUST);
    }

    private ContentId[] getUserWorkingList(OrchidContext oc) {
        PolicyCMServer cm =
            DorvaviaApplication.getApplication(oc).getCMServer();

        UserId userId = cm.getCurrentCaller().getUserId();

        UserDataPolicy userPolicy;
        try {
            // User data is stored as content, addressed by an external id made from the principal
            // id string.
            ExternalContentId extUid =
                new ExternalContentId(userId.getPrincipalIdString());

            userPolicy =
                (UserDataPolicy) cm.getPolicy(extUid.getContentId());
        } catch (CMException e) {
            // user data not available, fall back to an empty working list
            return new ContentId[0];
        }

        ContentId[] cids = userPolicy.getWorkingSites();

        // With no working sites configured, the user's security parent (unversioned) becomes the
        // single working site.
        if (cids == null || cids.length == 0) {
            cids = new ContentId[] {userPolicy.getSecurityParentId().getContentId()};
        }

        return cids;
    }
}
