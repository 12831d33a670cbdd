package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for widget containing data.
 */
@PublicApi
public interface OValueWidget extends OWidget {
    /**
     * Gets the value of a widget.
     * @return (the value)
     */
    public String getValue();

    /**
     * Sets the value of a widget.
     * @param value
     */
    public void setValue(String value);

    /**
     * Get the values of a widget when a widget can have multiple
     * values.
     */
    public String[] getValues();

    /**
     * Set the values of a widget when a widget can have multiple
     * values.
     */
    public void setValues(String[] values);

    /**
     * Gets the element name of the tag that renders this widget. This
     * value is used on the client side to locate the element in DOM.
     * @return The element name
     */
    public String getName() throws OrchidException;

    /**
     * Get a value that can be used in a JavaScript expression to
     * retrieve the current value of the client side value for this widget. 
     */
    public String getJSValue() throws OrchidException;
}
