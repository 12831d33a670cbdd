/*
 * Holds a list of scoring bands, stored as "resultDefinitionItem" children of a
 * "resultDefinitions" duplicator, and picks the band that matches a score.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.poll.PollUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.List;

@PublicApi
public class ResultDefinitionsPolicy extends PolicyImplBase {

    /**
     * Returns the first band, in list order, whose inclusive range contains the score, or null if
     * none does. With bands 0–4 and 5–9, a score of 5 picks the second; when bands overlap, the
     * earlier band wins.
     */
    public ResultDefinitionItemPolicy getResultDefinitionItemByScore(int score) throws CMException {
        List resultDefItems = getResultDefinitionItems();
        
        Iterator iter = resultDefItems.iterator();
        while(iter.hasNext()) {
            ResultDefinitionItemPolicy item = (ResultDefinitionItemPolicy)iter.next();
            if (item.getFromScore() <= score &&
                item.getToScore() >= score) {
                return item;
            }
        }
            
        return null;
    }
    
    public List getResultDefinitionItems() throws CMException {
        DuplicatorPolicy dp = (DuplicatorPolicy)getChildPolicy("resultDefinitions");
        return PollUtil.getChildPoliciesFromDuplicator(dp, "resultDefinitionItem");
    }
    
}
