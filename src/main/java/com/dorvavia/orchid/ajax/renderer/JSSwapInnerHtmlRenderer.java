package com.dorvavia.orchid.ajax.renderer;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Renders by swapping inner html of the original div sent with the ajax request.
 * This implementation is used if no JSWidgetRenderer is supplied.
 *
 */
@PublicApi
public class JSSwapInnerHtmlRenderer implements JSWidgetRenderer
{

    public String getRenderFunctionName()
    {
        return "swapElementRenderer";
    }

    /**
     * This renderer needs no argument, so null is returned for every widget. It is the class
     * behind StandardAjaxEventListener.DEFAULT_RENDERER.
     */
    public Object getRenderFunctionArgument(OWidget widget)
    {
        return null;
    }
}
