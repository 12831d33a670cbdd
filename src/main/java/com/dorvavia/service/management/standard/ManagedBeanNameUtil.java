package com.dorvavia.service.management.standard;

import com.dorvavia.management.ManagedBeanName;

/** Some utility functions for managed bean names. */
public class ManagedBeanNameUtil
{
    /**
     * Returns whether the two specified managed bean names are equal, from the
     * domain and then in {@link ManagedBeanName#SORT_ORDER} up to and including
     * the specified 'key'.
     */
    public static boolean equalUpToInclusive(ManagedBeanName managedBeanName1, ManagedBeanName managedBeanName2,
            String key)
    {
        String domain1 = managedBeanName1.get("domain");
        String domain2 = managedBeanName2.get("domain");
        if (!equal(domain1, domain2))
            return false;

        // Keys are compared in SORT_ORDER until 'key' itself has been compared, and later keys are
        // ignored. If 'key' is not in SORT_ORDER, every key is compared. A key missing from both
        // names counts as equal.
        for (int i = 0; i < ManagedBeanName.SORT_ORDER.length; i++)
        {
            String value1 = managedBeanName1.get(ManagedBeanName.SORT_ORDER[i]);
            String value2 = managedBeanName2.get(ManagedBeanName.SORT_ORDER[i]);

            if (!equal(value1, value2))
                return false;

            if (ManagedBeanName.SORT_ORDER[i].equals(key))
                return true;
        }

        return true;
    }

    /**
     * Null-safe comparison: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equal(String a, String b)
    {
        if (a == null && b != null)
            return false;

        if (a != null && b == null)
            return false;

        if (a == null && b == null)
            return true;

        return a.equals(b);
    }
}
