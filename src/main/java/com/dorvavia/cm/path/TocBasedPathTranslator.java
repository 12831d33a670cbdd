/*
 * Maps content ids to path segments and back by searching named content lists of a parent content,
 * using a configured root content when no parent is given. init reads the root id, the list names,
 * the path segment component, two flags and the cache settings, and must run before any
 * translation because the list names come only from it. Each direction has its own size- and
 * time-limited LRU map, wrapped as a synchronized map, keyed by the parent id string and either
 * the segment or the child id string. Segment lookup tries the cache, an exact match, a
 * friendly-URL match, the parent's article archive and finally the base class translation, in that
 * order.
 */
package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.path.impl.archiver.ArticleArchive;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.collections.LRUCacheTimeout;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.siteengine.util.FriendlyUrlConverter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Uses table of content to create paths. The path relies only one pathSegment
 * componnet (configurable by component group and componnet name). For each
 * articleId the path translator will look in every content list configured and
 * use the component as return.
 *
 */
@PublicApi
public class TocBasedPathTranslator extends SimpleContentPathTranslator implements ContentPathTranslator
{
    private static final Logger logger =
        Logger.getLogger(TocBasedPathTranslator.class.getName());

    /**
     * Default root used as the parent of the first segment when no rootContentId is configured.
     */
    public static final String DEF_ROOT_ID = "p.RootDepartment";

    public static final String DEF_ATTRG_PATH_TRANSLATION = "p.PathTranslation";
    public static final String DEF_ATTR_PATH_SEGMENT = "pathSegment";
    
    public static final int DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_SIZE = 5000;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final long DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_TIME = 10 * 60 * 1000;
    public static final int DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_SIZE = 5000;
    public static final long DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_TIME = 10 * 60 * 1000;

    public static final int DEF_CACHE_SIZE = 5000;
    public static final long DEF_CACHE_TIME = 10 * 60 * 1000;

    /**
     * Parent assumed for the first path segment; init replaces it when rootContentId is
     * configured.
     */
    protected ContentId _rootContentId = new ExternalContentId(DEF_ROOT_ID);
    /**
     * Empty until init runs; with no names no list is searched and lookups go straight to the
     * archive and base class steps.
     */
    protected String[] _contentListNames = new String[0];
    protected boolean _contentNameFallback;
    protected boolean _ignoreCaseInPathSegment;
    protected String _psComponent = DEF_ATTR_PATH_SEGMENT;
    protected String _psCGroup = DEF_ATTRG_PATH_TRANSLATION;

    /**
     * Either map is null when its configured time is 0, and every use checks for null first.
     */
    protected Map segmentToIdCache;
    protected Map idToSegmentCache;

	/**
	 * Finds the archive content of a parent, searched only after all of the parent's lists fail to
	 * match a segment.
	 */
	private ArticleArchive articleArchive = new ArticleArchive();


    @Override
    public void init(ConfigRead config) {
        // The base init runs first so the CM server and id translator are in place before this
        // configuration is read.
        super.init(config);
        debugConfig("TocBasedPathTranslator", config);

        /* Get and set root content id.
         */
        String rootCId = config.getString("rootContentId", false);
        if(rootCId!=null) _rootContentId = new ExternalContentId(rootCId);
        logger.config("Using root content id: " + _rootContentId);

        /* Get content name fallback flag.
         */
        _contentNameFallback = config.getBoolean("contentNameFallback", false);
        logger.config("Using content name fallback: " + _contentNameFallback);

        /* Get ignore case in path segment flag.
         */
        _ignoreCaseInPathSegment = config.getBoolean("ignoreCaseInPathSegment", false);
        logger.config("Ignoring case in path segment: " + _ignoreCaseInPathSegment);

        /* Get list of content list names.
         */
        _contentListNames = config.getString("contentListNames").split(",");
        for(int i=0; i<_contentListNames.length; i++) {
            // Entries are trimmed, so the value "articles, sections" yields the lists "articles"
            // and "sections".
            _contentListNames[i] = _contentListNames[i].trim();
            logger.config("Added content list: " + _contentListNames[i]);
        }

        /* Get path segment component group and name.
         */
        _psComponent = config.getString("pathSegmentComponent", false);
        _psCGroup = config.getString("pathSegmentComponentGroup", false);
        // Missing settings fall back to group p.PathTranslation and component pathSegment.
        if(_psComponent==null) _psComponent = DEF_ATTR_PATH_SEGMENT;
        if(_psCGroup==null) _psCGroup = DEF_ATTRG_PATH_TRANSLATION;
        logger.config("Using group: " + _psCGroup + " component:" + _psComponent);

        /* Create path segment to ContentId cache.
           Create ContentId to path segment cache.
         */
        int oldCacheSize = StringUtil.toInt(config.getString("cacheSize", false), -1);
        long oldCacheTime = StringUtil.toLong(config.getString("cacheTime", false), -1L);
        int segmentToIdCacheSize = StringUtil.toInt(config.getString("pathSegmentToContentIdCacheSize", false), (oldCacheSize > -1 ? oldCacheSize : DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_SIZE));
        long segmentToIdCacheTime = StringUtil.toLong(config.getString("pathSegmentToContentIdCacheTime", false), (oldCacheTime > -1L ? oldCacheTime : DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_TIME));
        int idToSegmentCacheSize = StringUtil.toInt(config.getString("contentIdToPathSegmentCacheSize", false), (oldCacheSize > -1 ? oldCacheSize : DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_SIZE));
        long idToSegmentCacheTime = StringUtil.toLong(config.getString("contentIdToPathSegmentCacheTime", false), (oldCacheTime > -1L ? oldCacheTime : DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_TIME));

        // A negative time resets both time and size to the defaults, so time -5 with size 100
        // becomes 600000 ms and 5000 entries.
        if(segmentToIdCacheTime < 0L) {
        	segmentToIdCacheTime = DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_TIME;
        	segmentToIdCacheSize = DEF_PATH_SEGMENT_TO_CONTENT_ID_CACHE_SIZE;
        }
        
        if (idToSegmentCacheTime < 0L) {
        	idToSegmentCacheTime = DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_TIME;
        	idToSegmentCacheSize = DEF_CONTENT_ID_TO_PATH_SEGMENT_CACHE_SIZE;
        }

        // A time of 0 disables that cache entirely by leaving the map null.
        segmentToIdCache = (segmentToIdCacheTime != 0L ? Collections.synchronizedMap(new LRUCacheTimeout<>(segmentToIdCacheSize, segmentToIdCacheTime)) : null);
        idToSegmentCache = (idToSegmentCacheTime != 0L ? Collections.synchronizedMap(new LRUCacheTimeout<>(idToSegmentCacheSize, idToSegmentCacheTime)) : null);
    }

    @Override
    protected String translate(ContentId contentId, ContentId parentId) throws CMException
    {
        // A null parent means the content sits at the top of the path, so it is looked up under
        // the root.
        if(parentId==null) {
            parentId = _rootContentId;
        }

        logger.fine("Looking for content " + contentId + " in parent " + parentId);

        PolicyCMServer pcms = getPolicyCMServer();

        // The cache key uses the symbolic-translated, validated ids, while the parent content
        // itself is still fetched with parentId.
        ContentId lookupParentId = parentId;
        if(lookupParentId.isSymbolicId()) {
            lookupParentId = pcms.translateSymbolicContentId(lookupParentId);
        }

        lookupParentId = validateContentId(lookupParentId);
        ContentId lookupContentId = validateContentId(contentId);

        /* Check cache first.
         */
        if(idToSegmentCache!=null) {
            String key = makeKey(lookupParentId, lookupContentId);
            String segment = (String) idToSegmentCache.get(key);

            if(segment!=null) {
                logger.fine("Found matching segment in cache: " + segment);

                /* Trigger on demand loading of object after verification of permission.
                 */
                pcms.getContent(contentId);
                return segment;
            }
        }

        ContentRead parent = pcms.getContent(parentId);

        // Lists are searched in configured order, and the first list that contains the id and
        // gives a non-null segment wins.
        for(int i=0; i<_contentListNames.length; i++) {
            ContentList list = parent.getContentList(_contentListNames[i]);

            if(list==null) {
                continue;
            }

            /* If we find an object in the list.
             */
            ContentListRead filteredList = pcms.getContentListFilterChain().getFilteredContentList(pcms, list);
            // Membership is tested on the filtered list, so content removed by the filter chain is
            // not matched here.
            if(filteredList!=null && ContentListUtil.indexOf(contentId, filteredList)!=-1) {

                Policy policy = pcms.getPolicy(contentId);
                String segment = getPathSegmentString(policy);

                // A null segment does not end the search; the next list is tried.
                if(segment!=null) {
                    logger.fine("Found matching segment: " + segment);

                    /* Store ids and segment in cache.
                     */
                    if(idToSegmentCache!=null) {
                        String key = makeKey(lookupParentId, lookupContentId);
                        idToSegmentCache.put(key, segment);
                    }

                    return segment;
                }

            }
        }

        /* Try to find one in super.
         */
        return super.translate(contentId, parentId);
    }

    @Override
    protected ContentId translate(String pathSegment, ContentId parentId) throws CMException
    {
        if(parentId==null) {
            parentId = _rootContentId;
        }

        logger.fine("Looking for path segment " + pathSegment + " in parent " + parentId);

        PolicyCMServer pcms = getPolicyCMServer();

        ContentId lookupParentId = parentId;
        if(lookupParentId.isSymbolicId()) {
            lookupParentId = pcms.translateSymbolicContentId(lookupParentId);
        }

        // Only the parent is validated here, since the segment string itself forms the rest of the
        // key.
        lookupParentId = validateContentId(lookupParentId);

        /* Check cache first.
         */
        if (segmentToIdCache!=null) {
            String key = makeKey(lookupParentId, pathSegment);
            ContentId contentId = (ContentId)segmentToIdCache.get(key);
            
            // Only a null check, reused here to test for a cache hit.
            if(foundArticleIdInArchive(contentId)) {

                logger.fine("Found matching content id in cache: " + contentId);

                /* Trigger on demand loading.
                 */
                return pcms.getContent(contentId).getContentId();
            }
        }

        ContentRead parent = pcms.getContent(parentId);
        // Holds the first content whose converted segment matches; it is used only if no exact
        // match is found in any list.
        ContentId legacyFriendlyUrlFallback = null;

        /* Search all content lists.
         */
        for (int i = 0; i < _contentListNames.length; i++) {

            ContentList list = parent.getContentList(_contentListNames[i]);
            if (list == null) {
                continue;
            }

            ContentListRead filteredList = pcms.getContentListFilterChain().getFilteredContentList(pcms, list);
            Iterator<?> crs = new ContentListReadIterator(filteredList);
            while (crs.hasNext()) {

                ContentReference cr = (ContentReference) crs.next();
                // References that are null or point to no content are skipped.
                if(cr==null || cr.getReferredContentId()==null) {
                    continue;
                }
                try {
                    Policy policy = pcms.getPolicy(cr.getReferredContentId());
                    String segment = getPathSegmentString(policy);

                    if (segment == null) {
                        continue;
                    }
                    
                    boolean equalsExactly = false;
                    // With ignoreCaseInPathSegment set, "News" matches the requested "news".
                    if (_ignoreCaseInPathSegment) {
                        equalsExactly = segment.equalsIgnoreCase(pathSegment);
                    } else {
                        equalsExactly = segment.equals(pathSegment);
                    }
                    
                    if (equalsExactly) {
                        logger.fine("Found matching segment, content is " + policy.getContentId());

                        /* Store segment and ids in cache.
                         */
                        if(segmentToIdCache!=null) {
                            ContentId contentId = validateContentId(policy.getContentId());
                            String key = makeKey(lookupParentId, pathSegment);
                            segmentToIdCache.put(key, contentId);
                        }

                        return policy.getContentId();
                    } else {
                        // Only the first friendly-URL match is kept; later ones are not compared.
                        if(legacyFriendlyUrlFallback == null) {
                            boolean fallbackEquals = false;
                            
                            if (_ignoreCaseInPathSegment) {
                                fallbackEquals = FriendlyUrlConverter.convert(segment).equalsIgnoreCase(pathSegment);
                            } else {
                                fallbackEquals = FriendlyUrlConverter.convert(segment).equals(pathSegment);
                            }
                            
                            if(fallbackEquals) {
                                legacyFriendlyUrlFallback = policy.getContentId();
                            }
                        }
                    }
                } catch (CMException e) {
                }
            }
        }
        
        // create a friendly URL version of all contents in this direcory and try that once searching the lists have failed.
        if (legacyFriendlyUrlFallback != null) {
            // The fallback result is cached under the requested segment, so the next lookup
            // returns it from the cache.
            if(segmentToIdCache!=null) {
                ContentId contentId = validateContentId(legacyFriendlyUrlFallback);
                String key = makeKey(lookupParentId, pathSegment);
                segmentToIdCache.put(key, contentId);
            }
            return legacyFriendlyUrlFallback;
        }
        // This calls translate again with the archive as parent, so the archive's lists, cache and
        // fallbacks all apply there.
        ContentId articleIdFromArchive = retrieveArticleIdFromArchive(pathSegment, parent);
        if(foundArticleIdInArchive(articleIdFromArchive)){
        	return articleIdFromArchive;
        }
        // Reached only when no exact match, friendly-URL match or archive match was found.
        return translatorFallback(pathSegment, parentId);
    }

    /**
     * Fallback used when no content list or archive matched the path segment;
     * delegates to the superclass translation via {@link #superTranslate}.
     */
    ContentId translatorFallback(String pathSegment, ContentId parentId) throws CMException {
		// translatorFallback is not final while superTranslate is, so a subclass can change this
		// last step and still reach the base class translation.
		return superTranslate(pathSegment, parentId);
	}

	final ContentId superTranslate(String pathSegment, ContentId parentId) throws CMException {
		return super.translate(pathSegment, parentId);
	}

	private boolean foundArticleIdInArchive(ContentId articleIdFromArchive) {
		return articleIdFromArchive != null;
	}
	
	private ContentId retrieveArticleIdFromArchive(String pathSegment, ContentRead parent)
			throws CMException {
		ContentId articleIdFromArchive = null;
		// A null archive leaves the result null, which makes the caller move on to the base class
		// fallback.
		ContentId archive = articleArchive.getArticleArchive(parent);
		if (foundArticleIdInArchive(archive)){
			articleIdFromArchive = translate(pathSegment, archive);
		}
		return articleIdFromArchive;
	}

    /**
     * Tries, in order, the PathSegment interface, then the configured component, then the content
     * name if contentNameFallback is set; an empty result at any stage moves to the next, and an
     * empty final value is returned as null.
     */
    protected String getPathSegmentString(Policy policy) throws CMException {
        String pathSegment = null;

        if(policy instanceof PathSegment) {
            pathSegment = ((PathSegment)policy).getPathSegmentString();
        }

        // A policy that is not ContentRead can only get its segment from the PathSegment
        // interface.
        if(StringUtil.isEmpty(pathSegment) && (policy instanceof ContentRead)) {
            ContentRead content = (ContentRead) policy;

            pathSegment = content.getComponent(_psCGroup, _psComponent);

            if(StringUtil.isEmpty(pathSegment) && _contentNameFallback) {
                pathSegment = ((ContentRead) policy).getName();
            }
        }

        logger.fine("pathSegment for policy " + policy.getContentId() + " is " + pathSegment);

        return (StringUtil.isEmpty(pathSegment) ? null : pathSegment);
    }

    /**
     * Parent id string and segment joined by "#"; this overload keys the segment-to-id cache.
     */
    protected static String makeKey(ContentId parentId, String segment) {
        return parentId.getContentIdString() + "#" + segment;
    }

    /**
     * Parent and child id strings joined by "#"; this overload keys the id-to-segment cache, kept
     * in a separate map from the other key form.
     */
    protected static String makeKey(ContentId parentId, ContentId contentId) {
        return parentId.getContentIdString() + "#" + contentId.getContentIdString();
    }
}
