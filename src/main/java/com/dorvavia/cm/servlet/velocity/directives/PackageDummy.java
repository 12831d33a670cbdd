package com.dorvavia.cm.servlet.velocity.directives;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Empty marker type for this package.
 */
@PublicApi
public interface PackageDummy
{
}
