package com.dorvavia.render;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.servlet.dispatcher.NotFoundException;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metrics.MetricsReporter;
import com.dorvavia.metrics.MetricsReporterServer;
import com.dorvavia.metrics.MetricsReporterServerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Dispatches render requests coming to a servlet. 
 * The servlet calls a dispatch method on an implementation of
 * a subclass of AbstractRenderDispatcher, which asks a RenderController
 * for the data, the cache key and the renderer of the request.
 * <p>
 * The dispatcher implements caching on behalf of the servlet.
 * This is done transparently such that the servlet that is using
 * the dispatcher does not need to know whether the response was 
 * rendered or returned from a cache.
 * <p>
 * The dispatcher may also collect render related statistics.
 * When collected on the outmost dispatch, the id of the statistics
 * and the id of the dispatcher are set as cookies in the response.
 * <p>
 * It is possible to configure the Dispatcher in various ways.
 * You can configure whether cache should be used, whether to
 * collect statistics, whether exceptions should be absorbed
 * such that the render request will fail silently or throw
 * exceptions when thrown during rendering. Please consult the
 * publicly available API for details.
 */

public abstract class AbstractRenderDispatcher implements RenderDispatcher, RenderDispatcherManagedBean
{
    private static final String RENDERSTATS_ENABLED_FLAG = "_isEnabled";
    private static final Logger LOG = LogUtil.getLog();

    private static String ucgName = "Render";

    /**
     * Request attribute containing the rendered url, on the form of a string.
     */
    public static final String ATTR_URL = "p.url";

    /** 
     * Markers for the dispatcher so it knows if
     * it has been cycling in a render chain
     * without dispatching through the container.
     */
    protected static String ATTR_THISMARKER = "p.AbstractRenderDispatcher-was-here";
    
    /** Request common data */
    protected static String ATTR_REQUESTCOMMON = "p.request.common";
    
    /** 
     * Request attribute to check if response has been
     * wrapped to allow to collect the response. 
     */
    protected static String ATTR_WRAPRESPONSESTACK = "p.request.wrapresponsestack";

    private static MetricsReporterServer metrics = MetricsReporterServerManager.getMetricsReporterServer();

    /**
     * Request attribute, parameter and cookie name selecting the render mode.
     */
    static String ATTR_RENDERMODE = "p.render.mode";
    
    /** 
     * Normal render mode.
     */
    static String RENDERMODE_NORMAL = "normal";
    
    /**
     * Collect render statistics and sets cookie with
     * id to render stats.
     */
    static String RENDERMODE_COLLECT = "collect";
    
    /**
     * Render statistics are shown instead of the
     * requested data.
     */
    static String RENDERMODE_SHOWRENDERSTATS = "stats";
    
    /**
     * Request attribute for accumulated maximum age up until this level.
     */
    protected static String ATTR_MAXAGEACC = "p.maxAgeAcc";

    public static String ATTR_CACHECONTROL = "p.render.cache.control";
    
    /**
     * Cookie value with the id of the response statistics, if available.
     */
    public static String COOKIE_RENDERSTATS_ID = "X-RenderStats-Id";

    /**
     * Cookie value with the id of the dispatcher.
     */
    public static String COOKIE_RENDERDISPATCHER_ID = "X-RenderDispatcher-Id";

    /**
     * Cookie value with the id of the user.
     */
    public static String COOKIE_USERID = "X-RenderDispatcher-Temp";

    /**
     * Request attribute indicating whether this level inherits
     * information and is as such a "parent hit".
     */
    protected static String ATTR_PARENTHIT = "p.dispatcher.parent.hit";
    
    /** 
     * Request attribute for information about cache times used
     * by a lower level render invocation.
     */
    protected static String ATTR_LOWERCACHEINFO = "p.dispatcher.lowercacheinfo";

    private static int _dispatcherIdCnt = 0;
    private String _dispatcherId;
    
    private final Object _lastUserIdMutex = new Object[0];
    private Long _lastUserId = new Long(System.currentTimeMillis());

    private int _hasKeyCnt = 0;
    private int _noKeyCnt = 0;
    private int _cacheHitCnt = 0;
    private int _cacheMissCnt = 0;

    private static int _userHistorySize = 2;
    private static int _maxTrackedUsers = 16;
    /**
     * At most 16 users keep a history, each holding 2 entries.
     */
    private static LRUCache _userHistoryMap = new LRUCache<>(_maxTrackedUsers);
    
    private static LRUCache _prospects = new LRUCache<>(50); // users without history
    
    private static LRUCache _renderTracers = new LRUCache<>(16);
    private static LRUCache _lastRenderTracer = null;
    
    private Object renderIdCntSync = new Object();
    private int _renderIdCnt;
    private int _requestCnt;

    // LRU cache of time/statistics for renders, keyed by render id.
    protected LRUCache _myRenderTraces;

    private MetricsReporter _metricsReporter;
    private MetricsReporter _metricsReporterRequest;
    private MetricsReporter _metricsReporterGeneral;

    protected TimeoutReferenceStore _timeoutReferenceStore = null;

    //
    // configuration options
    //
    protected boolean _generateUseCase = false;
    
    /** yes: request attributes may select the render mode and the use of cache. */
    protected boolean _requestControl = true;
    
    /** yes: render mode and cache control are read from request parameters or cookies. */
    protected boolean _parameterControl = false;
    
    /** yes: render errors are logged instead of thrown. */
    protected boolean _swallowExceptions = true;
    
    /** 
     * yes: Holds the response content in an in-memory cache, until the entire associated
     * render sub-request has finished.
     * This prevents the client from seeing a partical render output.
     */
    protected boolean _holdResponseIfUnwrapped = true;
    
    /**
     * yes: collects usage data - user tracking, persistent storage in cookie 
     *            and render stats lru cache.
     */
    protected boolean _trackUsers = false;

    /** yes: add render statistic in the response towards the end of the response. */
    protected boolean _addStatsToResponseText = false;  
    
    /** true: generate render stats comments in the response short 
     *             form (id and total time), friendly to client side machinery.
     *  false: generate render stats comment with full stats,
     *             friendly to human readers. */
    protected boolean _useShortStatsStringInReponseText = true;  
    
    /**yes: use cache, if specified by controller. However the controller may on
     * each render request specify that cache should not be used.
     */
    protected boolean _useCache = true;
    
    /** yes: collects metrics and logs them to the metrics reporters. */
    private boolean _logMetrics = false;

    RenderLevelLimitExceededExceptionFactory renderLevelLimitExceededExceptionFactory = new RenderLevelLimitExceededExceptionFactory();

    private int renderLevelLimit = 80;
    
    /**
     * Creates a dispatcher with a newly generated dispatcher id.
     */
    public AbstractRenderDispatcher()
    {
        synchronized(AbstractRenderDispatcher.class) {
            _dispatcherId = "AbstRendDisp" + _dispatcherIdCnt++;
        }
        // Each new dispatcher registers a trace cache of this size and so becomes the latest
        // tracer.
        int n = 16384;
        setRenderStatHistory(n);
        logStats(Level.FINE);

        initMetrics();
    }

    public void initMetrics() {
        MetricsReporterServer metricsReporterServer = MetricsReporterServerManager.getMetricsReporterServer();
        _metricsReporter = metricsReporterServer.createGroupedMetricsReporter("RenderStats", "element", "ownTotal");
        _metricsReporterRequest = metricsReporterServer.createMetricsReporter("request");
        _metricsReporterGeneral = metricsReporterServer.createMetricsReporter("requestTiming");
    }
    
    /**
     * Logs instance statistics.
     */
    public void logStats(Level level)
    {
        if (!LOG.isLoggable(level))
            return;

        String me = "dispatcherId=" + _dispatcherId + ": ";
        LOG.log(level, me + "ignoreErrors=" + _swallowExceptions);
        LOG.log(level, me + "holdResponse=" + _holdResponseIfUnwrapped);
        LOG.log(level, me + "trackUsers=" + _trackUsers);
        LOG.log(level, me + "logMetrics" + _logMetrics);
        LOG.log(level, me + "renderStatsHistory="  + getRenderTracer(_dispatcherId).size());
        LOG.log(level, me + "(static) userHistory=" + _userHistoryMap.size());
        LOG.log(level, me + "(static) prospects="   + _prospects.size());
        LOG.log(level, me + "dispatch count=" + getDispatchCount());
        LOG.log(level, me + "request count="  + getRequestCount());
        LOG.log(level, me + "hasKeyCnt=" + getHasKeyCount());
        LOG.log(level, me + "noKeyCnt="  + getNoKeyCount());
        LOG.log(level, me + "cacheHitCnt="  + getCacheHitCount());
        LOG.log(level, me + "cacheMissCnt=" + getCacheMissCount());
    }    

    /**
     * Locates the RenderStat cache for the dispatcherId specified,
     * or the latest registered one if there is none for that id.
     */
    public static LRUCache getRenderTracer(String dispatcherId)
    {
        // Falls back to the most recently registered trace cache when the id is unknown or null.
        synchronized(_renderTracers) {
            LRUCache cache = (LRUCache)_renderTracers.get(dispatcherId);
            if (cache == null)
                return _lastRenderTracer;
            return cache;
        }
    }
    
    /**
     * Get render statistics for the specified dispatcherId and renderId.
     */
    public static RenderStats getRenderStats(String dispatcherId, String requestId)
    {
        LRUCache cache = getRenderTracer(dispatcherId);
        if (cache == null)
            return null;
        return getSync(cache, requestId);
    }

    /**
     * Check whether statistics collection is enabled
     */
    public static boolean isCollectingRenderStats(String dispatcherId)
    {
        LRUCache cache = getRenderTracer(dispatcherId);
        if (cache == null)
            return false;
        return Boolean.TRUE.equals(cache.get(RENDERSTATS_ENABLED_FLAG));
    }

    public void setRenderStatHistory(int n) {
        synchronized(_renderTracers) {
            if (n <= 0) {
                // A size of zero or less turns tracing off for this dispatcher and unregisters its
                // cache. Any other size replaces the cache, discarding earlier traces.
                _myRenderTraces = null;
                _renderTracers.remove(_dispatcherId);
            } else {
                _myRenderTraces = new LRUCache<>(n);
                // The enabled flag lives in the same LRU as the stats entries. Render ids are
                // decimal integers, so no stats entry uses this key.
                _myRenderTraces.put(RENDERSTATS_ENABLED_FLAG, Boolean.valueOf(configuredToCollectStats()));
                _renderTracers.put(_dispatcherId, _myRenderTraces);
                _lastRenderTracer = _myRenderTraces;
            }
        }
    }

    // documented on interface
    public void setParameterControl(boolean parameterControl)
    {
        _parameterControl = parameterControl;
    }

    // documented on interface
    public boolean getParameterControl() 
    {
        return _parameterControl;
    }

    // documented on interface
    public void setIgnoreErrors(boolean ignoreErrors)
    {
        _swallowExceptions = ignoreErrors;
    }

    // documented on interface
    public boolean getIgnoreErrors() 
    {
        return _swallowExceptions;
    }

    // documented on interface
    public void setHoldResponse(boolean holdResponse)
    {
        _holdResponseIfUnwrapped = holdResponse;
    }

    // documented on interface
    public boolean getHoldResponse()
    {
        return _holdResponseIfUnwrapped;
    }

    // documented on interface
    public void setAddRenderStatisticsToResponse(boolean addStats)
    {
        _addStatsToResponseText = addStats;
        // Stores the flag again so that isCollectingRenderStats reflects the new configuration.
        if (_myRenderTraces != null)
            _myRenderTraces.put(RENDERSTATS_ENABLED_FLAG, Boolean.valueOf(configuredToCollectStats()));
    }
    
    // documented on interface
    public boolean getAddRenderStatisticsToResponse()
    {
        return _addStatsToResponseText;
    }

    // documented on interface
    public void setTrackUsers(boolean trackUsers)
    {
        _trackUsers = trackUsers;
        if (_myRenderTraces != null)
            _myRenderTraces.put(RENDERSTATS_ENABLED_FLAG, Boolean.valueOf(configuredToCollectStats()));
    }

    // documented on interface
    public boolean getTrackUsers() 
    {
        return _trackUsers;
    }

    // documented on interface
    public void setLogMetrics(boolean logMetrics)
    {
        _logMetrics = logMetrics;
        if (_myRenderTraces != null)
            _myRenderTraces.put(RENDERSTATS_ENABLED_FLAG, Boolean.valueOf(configuredToCollectStats()));
    }

    // documented on interface
    public boolean getLogMetrics() 
    {
        return _logMetrics;
    }

    // documented on interface
    public void setRequestControl(boolean requestControl)
    {
        _requestControl = requestControl;
    }

    // documented on interface
    public boolean getRequestControl() 
    {
        return _requestControl;
    }

    // documented on interface
    public void setUseCache(boolean useCache)
    {
        _useCache = useCache;
    }

    // documented on interface
    public boolean getUseCache()
    {
        return _useCache;
    }

    /**
     * Levels are cumulative. 10 or more enables request control; 30 adds the held response and
     * statistics in the text; 40 adds parameter control; 70 adds user tracking. Below 10 all of
     * these are off, including the held response that is on by default.
     */
    public void setDebugLevel(int debugLevel)
    {
        boolean requestControl = false;
        boolean htmlStats = false;
        boolean paramControl = false;
        boolean holdResponse = false;
        boolean trackUsers = false;

        if (debugLevel >= 10)
            requestControl = true;

        if (debugLevel >= 30) {
            holdResponse = true;
            htmlStats = true;
        }

        if (debugLevel >= 40) 
            paramControl = true;

        if (debugLevel >= 70) 
            trackUsers = true;
        
        setRequestControl(requestControl);
        setParameterControl(paramControl);
        setAddRenderStatisticsToResponse(htmlStats);
        setHoldResponse(holdResponse);
        setTrackUsers(trackUsers);
    }

    public String toString()
    {
        return "Dispatcher";
    }

    // ---------------------------------------------------------------

    // Cache access implemented by subclasses. The key is the object
    // obtained from getCacheKey in RenderController.
    protected abstract RenderResponseHolder cacheGet(Object key);

    protected abstract void cachePut(Object key, RenderResponseHolder holder, long ttl);

    protected abstract void releaseWaiting(Object key); 
    
    protected abstract void informError(Object key);

    protected abstract RenderController getController(RenderRequest req, Object params);
    
    protected abstract RenderResponseCollector createResponseCollector(RenderResponse resp, Object key, Object params); 

    /** Returns a render response collector used when the dispatcher decides to
     * defer the write to client stream until the entire rendering is done.
     * This is done in order to allow additional data collection during renedring.
     */
    protected abstract RenderResponseCollector createCachingResponseCollector(RenderResponse resp);

    protected abstract long cacheGetExpireTime(Object key);

    protected abstract long cacheGetTTL(Object key);

    
    /**
     * Copies render mode and cache control from the request parameters,
     * or else from the cookies, to request attributes.
     */
    public static void setRenderModeFromParameters(RenderRequest req)
    {
        // A request parameter takes precedence over a cookie, and only the first parameter value
        // is used.
        String s;
        String[] modeParam, ccParam;
        modeParam = (String[])req.getParameters().get(ATTR_RENDERMODE);
        if (modeParam != null)
            req.setAttribute(ATTR_RENDERMODE, modeParam[0]);
        else {
            s = req.getCookieValue(ATTR_RENDERMODE);
            if (s != null)
                req.setAttribute(ATTR_RENDERMODE, s);
        }
        ccParam = (String[])req.getParameters().get(
                "com.dorvavia.render.RenderDispatcher.cacheControl");
        if (ccParam != null) {
            req.setAttribute(
                    "com.dorvavia.render.RenderDispatcher.cacheControl",
                    ccParam[0]);
        } else {
            s = req.getCookieValue(
                    "com.dorvavia.render.RenderDispatcher.cacheControl");
            if (s != null)
                req.setAttribute(
                        "com.dorvavia.render.RenderDispatcher.cacheControl",
                        s);
        }
    }

    /**
     * Dispatches the path held by the request attribute ATTR_URL.
     */
    public void dispatch(RenderRequest req, RenderResponse resp) throws IOException
    {
        String path = (String)req.getAttribute(ATTR_URL);
        
        this.dispatch(path, req, resp);
    }
    
    /**
     * This is essentially equivalent to 
     * <code>dispatch(req, resp, renderParams)</code>, with
     * <code>renderParams</code> constructed using string
     * <code>path</code>, which is also set as request attribute ATTR_URL.
     */
    public void dispatch(String path, RenderRequest req, RenderResponse resp) throws IOException
    {
        Map<String, String> m = new HashMap<String, String>();
        m.put(ATTR_URL, path);
        req.setAttribute(ATTR_URL, path);
        dispatch(req, resp, m);
    }

    /**
     * Dispatches a child of a response taken from the cache.
     */
    protected void dispatchHit(RenderRequest req,
                               RenderResponse resp,
                               Object renderParams) throws IOException
    {
        dispatch(req, resp, renderParams);
    }

    /**
     * Main dispatch method. Invoked to handle a render request.
     *
     * @param req The request used by the servlet container to dispatch the request.
     * @param resp The response object used by the servlet container for the result.
     * @param params Arbitrary parameters passed down to the controller.
     */
    public void dispatch(RenderRequest req,
                         RenderResponse resp,
                         Object params) throws IOException 
    {
        // Starts from the configured setting. A request attribute may override it for this call
        // only.
        boolean useCache = _useCache;
        boolean firstTime = false;
        boolean hasErrorOccured = false;
        boolean controllerWasSuccess = false;
        RenderResponseCollector outerCollector = null;
        RenderResponseHolder outerHolder = null;
        RenderResponseCollector collector = null;
        boolean createdOuterCollector = false;
        RenderResponse originalResp = null;
        
        // Only the outermost dispatch of a request finds no marker. It alone counts the request,
        // reads parameter overrides, sets cookies and headers, and creates the shared RenderLevel.
        if (req.getAttribute(ATTR_THISMARKER) == null) {
            firstTime = true;
            _requestCnt++;
            req.setAttribute(ATTR_THISMARKER, new Boolean(true));
            if (_parameterControl)
                setRenderModeFromParameters(req);
            req.setAttribute("com.dorvavia.render.RenderDispatcher.dispatcherId",
                             _dispatcherId);
            RenderLevel renderLevel = new RenderLevelImpl(renderLevelLimit);
            req.setAttribute("com.dorvavia.render.RenderDispatcher.renderLevel",
                            renderLevel);
        }

        // One CacheControl is shared by every level of the request. Each level can only lower the
        // max age and TTL it holds.
        CacheControl cacheControl = 
            (CacheControl)req.getAttribute(ATTR_REQUESTCOMMON);
        if (cacheControl == null) {
            cacheControl = new CacheControl();
            req.setAttribute(ATTR_REQUESTCOMMON, cacheControl);
        }

        boolean collectStats = false;
        String renderMode = null;
        if (_requestControl) {
            renderMode = (String)req.getAttribute(ATTR_RENDERMODE);
            // The statistics page is served only when user tracking is on; otherwise this mode
            // renders normally.
            if (RENDERMODE_SHOWRENDERSTATS.equals(renderMode) && _trackUsers) {
                showRenderStats(req, resp, params);
                return;
            }
            
            if (RENDERMODE_COLLECT.equals(renderMode))
                collectStats = true;
            
            Object cacheContropStr = 
                req.getAttribute(
                        "com.dorvavia.render.RenderDispatcher.cacheControl");
            if (cacheContropStr != null) {
                // Values other than these two leave the configured cache setting in place.
                if ("use-cache".equals(cacheContropStr))
                    useCache = true;
                else if ("no-cache".equals(cacheContropStr))
                    useCache = false;
            }
        }

        // Statistics are also collected when configuration needs them, or when FINE logging is on.
        if (!collectStats) {
            if (configuredToCollectStats())
                collectStats = true;
            else if (LOG.isLoggable(Level.FINE))
                collectStats = true;
        }

        String renderId = generateRenderId();
        req.setAttribute("com.dorvavia.render.RenderDispatcher.dispatchId",
        		renderId);
        
        RenderStats stats = null;
        RenderStats saveStats = null;
        if (collectStats) {
            stats = new RenderStats();
            // The enclosing level's stats become the parent, forming the chain that
            // getRenderStatsChainSummary walks.
            saveStats = (RenderStats)req.getAttribute(RenderStats.ATTR_RENDERSTATS);
            req.setAttribute(RenderStats.ATTR_RENDERSTATS, stats);
            if (saveStats != null) {
                saveStats.addChild(stats);
            }
        }

        RenderController controller = getController(req, params);
        Object data = controller.initData(req, params);
        Object key = null;

        try {

            controller.preCacheKey(req, data, params);
            key = controller.getCacheKey(req, data, params);

        } catch (Throwable th) {
            if ( th instanceof IOException ) {
                throw (IOException)th;
            }
            // Errors from preCacheKey and getCacheKey always propagate, whatever the swallow
            // setting. An IOException keeps its type; anything else is wrapped together with the
            // render chain summary.
            throw new WrappedRenderException(th.getClass().getName() + ": " + th.getMessage() + getRenderStatsChainSummary(stats, true), th);
        }

        if (key != null)
            _hasKeyCnt++;
        else
            _noKeyCnt++;
        
        if (_generateUseCase)
            UseCaseGenerator.add(ucgName, this, null, null, "disp.enter key=" + key, null);

        if (collectStats) {
            stats.setKey(key);
            Object id = null;
            if (id == null)
            	id = renderId;
            stats.setId(id);
            if (firstTime) {
                // Cookies are set only at the outermost level, so the client can later look up the
                // top-level statistics and the dispatcher that produced them.
                resp.setCookie(COOKIE_RENDERSTATS_ID, stats.getId().toString(), false);
                resp.setCookie(COOKIE_RENDERDISPATCHER_ID, _dispatcherId, false);
            }
            
        }
        
        /*
         * Chained renderers accumulate the response as follows:
         * - each rendering level has its own response collector.
         * - on each level inside, the passed in RenderResponse is simply the
         *   collector of the outer level of the current level.
         * - on the outmost level the response may be wrapped in an in-memory
         *   collector to delay flushing until the entire call stack has performed rendering.
         */
        RenderResponse stackedResponse = (RenderResponse)req.getAttribute(ATTR_WRAPRESPONSESTACK);
        boolean isWrappedResponse = false;
        // filter out first loop-back - in that case the response in this layer is
        // already the original resp
        if (stackedResponse != null && stackedResponse != resp) {
            isWrappedResponse = true;
        }
        
        if (LOG.isLoggable(Level.FINER))
            LOG.finer("dispatch call: " +
                      ", dispatcherId=" + _dispatcherId +
                      ", renderId=" + renderId +                  
                      ", key=" + key +
                      ", inparams req=" + req +
                      ", resp=" + resp +
                      ", params=" + params);

        if (resp instanceof RenderResponseCollector)
            outerCollector = (RenderResponseCollector)resp;
        else {
            if (LOG.isLoggable(Level.FINER))
                LOG.finer("renderId=" + renderId +                  
                          ", key=" + key +
                          ": given response is not a collector" + 
                          ", resp=" + resp +
                          ", stackedResponse=" + stackedResponse + 
                          ", isWrappedResponse=" + isWrappedResponse);

        }
        
        if (outerCollector != null)
            outerHolder = outerCollector.getRenderResponseHolder();

        // At the outermost level the response may be wrapped so that nothing reaches the client
        // until the whole request has rendered. originalResp keeps the real target for the final
        // flush.
        if (firstTime && _holdResponseIfUnwrapped) {
            // first time, wrap the response in a holding collector if one is available
            RenderResponseCollector cacheColl = createCachingResponseCollector(resp);
            if (cacheColl != null) {
                originalResp= resp;
                req.setAttribute(ATTR_WRAPRESPONSESTACK, cacheColl);
                resp = cacheColl;
                createdOuterCollector = true;
            }
            
            if (LOG.isLoggable(Level.FINER))
                LOG.finer("renderId=" + renderId +                  
                          ", key=" + key +
                          ": cacheColl.startListening()" + 
                          ": wrap respone with " +
                          "holding response to allow flush " +
                          "at very end of request");
        }
        
        RenderResponseHolder h = null;
        Boolean inheritFromParent;
        inheritFromParent = (Boolean)req.getAttribute(ATTR_PARENTHIT);
        long maxAge = -1;

        Long upperMaxAgeAcc = (Long)req.getAttribute(ATTR_MAXAGEACC);
        // reset for this round
        req.setAttribute(ATTR_MAXAGEACC, null);

        RenderLevel renderLevel = (RenderLevel)
                req.getAttribute("com.dorvavia.render.RenderDispatcher.renderLevel");

        // pick up the output template id as key for metrics

        String metricsKey = null;
        try {

            // The metrics key prefers the output template's external id and falls back to its
            // content id string.
            if (stats != null) {
                ExternalContentId extId = (ExternalContentId)stats.getInfo("outputTemplate.externalContentId");
                if (extId != null) {
                    metricsKey = extId.getExternalId();
                }
                if (metricsKey == null) {
                    ContentId cid = (ContentId)stats.getInfo("outputTemplate.contentId");
                    if (cid != null)
                        metricsKey = cid.getContentId().getContentIdString();
                }
                if (metricsKey != null)
                    metrics.pushKey(metricsKey);
            }

            checkRenderLevel(renderLevel, stats, req);

            // The parent level stops collecting while this level collects into its own collector.
            // It is restarted in the finally block unless this is a parent hit. Without this,
            // output would be collected twice.
            if (outerCollector != null && !createdOuterCollector) {
                outerCollector.stopListening();

                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId + 
                              ", key=" + key +
                              ": outerColl.stopListening()=" + outerCollector);
            } else {
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId + 
                              ", key=" + key +
                              ": NOT outerColl.stopListening() since " +
                              "outerColl=" + outerCollector + 
                              ", createdOuterCollector=" + createdOuterCollector);                
            }
            
            if (collectStats)
                stats.beforeCacheGet();

            // A null key means the controller asked for no caching, so there is no lookup, no put
            // and no release.
            if (key != null && useCache)
                h = cacheGet(key);
            
            if (collectStats) {
                stats.setCacheHit(h != null);
                stats.beforeRender();
            }
            
            if (key != null) {
                if (h != null)
                    _cacheHitCnt++;
                else
                    _cacheMissCnt++;
            }
            
            if (h == null) {
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId +                          
                              ", key=" + key +
                              ": cache MISS");
                
                boolean renderSuccess = true;
                CacheInfo cacheInfo = null;

                try {
                    
                    cacheInfo = controller.getCacheInfo(req, data, params);
                    if (cacheInfo == null)
                        cacheInfo = new CacheInfoImpl();

                    controller.postCacheKey(req, data, cacheInfo, params);

                    Renderer renderer = controller.getRenderer(
                            req, data, params);

                    // Layout shared with the holder param read back later: [0] is the params
                    // prepared for caching, used to re-dispatch a child on a hit; [1] is the
                    // cache-keep info shown in statistics.
                    Object[] collParams = 
                        new Object[] {
                                prepareParamsForCaching(params), 
                                collectStats ? stats.getInfo(RenderStats.INFO_CACHEKEEP) : null };

                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("Creating response collector" + 
                            ", renderId=" + renderId +                          
                            ", key=" + key +
                            ", wrapping of resp=" + resp +
                            ", params=" + collParams[0] +
                            ", cacheKeep=" + collParams[1]);
                    
                    collector = createResponseCollector(resp, key, collParams);
                    // set inheritFromParent to false, since what ever missing parent render meant
                    // is now collected as a proper node whose cause is missing.
                    req.setAttribute(ATTR_PARENTHIT, new Boolean(false));
                    req.setAttribute(ATTR_WRAPRESPONSESTACK, collector);

                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("renderId=" + renderId +
                                  ", key=" + key +
                                  ": coll.startListening()");
    
                    collector.startListening();                
                    if (_generateUseCase)
                        UseCaseGenerator.add(ucgName, this, renderer, "render", null, 
                                             "key=" + key);
                    controllerWasSuccess = true;
                    renderer.render(params, data, req, collector, cacheInfo);
    
                } catch (Throwable th) {
                    hasErrorOccured = true;
                    renderSuccess = false;

                    // With a key and caching on, every cache-miss outcome ends in exactly one of
                    // cachePut, releaseWaiting or informError, so others waiting on the same key
                    // are not left blocked.
                    if (key != null) {
                        // this informs waiters that there will be no cachePut
                        // however don't call informError if key==null, that is
                        // controller signalled no caching
                        if (useCache) {
                            informError(key);
                        }

                        if (collectStats) {
                            if (collector != null) {                            
                                collector.stopListening();
                                h = collector.getRenderResponseHolder();
                                if (LOG.isLoggable(Level.FINER))
                                    LOG.finer("renderId=" + renderId +                          
                                              ", key=" + key +
                                              ": coll.stopListening()" + collector);
                            }
    
                            errorCloseStats(req, stats, th, firstTime, h);
                        }
                    }

                    if (!_swallowExceptions) {
                        if (firstTime)
                            LOG.log(Level.WARNING, "Render failed: " + th.getMessage());
                        
                        if (th instanceof IOException)
                             throw (IOException)th;
                        if (th instanceof WrappedRenderException) {
                            // Only at the outermost level is the level-limit exception replaced by
                            // one that keeps the message but drops the deep chained stack.
                            if (firstTime && th.getCause() instanceof RenderLevelLimitExceededException) {
                                throw new WrappedRenderException(th.getMessage(), repackageRenderLimitExceededExceptionWithoutCompleteStackTrace(th.getCause()));
                            }

                            throw (WrappedRenderException)th;
                        }
                         throw new WrappedRenderException(th.getClass().getName() + ": " + th.getMessage() + getRenderStatsChainSummary(stats, !controllerWasSuccess), th);
                    } else {
                        // NotFoundException propagates even when errors are swallowed, so the
                        // caller can produce a not-found response.
                        if (th instanceof NotFoundException) {
                            throw (NotFoundException)th;
                        }
                        
                        LOG.log(Level.WARNING, "Exception while rendering cache miss, key: " + key + getRenderStatsChainSummary(stats, !controllerWasSuccess), th);
                    }
                }
                finally {
                    // use original value the request holds - though a local variable would
                    // have suffied here, let's be a bit paranoid
                    req.setAttribute(ATTR_PARENTHIT, inheritFromParent);

                }
                
                if (collector != null && (renderSuccess || key == null || !collectStats)) {
                    collector.stopListening();
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("renderId=" + renderId +                          
                                  ", key=" + key +
                                  ": coll.stopListening()=" + collector);                    
                }
    
                // The collector's holder becomes h even after a failed render, so the failure path
                // and the later statistics can refer to it.
                if (collector != null)
                    h = collector.getRenderResponseHolder();

                // Stores the cache-keep text in the holder param slot [1]. A later cache hit can
                // then report it as its own summary.
                if (collectStats && h != null) {
                    Object[] param = (Object[])h.getParam();
                    if (param != null) {
                        param[1] = stats.getInfo(RenderStats.INFO_CACHEKEEP);
                        if (param[1] == null)
                            param[1] = stats.getSummary() + " (hit)";
                    }
                }

                // lower render levels may have reported shorter cache times
                CacheInfo lowerRenderInfo = (CacheInfo)req.getAttribute(ATTR_LOWERCACHEINFO);

                if (lowerRenderInfo != null) {
                    cacheInfo.lower(lowerRenderInfo);
                    // reset for next round
                    req.setAttribute(ATTR_LOWERCACHEINFO, null);
                }
                
                if (renderSuccess) {
                    maxAge = cacheInfo.getCacheTime();
                    
                    if (maxAge >= 0) {
                        if (collectStats)
                            stats.setCacheMaxAge(maxAge);
                        
                        cacheControl.setMaxAgeIfLower(getTimeInSeconds(maxAge));
                        cacheControl.setTTLIfLower(getTimeInSeconds(maxAge));
                        if (cacheInfo.isPrivate()) {
                            // Private content goes to no shared cache. Waiters on the key are
                            // released instead of receiving a stored entry.
                            cacheControl.setPrivate(true);
                            if (useCache && key != null) 
                                releaseWaiting(key); 
                        } else if (useCache && key != null)
                            cachePut(key, h, maxAge);
                        
                    } else {
                        // maxAge < 0 => we don't want anybody else to use this.
                        if (useCache && key != null) 
                            releaseWaiting(key); 
                    }
                    // A nested level reports its cache info upward through ATTR_LOWERCACHEINFO,
                    // combined with anything its own children reported. The parent applies it to
                    // its cacheInfo before deciding its own cache time.
                    if (isWrappedResponse) {                        
                        CacheInfo ci = new CacheInfoImpl(cacheInfo);
                        CacheInfo lowerInfo = (CacheInfo)req.getAttribute(ATTR_LOWERCACHEINFO);
                        if (lowerInfo != null)
                            ci.lower(lowerInfo);
                        req.setAttribute(ATTR_LOWERCACHEINFO, ci);
                    }                    
   
                } else {
                    // render failed, do not cache
                    cacheControl.setMaxAgeIfLower(0);
                    maxAge = 0;
                    if (isWrappedResponse) {
                        // A failed child reports a cache time of 0 upward, so no enclosing level
                        // is cached longer than zero because of it.
                        CacheInfo ci = new CacheInfoImpl(0L);
                        CacheInfo lowerInfo = (CacheInfo)req.getAttribute(ATTR_LOWERCACHEINFO);
                        if (lowerInfo != null)
                            ci.lower(lowerInfo);
                        req.setAttribute(ATTR_LOWERCACHEINFO, ci);
                    }
                }

            } else {
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId + 
                              ", key=" + key +
                              ": cache HIT");
 
                try {
                    long expireTime = cacheGetExpireTime(key);
                    long timeToLive = cacheGetTTL(key);
                    
                    // An expire time of zero or less is treated as unknown, which forces max age
                    // to 0. For example, an entry expiring in 4500 ms gives a max age of 5
                    // seconds.
                    if (expireTime > 0) {
                        maxAge = expireTime - System.currentTimeMillis();
                        if (maxAge < 0)
                            maxAge = 0;
                        cacheControl.setMaxAgeIfLower(getTimeInSeconds(maxAge));
                        cacheControl.setTTLIfLower(getTimeInSeconds(timeToLive));
                        if (collectStats)
                            stats.setCacheMaxAge(maxAge);
                    } else {
                        cacheControl.setMaxAgeIfLower(0);
                    }

                    if (isWrappedResponse) {
                        CacheInfo ci = new CacheInfoImpl(expireTime);
                        CacheInfo lowerInfo = (CacheInfo)req.getAttribute(ATTR_LOWERCACHEINFO);
                        if (lowerInfo != null)
                            ci.lower(lowerInfo);
                        req.setAttribute(ATTR_LOWERCACHEINFO, ci);
                    }

                    // Copies the cache-keep text saved at render time into this hit's statistics.
                    if (collectStats) {
                        Object[] param = (Object[])h.getParam();
                        if (param != null) {
                            if (param[1] != null) {
                                stats.setInfo(RenderStats.INFO_CACHEKEEP, param[1]);                            
                                if (stats.getSummary() == null)
                                    stats.setSummary(param[1].toString());
                            }
                        }
                    }
    
                    if (_generateUseCase)
                        UseCaseGenerator.add(ucgName, this, null, null, "cache HIT " + key, null);
                            
                    // Replays a cached holder. Stored data is written straight to the response,
                    // and child holders are dispatched again, so those parts are rendered or
                    // fetched from cache individually.
                    for (Iterator<?> i = h.getChildren(); i.hasNext(); ) {
                        Object obj = i.next();
                        if (obj instanceof RenderResponseData) {
                            RenderResponseData rrd = (RenderResponseData)obj;
                            RenderResponseOutImpl.writeResponseHeaders(resp, rrd);
                            RenderResponseOutImpl.writeResponseText(resp, rrd);
                        } else if (obj instanceof RenderResponseChildHolder) {
                            RenderResponseChildHolder ch = (RenderResponseChildHolder)obj;
                            ch.getChild();
                            boolean skipDispatch = false;
                            
                            Object[] param = (Object[])ch.getParam();
                            Object subRenderParams = null;
                            if (param != null)
                                subRenderParams = param[0];
                            

                            // The nested dispatch sees a parent hit. It therefore does not add
                            // itself as a child of the cached holder, and it does not restart the
                            // outer collector; the attribute is restored right after.
                            req.setAttribute(ATTR_PARENTHIT, new Boolean(true));
                            
                            if (!skipDispatch)
                                dispatchHit(req, resp, subRenderParams);
                            // reset original to this level, since dispatch
                            // intermittently has set to true
                            req.setAttribute(ATTR_PARENTHIT, inheritFromParent);

                        }
                    }
                } catch (Throwable th) {
                    hasErrorOccured = true;
                    if (collectStats)
                        errorCloseStats(req, stats, th, firstTime, null);
                    if (!_swallowExceptions) {
                        if (th instanceof IOException)
                            throw (IOException)th;
                        if (th instanceof WrappedRenderException)
                            throw (WrappedRenderException)th;
                         throw new WrappedRenderException(th.getClass().getName() + ": " + th.getMessage() + getRenderStatsChainSummary(stats, !controllerWasSuccess), th);
                    } else {
                        LOG.log(Level.WARNING, "Exception while rendering cache hit, key: " + key + getRenderStatsChainSummary(stats, !controllerWasSuccess), th);
                    }
                }            
            }

            long maxAgeAcc = maxAge; // mutable
            Long maxAgeAccFromLower = (Long)req.getAttribute(ATTR_MAXAGEACC);

            // Merges the accumulated age reported by lower levels into this level's age. A
            // negative value means no limit, so any non-negative value replaces it; otherwise the
            // smaller value wins. For example, this level 60000 and lower 30000 gives 30000; this
            // level -1 and lower 30000 gives 30000; lower -1 leaves 60000.
            if (maxAgeAccFromLower != null && (maxAgeAcc < 0 || (maxAgeAccFromLower >= 0 && maxAgeAccFromLower < maxAgeAcc)))
                maxAgeAcc = maxAgeAccFromLower;
            if (collectStats)
                stats.setInfo(ATTR_MAXAGEACC, String.valueOf(maxAgeAcc));

            // Applies the same rule against the value that upper levels had accumulated before
            // this call, which was captured before the attribute was cleared.
            if (upperMaxAgeAcc != null && (maxAgeAcc < 0 || (upperMaxAgeAcc >= 0 && upperMaxAgeAcc < maxAgeAcc)))
                maxAgeAcc = upperMaxAgeAcc;

            // A negative result leaves the attribute null, which is how "no limit" is passed
            // upward.
            if (maxAgeAcc >= 0)
                req.setAttribute(ATTR_MAXAGEACC, new Long(maxAgeAcc));

            if (outerCollector != null && outerHolder != null) {

                // The collected holder is added to the parent as a child,
                // unless this level is a parent hit or there is no holder.
                if ((inheritFromParent != null && inheritFromParent.booleanValue()) || h == null) {
                    // do nothing
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("renderId=" + renderId +                          
                                  ", key=" + key +
                                  ": SKIP outerHolder.addChild " + 
                                  ((h != null) ? h.getKey() : "(no holder)"));                    
                } else {
                    outerHolder.addChild(h, maxAgeAcc, _timeoutReferenceStore);
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("renderId=" + renderId +                          
                                  ", outerHolder.key=" + outerHolder.getKey() +
                                  ": outerHolder.addChild " + 
                                  h.getKey() + ", outerHolder=" + outerHolder);                    
                }
                
                if (_generateUseCase)
                    UseCaseGenerator.add(ucgName, this, outerCollector, "addChild", null, "key=" + h.getKey());
            }
        } finally {
            // Undoes the level increase made in checkRenderLevel, so the shared RenderLevel tracks
            // nesting depth and not the total number of calls.
            if (renderLevel != null) {
                renderLevel.decreaseLevel();
            }

            // Paired with pushKey above, so the metrics key stack stays balanced even when
            // rendering throws.
            if (metricsKey != null) {
                metrics.popKey(metricsKey);
            }

            if (collectStats) {
                stats.afterRender();
                if (h != null) {
                    stats.setInfo(RenderStats.INFO_HOLDER, h.toString());
                
                } else {
                    if (!hasErrorOccured) {
                        stats.setInfo(RenderStats.INFO_HOLDER, "Error: no response holder");                    
                        LOG.warning("unexpected: collector holder is null");
                    }
                }

                logRenderStats(stats, firstTime);

                if (_addStatsToResponseText) {
                    String comment = null;
                    if (collectStats) {
                        String str;
                        if (_useShortStatsStringInReponseText)
                            str = stats.toShortString();
                        else
                            str = stats.toFineString();
                        
                        comment = "END " + str;
                    } else
                        comment = "END id=" + renderId;
                    printComment(resp, comment);
                    
                }
            }


            try {
                if (collectStats) {
                    if (firstTime) {
                        String uri = req.getRequestURI();
                        String query = req.getQueryString();
                        String url = null;
                        if (uri != null)
                            url = uri;
                        if (query != null) {
                            if (url == null)
                                url = "?" + query;
                            else
                                url += "?" + query;
                        }

                        if (url != null) {
                            String summary = stats.getSummary();
                            
                            if (summary == null)
                                stats.setSummary(url);
                            else
                                stats.setSummary(url + ", " + summary);
                            stats.setInfo("url", url);

                        } 
                    }

                    // Nested dispatches overwrote these attributes. Restoring this level's values
                    // lets postRender and showRenderStats see the id and stats of this level.
                    req.setAttribute("com.dorvavia.render.RenderDispatcher.dispatchId",
                                     renderId);

                    req.setAttribute(RenderStats.ATTR_RENDERSTATS, stats);
                }

                controller.postRender(req, resp, data);
            } catch (Throwable th) {
                LOG.log(Level.WARNING, "Unexpected error in post render", th);
            }

            if (collectStats) {
                // Restores the parent's stats so that later sibling dispatches attach as children
                // of the parent and not of this level.
                req.setAttribute(RenderStats.ATTR_RENDERSTATS, saveStats);
            }

            // Restores the response stack seen by the caller, undoing the collector set for this
            // level.
            req.setAttribute(ATTR_WRAPRESPONSESTACK, stackedResponse);

            // A request-level no-cache override forces max age 0 on the shared CacheControl for
            // the whole response.
            if (!useCache)
                cacheControl.setMaxAge(0);            
            
            if (firstTime) {
                // Cache headers are written only once, at the outermost level, after every nested
                // level has had the chance to lower them.
                cacheControl.write(resp);
                if (collectStats)
                    stats.setInfo("maxAge", new Long(cacheControl.getMaxAge()));
            }


            // The held output is flushed to the real response only when no error occurred at this
            // level. Otherwise nothing held is written to originalResp.
            if ((createdOuterCollector) &&
                !hasErrorOccured) {
                // only clear resp wrapping 
                try {
                    // resp here is the holding collector swapped in when this outermost call
                    // started.
                    RenderResponseCollector cacheColl = (RenderResponseCollector)resp;
                    cacheColl.close();

                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("renderId=" + renderId +                          
                                  ", key=" + key +
                                  ": cacheColl.close()=" + cacheColl);                    
                    RenderResponseHolder cacheHolder = cacheColl.getRenderResponseHolder();

                    if (collectStats)
                        logUserResponse(req, stats, cacheHolder);
                    
                    // write the holding buffer to the final response
                    for (Iterator<?> i = cacheHolder.getChildren(); i.hasNext(); ) {
                        Object obj = i.next();
                        if (obj instanceof RenderResponseData) {
                            RenderResponseData rrd = (RenderResponseData)obj;
                            RenderResponseOutImpl.writeResponseHeaders(originalResp, rrd);
                            RenderResponseOutImpl.writeResponseText(originalResp, rrd);
                        } 
                    }
                } catch (Throwable th) {
                    LOG.log(Level.SEVERE, "holding response flush failed", th);

                }
            } 

            if (inheritFromParent != null &&
                inheritFromParent.booleanValue()) {
                /* Indication of a dependency on a parent dispatch.
                 * Do not flush now, a call will come to dispatchHit
                 * in the parent, and in turn a call down level after level.
                 * We will come back here, all levels at a time until we are
                 * once again on the outmost dispatch where that call was initiated.
                 */
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId +                  
                              ", key=" + key +
                              ": DONE, SKIP since parent hit, outerColl" +
                              ".startListening()=" + outerCollector);                    
            } else if (outerCollector != null) {
                // A collected parent was present.
                // When done rendering we must start listening (unhook) from
                // rendered (but possible still inactive pending dispatchHit).
                outerCollector.startListening();

                String outerKey = null;
                if (outerCollector != null) 
                    outerHolder = outerCollector.getRenderResponseHolder();
                
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("renderId=" + renderId +                  
                              ", key=" + key +
                              ": DONE, " +
                              "outerColl(" + outerKey + ")" +
                              ".startListening()=" + outerCollector); 
            }

        }
        
        if (_generateUseCase)
            UseCaseGenerator.add(ucgName, this, null, null, "disp.exit key=" + key + ", resp=" + resp, null);
    }

    /**
     * Returns true if we have to collect render stats by default based on our configuration.
     */
    private boolean configuredToCollectStats() {
        // Any of these settings needs stats objects, so any of them turns collection on for every
        // dispatch.
        return _addStatsToResponseText || _trackUsers || _logMetrics;
    }

    /**
     * isController marks the leaf line as the point where the controller failed, not the renderer.
     */
    private String getRenderStatsChainSummary(RenderStats renderStats, boolean isController) {
        if (renderStats == null)
            return "\n\n(You can add additional information to this error message by turning on render statistics)\n";

        StringBuffer sb = new StringBuffer();
        sb.append("\n\n--- ");

        RenderStats current = renderStats;
        LinkedList<String> summaries = new LinkedList<String>();
        do {
            summaries.addFirst(current.getSummary());
        } while ((current = current.getParent()) != null);

        sb.append("Rendering steps leading up to this error:\n\n[\n");

        for (int i = 0; i < summaries.size(); i++) {
            boolean isLeafLevel = (i == summaries.size() - 1);

            sb.append(" ");

            // Two spaces of indent per level. The leaf line subtracts 3 for the ">> " marker, so
            // its text lines up with a non-leaf line at the same depth. For example, depth 2 gives
            // " " plus four spaces, while the leaf gives " >> " plus one space.
            int numberOfIndents = i * 2;
            if (isLeafLevel) {
                sb.append(">> ");

                numberOfIndents -= 3;
            }

            for (int indents = 0; indents < numberOfIndents; indents++) {
                sb.append(" ");
            }

            if (isLeafLevel && isController) {
                sb.append("CONTROLLER @ ");
            }

            sb.append(summaries.get(i)).append("\n");
        }

        sb.append("]\n");

        return sb.toString();
    }

    private Throwable repackageRenderLimitExceededExceptionWithoutCompleteStackTrace(Throwable th) {
        // Keep only the message, dropping the stack trace of the original exception.
        return new RenderLevelLimitExceededException(th.getMessage());
    }


    void checkRenderLevel(RenderLevel renderLevel, RenderStats renderStats, RenderRequest request) throws RenderLevelLimitExceededException {
        if (renderLevel != null) {
            renderLevel.increaseLevel();

            if (renderLevel.isLevelLimitReached()) {
                RenderLevelLimitExceededException exception = renderLevelLimitExceededExceptionFactory.createException(renderLevel,
                        renderStats, request);

                throw exception;
            }
        }
    }

    /**
     * Writes a held response tree to resp. Child holders that are present are written inline;
     * missing ones are dispatched again as parent hits, and mainLevel is restored afterwards.
     */
    protected void transferData(RenderResponseHolder holder,
                                RenderRequest req,
                                RenderResponse resp,
                                Boolean mainLevel) throws IOException 
    {
        RenderResponseOutImpl rrOut = new RenderResponseOutImpl(resp);
        for (Iterator<?> i = holder.getChildren(); i.hasNext(); ) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData)obj;
                rrOut.writeResponseHeaders(rrd);
                rrOut.writeResponseText(rrd);
            } else if (obj instanceof RenderResponseChildHolder) {
                RenderResponseChildHolder ch = (RenderResponseChildHolder)obj;
                if (ch != null) {
                    RenderResponseHolder childHolder = ch.getChild();
                    if (childHolder != null) {
                        transferData(childHolder, req, resp, new Boolean(true));
                        continue;
                    } 

                    Object[] param = (Object[])ch.getParam();
                    Object subRenderParams = null;
                    if (param != null)
                        subRenderParams = param[0];
                    
                    req.setAttribute(ATTR_PARENTHIT, new Boolean(true));
                    dispatchHit(req, resp, subRenderParams);
                    req.setAttribute(ATTR_PARENTHIT, mainLevel);
                }
            }
        }
    }


    /**
     * Adds collected response data to user history if 
     * a user-history is present. If not, only prepares the
     * prospects user id, and the time-span for this request is
     * never explicitly remembered.
     */
    protected void logUserResponse(RenderRequest req,
                                 RenderStats stats,
                                 RenderResponseHolder h) 
    {
        // Only the first child of the holder is examined. If it is not response data, nothing is
        // recorded.
        if (!_trackUsers)
            return;
        Object obj = null;
        for (Iterator<?> i = h.getChildren(); i.hasNext(); ) {
            obj = i.next();
            break; // we currently only handle first
        }
            
        if (obj instanceof RenderResponseData) {
            RenderResponseData rrd = (RenderResponseData)obj;
            String userId = req.getCookieValue(COOKIE_USERID);
            // A visitor without the id cookie gets a new id, set as a cookie on the response data
            // being sent.
            if (userId == null) {
                userId = generateUserId();
                rrd.setCookie(COOKIE_USERID, userId, true);
            }
            UserHistory history = getUserHistory(userId);

            if (history != null) {
                history.add(_dispatcherId, stats, req, rrd);
            } else {
                // if repeat use or clicks once, still maintain short history.
                // but pick up disconnected users after a while(too many).
                synchronized(_prospects) {
                    UserProspect up = (UserProspect)_prospects.get(userId);                    
                    if (up == null) {
                        up = new UserProspect(userId);
                        _prospects.put(userId, up);
                    }

                    if (stats != null) {
                        Object id = stats.getId();
                        String sId = null;
                        if (id != null)
                            sId = id.toString();
                        up.setRequest(_dispatcherId, sId);
                    }
                                        
                }
            }
        }        
    }

    /**
     * Returns user prospect for a specifc user id.
     */
    public static UserProspect getUserProspect(String userId)
    {
        UserProspect prospect;
        synchronized(_prospects) {
            prospect = (UserProspect)_prospects.get(userId);
        }
        return prospect;
    }
    
    /**
     * Returns list of users with a history.
     */
    public static String[] getTrackedUsers()
    {
        synchronized(_userHistoryMap) {
            return (String[])_userHistoryMap.keySet().toArray(new String[0]);
        }
    }

    /**
     * Returns a user history by user id.
     */
    public static UserHistory getUserHistory(String userId)
    {
        synchronized(_userHistoryMap) {
            UserHistory uh = (UserHistory)_userHistoryMap.get(userId);
            if (uh == null) {
                return null;
            }    
            return uh;
        }
    }

    /**
     * Sets an existing prospect as user with a history.
     * If no prospect is found the history is created from the user id.
     */
    public static void trackUser(String userId)
    {
        // Lock order is always _userHistoryMap before _prospects. logUserResponse releases the
        // history lock before taking _prospects, so the reverse nesting never occurs.
        synchronized(_userHistoryMap) {
            UserHistory uh = (UserHistory)_userHistoryMap.get(userId);
            if (uh == null) {
                UserProspect up = getUserProspect(userId);
                // An existing prospect is promoted to a history and removed from the prospects.
                if (up != null) {
                    uh = new UserHistory(up, _userHistorySize);
                } else {
                    uh = new UserHistory(userId, _userHistorySize);
                }
                _userHistoryMap.put(userId, uh);
                synchronized(_prospects) {
                    if (up != null)
                        _prospects.remove(userId);
                }
            }
        }
    }

    /**
     * Returns prospects for users that are
     * not trakced.
     */
    public static String[] getProspects()
    {
        synchronized(_prospects) {
            return (String[])_prospects.keySet().toArray(new String[0]);
        }
    }

    
    /**
     * Generate a user id using the dispatcher instance id and
     * current time in millis.
     */
    protected String generateUserId()
    {
        // Ids rise strictly within one dispatcher, even when the clock repeats or goes back. For
        // example, a clock of 1000 with a last id of 1000 yields 1001. The dispatcher id prefix
        // keeps ids apart across instances.
        long userId = System.currentTimeMillis();
        synchronized(_lastUserIdMutex) {
            if (userId <= _lastUserId.longValue())
                userId = _lastUserId.longValue() + 1;
            _lastUserId = new Long(userId);
            return String.valueOf(_dispatcherId + "_" + userId);
        }
    }
    
    protected void errorCloseStats(RenderRequest req,
                                   RenderStats stats,
                                   Throwable e,
                                   boolean firstTime,
                                   RenderResponseHolder h)
    {
        stats.setErrorMsg(e.toString());
        if (h != null)
            stats.setInfo(RenderStats.INFO_HOLDER, h.toString());
        
        logRenderStats(stats, firstTime);
    }


    /**
     * Get a RenderStats object stored in a LRUCache.
     * Synchronizatation is performed on the cache object.
     */
    public static RenderStats getSync(LRUCache cache, String id)
    {
        if (cache == null || id == null)
            return null;
        synchronized(cache) {
            return (RenderStats)cache.get(id);
        }
    }

    /**
     * Get a RenderStats object in this dispatchers own
     * renderstats cache.
     */
    protected RenderStats getRenderStats(String id)
    {
        return getSync(_myRenderTraces, id);
    }

    /**
     * Puts a RenderStats object in a LRUCache.
     * Synchronizatation is performed on the cache object.
     */
    public static void putSync(LRUCache cache, RenderStats stats)
    {
        if (cache == null || stats == null || stats.getId() == null)
            return;
        
        synchronized(cache) {
            cache.put(stats.getId().toString(), stats);
        }
    }

    /**
     * Puts a RenderStats object in this dispatchers own
     * renderstats cache.
     */
    protected void putRenderStats(RenderStats stats)
    {
        putSync(_myRenderTraces, stats);
    }
    
    protected void logRenderStats(RenderStats stats, boolean firstTime)
    {
        Object id = stats.getId();
        if (_myRenderTraces != null && id != null)
            putRenderStats(stats);

        
        // The most detailed output is logged for every level; coarser levels log only the
        // outermost dispatch.
        if (LOG.isLoggable(Level.FINEST))
            LOG.finer(stats.toFineString());
        else if (LOG.isLoggable(Level.FINER) && firstTime)
            LOG.finer(stats.toLongString());
        else if (LOG.isLoggable(Level.FINE) && firstTime)
            LOG.fine(stats.toFineString());

        if (_logMetrics)
            logMetrics(stats, firstTime);
    }

    protected String getContentIdString(Object cid) {
        return cid.toString();    
    }

    /**
     * Extract total, own-total, own-render and also overall chained time.
     */
    protected void logMetrics(RenderStats stats, boolean firstTime)
    {
        try {            
            String key = null;

            //
            // Key
            //

            Object cid = stats.getInfo("outputTemplate.contentId");
            // The metrics key falls back from content id to template name, then to external id.
            // Stats with none of these, which is the case for cache hits, share one bucket.
            if (cid != null)
                key = getContentIdString(cid);

            if (key == null)
                key = (String)stats.getInfo("outputTemplate.name");

            if (key == null)
                key = (String)stats.getInfo("outputTemplate.externalContentId");

            if (key == null)
                key = "all cache hits";
            
            //
            // Timing
            //

            long ownTotal = stats.getOwnTotalTime();
            _metricsReporter.logDuration("ownTotal", key, ownTotal);
            _metricsReporter.logDuration("ownRender", key, stats.getOwnRenderTime());
            _metricsReporter.logDuration("preController", key, stats.getPreRenderControllerTime());

            // Unusually slow levels are also logged per rendered content, under a key that
            // includes the template.
            if (ownTotal > 5000) {
                Object renderCid = stats.getInfo("content.contentId");
                if (renderCid != null) {
                    String renderContentKey = getContentIdString(renderCid);
                    _metricsReporterGeneral.logDuration("slow-" + key, renderContentKey, ownTotal);
                }
            }

            if (firstTime) {

                _metricsReporterRequest.logDuration("chain", "siteEngine", stats.getTotalTime());

                // This is the ATTR_MAXAGEACC value stored in the stats as a String by dispatch,
                // hence the parsing branch.
                Object cacheTime = stats.getInfo("p.maxAgeAcc");
                if (cacheTime != null) {
                    long d = -1;

                    if (cacheTime instanceof String)
                        try {
                            d = Long.parseLong((String)cacheTime);
                        } catch (Exception ignore) {
                        }
                    else if (cacheTime instanceof Long)
                        d = ((Long)cacheTime).longValue();
                    else if (cacheTime instanceof Integer)
                        d = ((Integer)cacheTime).intValue();
                    if (d >= 0) {
                        _metricsReporterGeneral.logDuration("cacheTime", key, d);
                    }
                }
            }
        } catch (Exception ignore) {
        }        
    }
    
    /**
     * Returns a unique render id for the lifetime of this
     * dispatcher instance since last restart.
     */
    protected String generateRenderId()
    {
        int rid;

        synchronized(renderIdCntSync) {
        	rid = _renderIdCnt++;
        }

        // Also fires for id 0, so the first dispatch logs the instance statistics too.
        if (rid%100000 == 0)
            logStats(Level.FINE);

        return String.valueOf(rid);
    }

    // Retrive number of calls to dispatch.
    // A single request may result in multiple dispatch calls, 
    // eg. if the request triggers render chains or server side includes.
    // Used in statistics reports.
    public int getDispatchCount()
    {
        // The next render id to be issued, which equals the number of dispatch calls made so far.
        return _renderIdCnt;
    }

    // Retrieve number of request-level dispatch calls.
    public int getRequestCount()
    {
        return _requestCnt;
    }
    
    public String getDispatcherId()
    {
        return _dispatcherId;
    }

    public int getHasKeyCount()
    {
        return _hasKeyCnt;
    }

    public int getNoKeyCount()
    {
        return _noKeyCnt;
    }

    public int getCacheHitCount()
    {
        return _cacheHitCnt;
    }

    public int getCacheMissCount()
    {
        return _cacheMissCnt;
    }

    // ---------------------------------------------------------------

    /**
     * Show render info for a response.
     * Use the latest entry for this dispatcher, or
     * get the dispatcherId from cookie and show render info
     * for that (registered) dispatcher.
     */
    public void showRenderStats(RenderRequest req, RenderResponse resp,
        Object params) throws IOException
    {
        if (_parameterControl)
            setRenderModeFromParameters(req);

        showRenderStats(req, resp, params, _dispatcherId, _myRenderTraces);
    }

    /**
     * Static utility to show render info for a response.
     * Use the latest entry for this dispatcher, or
     * get the dispatcherId from cookie and show render info
     * for that (registered) dispatcher.
     *
     * The default dispatcherId and render tracer LRUCache
     * for that dispatcher is a fallback if no dispatcherId
     * and/or traces is found for the situation.
     *
     * @param req The Dorvavia render request 
     * @param resp The Dorvavia render response - the render result is returned in this object (not a cache).
     * @param params Render request parameters.
     * @param defaultDispatcherId A fallback dispatcherId if not found for the request.
     * @param defaultTracers A fallback RenderStats cache
     */
    public static void showRenderStats(RenderRequest req,
                                       RenderResponse resp,
                                       Object params,
                                       String defaultDispatcherId,
                                       LRUCache defaultTracers) throws IOException
    {
        LRUCache traces = null;
        
        String dispatcherId = req.getCookieValue(COOKIE_RENDERDISPATCHER_ID);

        traces = getRenderTracer(dispatcherId);
        
        if (traces == null && defaultDispatcherId != null)
            traces = getRenderTracer(dispatcherId);
        if (traces == null)
            traces = defaultTracers;
        
        boolean notFound = false;
        boolean useHtml = true;
        // fallback to render id from this request        
        Object id = req.getAttribute("com.dorvavia.render.RenderDispatcher.dispatchId");
        // if not found, check cookie
        if (id == null)
            id = req.getCookieValue(COOKIE_RENDERSTATS_ID);

        RenderStats stats = null;

        // With no render id, or no stats stored under it, the page answers 404.
        if (id == null)
            notFound = true;
        else {
            if (traces != null)
                stats = getSync(traces, id.toString());
            if (stats == null)
                notFound = true;
        }

        if (useHtml)
            resp.setContentType("text/html");
        else
            resp.setContentType("text/text");

        if (notFound)
            resp.setStatus(404);
        else
            resp.setStatus(200);

        resp.flushHeaders();     
        if (notFound) {
            String idText = String.valueOf(id);
            if (useHtml)
                idText = escapeHtmlText(idText);
            resp.getWriter().println("No data available for id '" + idText + "'");
        } else if (useHtml)
            resp.getWriter().println(stats.toHtml());
        else
            resp.getWriter().println(stats.toString());
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtmlText(String s)
    {
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Escape for HTML comments.
     */
    protected static String escapeHtmlComment(String s)
    {
        StringBuffer buf = new StringBuffer();
        char c;
        boolean inComment = false;

        // Replaces angle brackets and breaks every "--" so the text cannot end the surrounding
        // HTML comment. For example, "a--->b" becomes "a- - b".
        for (int i=0; i<s.length(); i++) {
            c = s.charAt(i);
            if (c == '<')
                c = ' ';
            else if (c == '>')
                c = ' ';
            else if (c == '-') {
                if (inComment) {
                    c = ' ';
                    inComment = false;
                } else
                    inComment = true;
            } else
                inComment = false;
            buf.append(c);
        }            
        return buf.toString();
    }

    /**
     * Escape for java script comments.
     */
    protected static String escapeJavaComment(String s)
    {
        int a = 0;
        while (a + 1 < s.length()) {
            a = s.indexOf("*/", a);
            if (a < 0)
                break;
            s = s.substring(0, a) + "  " + s.substring(a+2);
            a += 2;
        }
        while (a + 1 < s.length()) {
            a = s.indexOf("/*", a);
            if (a < 0)
                break;
            s = s.substring(0, a) + "  " + s.substring(a+2);
            a += 2;
        }        
        return s;
    }
    
    /**
     * Escape and include comment in response stream.
     */
    protected static void printComment(RenderResponse resp, String comment)
    {
        // Failures while writing the stats comment are ignored, so statistics output never fails a
        // render.
        try {
            String ct = null;
            ct = resp.getContentType();
            
            // A missing or empty content type is treated as HTML.
            if (ct == null || ct.length() == 0 || ct.indexOf("text/html") >= 0) 
                resp.getWriter().println("<!-- " + escapeHtmlComment(comment) + " -->");
            else
                resp.getWriter().println("/* " + escapeJavaComment(comment) + " */");
        } catch (Exception ignore) {
        }
    }

    /**
     * @return the deepest nesting level for render invocations before an exception is thrown.
     */
    public int getRenderLevelLimit() {
        return renderLevelLimit;
    }

    /**
     * Sets the deepest nesting level for render invocations before an exception is thrown.
     */
    public void setRenderLevelLimit(int renderLevelLimit) {
        this.renderLevelLimit = renderLevelLimit;
    }

    // -------------------------------------------------------------------------

    static int getTimeInSeconds(long time) {
        // Rounds milliseconds up to whole seconds, so any part of a second counts as a full
        // second. For example, 1 gives 1, 1000 gives 1, 1001 gives 2 and 0 gives 0. Small negative
        // values such as -1 give 0.
        return (int)((time+999)/1000L);
    }

    /**
     * Hook for subclasses. The default stores the params unchanged in the holder.
     */
    protected Object prepareParamsForCaching(Object params) {
        return params;
    }
}
