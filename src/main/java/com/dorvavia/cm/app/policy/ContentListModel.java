package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.model.ModelList;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/** Interface for the content list model
 */
@PublicApi
public interface ContentListModel extends ContentList, ModelList {
}
