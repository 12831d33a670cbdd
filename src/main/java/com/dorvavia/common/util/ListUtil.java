/*
 * Null-tolerant list helpers: adding skips a null item, and a null list counts as empty.
 */
package com.dorvavia.common.util;

import java.util.List;

public class ListUtil
{
    public static void addUnlessNull(List list, Object item)
    {
        if (null != item) {
            list.add(item);
        }
    }

    public static boolean isEmpty(List list) {
        return null == list || list.isEmpty();
    }
}
