/*
 * Wraps this policy's content in a ContentIdMap for the reference group named by the
 * contentReferenceGroupName parameter. The map is built once in initSelf and returned by the
 * getter.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentIdMap;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ContentIdMapPolicy extends ChildlessPolicyImplBase {

    private Logger logger = Logger.getLogger(getClass().getName());
    
    private ContentIdMap contentIdMap;

    public void initSelf() {
        // A CMException during construction is only logged. contentIdMap then stays null, and
        // getContentIdMap returns null.
        try {
            contentIdMap = new ContentIdMap(getContent(),
                    getContentReferenceGroupName());
        } catch (CMException e) {
            logger.log(Level.WARNING, "Could  not initialize", e);
        }
    }

    /**
     * @return content reference group name specified by <code>contentReferenceGroupName</code>
     * bean parameter, or an empty string by default
     */
    private String getContentReferenceGroupName() {
        return PolicyUtil.getParameter("contentReferenceGroupName", "", this);
    }

    public ContentIdMap getContentIdMap() {
        return contentIdMap;
    }
}
