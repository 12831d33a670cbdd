package com.dorvavia.gui.orchid.widget;

import com.dorvavia.cm.app.util.JsonUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.OValueWidgetImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * An Orchid widget that embeds the CKEditor.
 */
@PublicApi
public class OFCKEditor extends OValueWidgetImpl implements HasJSDependencies {

    /**
     * Path in the webapp to the directory that contains the script files for CKEditor.
     *
     * This path should not start with a "/".
     */
    public static String BASE_PATH = "script/ckeditor/";
    private String basePath = BASE_PATH;

    protected static final String INIT_FIELD_INITIALIZED = "initialized";

    private String _configurationFile;
    private static final String DEFAULT_CONFIG_FILE = "dorvavia_config.js";

    private int _width = -1;

    private int _height = -1;

    /**
     * No of rows in the editor in editing mode.
     */
    private int rows;

    /**
     * No of columns in the editor in editing mode.
     */
    private int columns;

    /** Tab index in the editor. A negative value means no tab index. */
    private int tabIndex = Integer.MIN_VALUE;

    /**
     * Enabled by default.
     */
    private boolean enabled = true;

    private String _toolbar;

    private Properties _configuration = new Properties();

    public OFCKEditor()
    {
    }

    public OFCKEditor(Properties configuration)
    {
        _configuration = configuration;
    }

    public void setBasePath(String basePath)
    {
        if(!basePath.endsWith("/")) {
            basePath += "/";
        }

        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setValues(String[] values) {
        removeNewlineOnly(values);
        super.setValues(values);
    }

    private void removeNewlineOnly(String[] values) {
        if(values != null) {
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value != null && (value.equals("\n") || value.equals("\r\n")))
                {
                    values[i] = "";
                }
            }
        }
    }

    public String getText()
    {
        return getValue();
    }

    public void setText(String text)
    {
        setValue(text);
    }

    public String getConfigurationFilePath() {
        return _configurationFile != null ? _configurationFile :
                                            DEFAULT_CONFIG_FILE;
    }

    /**
     * Optional property
     */
    public void setConfigurationFilePath(String configurationFile)
    {
        _configurationFile = configurationFile;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getRows()
    {
        return rows;
    }

    public int getColumns()
    {
        return columns;
    }

    public void setWidth(int width)
    {
        _width = width;
    }

    public void setHeight(int height)
    {
        _height = height;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setToolbar(String toolbar) {
        _toolbar = toolbar;
    }

    public String getToolbar() {
        return _toolbar;
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        JSWidgetUtil.initDependencies(oc, this);
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        super.preRender(oc);

        try {
            JSUtils.inLineScript(
                oc.getDevice(),
                "var CKEDITOR_BASEPATH = '" + getBasePath() + "';");
        } catch (IOException e) {
            throw new OrchidException(e);
        }
    }

    private void getJsForEditor(Device device, String textAreaId) throws OrchidException, IOException
    {
        JSUtils.inLineScript(device,
                //signal page resize is complete when the editor has been rendered
                "window.Dorvavia.await.signalStart('pageResize');",

                // all JS code is executed on document.ready
                "jQuery(document).ready(function () {",

                //keep a copy of the content for recreating after a drag drop operation.
                "  var snapshot = '';",
                "  // We must remember if it has ever been dirty, because after drag and drop" +
                "  // it will be clean again",
                "  var wasDirty = false;",

                // True if we are moving the editor instance in the DOM.
                "  var isRecreating = false;",

                "  function instance() {",
                "    return " + "CKEDITOR.instances." + textAreaId + ";",
                "  }",

                // creates the editor instance
                "  function create() {",
                "    var editor = CKEDITOR.replace( '" + textAreaId + "', { customConfig : \""+ getConfigurationFilePath() + "\"",
                getToolbar() != null ? ", toolbar : \"" + JsonUtil.escapeJson(getToolbar()) + "\"" : "",
                getWidth() > 0 ? ", width : " + getWidth() : "",
                getHeight() > 0 ? ", height : " + getHeight() : "",

                ", on: {",
                "     instanceReady: function() {",
                "        this.window.$.top.KeyboardShortcutsController.initFrame(jQuery(\"iframe[title*='" + getCompoundId() + "']\")[0], true);",
                "     }",
                "}",

                getCustomConfiguration(),

                "    } );" +
                // on submit the content is written to the textarea. The content does not get updated unless we call instance().updateElement().
                "    var origUpdate = editor.updateElement;" +
                "    editor.updateElement = function() {" +
                "        jQuery('#" + textAreaId + "_dirty').val(wasDirty || editor.checkDirty());" +
                "        origUpdate.apply(this);" +
                "    };" +
                "}\n" +

                // create the editor if it does not exist yet
                "  if (!instance()) {",

                "    create();",

                //remember the original value
                "    var origValue = instance()._.previousValue;",

                // When we're moving the code we must take care of a lot of trouble.
                // After the editor has been removed from the document, calling 'destroy' lets the browser move the code around.
                // When the editor is renderd again we have to remember to set the editor to dirty if it was dirty before
                "    jQuery('#holder_" +  getCompoundId() + "').bind('dragStart', function() { " +
                "      if(instance()) {", // if it does not exist we do not need to move it.
                "        snapshot = instance().getSnapshot();",
                "        wasDirty = wasDirty || instance().checkDirty();",
                "        instance().destroy();",
                "      }",
                "    });" ,

                // restore the editor content after the move
                "    jQuery('#holder_" +  getCompoundId() + "').bind('dragStop', function() { ",
                "      if(!instance()) { ", //create / recreate the editor instance
                "        create(); ",
                "      } ",
                "      instance().loadSnapshot(snapshot); ",
                "    });",

                "  }",

                "  instance().on('instanceReady', function(){",

                // all async code is completed
                "    window.Dorvavia.await.signalEnd('pageResize');",

                // do the cleanup before form submission
                "    jQuery('#" + textAreaId + "').registerCallback('prepareForm', function() {",

                // call updateElement on the editor before form submission
                "        instance().updateElement();",
                "    });",

                // free the browser resources
                "    jQuery('#" + textAreaId + "').registerCallback('cleanUp', function() {",
                //clean up as much resources as possible avoiding memory leaks
                "      instance().destroy();",
                "    });",

                // notify the CKeditor about the clip board event
                "    jQuery('#holder_" +  getCompoundId() + "').registerCallback('clipBoardEvent', function(clip) {",
                "      if (instance().notifyClipBoardEvent) {",
                "        instance().notifyClipBoardEvent(); ",
                "      }",
                "      instance().fire('orchid_clipboard_event');",
                "    });",

                // prepare for a move operation. here the CKeditor should free all
                // resources and empty the <div> to get whatever data written out to
                // textarea. The browser will start moving this div
                "    jQuery('#holder_" + getCompoundId() + "').bind('before_rearange', function() {",
                "      snapshot = instance().getSnapshot();",
                "      wasDirty = wasDirty || instance().checkDirty();",
                "      instance().destroy();",
                "    });",

                // end a move operation. The CKeditor should recreate itself.
                "    jQuery('#holder_" + getCompoundId() + "').bind('after_rearange', function() {",
                "      create();",
                "      instance().loadSnapshot(snapshot);",
                "      snapshot = '';",
                "    });",

                "  });", // instanceReady

                "});" // document.ready

                );
    }

    private String getCustomConfiguration() {
        StringBuilder sb = new StringBuilder();

        Enumeration<?> keys = _configuration.propertyNames();
        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if(key instanceof String) {
                String value = _configuration.getProperty((String) key);

                sb.append(", ");
                sb.append(key);
                sb.append(" : ");
                sb.append(value);
            }
        }

        return sb.toString();
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        String editorId = getName();
        Device device = oc.getDevice();

        device.println("<textarea id='"+ editorId +"' name='" + editorId +
                "' rows='"+getRows()+"' cols='"+getColumns()+
                (getTabIndex() >= 0 ? "' tabIndex='" + getTabIndex() : "") +
                "' style='display:none'>");

        String text = getText();
        text = text == null ? "" : CharConv.CC.toHTML(text);

        device.println(text);
        device.println("</textarea>");
        device.println(String.format("<input type=\"hidden\" name=\"%s_dirty\" id=\"%s_dirty\" value=\"false\"></input>", editorId, editorId));
        device.println("<div id='holder_" + getCompoundId() + "'>");

        getJsForEditor(device, editorId);

        device.println("</div>");
    }

    @Override
    public String [] getJSScriptDependencies()
    {
        return new String [] { basePath + "ckeditor.js" };
    }

    /**
     * Don't consider value updated unless changes were indicated by being dirty
     */
    @Override
    public void decodeSelf(OrchidContext oc) throws OrchidException
    {
        String [] decodedParamValues =
            oc.getDevice().getParameterValues(getName() + "_dirty");

        if (decodedParamValues != null && decodedParamValues.length == 1) {
            boolean dirty = Boolean.valueOf(decodedParamValues[0]);

            if(dirty) {
                super.decodeSelf(oc);
            }
        }
    }
}
