package com.dorvavia.cm.app.util;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for policy widgets that needs to control the logic of 
 * initialization of it's children.
 */
@PublicApi
public interface InitControl {
    /**
     * Indicates it the widget should cancels the default logic for initializing it's children.
     * @param widget the complex policy widget that is about to init it's children. This 
     * InitControl instance will always be a child of the widget argument.
     * @return true if the init logic should be cancelled, otherwise false.
     */
	public boolean cancelInit(PolicyWidget widget);
}
