package com.dorvavia.cm.client;

/**
 * Marker for exceptions raised because some service or server
 * wasn't available.
 */
public interface ServiceUnavailableCMException
{
}
