package com.dorvavia.orchid.ajax.renderer;

import com.dorvavia.orchid.ajax.event.data.Coordinates;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * A popup div will be created next to the trigger (clicked element), or at a set of
 * coordinates if specified, and contents will be injected inside. If the renderer should be rendered
 * at the clicked position instead, use <code>popupAtClickPosition</code>.
 */
@PublicApi
public class JSPopupRenderer implements JSWidgetRenderer
{
    private boolean popupAtClickPosition = false;

    /**
     * If specified, popup is displayed at these specific coordinates
     */
    private Coordinates coordinates;

    public JSPopupRenderer()
    {
    }

    public String getRenderFunctionName()
    {
        return "popupRenderer";
    }

    /**
     * In some cases the triggered widget will be a non-existing element,
     * like the span around a DateChooser.  In that case there's no reasonable
     * settings for a default placement of the popup.
     *
     * @param popupAtClickPosition whether the popup should be shown at the click position
     */
    public void setPopupAtClickPosition(boolean popupAtClickPosition)
    {
        this.popupAtClickPosition = popupAtClickPosition;
    }

    /**
     * Sets that you want the popup to be rendered at particular coordinates instead of
     * at the triggering widgets. Note that popupAtClickPosition will have been used even if
     * this is given.
     * @param coordinates the coordinates to show the popup at
     */
    public void setPopupCoordinates(Coordinates coordinates)
    {
        this.coordinates = coordinates;
    }

    /**
     * Only options that were set become keys, so with neither set the map is empty. Both keys can
     * be present at once.
     */
    public Object getRenderFunctionArgument(OWidget widget)
    {
        Map result = new HashMap();

        if (popupAtClickPosition)
        {
            // The flag is sent as the string "true", not as a Boolean.
            result.put("popupAtClickPosition", "true");
        }

        if (coordinates != null)
        {
            result.put("popupCoordinates", coordinates);
        }

        return result;
    }
}
