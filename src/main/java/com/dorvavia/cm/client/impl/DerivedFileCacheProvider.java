/*
 * Gives callers a DerivedFileCache through its single accessor method.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.service.cm.api.file.DerivedFileCache;

public interface DerivedFileCacheProvider
{
    DerivedFileCache getDerivedFileCache();
}
