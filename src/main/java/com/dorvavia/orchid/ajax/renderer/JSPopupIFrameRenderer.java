package com.dorvavia.orchid.ajax.renderer;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders the content into the same box as JSPopupRenderer, but will do
 * so by inserting an iframe pointing at src.
 */
@PublicApi
public class JSPopupIFrameRenderer implements JSWidgetRenderer
{
    private String src;

    public String getRenderFunctionName()
    {
        return "popupIFrameRenderer";
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    /**
     * A new map is built on each call. Until setSrc is called, "src" maps to null.
     */
    public Object getRenderFunctionArgument(OWidget widget)
    {
        Map<String, String> result = new HashMap<String,String>();

        result.put("src", src);

        return result;
    }
}
