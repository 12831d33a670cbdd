package com.dorvavia.cm.app.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exposes the {@link com.dorvavia.cm.util.SystemNames} constants in this package.
 */
@PublicApi
public abstract class SystemNames extends com.dorvavia.cm.util.SystemNames {

}
