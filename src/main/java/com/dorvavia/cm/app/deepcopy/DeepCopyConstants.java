/*
 * Defaults for copy configuration: a maximum tree size and the fully qualified name of the default
 * filter class.
 */
package com.dorvavia.cm.app.deepcopy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DeepCopyConstants {
    public static final int DEFAULT_MAX_COPYTREE_SIZE = 1024;

    public static final String DEFAULT_FILTER_CLASSNAME = "com.dorvavia.cm.app.deepcopy.filter.LayoutDeepCopyFilter";
}
