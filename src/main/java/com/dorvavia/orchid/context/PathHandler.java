package com.dorvavia.orchid.context;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Keeps track of configured URLs on the web server.
 * 
*/
@PublicApi
public class PathHandler {

    /** Request parameter used to transfer window ids */
    public static final String ORCHID_WINDOW_ID = "owid";
    /** Request parameter used to transfer frame ids */
    public static final String ORCHID_FRAME_ID = "ofid";
    /** Request parameter used to transfer orchid frame names */
    public static final String ORCHID_FRAME_NAME = "ofn";

    /**
     * Every URI built below starts from requestHandlerURL, e.g. hello?owid=5 with the defaults.
     */
    private String requestHandlerURL = "hello";
    private String loginURL = "Login.jsp";
    private String logoutURL = "logout";

    /**
     * Dir name under the skin dir where to find scripts
     */
    private String scriptDir = "script";

    /**
     * Dir name where to find style sheets files
     */
    private String stylesheetDir = "stylesheets";

    /**
     * Any non-skinned images
     */
    private String imageDir = "images";

    /**
     * What dir to look for the skins in
     */
    private String skinDir = "skins";

    /**
     * The current skin used
     */
    private String skinName = "default";

    /**
     * A list of available skin names
     */
    private String[] skinNames = new String[] { "default" };

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String name) {
        skinName = name;
    }

    /**
     * Returns the stored array itself, so a caller changing it changes this handler's list.
     */
    public String[] getAvailableSkinNames() {
        return skinNames;
    }

    /**
     * Stored as given. skinName is not checked against this list.
     */
    public void setAvailableSkinNames(String[] skinNames) {
       this.skinNames = skinNames;
    }

    /**
     * Returns the directory where all JSP templates are located, needed when a
     * JSP rendering request is translated into a request dispatcher include.
     * Empty by default.
     */
    public String getJspRendererDir() {
        return "";
    }

    /**
     * Reads the directory through the overridable getter, so a subclass value takes effect here.
     * For example, dir "jsp" and template "a.jsp" give "jsp/a.jsp".
     */
    public String makeIncludePath(String jspTemplate) {
        String jspRendererDir = getJspRendererDir();

        // An empty dir returns the template unchanged. A subclass returning null would throw here.
        if (jspRendererDir.equals("")) {
            return jspTemplate;
        }

        String includePath;

        if (jspRendererDir.endsWith("/") && jspTemplate.startsWith("/")) {
            includePath = jspRendererDir + jspTemplate;
        } else {
            includePath = jspRendererDir + "/" + jspTemplate;
        }

        return includePath;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public void setLogoutURL(String logoutURL) {
        this.logoutURL = logoutURL;
    }

    /**
     * The URL of the request handler, "hello" by default
     */
    public String getRequestHandlerURL() {
        return this.requestHandlerURL;
    }

    public void setRequestHandlerURL(String requestHandlerURL) {
        this.requestHandlerURL = requestHandlerURL;
    }

    /**
     * Values are appended unencoded, e.g. windowId 5 gives hello?owid=5.
     */
    public String getWindowURI(String windowId) {
        return
            getRequestHandlerURL() + "?" +
            ORCHID_WINDOW_ID + "=" + windowId;
    }

    public String getWindowURI(String windowId, String target) {
      return getRequestHandlerURL() + "?" +
        ORCHID_WINDOW_ID + "=" + windowId + "&" +
        ORCHID_FRAME_NAME + "=" + target;
    }

    /**
     * With the defaults, ("5", "7", "main") gives hello?owid=5&ofid=7&ofn=main.
     */
    public String getFrameURI(String windowId, String frameId, String target) {
        return getRequestHandlerURL() + "?" +
            ORCHID_WINDOW_ID + "=" + windowId + "&" +
            ORCHID_FRAME_ID + "=" + frameId + "&" +
            ORCHID_FRAME_NAME + "=" + target;
    }

    /**
     * With the defaults this gives skins/default, and scripts then resolve to
     * skins/default/script.
     */
    public String getSkinDirPath() {
        return pathAppend(this.skinDir, this.skinName);
    }

    public String getScriptDirPath() {
        return pathAppend(this.getSkinDirPath(), this.scriptDir);
    }

    /**
     * Not under the skin directory. getSkinnedStylesheetDirPath gives skins/default/stylesheets.
     */
    public String getStylesheetDirPath() {
        return this.stylesheetDir;
    }

    public String getSkinnedStylesheetDirPath() {
        return pathAppend(this.getSkinDirPath(), this.stylesheetDir);
    }

    public String getImageDirPath() {
        return this.imageDir;
    }

    public void setScriptDir(String scriptDir) {
        this.scriptDir = scriptDir;
    }

    public void setStylesheetDir(String stylesheetDir) {
        this.stylesheetDir = stylesheetDir;
    }

    public void setImageDir(String imageDir) {
        this.imageDir = imageDir;
    }

    /**
     * A null or empty part returns the other part as is, so two nulls return null. Adds one slash
     * unless part2 already starts with one, e.g. ("a", "b") and ("a", "/b") both give a/b.
     */
    public static String pathAppend(String part1, String part2) {
        if (part1 == null || "".equals(part1)) {
            return part2;
        }
        else if (part2 == null || "".equals(part2)) {
            return part1;
        }
        else {
            if(part2.startsWith("/")){
                return part1 + part2;
            } else {
                return part1 + "/" + part2;
            }
        }
    }
}
