package com.dorvavia.cm.client.filter;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Filter that matches content references to specific major versions of matching
 * content.
 * <p>
 * Specified major content versions are OR:ed together, i.e. if the major
 * content version of the evaluated content reference matches any provided major
 * content version then the filter will accept the content reference.
 */
@PublicApi
public class AcceptMajors implements ContentReferenceFilter {
    private final int[] acceptedMajors;

    public AcceptMajors(int[] acceptedMajors) throws CMException {
        if (acceptedMajors == null) {
            throw new NullPointerException("array is null");
        } else {
            // The caller's array is kept as is, not copied, so later changes to its elements
            // change what this filter accepts.
            this.acceptedMajors = acceptedMajors;
        }
    }

    public boolean accept(ReadOnlyCMServer cmServer, ContentReference contentReference) throws CMException {
        ContentId referredContentId = contentReference.getReferredContentId();
        // References with no referred id never match. An empty array rejects every reference.
        if (referredContentId == null) {
            return false;
        }
        int major = referredContentId.getMajor();
        for (int m = 0; m < acceptedMajors.length; m++) {
            if (major == acceptedMajors[m]) {
                return true;
            }
        }
        return false;
    }
}
