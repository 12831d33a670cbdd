/*
 * Decides, per layout widget, whether it is hidden; evaluation may throw CMException.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface LayoutCondition {
    boolean isHidden(OLayoutWidget oLayoutWidget) throws CMException;
}
