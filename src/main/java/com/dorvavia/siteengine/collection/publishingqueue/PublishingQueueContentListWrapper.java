package com.dorvavia.siteengine.collection.publishingqueue;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.ConfigurableContentListWrapper;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.util.StringUtil;

/**
 * Configures a publishing queue content list with a maxSize taken from the wrapper definition.
 * Adding to a full list is never allowed, while any content id may be added.
 */
public class PublishingQueueContentListWrapper extends ConfigurableContentListWrapper
{
    protected int _maxSize;

    @Override

    protected void initSelf() throws CMException
    {
        super.initSelf();
        // -1 is the default passed to StringUtil.toInt when reading the parameter.
        _maxSize = StringUtil.toInt(getWrapperDefinition().getParameter(
                "maxSize"), -1);
    }

    public int getMaxSize() throws CMException
    {
        return _maxSize;
    }

    public boolean allowAddToFullList() throws CMException
    {
        return false;
    }

    public ContentId getReferenceMetaDataInputTemplateId(ContentId referredId)
    {
        // The same inherited id is returned whatever referredId is given.
        return refMetaDataITId;
    }
    
    public boolean isAddAllowed(ContentId contentId) throws CMException
    {
        return true;
    }
}
