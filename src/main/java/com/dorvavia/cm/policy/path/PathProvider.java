/*
 * Supplies a content path as a raw, untyped List.
 */
package com.dorvavia.cm.policy.path;

import java.util.List;

public interface PathProvider
{
    List getPath();
}
