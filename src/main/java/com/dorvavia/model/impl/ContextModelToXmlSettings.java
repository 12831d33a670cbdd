/*
 * Settings variant whose enterArray returns itself, so array contents reuse identical settings.
 */
package com.dorvavia.model.impl;

import com.dorvavia.model.ModelToXmlSettings;

public class ContextModelToXmlSettings 
    extends ModelToXmlSettings 
{    
    public ModelToXmlSettings enterArray()
    {
        return this;
    }
}
