package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker: the interfaces of a class that extend this describe its ModelType.
 */
@PublicApi
public interface ModelTypeDescription
{
}
