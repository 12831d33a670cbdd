/*
 * Contract for a JavaScript widget button: a field widget, a stylesheet class, a tooltip and an
 * onClick script, each with a setter and a getter.
 */
package com.dorvavia.orchid.js;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface JSButton extends JSWidget
{
    public void setFieldWidget(JSWidget clipWidget);

    public JSWidget getFieldWidget();

    public void setStylesheetClass(String styleSheetClass);

    public String getStylesheetClass();

    public void setTooltip(String tootip);

    public String getTooltip();

    public void setOnClick(String onClick);

    public String getOnClick(); 
}
