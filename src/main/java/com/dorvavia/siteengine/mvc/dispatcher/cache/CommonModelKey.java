/*
 * A ModelKey that always passes VersionedContentId as the only class to its base constructor,
 * along with the given model, paths and flag.
 */
package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelKey;

public class CommonModelKey extends ModelKey{

    public CommonModelKey(Model model, String[] paths, boolean useIdAsValueIfModel) {
        super(model, paths, useIdAsValueIfModel, new Class[]{VersionedContentId.class});
    }
}
