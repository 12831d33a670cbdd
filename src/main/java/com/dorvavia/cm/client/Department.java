/*
 * Department combines Content with MultipleContentListAware and ContentListAware and adds no
 * members of its own.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface Department extends Content, MultipleContentListAware, ContentListAware {

}
