package com.dorvavia.data;

import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This is an interface that helps {@link CustomModelWriteController} in preparing a Policy for
 * updates. Asked to {@link #update} in the {@link CustomModelControllerMapping} implementation; it is
 * intended to load data from the source and use it in the target.
 *
 */
@PublicApi
public interface ModelUpdater {
    /**
     * Alters target in place from source and returns nothing. AbstractStandardPolicyController
     * calls it on an uncommitted policy model.
     */
    public void update(Model source, Model target, CustomModelContext context)
            throws CustomModelException;
}
