package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Resource;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.path.SimpleContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.PathHandler;
import com.dorvavia.plugin.PluginFileInfo;
import com.dorvavia.plugin.PluginPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * A collection of user interface related utils.
 */
@PublicApi
public class UIUtil
{
    private static final String DEFAULT_ICON_NAME = "content.png";

    /**
     * Shared translators, configured once in instance initializers. They get their PolicyCMServer
     * only in initCmServer, so that method must run before either translator is used.
     */
    private static final SimpleContentPathTranslator noResolveNoStripFPT = new SimpleContentPathTranslator()
        {
            {
                init(false, false);
            }
        };

    private static final SimpleContentPathTranslator noResolveDoStripFPT = new SimpleContentPathTranslator()
    {
        {
            init(false, true);
        }
    };

    private static String CLASS = UIUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Taken from the first policy passed to populateDefaultResourceData and never replaced after
     * that.
     */
    private static PolicyCMServer cmServer;

    /**
     * Get the path or url for the icon file for this policy.
     * First tries {@link IconAware#getIcon} and uses this if not <code>null</code>.
     * Otherwise the icon is taken, in order, from the home department or the
     * content itself, the <code>templateIcon</code> input template parameter,
     * the plugin defining the input template and the major config.
     * Icon names found this way are put under the image directory <code>icons</code>.
     * If no icon is found for this policy it uses the default icon
     * (DEFAULT_ICON_NAME = "content.png").
     * @param policy The policy to get the icon for.
     * @return A path or url to an icon file.
     */
    public static String getIconSrc(Policy policy, OrchidContext oc)
    {
        // A null policy gets the default icon rather than an exception.
        if(policy == null) {
            return getDefaultIcon();
        }

        String icon = null;

        // The IconAware result is returned as it is, without the icons directory prefix.
        if (policy instanceof IconAware) {
            icon = ((IconAware)policy).getIcon(null);

            if(icon != null) {
                return icon;
            }
        }

        // Second try: home department or explicitly with content.
        icon = getIconNameFromHomeDepartmentOrContent(policy);

        if (null != icon) {
            // Names taken from the content, the input template or the major config are bare file
            // names and get the image dir plus "/icons/" in front. The plugin result is already a
            // URL and is returned unchanged.
            return getIconDirPrefixedPath(icon);
        }

        // A CMException in the template, plugin or major-config step skips all the remaining steps
        // and falls through to the default icon.
        try {
            // Third try: Check input template.
            icon = getIconNameFromInputTemplate(policy.getInputTemplate());

            if (null != icon) {
                return getIconDirPrefixedPath(icon);
            }

            // Fourth try from input template, try plugin definitions.
            icon = getIconSrcFromPluginDefinition(policy.getInputTemplate(),
                        policy.getCMServer(), oc);

            if (null != icon) {
                return icon;
            }

            // Fifth, use config content.
            icon = getIconNameFromMajorConfig(policy.getContentId().getMajor(),
                        policy.getCMServer());

            if (null != icon) {
                return getIconDirPrefixedPath(icon);
            }

        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get icon.", e);
        }

        return getDefaultIcon();
    }

    /**
     * Get the path or url for the icon file for this input template.
     * <p>
     * First tries to get then icon name from the input template.
     * If not found, tries to get the icon from the plugin defining the
     * input template (if any).
     * <p>
     * Icon names taken from the input template will be prefixed with the icons
     * image dir path.
     *
     * @param inputTemplate The input template to get the icon for.
     * @return A path or url to an icon file.
     */
    public static String getIconSrcForInputTemplate(InputTemplate inputTemplate,
            PolicyCMServer cmServer, OrchidContext oc)
    {
        // Same order as in getIconSrc, minus the content and major-config steps.
        String iconPath = getIconNameFromInputTemplate(inputTemplate);

        if (null != iconPath) {
            return getIconDirPrefixedPath(iconPath);
        } else {
            String icon = getIconSrcFromPluginDefinition(inputTemplate, cmServer, oc);

            if (null != icon) {
                return icon;
            }

            return getDefaultIcon();
        }
    }

    /**
     * Get src (icon name from config) for major.
     *
     * @param major The major number to find icons for
     * @param cmServer The connection to connect with,
     *          used to retrieve the major configs.
     * @return A path or url to an icon file, or <code>null</code> if none is configured.
     */
    public static String getIconSrcForMajor(int major,
            PolicyCMServer cmServer)
    {
        // Returns null, not the default icon, when the major config has no icon.
        String iconName = getIconNameFromMajorConfig(major, cmServer);

        if (null != iconName) {
            return getIconDirPrefixedPath(iconName);
        }

        return null;
    }

    /**
     * Returns the icon defined for an input template by a plugin defined for
     * this input template.
     *
     * @return A file url, or <code>null</code> if none is defined.
     */
    private static String getIconSrcFromPluginDefinition(InputTemplate inputTemplate,
            PolicyCMServer cmServer, OrchidContext oc)
    {
        try {
            PluginPolicy pluginPolicy = PluginPolicy.getReferredPluginPolicy(inputTemplate, cmServer);

            // No plugin refers to this input template.
            if (pluginPolicy == null) {
                return null;
            }

            PluginFileInfo iconFileInfo = pluginPolicy.getIconFileInfoForTemplate(
                    inputTemplate.getExternalId().getExternalId());

            if (iconFileInfo == null) {
                return null;
            }

            return URLBuilder.getFileUrl(iconFileInfo.getContentId(),
                    iconFileInfo.getPath(),
                    oc);
        } catch (CMException e) {
            // Both failure kinds are logged and turned into null, so the caller goes on to the
            // next fallback.
            logger.log(Level.WARNING, "Could not get icon.", e);
            return null;
        } catch (OrchidException e) {
            logger.log(Level.WARNING, "Could not get icon.", e);
            return null;

        }
    }

    private static String getDefaultIcon() {
        return getIconDirPrefixedPath(DEFAULT_ICON_NAME);
    }

    /**
     * Tries to get the icon to display from the UI major config of the
     * content's major.
     */
    private static String getIconNameFromMajorConfig(int major, PolicyCMServer cmServer) {
        try {
            // The major config is content major 0 with a minor equal to the major, e.g. major 2
            // gives ContentId(0, 2).
            ContentId configId = new ContentId(0, major);
            ContentRead config = cmServer.getContent(configId);
            String icon = config.getComponent("dorvavia.UI", "templateIcon");
            return icon;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not get icon info from major config for major " + major, e);
            return null;
        }
    }

    /**
     * Tries to get the icon to display from the contents home department or
     * from the dorvavia.UI component icon content itself.
     * <p>
     * Note! This icon name does not include any directory path, so it needs to
     * be expanded to a path later to become complete.
     */
    private static String getIconNameFromHomeDepartmentOrContent(Policy policy) {
        // Home departments.
        try {
            // A home department always gets house.png, even if it sets its own icon component.
            if (HomeDepartmentUtil.isHomeDepartment(policy.getContent())) {
                return "house.png"; // Default for home department.
            }

            String icon = policy.getContent().getComponent("dorvavia.UI", "icon");

            if (icon == null) {
                return null;
            }

            return icon;
        } catch (CMException e) {
            logger.log(Level.WARNING, "Could not get icon.", e);

            return null;
        }
    }

    /**
     * Tries to get the icon to display from the input template template parameter.
     * <p>
     * Note! This icon name does not include any directory path, so it needs to
     * be expanded to a path later to become complete.
     */
    private static String getIconNameFromInputTemplate(InputTemplate inputTemplate) {
        String icon = PolicyUtil.getParameter("templateIcon", inputTemplate);
        return icon;
    }

    private static String getIconDirPrefixedPath(String iconPath) {
        // For example, image dir "/img" and "content.png" give "/img/icons/content.png".
        return new PathHandler().getImageDirPath() + "/icons/" + iconPath;
    }

    /**
     * Returns the icon file name, without directory path, for the policy.
     */
    public static String getIcon(Policy policy) {
        // First try: home department or explicitly with content.
        String icon = getIconNameFromHomeDepartmentOrContent(policy);

        // Unlike getIconSrc, this lookup ignores IconAware and plugin icons, returns bare names
        // and never returns null.
        if (null != icon) {
            return icon;
        }

        // Second try, from input template.
        try {
            icon = getIconNameFromInputTemplate(policy.getInputTemplate());

            if (null != icon) {
                return icon;
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get input template.", e);
        }

        // Thirdly, use config content.
        try {
            // If the CM server cannot be obtained, DEFAULT_ICON_NAME is returned.
            icon = getIconNameFromMajorConfig(policy.getContentId().getMajor(), policy.getCMServer());

            if (null == icon) {
                return DEFAULT_ICON_NAME;
            } else {
                return icon;
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get cm server.", e);
            return DEFAULT_ICON_NAME;
        }
    }

    /**
     * Returns the resource data of the policy if it is a {@link Resource},
     * otherwise a new map, populated with the default resource data.
     *
     * @param oc The display context.
     * @param policy The policy to operate on.
     */
    public static Map getResourceData(OrchidContext oc, Policy policy)
            throws CMException
    {
        // A Resource's map is filled in directly. A new map is created only when there is no
        // Resource or its map is null.
        Map map = null;
        if (policy instanceof Resource) {
            map = ((Resource) policy).getResourceData();
        }

        if (map == null) {
            map = new HashMap();
        }

        populateDefaultResourceData(oc, policy, map);

        return map;
    }

    public static void populateDefaultResourceData(OrchidContext oc,
            Policy policy, Map map) throws CMException {
        // Uses the servlet request of the context's device.
        populateDefaultResourceData(oc.getDevice().getRequest(), policy, map);
    }

    public static void populateDefaultResourceData(ServletRequest request,
            Policy policy, Map map) {
        // Must come before the translators are used further down.
        initCmServer(policy);

        // Existing keys are never overwritten; each default is added only when its key is absent.
        // A failure on one key is logged and the remaining keys are still tried.
        if (!map.containsKey("contentId")) {
            map.put("contentId",
                    policy.getContentId().getContentId().getContentIdString());
        }

        if (!map.containsKey("inputTemplateId")) {
            try {
                map.put("inputTemplateId",
                        policy.getContent().getInputTemplateId().getContentIdString());
            }
            catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "populateDefaultResourceData",
                        "Could not populate resource with inputTemplateId", e);
            }
        }

        if (!map.containsKey("name")) {
            try {
                map.put("name", policy.getContent().getName());
            }
            catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "populateDefaultResourceData",
                        "Could not populate resource with name", e);
            }
        }

        // defaultLinkURL is left out when the request has no URL builder or the builder returns
        // null. The request is cast to HttpServletRequest; any exception, including a failed cast,
        // is caught and logged.
        if (!map.containsKey("defaultLinkURL")) {
            try {
                String previewUrl = null;
                com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);
                if (urlBuilder != null) {
                    // The link path uses the content id with the stripping translator. The file
                    // path below uses the latest version id with the non-stripping translator.
                    String cPath = noResolveDoStripFPT.createPath(policy.getContentId());
                    previewUrl =
                        urlBuilder.createUrl(null, cPath, null, (HttpServletRequest) request);
                }
                if (null != previewUrl) {
                    map.put("defaultLinkURL", previewUrl);
                }
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getResourceData",
                        "Could not create a link url for " +
                        policy.getContentId(), e);
            }
        }

        // A file URL is built only when the resource supplies a non-null contentFilePath.
        if (!map.containsKey("defaultFileURL") && map.containsKey("contentFilePath")) {
            try {
                String contentFilePath = (String) map.get("contentFilePath");
                if (contentFilePath != null) {
                    String fileUrl = null;
                    com.dorvavia.cm.servlet.URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);
                    if (urlBuilder != null) {
                        String cPath =
                            noResolveNoStripFPT.createPath(policy.getContentId().getLatestVersionId());
                        fileUrl =
                            urlBuilder.createFileUrl(null, cPath, contentFilePath,
                                    (HttpServletRequest) request);
                    }
                    if (null != fileUrl) {
                        map.put("defaultFileURL", fileUrl);
                    }
                }
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getResourceData",
                        "Could not create a file url for " +
                        policy.getContentId(), e);
            }
        }
    }

    private static void initCmServer(Policy policy) {
        // Class lock, so only one thread sets cmServer and the translators. The server from the
        // first policy is reused for every later call.
        synchronized (UIUtil.class) {
            if (null == cmServer) {
                try {
                    cmServer = policy.getCMServer();
                }
                catch (CMException e) {
                    // Wrapped unchecked; cmServer stays null, so the next call tries again.
                    throw new RuntimeException(e);
                }

                noResolveDoStripFPT.setPolicyCMServer(cmServer);
                noResolveNoStripFPT.setPolicyCMServer(cmServer);
            }
        }
    }
}
