/*
 * Event type strings that the ContentEvent subclasses here pass as eventType to their superclass
 * constructor.
 */
package com.dorvavia.cm.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ContentEventTypes {
    public static final String COMMIT = "COMMIT";

    public static final String TAG = "TAG";

    public static final String WORKFLOW = "WORKFLOW";

    public static final String REMOVE = "REMOVE";
}
