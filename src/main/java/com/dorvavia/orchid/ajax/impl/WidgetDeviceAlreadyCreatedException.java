/*
 * Unchecked exception that AjaxDevice.createWidgetDevice throws when the widget already has a
 * device; it offers the four standard exception constructors and adds no state.
 */
package com.dorvavia.orchid.ajax.impl;

public class WidgetDeviceAlreadyCreatedException extends RuntimeException {
    private static final long serialVersionUID = -270082509384276702L;

    public WidgetDeviceAlreadyCreatedException() {
        super();
    }

    public WidgetDeviceAlreadyCreatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public WidgetDeviceAlreadyCreatedException(String message) {
        super(message);
    }

    public WidgetDeviceAlreadyCreatedException(Throwable cause) {
        super(cause);
    }

}
