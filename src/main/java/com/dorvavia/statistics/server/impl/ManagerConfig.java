package com.dorvavia.statistics.server.impl;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The settings of a manager that a client manager takes over from its server.
 */
public class ManagerConfig implements Serializable {
    static final long serialVersionUID = -4935270436612386514L;

    protected Calendar calendar;

    /** A null calendar means the default calendar. */
    public ManagerConfig(Calendar calendar) {
        this.calendar = calendar != null ? calendar : Calendar.getInstance();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public String toString() {
        return "ManagerConfig[" + calendar.getTimeZone().getID() + "]";
    }
}
