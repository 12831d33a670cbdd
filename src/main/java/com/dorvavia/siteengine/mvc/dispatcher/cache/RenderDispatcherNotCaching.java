/*
 * Supplies a render dispatcher whose cache hooks never store anything: every lookup returns null,
 * puts are discarded, and expiry time and TTL are reported as -1 for every key. Both response
 * collectors wrap the render response in a RenderResponseCollectorHttp, and log and return null
 * when wrapping fails. Controllers are taken from the params object, which must be a
 * ControllerContextInternal.
 */
package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.render.AbstractRenderDispatcher;
import com.dorvavia.render.RenderController;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.RenderResponseCollector;
import com.dorvavia.render.RenderResponseHolder;
import com.dorvavia.render.servlet.RenderResponseCollectorHttp;
import com.dorvavia.siteengine.dispatcher.ControllerContextInternal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RenderDispatcher that never caches any rendered responses.
 */
public final class RenderDispatcherNotCaching extends AbstractRenderDispatcher {

	private static Logger LOG = LogUtil.getLog();
	@Override
	public RenderResponseHolder cacheGet(Object key) {
		return null;
	}

	@Override
	public void cachePut(Object key, RenderResponseHolder h, long maxAge) {
		// Nothing is cached.
	}

	@Override
	protected long cacheGetExpireTime(Object key) {
		return -1;
	}

	@Override
	protected long cacheGetTTL(Object key) {
		return -1;
	}

	@Override
	protected RenderResponseCollector createResponseCollector(RenderResponse response, Object key, Object params) {
		try {
			// The constructor may throw IOException, which is logged; null is then returned in
			// place of a collector, so the caller gets no exception.
			RenderResponseCollectorHttp coll = new RenderResponseCollectorHttp(response, key, params); 
			return coll;
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not wrap response.", e);
			return null;
		}
	}

	@Override
	protected RenderResponseCollector createCachingResponseCollector(RenderResponse response) {
		try {
			// Unlike createResponseCollector, this catches any Exception, so any failure of the
			// one-argument constructor also yields null.
			RenderResponseCollectorHttp coll = new RenderResponseCollectorHttp(response);
			return coll;
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Could not wrap response.", e);
			return null;
		}
	}

	public RenderController getController(RenderRequest request, Object params) {
		// params must be a ControllerContextInternal; any other non-null type fails here with
		// ClassCastException.
		return ((ControllerContextInternal) params).getController();
	}

	public void informError(Object key) {
	}

	public void releaseWaiting(Object key) {
	}

	@Override
	protected String getContentIdString(Object cid) {
		// Content ids resolve through getContentId().getContentIdString(); every other object,
		// null included, goes to the base implementation.
		if (cid instanceof ContentId) {
			return ((ContentId) cid).getContentId().getContentIdString();
		} else {
			return super.getContentIdString(cid);
		}
	}

}
