package com.dorvavia.management;

/**
 * Status bits of a controlled service; the same values as in {@link ServiceControl}.
 */
public interface ServiceStatus {

    int STATUS_CONNECTED = ServiceControl.CONNECTED;

    int STATUS_SERVING = ServiceControl.SERVING;
}
