/*
 * Adds a major filter to a Lucene search, chosen from a dropdown that offers the Article and
 * Department majors plus an any-major choice. initSelf creates and configures the OMajorSelect
 * child, and buildSearchQuery later reads its selection. A resolvable selection becomes a required
 * term on the "major" field. If the lookup throws, the code adds one optional term for each major
 * the CM server handles.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.OMajorSelect;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

@PublicApi
public class OMajorSearchWidget
    extends OWidgetBase
    implements OSearchWidget
{
    private static String CLASS = OMajorSearchWidget.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private OMajorSelect majorSelect;

    public void initSelf(OrchidContext oc)
            throws OrchidException
    {
        super.initSelf(oc);
        
        majorSelect = new OMajorSelect();
        // The child is added before configuring, so it exists even if the major lookups below
        // fail.
        addAndInitChild(oc, majorSelect);

        PolicyCMServer cmServer =
            DorvaviaApplication.getApplication(oc).getCMServer();

        majorSelect.setUseAnyMajor(true);

        // Both majors are resolved by name. If either lookup throws, the failure is logged as a
        // warning and initialisation continues without calling setMajorsToShow.
        try {
            majorSelect.setMajorsToShow(
                new int[]{cmServer.getMajorByName("Article"), cmServer.getMajorByName("Department")}
            );
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not initialize majors", e);
        }
    }

    public void buildSearchQuery(OrchidContext oc, BooleanQuery topQuery,
            LuceneContentSequenceModel model, SearchContext searchContext) {
        PolicyCMServer cm =
            DorvaviaApplication.getApplication(oc).getCMServer();

        // The selected major number is resolved to its name, because the index field "major" holds
        // names.
        int major = majorSelect.getSelectedMajor();
        try {
            MajorInfo info = cm.getMajorInfo(major);
            topQuery.add(new TermQuery(new Term("major", info.getName())), BooleanClause.Occur.MUST);
        } catch (Exception e) {
            // These SHOULD clauses go straight into topQuery, so when topQuery also has required
            // clauses, they affect only scoring, not which documents match.
            MajorInfo[] majors = cm.getHandledMajors();
            for (int i = 0; i < majors.length; i++) {
                topQuery.add(new TermQuery(new Term("major", majors[i].getName())), BooleanClause.Occur.SHOULD);
            }
        }
    }

    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
       Device dev = oc.getDevice();
       
       dev.print("<h2 class='inline'>");
       dev.printLocalized("cm.label.Major");
       dev.print("</h2><div>");
       
       majorSelect.render(oc);
       
       dev.print("</div>");
    }
}
