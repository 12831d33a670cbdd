/*
 * Adds a free-text restriction to the shared boolean query, plus a site restriction for users
 * limited to working sites. buildSearchQuery applies the site part first. It then parses the input
 * against the "text" field, using either a wildcard parser or the standard QueryParser as the
 * search configuration selects, and adds the result as a required clause. localRender shows a
 * localized heading and the text input.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.LuceneContentSequenceModel;
import com.dorvavia.cm.app.search.impl.SiteQueryBuilder;
import com.dorvavia.cm.app.search.impl.SiteQueryFactoryImpl;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.WorkingSitesProvider;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * A widget that searches in the free text field of the index. 
 */

@PublicApi
public class OFreeTextSearchWidget extends OWidgetBase implements OSearchWidget
{
    private static String CLASS = OFreeTextSearchWidget.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Created in initSelf and read by buildSearchQuery, so queries can only be built after init.
     */
    OTextInput searchInput;
    
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);
        
        searchInput = new OTextInput();
        addAndInitChild(oc, searchInput);
        searchInput.setSize(32);
    }
    
    public void buildSearchQuery(OrchidContext oc, BooleanQuery parentQuery, LuceneContentSequenceModel sequenceModel, SearchContext searchContext) {
        String queryString = searchInput.getText();
        
        // The site restriction is added even when the text is empty, so a blank search for a
        // restricted user still covers only that user's working sites.
        addSiteIdQuery(oc, parentQuery, sequenceModel.getAnalyzer());
        
        // Both parsers target the "text" field with the model's analyzer; only the parser class
        // differs.
        boolean wildCardSearch = searchContext.getSearchConfig().isWildCardSearch();
        
        QueryParser queryParser = null;
        
        if (wildCardSearch) {
            queryParser = new QueryParserWildCard("text", sequenceModel.getAnalyzer()); 
        }
        else {
            queryParser = new QueryParser("text", sequenceModel.getAnalyzer());
        }
        
        // Null or empty text adds no clause. Parsed text becomes a MUST clause, so every hit must
        // match it.
        if (queryString != null && !queryString.equals("")){
            try {
                Query freeTextQuery = queryParser.parse(queryString);
                parentQuery.add(freeTextQuery, BooleanClause.Occur.MUST);
            } catch (ParseException e) {
                // unparseable free text adds no restriction
            }
        }
    }
    
    /**
     * Requires an OR over the user's sites. With working sites A and B, the master query holds A
     * and B as SHOULD clauses and is added as MUST, so a hit must belong to A or B. Nothing is
     * added when there is no user data, when the user's policy is not a WorkingSitesProvider, or
     * when it lists no sites.
     */
    private void addSiteIdQuery(OrchidContext oc, BooleanQuery parentQuery, Analyzer analyzer) {
        
        try {
            HttpServletRequest req = (HttpServletRequest)oc.getDevice().getRequest();
            
            UserData userData = DorvaviaApplication.getUserData(oc);
            if (userData != null) {
                PolicyCMServer cmServer = RequestPreparator.getCMServer(req);
            
                Policy userDataPolicy = cmServer.getPolicyFor(userData);
            
                if (userDataPolicy instanceof WorkingSitesProvider) {
                    WorkingSitesProvider workingSitesProvider = (WorkingSitesProvider) userDataPolicy;
                
                    ContentId[] siteIds = workingSitesProvider.getWorkingSites();
            
                
                    if (siteIds.length > 0) {
                        // Only add the site query if the user has been restricted to certain sites    
                        SiteQueryBuilder siteQueryBuilder = new SiteQueryFactoryImpl().getQueryBuilder();
                    
                        BooleanQuery masterSiteQuery = new BooleanQuery();
                    
                        for (int i = 0; i < siteIds.length; i++) {
                            Query siteQuery = siteQueryBuilder.getSiteLuceneQuery(siteIds[i], analyzer);
                            masterSiteQuery.add(siteQuery, BooleanClause.Occur.SHOULD);
                        }
                    
                        if (masterSiteQuery.getClauses().length > 0) {
                            parentQuery.add(masterSiteQuery, BooleanClause.Occur.MUST);
                        }
                    }
                }
            }
            
        } catch (CMException cme) {
            // Failures are only logged, and the search then runs without the site restriction.
            logger.warning("Error while getting logged in user: " + cme.getMessage());
        } catch (ParseException pe) {
            logger.warning("Error while parsing query: " + pe.getMessage());
        }
        
        
    }
    
    /**
     * Prints a localized heading followed by the input inside a div.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        
        device.print("<h2 class='inline'>");
        device.printLocalized("cm.label.FreeText");
        device.print("</h2><div>");
        
        searchInput.render(oc);
        
        device.print("</div>");
    }
    
    public String getValue() {
        return searchInput.getValue();
    }
}
