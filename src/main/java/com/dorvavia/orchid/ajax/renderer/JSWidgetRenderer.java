package com.dorvavia.orchid.ajax.renderer;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Determines how a widget will handle a response from a request. The interface
 * signals how a widget should be handled in the callback from the ajax request.
 * getRenderFunctionName tells what function to call in javascript.
 * On the JSWidgetRenderer an argument can be passed which is given to the javascript
 * function.
 */
@PublicApi
public interface JSWidgetRenderer
{
    /**
     * Name of the JavaScript function the client calls to handle the widget's response.
     */
    String getRenderFunctionName();
    /**
     * Value passed to that function. It may be null, as JSSwapInnerHtmlRenderer returns.
     */
    Object getRenderFunctionArgument(OWidget widget);
}
