/*
 * Filters at a given date and returns the result as a map.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import java.util.Date;
import java.util.Map;

public interface DateFilter {

    public abstract Map filter(Date date);
}
