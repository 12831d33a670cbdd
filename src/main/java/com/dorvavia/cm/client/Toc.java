/*
 * Toc combines Content with ContentListAware and adds no members of its own.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Toc extends Content, ContentListAware {
}
