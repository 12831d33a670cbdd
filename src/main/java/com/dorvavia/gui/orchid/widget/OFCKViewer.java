/*
 * Shows stored HTML text read-only inside an iframe rather than in an editor. localRender writes
 * the text into a hidden textarea, then emits an empty iframe and a jQuery ready handler. That
 * handler writes a bare html skeleton into the iframe, links a stylesheet and copies the textarea
 * value into the iframe body. The stylesheet comes from the configuration's EditorAreaCSS
 * property, otherwise from the default stylesheet.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.Properties;

/**
 * Widget for rendering html content in an iframe.
 *
 * Properties:
 *  text:
 *      The html content which will be placed inside the iframe.
 *  width (optional):
 *  height (optional):
 *      The width and height for the iframe.
 *  defaultStylesheet (optional):
 *      The default iframe stylesheet.
 *  configuration (optional):
 *      The configuration properties. The stylesheet could be overwritten in the properties object with the
 *      EditorAreaCSS property.
 *
 */
@PublicApi
public class OFCKViewer extends OWidgetBase {
    /**
     * Configuration key read by getStylesheet; when it is set, its value replaces the default
     * stylesheet.
     */
    protected static final String PARAMETER_FCK_CSS = "EditorAreaCSS";

    protected static String DEFAULT_CSS = "script/ckeditor/dorvavia_content.css";

    protected OIFrameHolder _childWidgetFrame = null;

    private String _defaultStylesheet = DEFAULT_CSS;

    private Properties _configuration = new Properties();

    /**
     * -1 means no width style is emitted; any other value, 0 included, becomes an inline px width,
     * e.g. 300 gives "width:300px;".
     */
    private int _width = -1;

    private int _height = -1;

    private String _text;

    public OFCKViewer()
    {
    }

    public OFCKViewer(Properties configuration)
    {
        _configuration = configuration;
    }

    public void setConfiguration(Properties configuration)
    {
        _configuration = configuration;
    }

    public Properties getConfiguration()
    {
        return _configuration;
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


    public void setText(String text)
    {
        _text = text;
    }

    public String getText()
    {
        return _text;
    }

    public String getDefaultStylesheet() {
        return _defaultStylesheet;
    }

    public void setDefaultStylesheet(String defaultStylesheet) {
        _defaultStylesheet = defaultStylesheet;
    }

    /**
     * Configuration wins over the default, so setDefaultStylesheet has no effect while
     * EditorAreaCSS is present in the properties.
     */
    public String getStylesheet()
    {
        String stylesheet = _configuration.getProperty(PARAMETER_FCK_CSS);

        return stylesheet != null ? stylesheet : getDefaultStylesheet();
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {

        Device device = oc.getDevice();

        String iframeId = getCompoundId() + "_iframe";
        String textareaId = getCompoundId() + "_textarea";

        // The text is passed through toHTML before going into the hidden textarea, and the script
        // below reads it back from there.
        device.println("<textarea id='" + textareaId + "' style='display: none;'>" +
                       CharConv.CC.toHTML(_text) + "</textarea>");

        device.println("<iframe frameborder='0' id='" + iframeId + "' style='border: none; " +
                                                            (getWidth() != -1  ? "width:" + getWidth() + "px;" : "") +
                                                            (getHeight() != -1 ? "height:" + getHeight() + "px;" : "") + "'></iframe>");

        device.println("<script type='text/javascript'>");
        device.println("$(function(){");
        // The iframe has no src, so its document is a same-origin blank page that the script may
        // open, write and close.
        device.println("    var doc = $('#" + iframeId + "').get(0).contentWindow.document;");
        device.println("    doc.open();");
        device.println("    doc.write('<html><body></body></html>');");
        device.println("    doc.close();");

        String css = getStylesheet();

        // Only a null default stylesheet with no configured override skips the link element.
        if (css != null)
            device.println("    $('head', doc).append('<link rel=\"stylesheet\" href=\"" + css + "\" type=\"text/css\" />');");

        // val() returns the browser's parsed textarea content, and html() then inserts it into the
        // iframe body as markup.
        device.println("    $('body', doc).html($('#" + textareaId + "').val());");
        device.println("});");
        device.println("</script>");
    }
}
