/*
 * Sorts recipients so that a null parameter comes before any non-null one. Recipients whose
 * parameters are equal, or both null, are ordered by address through EmailDomainComparator.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.Recipient;

import java.util.Comparator;

/**
 * Orders recipients by parameter (null first), then by address.
 */
class RecipientComparator implements Comparator {
    private EmailDomainComparator comparator = new EmailDomainComparator();

    public int compare(Object o1, Object o2) {
        Recipient recipient1 = (Recipient) o1;
        Recipient recipient2 = (Recipient) o2;

        String param1 = recipient1.getParameter();
        String param2 = recipient2.getParameter();

        if (param1 != null && param2 != null) {
            if (param1.equals(param2)) {
                return comparator.compare(recipient1.getAddress(), recipient2.getAddress());
            } else {
                return param1.compareTo(param2);
            }
        } else if (param1 != param2) {
            if (param1 == null) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return comparator.compare(recipient1.getAddress(), recipient2.getAddress());
        }
    }
}
