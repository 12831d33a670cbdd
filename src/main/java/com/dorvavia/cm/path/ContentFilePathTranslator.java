/*
 * Path translator whose configuration is ignored: init(ConfigRead) passes false for both flags
 * straight to the superclass, and its own two-flag init does nothing.
 */
package com.dorvavia.cm.path;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ContentFilePathTranslator extends SimpleContentPathTranslator
{
    public ContentFilePathTranslator()
    {
    }

    protected void init (boolean resolveSymbolicIds, boolean stripIdVersion)
    {
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.path.ContentPathTranslator#init(com.dorvavia.pear.config.ConfigRead)
     */
    public void init(ConfigRead config)
    {
        super.init(false, false);
    }
}
