/*
 * Turns an identifier into a content model from the site engine application's model domain. A
 * String is parsed into a content id, a Policy supplies its own id, and any failure is logged and
 * answered with null.
 */
package com.dorvavia.siteengine.mvc.controller.proxy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.dispatcher.SiteEngine;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default content provider which is able to fetch Dorvavia content.
 */
public class DorvaviaContentProvider implements ContentProvider
{

    //
    //
    // ======================   Public methods ==============================
    //

    public Object getContent(Object contentIdentifier)
    {
        Object result = null;
        try {
            // The domain is fetched anew on each call and must be a PolicyModelDomain; otherwise
            // the cast throws and the catch below returns null.
            PolicyModelDomain domain =
                (PolicyModelDomain) SiteEngine.getApplication().getModelDomain();
            ContentId contentId = null;
            if (contentIdentifier instanceof String)
            {
                contentId =
                    ContentIdFactory.createContentId((String)contentIdentifier);
            }
            else if (contentIdentifier instanceof Policy)
            {
                contentId = ((Policy)contentIdentifier).getContentId();
            }
            // Any other identifier type, null included, leaves contentId null, and it is still
            // passed to getModel.
            result = domain.getModel(contentId);
        } catch (Exception e)
        {
            LOG.log(Level.WARNING, "Couldn't fetch dorvavia content.", e);
        }
        return result;
    }

    //
    //
    // ======================   PRIVATE MEMBERS =============================
    //

    private static Logger LOG = LogUtil.getLog(ContentProxyManager.class);

}
