/*
 * Builds one HTML search input element. The setters only store optional settings, and localRender
 * writes an attribute for each setting that differs from its unset marker: null for strings, -1
 * for results and 0 for size. It writes nothing else.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@PublicApi
public class OSearchInput extends OInput
{
    private String placeHolder;
    private String autosave;
    /**
     * -1 leaves out the results attribute. Any other value, including 0, is printed.
     */
    private int results = -1;
    /**
     * 0 leaves out the size attribute. Negative values are still printed.
     */
    private int size = 0;
    private String onSearch;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);
    }
    
    public void setPlaceHolder(String value)
    {
        placeHolder = value;
    }
    
    public void setAutosave(String value)
    {
        autosave = value;
    }
    
    public void setResults(int results)
    {
        this.results = results;
    }
    
    public void setSize(int size)
    {
        this.size = size;
    }
    
    public void setOnSearch(String onSearchCallback)
    {
        this.onSearch = onSearchCallback;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device d = oc.getDevice();
        
        // getName() supplies both the name and the id.
        d.print("<input type='search' name='" + getName() + "' ");
        
        d.print(" id='" + getName() + "'");
        
        if (autosave != null) {
            d.print(" autosave='" + autosave + "'");
        }

        if (placeHolder != null) {
            d.print(" placeholder=\"" + StringEscapeUtils.escapeHtml(placeHolder) + "\"");
        }
        
        if (results != -1) {
            d.print(" results='" + results + "'");
        }

        if (size != 0) {
            d.print(" size='" + size + "'");
        }

        if (getStyle() != null) {
            d.print(" style='" + getStyle() + "'");
        }

        if (onSearch != null) {
            d.print(" onsearch='" + onSearch + "'");
        }
        
        // A null value renders as value="". The value and placeholder are the only HTML-escaped
        // attributes, and both sit in double quotes.
        d.print(" value=\"" + StringEscapeUtils.escapeHtml(StringUtils.defaultString(getValue(), "")) + "\"");

        // Inherited attributes follow this class's own attributes, just before the tag closes.
        d.print(getAttributesString());
        
        d.print(" />");
    }
}
