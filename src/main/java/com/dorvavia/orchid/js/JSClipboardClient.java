package com.dorvavia.orchid.js;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * genInitScript passes the copy and paste button ids to the script only when hasJSCopy or
 * hasJSPaste is true. Otherwise it passes null.
 */
@PublicApi
public interface JSClipboardClient extends JSWidget 
{
    public boolean hasJSCopy()
        throws OrchidException;

    public String getCopyButtonTooltip();

    /**
     * Get copy button widget holding clip data
     */
    public JSButton getCopyButtonWidget();

    public boolean hasJSPaste()
        throws OrchidException;

    public String getPasteButtonTooltip();

    /**
     * Get paste button widget for clips
     */
    public JSButton getPasteButtonWidget();
}
