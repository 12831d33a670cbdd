/*
 * Records a content item's on and off times from TimeStateFilter, plus two boolean fields that say
 * whether each time exists.
 */
package com.dorvavia.indexer.builder;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.TimeStateFilter;
import com.dorvavia.cm.policy.Policy;

import java.util.Date;

public class BuilderTimeState {
    public static final String ON_TIME = "onTime";

    public static final String ON_TIME_DEFINED = "onTimeDefined";

    public static final String OFF_TIME = "offTime";

    public static final String OFF_TIME_DEFINED = "offTimeDefined";

    public void index(IndexDocument document, Policy policy) throws CMException {
        boolean offtimeDefined = false;
        boolean ontimeDefined = false;

        Date onTime = TimeStateFilter.getOnTime(policy.getContent());
        // A time is written only when it is set, so a missing time leaves that field without a
        // value.
        if (onTime != null) {
            document.addField(ON_TIME, onTime);
            ontimeDefined = true;
        }

        Date offTime = TimeStateFilter.getOffTime(policy.getContent());
        if (offTime != null) {
            document.addField(OFF_TIME, offTime);
            offtimeDefined = true;
        }

        // Both flags are written on every call, so each indexed document has them even when no
        // time is set, and a query can find items that lack a time by the flag's value.
        document.addField(ON_TIME_DEFINED, ontimeDefined);
        document.addField(OFF_TIME_DEFINED, offtimeDefined);
    }
}
