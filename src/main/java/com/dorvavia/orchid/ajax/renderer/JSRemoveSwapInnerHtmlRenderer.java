/*
 * Renderer that names the client function swapElementRendererAndRemove and hands it the
 * constructor's id array, the same stored reference, for every widget.
 */
package com.dorvavia.orchid.ajax.renderer;

import com.dorvavia.orchid.widget.OWidget;

public class JSRemoveSwapInnerHtmlRenderer implements JSWidgetRenderer
{

    private final String[] _idsToRemoveBeforeSwap;

    public JSRemoveSwapInnerHtmlRenderer(String[] idsToRemoveBeforeSwap)
    {
        super();

        this._idsToRemoveBeforeSwap = idsToRemoveBeforeSwap;
    }

    public String getRenderFunctionName()
    {
        return "swapElementRendererAndRemove";
    }

    public Object getRenderFunctionArgument(OWidget widget)
    {
        return this._idsToRemoveBeforeSwap;
    }

}
