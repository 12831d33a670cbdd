/*
 * Carries three message store settings: a removal limit, a maximum queue size and a rotation
 * resolution name, which default to -1, 5000 and "DAY". The name is turned into a TimeResolution
 * only when a calendar is supplied.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Calendar;

@PublicApi
public class MessageStoreSettings {

    public static final long DEFAULT_REMOVAL_LIMIT = -1L;
    
    public static final int DEFAULT_MAX_QUEUE_SIZE = 5000;
    
    public static final String DEFAULT_ROTATION_RESOLUTION = "DAY";

    private long removalLimit = DEFAULT_REMOVAL_LIMIT;

    private int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

    private String rotationResolution = DEFAULT_ROTATION_RESOLUTION;

    public MessageStoreSettings() {
    }
    
    public MessageStoreSettings(MessageStoreSettings org) {
        // Copies the values through the getters into the three-value constructor, which stores
        // them as given without any checks.
        this(org.getRemovalLimit(), org.getMaxQueueSize(), org.getRotationResolution());
    }
    
    public MessageStoreSettings(long removalLimit, int maxQueueSize, String rotationResolution) {
        this.removalLimit = removalLimit;
        this.maxQueueSize = maxQueueSize;
        this.rotationResolution = rotationResolution;
    }

    public String getRotationResolution() {
        return rotationResolution;
    }

    public long getRemovalLimit() {
        return removalLimit;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setRemovalLimit(long removalLimit) {
        this.removalLimit = removalLimit;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public void setRotationResolution(String rotationResolution) {
        this.rotationResolution = rotationResolution;
    }

    /**
     * Builds a new TimeResolution on every call from the parsed name, so with the default setting
     * the "DAY" resolution is used with the given calendar.
     */
    public TimeResolution getRotationResolution(Calendar calendar) {
        return new TimeResolution(TimeResolution.parseResolutionName(rotationResolution), calendar);
    }

    @Override
    public String toString() {
        // The maximum queue size appears under the label queueSize.
        return "MessageStoreSettings{" +
            "removalLimit=" + removalLimit +
            ", queueSize=" + maxQueueSize +
            ", rotationResolution='" + rotationResolution + '\'' +
            '}';
    }
}
