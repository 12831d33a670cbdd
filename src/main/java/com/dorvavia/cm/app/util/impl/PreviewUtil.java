/*
 * Builds preview URLs for content and keeps per-request preview state in thread locals.
 * getPreviewURL takes the dispatcher URL from the finder and appends a mode segment, either the
 * explicit mode or the user's preview-control mode cached on the request. buildPreviewUrl then
 * picks the URL from a preview controller, a PreviewContextURLBuilder or PreviewURLBuilder policy,
 * or the default builder, in that order. Cookie setters write the edited content ids, preview time
 * and interactive flag, which initThreadLocalsFromRequest reads back once per request (URL
 * parameters win over cookies) and clearThreadLocals resets. It also lists preview modes for a
 * policy and picks the GUI resource bundle for the caller's locale from a lazily built shared map.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.policy.impl.PreviewControlPolicy;
import com.dorvavia.cm.app.policy.impl.SystemConfigPolicy;
import com.dorvavia.cm.app.preview.PreviewControllerUtil;
import com.dorvavia.cm.app.util.PreviewContext;
import com.dorvavia.cm.app.util.PreviewContextURLBuilder;
import com.dorvavia.cm.app.util.PreviewURLBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyObjectResolver;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.common.lang.DisposableThreadLocal;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.gui.orchid.session.impl.DorvaviaOrchidFinder;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProvider;
import com.dorvavia.siteengine.dispatcher.mode.ModeListProviderImpl;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreviewUtil
{
    /**
     * Used as the source class name in every logp call so log records point at this class.
     */
    private static final String CLASS = PreviewUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    /**
     * Used only by getLoadedResourceBundles to build the shared locale-to-bundle map.
     */
    private static final ResourceBundleUtil resourceBundleUtil = new ResourceBundleUtil();
    public static final String PREVIEW_MODE = "previewMode";
    public static final String PREVIEW_MODES = "previewModes";
    /**
     * getPreviewURL treats a PreviewMode whose mode equals this string as "no explicit mode" and
     * falls back to the user's preview-control mode. PREVIEW_MODES names the policy parameter
     * holding a comma-separated mode list.
     */
    public static final String DEFAULT_PREVIEW_MODE = "defaultPreviewMode";
    /**
     * Cookie names written by the set*Cookie methods and read back by initThreadLocalsFromRequest.
     */
    public final static String COOKIE_CONTENT_IDS_IN_EDIT = "dorvavia.contentIdsInEdit";
    public final static String COOKIE_PREVIEW_TIME = "dorvavia.previewTime";
    public final static String COOKIE_INTERACTIVE_PREVIEW_MODE = "dorvavia.inInteractivePreviewMode";

    /**
     * Per-thread preview state, all set together by initThreadLocalsFromRequest and all reset by
     * clearThreadLocals. The map key is the unversioned content id and the value the version being
     * edited.
     */
    private static DisposableThreadLocal<Map<ContentId,VersionedContentId>> contentIdsInEditThreadLocal;
    private static DisposableThreadLocal<Date> previewTimeThreadLocal;
    private static DisposableThreadLocal<Boolean> previewFlagThreadLocal;
    private static DisposableThreadLocal<Boolean> interactivePreviewModeThreadLocal;
    private static DisposableThreadLocal<ResourceBundle> guiResourceBundleThreadLocal;
    /**
     * Shared by all threads, built on first use inside the synchronized getLoadedResourceBundles
     * and never rebuilt, so the locales available at that moment are the only ones served.
     */
    private static Map<Locale, ResourceBundle> loadedResourceBundles = null;

    static {
        contentIdsInEditThreadLocal = new DisposableThreadLocal<Map<ContentId,VersionedContentId>>();
        previewTimeThreadLocal = new DisposableThreadLocal<Date>();
        previewFlagThreadLocal = new DisposableThreadLocal<Boolean>();
        interactivePreviewModeThreadLocal = new DisposableThreadLocal<Boolean>();
        guiResourceBundleThreadLocal = new DisposableThreadLocal<ResourceBundle>();
    }
    
    /**
     * Request attribute marking that the thread locals were already filled for this request, so
     * repeated calls return early.
     */
    private static final String THREADLOCALS_UPDATED = "dorvavia.threadLocalsUpdated";

    /**
     * Request parameter names; each overrides the cookie holding the same value when present.
     */
    public final static String CONTENT_IDS_IN_EDIT = "contentIdsInEdit";
    public final static String PREVIEW_TIME = "previewTime";
    public final static String INTERACTIVE_PREVIEW_MODE = "interactivePreviewMode";
    /**
     * Request attribute caching the preview-control mode for the rest of the request. A null mode
     * sets the attribute to null, so the policy lookup is repeated on the next call.
     */
    private static final String REQUEST_PREVIEW_MODE_KEY = "dorvavia.requestPreviewModeKey";

    /**
     * Get preview url for a content.
     * 
     * @param previewId Content Id to use at preview.
     * @param previewMode Preview rendering mode.
     * @param oc Current orchid context.
     */

    public static String getPreviewURL(ContentId previewId, 
            PreviewMode previewMode, 
            OrchidContext oc)
    {
        // Same as the four-argument form with no preview path.
        return getPreviewURL(null, previewId, previewMode, oc);
    }
    
    /**
     * Returns null when a CMException is thrown while resolving the mode. With dispatcher
     * "/preview" and an explicit mode "mobile", the URL base becomes "/preview/mobile"; with no
     * mode or the default mode, the user's preview-control mode is appended instead, when it is a
     * known mode.
     */
    public static String getPreviewURL(ContentId[] previewPath, ContentId previewId, PreviewMode previewMode, OrchidContext oc)
    {
    	String previewURL = null;
    	try {
    		String previewDispatcherURL = getPreviewDispatcherUrl(oc);
    		PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCMServer();
    		if(previewDispatcherURL != null) {
    			// A non-default explicit mode is appended as a path segment without checking it
    			// against the mode list.
    			if(previewMode != null && !DEFAULT_PREVIEW_MODE.equals(previewMode.getMode()))
    				previewDispatcherURL = previewDispatcherURL + "/" + previewMode.getMode();
    			else {
    				// After the URL is built, previewMode is replaced by the cached request
    				// attribute, so buildPreviewUrl receives the user's mode even when
    				// getPreviewURLWithMode did not append it because it is not in the mode list.
    				previewDispatcherURL = getPreviewURLWithMode(cmServer,oc.getDevice().getRequest(),previewDispatcherURL );
    				String previewModeString = ((String)oc.getDevice().getRequest().getAttribute(REQUEST_PREVIEW_MODE_KEY));
    				if(previewModeString != null)
    					previewMode = new PreviewMode(previewModeString);
    			}

    		}
    		// An empty string rather than null is passed when there is no mode, which keeps the
    		// PreviewContextURLBuilder branch of buildPreviewUrl eligible.
    		previewURL = buildPreviewUrl(previewId, previewPath, previewMode != null ? previewMode.getMode() : "", cmServer, previewDispatcherURL);
    	} catch (CMException cme) {
    		logger.logp(Level.WARNING, CLASS, "getPreviewURL", "An error occurred while building the preview url", cme);
    	}
    	return previewURL;


    }

    /**
     * The result may be null; getPreviewURL checks for that before appending a mode.
     */
    private static String getPreviewDispatcherUrl(OrchidContext oc) {
        DorvaviaOrchidFinder finder = DorvaviaOrchidFinder.getFinder(oc);
        String previewDispatcherURL = finder.getPreviewDispatcherURL();
        return previewDispatcherURL;
    }

    /**
     * The mode is always appended to the dispatcher URL, and a null mode is passed on, so
     * buildPreviewUrl never takes its PreviewContextURLBuilder branch from here.
     */
    public static String getPreviewURLForRenderMode(ContentId contentId, String mode, OrchidContext oc) {
        String previewDispatcherURL = getPreviewDispatcherUrl(oc) + "/" + mode;
        return buildPreviewUrl(contentId, null, null, DorvaviaApplication.getApplication(oc).getCMServer(), previewDispatcherURL);
    }

    /**
     * Resolution order: a non-null PreviewInfo from PreviewControllerUtil, then a
     * PreviewContextURLBuilder policy (only with a non-null mode), then a PreviewURLBuilder
     * policy, and finally DefaultPreviewURLBuilder when the chosen branch produced null. Any
     * exception, including one from a null contentId, is logged and null is returned: missing
     * content versions at FINE, everything else at WARNING.
     */
    public static String buildPreviewUrl(ContentId contentId, 
            ContentId[] contentPath,
            String previewMode,
            PolicyCMServer cmServer,
            String previewServletPathAndMode) {

        String previewURL = null;

        try {

            // A symbolic id whose content does not exist is wrapped in a VersionedContentId with
            // the fixed version -7 before the policy lookup, so getPolicy is asked for that
            // version rather than the bare id.
            if (contentId.isSymbolicId() && !cmServer.contentExists(contentId)) {
                contentId = new VersionedContentId(contentId, -7);
            }

            Policy previewPolicy = cmServer.getPolicy(contentId);

            // Consulted first with the mode and the content path; a non-null result wins over any
            // URL builder interface the policy implements.
            PreviewControllerUtil.PreviewInfo previewInfo = 
                    new PreviewControllerUtil().getPreviewInfo(previewPolicy,
                            previewMode,
                            contentPath);

            if(previewInfo != null) {
                // Content has preview control(-er)
                previewURL = previewInfo.getPreviewUrl();

                // Deal with non-absolute preview controlled URLs.
                if(previewURL != null && !previewURL.startsWith("/")
                        && previewURL.indexOf(":") == -1)
                {
                    previewURL = slashify(previewServletPathAndMode, previewURL);
                }
            } else if (previewPolicy instanceof PreviewContextURLBuilder && previewMode != null) {

                // The policy receives both the mode and the dispatcher path through a
                // PreviewContextImpl.
                PreviewContextURLBuilder urlBuilder =
                        (PreviewContextURLBuilder) previewPolicy;

                PreviewContext previewContext = 
                        new PreviewContextImpl(previewMode, previewServletPathAndMode);

                previewURL = urlBuilder.getPreviewURL(previewContext);
                logger.logp(Level.FINER, CLASS, "getPreviewURL", "PreviewContextURLBuilder: " 
                        + urlBuilder + ", Previewing URL: "+previewURL);

            } else if (previewPolicy instanceof PreviewURLBuilder) {

                // This content wants to control its preview URL

                PreviewURLBuilder urlBuilder =
                        (PreviewURLBuilder) previewPolicy;

                // This builder only sees the dispatcher path with the mode already appended, not
                // the mode itself.
                previewURL = urlBuilder.getPreviewURL(previewServletPathAndMode);
                logger.logp(Level.FINER, CLASS, "getPreviewURL", "PreviewURLBuilder: " 
                        + urlBuilder + ", Previewing URL: "+previewURL);
            }

            // Also reached when a controller or builder returned null; the default builder gets
            // the unversioned id.
            if(previewURL == null) {
                // Default preview URL
                previewURL =
                        new DefaultPreviewURLBuilder(contentId.getContentId()).getPreviewURL(previewServletPathAndMode);
            }
        } catch (EJBFinderException fe) {
            // Guards the log message against a null id, which reaches here only if getPolicy was
            // called with it.
            String contentIdString = contentId != null ? contentId.getContentIdString() : null;
            logger.fine("No such content version: " + contentIdString);
        } catch (Exception all) {
            logger.logp(Level.WARNING, CLASS, "getPreviewURL", "An error occurred while building the preview url", all);
        }

        return previewURL;
    }
    
    /**
     * Joins two path parts with exactly one "/" at the seam when the second has none: ("", "a")
     * gives "a", ("/p", "a") gives "/p/a", and ("/p/", "a") gives "/p/a".
     */
    private static String slashify(String firstPath, String secondPath) {
        if(StringUtil.isEmpty(firstPath)) {
            return secondPath;
        }
        
        if(!firstPath.endsWith("/")) {
            return firstPath + "/" + secondPath;
        }
        
        return firstPath + secondPath;
    }

	/**
	 * Returns the dispatcher URL with the user's preview mode appended as a segment, or unchanged
	 * when no mode is found, the mode is empty, or the mode is not in the ModeListProvider's list.
	 * The mode is read from the request attribute first and looked up from the preview control
	 * only when that attribute is absent.
	 */
	private static String getPreviewURLWithMode(PolicyCMServer cmServer,ServletRequest request,
			String previewDispatcherURL) throws CMException 
	{
		StringBuffer result = new StringBuffer();
		String previewModeString = (String)request.getAttribute(REQUEST_PREVIEW_MODE_KEY);
		
		if(previewModeString == null)
		{
			Policy policy = cmServer.getPolicy(new ExternalContentId("p.UserSessionFrame"));
			// Without the session frame policy the mode stays null and the URL is returned
			// unchanged.
			if(policy != null)
			{
				// The "previewcontrol" child of the session frame must be a PreviewControlPolicy
				// for the cast to succeed.
				PreviewControlPolicy previewControl = (PreviewControlPolicy)policy.getChildPolicy("previewcontrol");
				previewModeString = previewControl.getPreviewMode(PolicyUtil.getCurrentCallerUserData(cmServer));
				request.setAttribute(REQUEST_PREVIEW_MODE_KEY,previewModeString);
		    
			}
		}
		
		result.append(previewDispatcherURL);
		if(previewModeString != null && previewModeString.length() > 0)
		{
			ModeListProvider modeProvider = new ModeListProviderImpl(new PolicyObjectResolver(cmServer));
			// A mode outside the list is still cached on the request, but it is not added to the
			// URL.
			if(modeProvider.getModeList().contains(previewModeString))
			{
				// Avoids a double slash: "/preview" with "mobile" gives "/preview/mobile", and
				// "/preview/" gives the same.
				if(!previewDispatcherURL.endsWith("/"))
					result.append("/");
				
				result.append(previewModeString);
			}
		}

		return result.toString();
	}

    /**
     * False until initThreadLocalsFromRequest sets the flag on this thread, and again after
     * clearThreadLocals.
     */
    public static boolean isInPreviewMode() {
        Object previewFlagObject = previewFlagThreadLocal.get();
        if (previewFlagObject != null) {
            return ((Boolean) previewFlagObject).booleanValue();
        }
        return false;
    }

    /**
     * Interactive mode counts only while the preview flag is set, so a stale interactive value
     * alone never returns true.
     */
    public static boolean isInInteractivePreviewMode() {
        if (!isInPreviewMode()) {
            return false;
        }
        Object interactivePreviewModeObject = interactivePreviewModeThreadLocal.get();
        if (interactivePreviewModeObject != null) {
            return ((Boolean)interactivePreviewModeObject).booleanValue();
        } else {
            return false;
        }
    }
    
    /**
     * Non-null only when initThreadLocalsFromRequest saw interactive preview mode on this thread.
     */
    public static ResourceBundle getGuiResourceBundle() {
        return guiResourceBundleThreadLocal.get();
    }

    /**
     * The OrchidContext overloads cast the device response to HttpServletResponse and delegate.
     */
    public static void setContentIdsInEditCookie(OrchidContext oc,
                                                 ContentId[] contentIds) {
        setContentIdsInEditCookie((HttpServletResponse)oc.getDevice().getResponse(), contentIds);
    }

    public static void setPreviewTimeCookie(OrchidContext oc,
                                            Date previewTime) {
        setPreviewTimeCookie((HttpServletResponse)oc.getDevice().getResponse(), previewTime);
    }

    /**
     * Writes the time as epoch milliseconds, e.g. a Date with getTime() 1000 gives "1000", as a
     * session cookie. A null time sends an empty cookie with max age 0, which tells the browser to
     * delete it. Path "/" makes it visible to every path on the host.
     */
    public static void setPreviewTimeCookie(HttpServletResponse response,
                                            Date previewTime) {
        Cookie cookie;
        if (previewTime != null) {
            cookie = new Cookie(COOKIE_PREVIEW_TIME,
                                "" + previewTime.getTime());
            cookie.setMaxAge(-1);
        } else {
            cookie = new Cookie(COOKIE_PREVIEW_TIME, "");
            // Makes the client remove the cookie if existing.
            cookie.setMaxAge(0);
        }
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public static void setInteractivePreviewModeCookie(OrchidContext oc,
                                                       boolean isInteractivePreviewMode) {
        setInteractivePreviewModeCookie((HttpServletResponse)oc.getDevice().getResponse(), isInteractivePreviewMode);
    }

    /**
     * Stores "true" or "false"; initThreadLocalsFromRequest only treats the exact value "true" as
     * enabled.
     */
    public static void setInteractivePreviewModeCookie(
            HttpServletResponse response, boolean isInteractivePreviewMode) {
        Cookie cookie = new Cookie(COOKIE_INTERACTIVE_PREVIEW_MODE,
                                   "" + isInteractivePreviewMode);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Joins the id strings with "|", e.g. ids A and B give "A|B", matching the tokenizer in
     * initThreadLocalsFromRequest; an empty array gives an empty value. The array and its elements
     * must be non-null.
     */
    public static void setContentIdsInEditCookie(HttpServletResponse response,
                                                 ContentId[] contentIds) {
        String value = "";
        for (int i = 0; i < contentIds.length; i++) {
            if (i > 0) {
                value = value + "|";
            }
            value = value + contentIds[i].getContentIdString();
        }
        Cookie cookie = new Cookie(COOKIE_CONTENT_IDS_IN_EDIT, value);
        // Deleted when browser is closed.
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /**
     * Must run before the thread-local getters give request-specific answers.
     */
    public static void initThreadLocalsFromRequest(HttpServletRequest request) {
        
        /* 
         * Since this method might be called multiple times per request
         * (a PresentationController may call view or model controllers
         * multiple times, for example), we keep track of whether the thread
         * locals for this request has already been updated or not.
         */
        
        Object updated = request.getAttribute(THREADLOCALS_UPDATED);
        
        if (updated != null) {
            return;
        }
        
        // These defaults are written to the thread locals even when no parameter or cookie is
        // present, so values left by an earlier request on the same thread are always overwritten.
        Map<ContentId,VersionedContentId> contentIds = null;
        Date previewTime = null;
        Boolean isInteractivePreviewMode = Boolean.FALSE;
        ResourceBundle resourceBundle = null;
        
        String urlContentIdsInEdit = request.getParameter(CONTENT_IDS_IN_EDIT);
        String urlPreviewTime = request.getParameter(PREVIEW_TIME);
        String urlInteractivePreviewMode = request.getParameter(INTERACTIVE_PREVIEW_MODE);
        
        String cookieContentIdsInEdit = null;
        String cookiePreviewTime = null;
        String cookieInteractivePreviewMode = null;
        
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                String name = cookies[i].getName();
                if (COOKIE_CONTENT_IDS_IN_EDIT.equals(name)) {
                    cookieContentIdsInEdit = cookies[i].getValue();
                }
                if (COOKIE_PREVIEW_TIME.equals(name)) {
                    cookiePreviewTime = cookies[i].getValue();
                }
                if (COOKIE_INTERACTIVE_PREVIEW_MODE.equals(name)) {
                    cookieInteractivePreviewMode = cookies[i].getValue();
                }
            }
        }
                
        // The URL parameter wins over the cookie for each of the three values.
        String contentIdsInEdit = (urlContentIdsInEdit != null) ? urlContentIdsInEdit : cookieContentIdsInEdit;
        if (contentIdsInEdit != null) {
            contentIds = new HashMap<ContentId, VersionedContentId>();
            // StringTokenizer skips empty tokens, so "A||B" yields two ids; each token is trimmed
            // before parsing.
            StringTokenizer tokenizer = new StringTokenizer(contentIdsInEdit, "|");
            while (tokenizer != null && tokenizer.hasMoreTokens()) {
                String contentIdString = tokenizer.nextToken().trim();
                ContentId id = ContentIdFactory.createContentId(contentIdString);
                // Keys are unversioned ids, so when two tokens name the same content the later one
                // wins.
                ContentId key = id.getContentId();
                // A parsed version of -2 is replaced by the latest version id before storing; the
                // stored value must be a VersionedContentId for the cast to succeed.
                if (id.getVersion() == -2) {
                    id = id.getLatestVersionId();
                }
                contentIds.put(key, (VersionedContentId)id);
            }
        }
        
        String previewTimeStr = (urlPreviewTime != null) ? urlPreviewTime : cookiePreviewTime;
        if (previewTimeStr != null) {
            try {
                // A non-numeric value such as "abc" leaves the preview time null instead of
                // failing the request.
                previewTime = new Date(Long.parseLong(previewTimeStr));
            } catch (Exception e) {
                // ignore
                previewTime = null;
            }
        }
        
        String interactivePreviewMode = (urlInteractivePreviewMode != null) ? urlInteractivePreviewMode : cookieInteractivePreviewMode;
        // Only the exact string "true" enables interactive mode, and only then is the GUI resource
        // bundle looked up.
        if ("true".equals(interactivePreviewMode)) {
            isInteractivePreviewMode = Boolean.TRUE;
            resourceBundle = getGuiResourceBundle(RequestPreparator.getCMServer(request));
        }
        
        setContentIdMapInThreadLocal(contentIds);
        setPreviewTimeInThreadLocal(previewTime);
        // Any request passed through here is marked as in preview, whatever its parameters or
        // cookies.
        setPreviewFlagInThreadLocal(Boolean.TRUE);
        setInteractivePreviewModeInThreadLocal(isInteractivePreviewMode);
        setGuiResourceBundleThreadLocal(resourceBundle);
        
        // Set last, so the early return only happens after all five thread locals were written.
        request.setAttribute(THREADLOCALS_UPDATED, "updated");
    }
    
    /**
     * Never null: an unset map yields the key set of an empty map.
     */
    public static Set<ContentId> getContentIdsInEditFromThreadLocal() {
        return getContentIdMapFromThreadLocal().keySet();
    }
    
    /**
     * Returns an immutable empty map when nothing was stored, so callers need no null check.
     */
    public static Map<ContentId,VersionedContentId> getContentIdMapFromThreadLocal() {
        Map<ContentId,VersionedContentId> result = contentIdsInEditThreadLocal.get();
        if (result == null) {
            result = Collections.emptyMap();
        }
        return result;
    }
    
    private static void setContentIdMapInThreadLocal(Map<ContentId,VersionedContentId> contentIds) {
        contentIdsInEditThreadLocal.set(contentIds);
    }
    
    public static Date getPreviewTimeFromThreadLocal() {
        return previewTimeThreadLocal.get();
    }
    
    public static Boolean getInteractivePreviewModeFromThreadLocal() {
        return interactivePreviewModeThreadLocal.get();
    }

    private static void setPreviewTimeInThreadLocal(Date previewTime) {
        previewTimeThreadLocal.set(previewTime);
    }
    
    private static void setInteractivePreviewModeInThreadLocal(
            Boolean isInteractivePreviewMode) {
        interactivePreviewModeThreadLocal.set(isInteractivePreviewMode);
    }

    private static void setPreviewFlagInThreadLocal(Boolean previewFlag) {
        previewFlagThreadLocal.set(previewFlag);
    }

    private static void setGuiResourceBundleThreadLocal(
            ResourceBundle resourceBundle) {
        guiResourceBundleThreadLocal.set(resourceBundle);
    }

    /**
     * Afterwards isInPreviewMode and isInInteractivePreviewMode return false on this thread until
     * initThreadLocalsFromRequest runs again.
     */
    public static void clearThreadLocals() {
        setContentIdMapInThreadLocal(null);
        setPreviewTimeInThreadLocal(null);
        setPreviewFlagInThreadLocal(null);
        setInteractivePreviewModeInThreadLocal(null);
        setGuiResourceBundleThreadLocal(null);
    }
    
    /**
     * TODO: Should this be here? The component that controls getting the user
     * interface should decide the user interface.
     */
    public static ResourceBundle getGuiResourceBundle(PolicyCMServer cmServer) {
        // May return null when the caller's locale has no entry in the loaded bundle map.
        return getLoadedResourceBundles(cmServer).get(getUserSelectedLocale(cmServer));
    }
    
    /**
     * Synchronized so only one thread builds the map; the server and system config seen by the
     * first caller decide its content for the life of the class.
     */
    private static synchronized Map<Locale,ResourceBundle> getLoadedResourceBundles(PolicyCMServer cmServer) {
        if (loadedResourceBundles == null) {
            SystemConfigPolicy systemConfig = getSystemConfig(cmServer);
            loadedResourceBundles =
                resourceBundleUtil.getAvailableResourceBundles(cmServer, systemConfig.getAvailableLocales());
        }
        return loadedResourceBundles;
    }

    private static SystemConfigPolicy getSystemConfig(
            PolicyCMServer cmServer) {
        return (SystemConfigPolicy) DorvaviaApplication.getSystemConfig(cmServer);
    }

    /**
     * The locale comes first from the user's "locale" component under "dorvavia.Client", then from
     * the system config, then from the JVM default. A CMException in the user lookup is logged at
     * FINE and falls through. Never returns null.
     */
    private static Locale getUserSelectedLocale(PolicyCMServer cmServer) {
        Locale currentLocale = null;
        try {
            UserData userData =
                PolicyUtil.getCurrentCallerUserData(cmServer);
            String localeString = userData != null ? 
                    userData.getComponent("dorvavia.Client", "locale") :
                        null;
            if (localeString != null) {
                currentLocale = LocaleUtil.parseLocale(localeString);
            }
        } catch (CMException e) {
            logger.log(Level.FINE, "Failed to look up user's locale preference", e);
        }

        if (currentLocale == null) {
            // Locale not set.
            SystemConfigPolicy systemConfig = getSystemConfig(cmServer);
            if (systemConfig != null) {
                currentLocale = systemConfig.getLocale();
            }
        }
        
        // Last fallback, so the result is never null.
        if (currentLocale == null) {
            currentLocale = Locale.getDefault();
        }

        return currentLocale;
    }
    
    /**
     * Commdity method for getting the preview control policy.
     */
    public static PreviewControlPolicy getPreviewControl(PolicyCMServer cmServer) throws CMException
    {
        // Same lookup as in getPreviewURLWithMode, but the session frame policy must exist here,
        // and the "previewcontrol" child must be a PreviewControlPolicy.
        Policy sessionFrame = cmServer.getPolicy(new ExternalContentId("p.UserSessionFrame"));
        PreviewControlPolicy previewControl =
            (PreviewControlPolicy)sessionFrame.getChildPolicy("previewcontrol");
        return previewControl;
    }

    /**
     * Modes listed in the policy's PREVIEW_MODES parameter win outright. Otherwise the result
     * holds the preview-control modes the input template also offers, then the remaining
     * preview-control modes, each kept only if Capabilities allows previewing in it, with a target
     * width parameter defaulting to 300. On CMException the modes collected so far are returned.
     */
    public static PreviewMode[] getSupportedPreviewModes(Policy topPolicy) 
    {
        List<PreviewMode> availableModes = new ArrayList<PreviewMode>();
        
        PreviewMode[] previewModes = getPreviewModes(topPolicy);
        if (previewModes.length > 0)
            return previewModes;
        
        try 
        {    
            /*
             * Add available unselectable modes.
             * Preview controlling such render modes could be tricky since
             * there is no handler for them.
             */
            List<String> availableOutputTemplateModes = getSelectableOutputTemplateModes(topPolicy);
            List<String> selectablePreviewModes = new ArrayList<String>(Arrays.asList(getPreviewControl(topPolicy.getCMServer()).getAvailablePreviewModes()));
            // Removing the template modes leaves only the other preview-control modes, so the two
            // loops never add the same mode twice.
            selectablePreviewModes.removeAll(availableOutputTemplateModes);
            
            /* Available modes */
            for(String outputTemplateMode : availableOutputTemplateModes) 
            {
                if(Capabilities.isPreviewableInMode(topPolicy,outputTemplateMode))
                {                
                    int previewTargetWidth = PolicyUtil.getParameterAsInt("previewMode_" + outputTemplateMode + "_targetWidth", 300, topPolicy);
                    
                    PreviewMode previewMode = new PreviewMode(outputTemplateMode);
                    previewMode.setTargetWidth(previewTargetWidth);
                    availableModes.add(previewMode);
                }
            }
            
            /* Selectable modes */
            for(String selectableMode : selectablePreviewModes) 
            {
                if(Capabilities.isPreviewableInMode(topPolicy,selectableMode))
                {
                    int previewTargetWidth = PolicyUtil.getParameterAsInt("previewMode_" + selectableMode + "_targetWidth", 300, topPolicy);

                    PreviewMode previewMode = new PreviewMode(selectableMode);
                    previewMode.setTargetWidth(previewTargetWidth);
                    availableModes.add(previewMode);
                }
            }
        } 
        catch (CMException e) 
        {
            logger.log(Level.WARNING, "Error getting preview modes", e);
        }
        
        return availableModes.toArray(new PreviewMode[0]);
    }
    
    /**
     * Returns the preview-control modes that the input template also offers, in preview-control
     * order: [web, mobile, print] against template modes [mobile, web] gives [web, mobile].
     */
    public static List<String> getSelectableOutputTemplateModes(Policy policy) throws CMException
    {
        List<String> modes = Arrays.asList(policy.getInputTemplate().getAvailableOutputTemplateModes());
        List<String> selectablePreviewModes = new ArrayList<String>(Arrays.asList(getPreviewControl(policy.getCMServer()).getAvailablePreviewModes()));
        selectablePreviewModes.retainAll(modes);
        return selectablePreviewModes;
    }
    
    /**
     * Splits the PREVIEW_MODES parameter on "," without trimming, so "web, mobile" yields "
     * mobile" as a mode; without the parameter the array is empty. Label, title and target come
     * from "previewMode_<mode>_*" parameters and may be null; the width defaults to 300.
     */
    public static PreviewMode[] getPreviewModes(Policy topPolicy)
    {
        String availablePreviewModesParam = PolicyUtil.getParameter(PREVIEW_MODES, topPolicy);
        List<String> availablePreviewModes = new ArrayList<String>();
        if(availablePreviewModesParam != null) {
            availablePreviewModes = Arrays.asList(availablePreviewModesParam.split(","));            
        }
        
        List<PreviewMode> previewModes = new ArrayList<PreviewMode>();
        for(String previewMode : availablePreviewModes) 
        {
            String previewLabel = PolicyUtil.getParameter("previewMode_" + previewMode+ "_label", topPolicy);
            String previewTitle = PolicyUtil.getParameter("previewMode_" + previewMode+ "_title", topPolicy);
            String previewTarget = PolicyUtil.getParameter("previewMode_" + previewMode+ "_target", topPolicy);
            // A target other than "window" or "frame" is only logged; it is still stored on the
            // mode. A missing target is not logged.
            if(previewTarget != null && !"window".equals(previewTarget) && !"frame".equals(previewTarget)) {
                logger.logp(Level.INFO, CLASS, "getPreviewModes", "Only preview target 'window' or 'frame' supported. Using default user selection.");
            }
            int previewTargetWidth = PolicyUtil.getParameterAsInt("previewMode_" + previewMode+ "_targetWidth", 300, topPolicy);
            
            PreviewMode pm = new PreviewMode(previewMode);
            pm.setLabel(previewLabel);
            pm.setTitle(previewTitle);
            pm.setTarget(previewTarget);
            pm.setTargetWidth(previewTargetWidth);
            previewModes.add(pm);
        }
        
        return previewModes.toArray(new PreviewMode[0]);
    }
    
    /**
     * Fixed pair of mode and dispatcher URL handed to a PreviewContextURLBuilder by
     * buildPreviewUrl.
     */
    static class PreviewContextImpl implements PreviewContext {
        
        private String previewMode;
        private String previewDispatcherURL;

        PreviewContextImpl(String previewMode, String previewDispatcherURL) {
            this.previewMode = previewMode;
            this.previewDispatcherURL = previewDispatcherURL;
        }
        
        public String getMode() {
            return previewMode;
        }

        public String getPreviewDispatcherURL() {
            return previewDispatcherURL;
        }
        
    }
    
    /**
     * Mutable description of a preview mode; label, title and target stay null and targetWidth 0
     * unless set, though both mode builders in this class always set the width.
     */
    public static class PreviewMode {
        
        private String mode;
        private String label;
        private String title;
        private String target;
        private int targetWidth;
                
        public PreviewMode(String mode) {
            this.mode = mode;
        }
        
        public String getMode() {
            return mode;
        }
        
        public void setMode(String mode) {
            this.mode = mode;
        }
        
        public void setLabel(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public String getTitle() {
            return title;
        }
        
        public void setTarget(String target) {
            this.target = target;
        }
        
        public String getTarget() {
            return target;
        }
        
        public void setTargetWidth(int targetWidth) {
            this.targetWidth = targetWidth;
        }
        
        public int getTargetWidth() {
            return targetWidth;
        }
        
    }

}
