package com.dorvavia.cm.adapter;

import com.dorvavia.model.ModelDomain;

/**
 * Interface implemented by aspect adapter contexts to help providing contextual
 * services to components in the adaption stack without much coupling between
 * different components.
 * <p>
 * Do note that implementations of this interface are usually not thread safe and
 * therefore a new context needs to be obtained for each thread or for each
 * successive operation on the same thread.
 */
public interface AdapterContext {

    /**
     * Returns the helper that maps external ids to content ids in the adapter and alias majors.
     */
    AspectUtil getContentAdapter();

    ModelDomain getModelDomain();
}
