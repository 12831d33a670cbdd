package com.dorvavia.orchid.context;

import com.dorvavia.application.Application;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Encapsulates the context an Orchid component
 * is rendered in. If you implement your own Orchid front end,
 * you have to implement this interface yourself.
 * */
@PublicApi
public interface OrchidContext {
    Locale getLocale();
    TimeZone getTimeZone();
    Calendar getCalendarInstance();
    /**
     * May return null. DeviceBase then prints message ids unlocalized.
     */
    ResourceBundle getMessageBundle(); 

    PathHandler getPathHandler();

    /**
     * DeviceBase reads this context's message bundle and locale when printing localized text.
     */
    Device getDevice();
    
    /**
     * Add an event that will be fired in the flow physically after
     * the previous event fired.
     */
    void addFlowEvent(OrchidEvent orchidEvent);
    
    Application getApplication();
}
