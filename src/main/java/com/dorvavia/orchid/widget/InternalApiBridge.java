package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.context.OrchidContext;

/**
 *  This is a bridge class allowing access to OWidgetBase methods which should not be used by widget implementers.
 *
 */
public class InternalApiBridge {

	public static void createMetricsReporterOnlyIfNotCreated(OrchidContext oc, OWidgetBase widget) {
		widget.createMetricsReporterOnlyIfNotCreated(oc);
	}

	public static void logOperationDurationOnPolicyWidgetIfEnabled(OWidgetBase widget, String operation, long startTime) {
		widget.logOperationDurationOnPolicyWidgetIfEnabled(widget, operation, startTime);
	}
}
