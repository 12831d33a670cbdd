/*
 * Renders a link, by default a help icon, that opens a popup window loading Help.jsp with the
 * title, heading and help text as query parameters. initSelf adds the default image only when no
 * link widget was set before it. It also sets title and heading to the localized Help label, so
 * setHelpTitle and setHelpHeading only take effect when called after initSelf. Nothing is rendered
 * until help text is set. The PopupWindow script comes from the declared JS dependency.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class OHelpPopupWidget
    extends OWidgetBase
    implements HasJSDependencies
{
    private final static String CLASS = OHelpPopupWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private OWidget linkWidget;
    private String helpText;
    private String helpHeading;
    private String helpTitle;
    /**
     * Popup size in pixels, passed to setSize as width then height, so the default is 200 wide and
     * 300 tall.
     */
    private int height = 300, width = 200;
    private String helpLabel;
    /**
     * When true, the onclick script also calls help.autoHide() on the popup.
     */
    private boolean autoHide = true;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        // A link widget given through setLinkWidget before initSelf replaces the default help.png
        // image.
        if (linkWidget == null) {
            OImage image = new OImage();
            String imageDir = oc.getPathHandler().getImageDirPath();
            image.setSrc(imageDir + "/icons/help.png");
            image.setStylesheetClass("centered");

            linkWidget = image;
        }

        addAndInitChild(oc,
                        linkWidget);

        // The same localized label serves as the anchor's tooltip and as the default title and
        // heading.
        helpLabel = LocaleUtil.format("cm.label.Help",
                                      oc.getMessageBundle());
                                      
        helpHeading = helpLabel;
        helpTitle = helpLabel;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public void setHelpHeading(String helpHeading)
    {
        this.helpHeading = helpHeading;
    }

    public String getHelpHeading()
    {
        return helpHeading;
    }
    
    public void setHelpTitle(String helpTitle)
    {
        this.helpTitle = helpTitle;
    }

    public String getHelpTitle()
    {
        return helpTitle;
    }   
    
    public void setHelpText(String helpText)
    {
        this.helpText = helpText;
    }

    public String getHelpText()
    {
        return helpText;
    }

    public void setLinkWidget(OWidget widget)
    {
        this.linkWidget = widget;
    }
    
    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        // Without help text, neither the anchor nor the link widget is written.
        if (helpText != null) {            
            Device device = oc.getDevice();
            
            // Each value is URL-encoded twice, so "a b" becomes "a+b" and then "a%2Bb". A single
            // quote becomes "%27" and then "%2527", so it cannot end the single-quoted onclick
            // attribute.
            String title = URLEncoder.encode(URLEncoder.encode(helpTitle, "UTF-8"), "UTF-8");
            String heading = URLEncoder.encode(URLEncoder.encode(helpHeading, "UTF-8"), "UTF-8");
            String text = URLEncoder.encode(URLEncoder.encode(helpText, "UTF-8"), "UTF-8");
            
            // The compound id names the anchor and is passed to showPopup, so the script can refer
            // to the anchor that was clicked.
            device.print("<a title='" + helpLabel + "' "+
                         "href='#' " +
                         "onclick='" +
                         "var help = new PopupWindow(); " +
                         "help.setSize(" + width + ", " + height + "); " +
                         "help.offsetX=0; help.offsetY=0; " +
                         (isAutoHide() ? "help.autoHide(); " : "") + 
                         "help.setUrl(\"Help.jsp?title=" +
                         title +
                         "&heading=" +
                         heading + 
                         "&body=" +
                         text +
                         "&styleDir=stylesheets\"); " +
                         "help.showPopup(\""+ getCompoundId() + "\");" + 
                         "  return false;"+
                         "' name='"+ getCompoundId() + "' id='" + getCompoundId() + "'>");
            
            // The link widget is the visible clickable content of the anchor.
            linkWidget.render(oc);
            device.println("</a>");            
        }            
    }

    public String[] getJSScriptDependencies()
    {
        // Declares the script that the onclick code needs for PopupWindow, so the framework can
        // include it on the page.
        return new String[]{"script/dorvavia-ui.js"};
    }

    public void setAutoHide(boolean autoHide)
    {
        this.autoHide = autoHide;
    }

    public boolean isAutoHide()
    {
        return autoHide;
    }    
}
