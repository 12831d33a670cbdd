/*
 * Holds, in final fields, a JavaScript render function name and the argument to pass to it.
 * AjaxDevice.createWidgetDevice builds it from a JSWidgetRenderer and keeps it with each widget's
 * output.
 */
package com.dorvavia.orchid.ajax.impl;

public class JSWidgetRendererBean {
    private final String jsRenderFunctionName;
    private final Object jsRenderFunctionArgument;

    public JSWidgetRendererBean(String jsRenderFunctionName,
            Object jsRenderFunctionArgument) {
        this.jsRenderFunctionName = jsRenderFunctionName;
        this.jsRenderFunctionArgument = jsRenderFunctionArgument;
    }

    public String getRenderFunctionName() {
        return jsRenderFunctionName;
    }

    public Object getRenderFunctionArgument() {
        return jsRenderFunctionArgument;
    }
    
}
