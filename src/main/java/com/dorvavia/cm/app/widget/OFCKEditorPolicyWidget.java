package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.widget.OFCKEditor;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * A Widget that holds a CKEditor.
 */
@PublicApi
public class OFCKEditorPolicyWidget extends OFCKBasePolicyWidget implements Editor, JSWidget, JSClipboardClient {

	protected static final String CLASS = OFCKEditorPolicyWidget.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	private static final String PARAMETER_TABINDEX = "tabIndex";
	/**
	 * Used when the policy has no tabIndex parameter; it is handed to the editor unchanged.
	 */
	private static final int DEFAULT_TABINDEX = Integer.MIN_VALUE;
	public static final String PARAMETER_ROWS = "rows";
	public static final String PARAMETER_COLS = "cols";
	public static final int DEFAULT_ROWS = 10;
	public static final int DEFAULT_COLS = 50;
	protected static final String PARAMETER_FCKTOOLBAR = "fckToolbar";
	/** The path to the CKEditor configuration file*/
	private static final String PARAMETER_CONFIG_FILE = "ckeditorConfigFile";
	/** The path used to identfy file-servlet controlled files*/
	public static final String PARAMETER_CONTENTFILESERVLETPATH = "externalContentFileServletPath";
	/** Default value of file servlet path*/
	public static final String CONTENTFILESERVLETPATH_DEFAULT = "dorvavia_fs";

	/** The base path of the CKEditor instance*/
	public static final String PARAMETER_BASE_PATH = "basePath";

	/**
	 * The CKEditor child widget.
	 */
	protected OFCKEditor fckEditorWidget;

	private boolean showPasteButton = false;

	// link browser

	/** The width of browser window size */
	public static final String PARAMETER_LINKBROWSER_WIDTH = "LinkBrowserWindowWidth";

	/** The default size of LinkBrowserWidth */
	public static final String LINKBROWSER_DEFAULT_WIDTH = "300";

	/** The height of browser window */
	public static final String PARAMETER_LINKBROWSER_HEIGHT = "LinkBrowserWindowHeight";

	/** The default size of LinkBrowserWindowHeight*/
	public static final String LINKBROWSER_DEFAULT_HEIGHT = "500";

	/** The root directory id for browser*/
	public static final String PARAMETER_LINKBROWSER_ROOTID = "LinkBrowserRootId";

	// image browser
	/** The width of browser window size */
	public static final String PARAMETER_IMAGEBROWSER_WIDTH = "ImageBrowserWindowWidth";

	/** The default size of ImageBrowserWidth */
	public static final String IMAGEBROWSER_DEFAULT_WIDTH = "300";

	/** The height of browser window */
	public static final String PARAMETER_IMAGEBROWSER_HEIGHT = "ImageBrowserWindowHeight";

	/** The default size of ImageBrowserWindowHeight*/
	public static final String IMAGEBROWSER_DEFAULT_HEIGHT = "500";

    /** The image file suffixes for the image browser*/
    public static final String PARAMETER_IMAGEBROWSER_SUFFIXES = "ImageBrowserFileSuffixes";

    /** The default suffixes*/
    public static final String IMAGEBROWSER_DEFAULT_SUFFIXES = ".jpg,.gif,.png";

	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		// Every setting is applied before addAndInitChild below, so it is already in place when
		// the child is initialised.
		fckEditorWidget = new OFCKEditor(getConfiguration());
		fckEditorWidget.setRows(PolicyUtil.getParameterAsInt(PARAMETER_ROWS, DEFAULT_ROWS, getPolicy()));
		fckEditorWidget.setColumns(PolicyUtil.getParameterAsInt(PARAMETER_COLS, DEFAULT_COLS, getPolicy()));
		// Width and height have no named constants; the defaults are 520 by 256.
		fckEditorWidget.setWidth(PolicyUtil.getParameterAsInt("width", 520, getPolicy()));
		fckEditorWidget.setHeight(PolicyUtil.getParameterAsInt("height", 256, getPolicy()));
		fckEditorWidget.setTabIndex(PolicyUtil.getParameterAsInt(PARAMETER_TABINDEX, DEFAULT_TABINDEX, getPolicy()));
		// Unlike basePath and configFile below, the toolbar is passed even when the parameter is
		// absent.
		fckEditorWidget.setToolbar(PolicyUtil.getParameter(PARAMETER_FCKTOOLBAR, getPolicy()));



		// Base path and config file are set only when present, so the editor's own values stay
		// otherwise.
		String basePath = PolicyUtil.getParameter(PARAMETER_BASE_PATH, getPolicy());
		if (basePath != null) {
			fckEditorWidget.setBasePath(basePath);
		}

		String configFile = PolicyUtil.getParameter(PARAMETER_CONFIG_FILE, getPolicy());
		if (configFile != null) {
			fckEditorWidget.setConfigurationFilePath(configFile);
		}

		addAndInitChild(oc, fckEditorWidget);

		// Defaults to true here, but the field starts false, so hasJSPaste reports false until
		// initSelf has run.
		showPasteButton = PolicyUtil.getParameterAsBoolean("showPasteButton", true, getPolicy());
	}

    /**
     * Must run after initSelf, which creates fckEditorWidget.
     */
    public void initValueFromPolicy() throws CMException {
    super.initValueFromPolicy();
    fckEditorWidget.setText(getPolicyValue());
    }

	/**
	 * Returns the value of the CKEditor Instance.
	 */
	public String getValue() {
		// Reads from the child widget, not from the policy.
		return fckEditorWidget.getText();
	}

	public OWidget getChildWidget() {
		return fckEditorWidget;
	}

	public String getJSWidgetClassName() throws OrchidException {
		return "JSFCKEditorWidget";
	}

	public String getFriendlyName() throws OrchidException {
		return getName();
	}

	public final String[] getJSScriptDependencies() {
		return null;
	}

	public String getInitScript() throws OrchidException {
		return JSWidgetUtil.genInitScript(this);
	}

	public String[] getInitParams() throws OrchidException {
		// The child name is wrapped in single quotes so it reaches the script as a string literal.
		return new String[] { "'" + fckEditorWidget.getName() + "'" };
	}

	/**
	 * Copy is never offered; paste follows the showPasteButton parameter.
	 */
	public boolean hasJSCopy() throws OrchidException {
		return false;
	}

	/**
	 * Returns a message key, not display text.
	 */
	public String getCopyButtonTooltip() {
		return "cm.label.CopyFile";
	}

	public boolean hasJSPaste() throws OrchidException {
		return showPasteButton;
	}

	/**
	 * Returns a message key, not display text.
	 */
	public String getPasteButtonTooltip() {
		return "cm.label.PasteFile";
	}
}
