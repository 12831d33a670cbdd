/*
 * Declares one yes-or-no check per content id that may throw CMException.
 */
package com.dorvavia.siteengine.layout.view;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

public interface ViewSupport {
    public boolean isViewSupported(ContentId contentId) throws CMException;
}
