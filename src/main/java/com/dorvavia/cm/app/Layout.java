package com.dorvavia.cm.app;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * LayoutDefinition.getLayout sets the definition on the widget before returning it.
 */
@PublicApi
public interface Layout extends PolicyWidget {
    /**
     * Sets the <code>LayoutDefinition</code> this Layout has.
     *
     * @param definition    the layoutdefinition to set.
     * @see LayoutDefinition
     */
    public void setLayoutDefinition(LayoutDefinition definition);
    
    /**
     * Gets the <code>LayoutDefinitnion</code> this Layout has.
     *
     * @return  the layout definitoin
     */
    public LayoutDefinition getLayoutDefinition();
}
