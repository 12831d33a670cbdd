package com.dorvavia.orchid.context.impl;

/**
 * An application within Orchid. This can be an internal application within
 * the site or any third party including these that use Orchid as a
 * rendering framework for web applications <i>other</i> than Dorvavia sites.
 * 
 */
public interface OrchidApplication {
}
