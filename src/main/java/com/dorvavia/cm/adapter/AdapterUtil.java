package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.CMSServerException;

/**
 * Contains methods that are useful when implementing adapters.
 */
public final class AdapterUtil {
    /**
     * Translates an ordinal view ID (int) into an human readable view id (e.g. MAIN_VIEW).
     * 
     * @param viewId
     *            ordinal view ID as an int.
     * 
     * @return human readable view ID as a string.
     * 
     * @throws CMSServerException if failed for unhandled view ID.
     */
    public static String viewIdAsString(int viewId) throws CMSServerException {
        // Inverse of viewIdAsInt for the four known ids. Any other value throws with code 40404.
        switch (viewId) {
        case -2:
            return "ALL_VIEWS";
        case -1:
            return "ALL_VIEW";
        case 0:
            return "MAIN_VIEW";
        case 1:
            return "MAIN_PUBLIC_VIEW";
        default:
            throw new CMSServerException(40404,
                    "View id '" + viewId + " not found.");
        }
    }

    /**
     * Translates a human readable view ID (e.g. MAIN_VIEW) into an ordinal view id (int).
     * 
     * @param viewId
     *            human readable view ID as a string.
     * 
     * @return ordinal view ID as an int.
     * 
     * @throws CMSServerException if failed for unhandled view ID.
     */
    public static int viewIdAsInt(String viewId) {
        // A null or unknown name falls through to the exception. It compiles without a throws
        // clause, so CMSServerException is unchecked.
        if ("MAIN_VIEW".equals(viewId)) {
            return 0;
        } else if ("MAIN_PUBLIC_VIEW".equals(viewId)) {
            return 1;
        } else if ("ALL_VIEW".equals(viewId)) {
            return -1;
        } else if ("ALL_VIEWS".equals(viewId)) {
            return -2;
        }
        throw new CMSServerException(40404,
                "View id '" + viewId + " not found.");
    }
}
