package com.dorvavia.gui.orchid.metrics.impl;

import com.dorvavia.cm.policy.ContentPolicy;

/**
 * Policy for the Orchid metrics configuration.
 */
public class OrchidMetricsConfigurationPolicy extends ContentPolicy {

}
