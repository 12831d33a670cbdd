/*
 * Hands out per-id lock objects from two pools, one keyed by ContentId and one by RealContentId.
 * Each lookup wraps the caller's id in a new StdContentId or StdRealContentId before querying its
 * pool, so the pool key is that wrapper, not the caller's instance.
 */
package com.dorvavia.service.cm.basic;

import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;

/**
 *  Pool of ContentId objects, to be able to lock objects per cid.
 */
public class ContentIdPool {

    LockReferencePool<ContentId> _cidPool = new LockReferencePool<ContentId>();
    LockReferencePool<RealContentId> _rcidPool = new LockReferencePool<RealContentId>();

    public LockReferencePool<ContentId>.Lock getContentIdLock(ContentId cid) {
        return _cidPool.get(new StdContentId(cid));
    }

    public LockReferencePool<RealContentId>.Lock getRealContentIdLock(RealContentId rcid) {
        return _rcidPool.get(new StdRealContentId(rcid));
    }
}
