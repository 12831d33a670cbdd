/*
 * Adds a cut action to the clipboard client contract: whether cut is offered, its tooltip, and the
 * button widget that carries the clip data.
 */
package com.dorvavia.orchid.js;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface JSExtendedClipboardClient extends JSClipboardClient
{

    public boolean hasJSCut()
        throws OrchidException;

    public String getCutButtonTooltip();

    /**
     * Get cut button widget holding clip data
     */
    public JSButton getCutButtonWidget();
    
}
