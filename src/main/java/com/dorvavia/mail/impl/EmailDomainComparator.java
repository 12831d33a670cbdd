package com.dorvavia.mail.impl;

import java.util.Comparator;

/**
 * Comparator that compares two email addresses Strings first on the domain.
 * This means that the domains are compared, then if they are equal the address are compared.
 */
public class EmailDomainComparator implements Comparator {

    /**
     *
     * Compare the two email addresses first on the domain, then if they are equal,
     * on the whole email address.
     */
    public int compare(Object o1, Object o2) {
        String string1 = (String) o1;
        String string2 = (String) o2;

        String string1domain = "";
        String string2domain = "";
        int string1Idx = string1.indexOf("@");
        int string2Idx = string2.indexOf("@");

        if (string1Idx != -1) {
            string1domain = string1.substring(string1Idx, string1.length());
        }

        if (string2Idx != -1) {
            string2domain = string2.substring(string2Idx, string2.length());
        }

        int result = string1domain.compareTo(string2domain);
        if (result == 0 || (string1Idx == -1 || string2Idx == -1)) {
            result = string1.compareTo(string2);
        }

        return result;
    }


}
