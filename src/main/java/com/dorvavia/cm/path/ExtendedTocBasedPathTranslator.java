package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.impl.PathSegmentTranslator;
import com.dorvavia.pear.config.ConfigRead;

/**
 * The ExtendedTocBasedPathTranslator provides functionality to translate an
 * incomplete symbolic id to a "real" cm id.
 *
 * It does this using the way a ordinary {@link TocBasedPathTranslator
 * TocBasedPathTranslator} does.
 *
 */
public class ExtendedTocBasedPathTranslator extends TocBasedPathTranslator 
    implements PathSegmentTranslator {
    
    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.TocBasedPathTranslator#init(com.dorvavia.pear.config.ConfigRead)
     */
    public void init(ConfigRead config)
    {
        super.init(config);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.impl.PathSegmentTranslator#translate(com.dorvavia.cm.ContentId, com.dorvavia.cm.ContentId)
     */
    public String translate(ContentId contentId,
                            ContentId parentId)
    throws CMException
    {
        // Both translate methods only delegate, exposing the superclass behaviour through
        // PathSegmentTranslator.
        return super.translate(contentId, parentId);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.impl.PathSegmentTranslator#translate(java.lang.String, com.dorvavia.cm.ContentId)
     */
    public ContentId translate (String pathSegment, ContentId parentId)
        throws CMException
    {
        return super.translate(pathSegment, parentId);
    }

    /**
     * Translate the pathSegment, using super method during the process, catch the exception
     * if the translate fails. Instead of throwing an IllegalArgumentException when the
     * segment cannot be translated, null is returned.
     */
    protected ContentId translatorFallback(String pathSegment, ContentId parentId)
        throws CMException
    {
        ContentId retVal = null;
        try {
            // An IllegalArgumentException means the segment is not translatable and becomes null.
            // A CMException still propagates.
            retVal = super.superTranslate(pathSegment, parentId);
        } catch (IllegalArgumentException iae) {
            // not translatable, fall through to null
        }
        
        return retVal;
    }
}
