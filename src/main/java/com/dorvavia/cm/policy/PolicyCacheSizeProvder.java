/*
 * Exposes one int setting, read through getPolicyCacheMaxSize, for sizing a policy cache.
 */
package com.dorvavia.cm.policy;

public interface PolicyCacheSizeProvder {
    int getPolicyCacheMaxSize();
}
