/*
 * Renders one entry of an image list: a thumbnail, the image name, its pixel size and its file
 * size in kB, plus optional select, unselect, remove and edit buttons. The constructor flags
 * decide which buttons initSelf creates. Each button's listener calls the manager policy or
 * toggles the editing applet, and turns any failure into a logged warning plus a localized error
 * message. Editing works in three steps: doOpenFile passes the original image URL and the stored
 * applet state to the applet widget; postDecode copies the applet's return value back into the
 * image policy; and localRender shows either the applet view or the summary view, depending on
 * _isAppletOpen.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.app.util.URLBuilder;
import com.dorvavia.cm.app.widget.OImageAppletWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.servlet.dispatcher.old.DefaultContentFilePathBuilder;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

@PublicApi
public class ImageEntryWidget extends OWidgetBase {
    private static String CLASS = ImageEntryWidget.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Target of the select, unselect and remove actions, and the source of the applet's archive
     * list, zoom flag and size.
     */
    protected ImageManagerPolicy _imageManager;

    /**
     * Image shown by this entry; it supplies the thumbnail, the original image, the content id and
     * the applet state.
     */
    protected ImageSetPolicy _image;

    /**
     * Only adds the extra CSS class "selectedImageEntry" in localRender.
     */
    protected boolean _isSelected;

    /**
     * Set by doOpenFile and cleared by processCloseFile; it picks the render branch and decides
     * whether postDecode reads the applet's return value.
     */
    protected boolean _isAppletOpen;

    protected boolean _selectable;

    protected boolean _unselectable;

    protected boolean _deletable;

    protected boolean _editable;

    protected boolean _derivativeViewable;

    /**
     * Each button stays null unless its flag was true at initSelf time, which is why localRender
     * checks for null before rendering.
     */
    protected OSubmitButton _selectButton;

    protected OSubmitButton _unselectButton;

    protected OSubmitButton _removeButton;

    protected OSubmitButton _editButton;

    protected OSubmitButton _openButton;

    protected OSubmitButton _closeButton;

    /**
     * Formats bytes divided by 1024 with up to two decimals, e.g. 1536 bytes gives "1.5 kB" and
     * 1000 bytes gives "0.98 kB".
     */
    protected DecimalFormat df = new DecimalFormat("0.## kB");

    /**
     * Built only when _editable is true; doOpenFile, processCloseFile and postDecode use it
     * without a null check.
     */
    protected OImageAppletWidget _imageAppletWidget;

    protected DefaultContentFilePathBuilder _dcfpb;

    /**
     * Only stores the flags; no child widgets exist until initSelf runs.
     */
    public ImageEntryWidget(ImageSetPolicy image, ImageManagerPolicy imageManager, boolean isSelected,
            boolean selectable, boolean unselectable, boolean deletable, boolean editable,
            boolean derivativeViewable) {
        _imageManager = imageManager;
        _image = image;
        _isSelected = isSelected;
        _selectable = selectable;
        _unselectable = unselectable;
        _deletable = deletable;
        _editable = editable;
        _derivativeViewable = derivativeViewable;
    }

    public ImageSetPolicy getPolicy() {
        return _image;
    }

    /**
     * Creates a child button for each enabled flag and attaches its listener; when editing is
     * enabled, it also builds the hidden applet widget with URLs rooted at the request's context
     * path.
     */
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        if (_selectable) {
            _selectButton = new OSubmitButton();
            addAndInitChild(oc, _selectButton);

            String label = LocaleUtil.format("cm.field.ImageManager.select", oc.getMessageBundle());
            _selectButton.setLabel(label);

            _selectButton.addSubmitListener(new SelectImageListener());
        }

        if (_unselectable) {
            _unselectButton = new OSubmitButton();
            addAndInitChild(oc, _unselectButton);

            String label = LocaleUtil.format("cm.field.ImageManager.unselect", oc
                    .getMessageBundle());
            _unselectButton.setLabel(label);

            _unselectButton.addSubmitListener(new UnselectImageListener());
        }

        if (_deletable) {
            _removeButton = new OSubmitButton();
            addAndInitChild(oc, _removeButton);
            String label = LocaleUtil.format("cm.field.ImageManager.remove", oc.getMessageBundle());
            _removeButton.setLabel(label);
            _removeButton.addSubmitListener(new RemoveImageListener());
        }

        if (_editable) {
            _openButton = new OSubmitButton();
            addAndInitChild(oc, _openButton);
            String editLabel = LocaleUtil.format("cm.field.ImageManager.edit", oc.getMessageBundle());
            _openButton.setLabel(editLabel);
            _openButton.addSubmitListener(new OpenImageListener());

            _closeButton = new OSubmitButton();
            addAndInitChild(oc, _closeButton);
            String closeLabel = LocaleUtil.format("cm.field.ImageManager.close", oc
                    .getMessageBundle());
            _closeButton.setLabel(closeLabel);
            // Starts hidden, because the applet starts closed; doOpenFile and processCloseFile
            // swap its visibility with the open button.
            _closeButton.setVisible(false);
            _closeButton.addSubmitListener(new CloseImageListener());

            _isAppletOpen = false;

            // With a context path of "/cms", the archive becomes
            // "/cms/imagemanager/imageapplet.jar".
            String webappName = ((HttpServletRequest) oc.getDevice().getRequest()).getContextPath();

            String archiveUrl = webappName + "/imagemanager/imageapplet.jar";
            String loadImageUrl = webappName + "/images/loadingimageapplet.png";
            // Contains '?', '&' and '=', so it is URL-encoded before being passed as an applet
            // parameter.
            String langStringUrl = webappName + getLangPath(oc.getLocale(), false);
            String iconDirUrl = webappName + getIconDirPath();

            _imageAppletWidget = new OImageAppletWidget();
            _imageAppletWidget.setAlign("baseline");
            _imageAppletWidget.setCode("com.dorvavia.cm.app.imagemanager.applet.ImageApplet");
            _imageAppletWidget
                    .setCodeBase("http://java.sun.com/update/1.6.0/jinstall-6-windows-i586.cab#Version=1,5,0,0");

            // Calculate unique applet name
            String appletName = "w" + getWidgetId() + "applet";
            // Any '/' in the widget id becomes 'x', e.g. id "a/b" gives "waxbapplet".
            appletName = appletName.replace('/', 'x');
            _imageAppletWidget.setName(appletName);

            // Empty until doOpenFile fills in the encoded original-image URL.
            _imageAppletWidget.addParameter("origImageUrl", null);
            _imageAppletWidget.setVisible(false);
            _imageAppletWidget.setLoadImage(loadImageUrl);

            // Added as a child before the manager-dependent settings, which can throw CMException.
            addAndInitChild(oc, _imageAppletWidget);

            try {
                String additionalAchiveUrls = _imageManager.getAdditionalAchiveUrls();
                // An empty string means only the base jar is used; otherwise the extra archives
                // are appended after a comma, e.g. "/cms/imagemanager/imageapplet.jar,extra.jar".
                if ("".equals(additionalAchiveUrls)) {
                    _imageAppletWidget.setArchive(archiveUrl);
                } else {
                    _imageAppletWidget.setArchive(archiveUrl + "," + additionalAchiveUrls);
                }
                _imageAppletWidget.addParameter("autoZoom", String.valueOf(_imageManager
                        .getAutoZoom()));
                _imageAppletWidget.addParameter("langStringUrl", URLEncoder.encode(langStringUrl,
                        "UTF-8"));
                _imageAppletWidget.addParameter("iconDirUrl", URLEncoder.encode(iconDirUrl, "UTF-8"));
                _imageAppletWidget.setWidth(_imageManager.getAppletWidth());
                _imageAppletWidget.setHeight(_imageManager.getAppletHeight());
            } catch (CMException e) {
                throw new OrchidException(e);
            } catch (UnsupportedEncodingException e) {
                throw new OrchidException(e);
            }
        }
    }

    /**
     * Selects this image by policy name; any exception is logged and shown as a localized error
     * instead of being thrown, so request handling carries on.
     */
    protected class SelectImageListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            try {
                _imageManager.setSelectedImage(_image.getPolicyName());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error selecting image", e);

                String message = LocaleUtil.format("cm.field.ImageManager.selectError", oc
                        .getMessageBundle());
                MessageUtil.addErrorMessage(oc, message);
            }
        }
    }

    protected class UnselectImageListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            try {
                // Null clears the manager's selection instead of naming an image.
                _imageManager.setSelectedImage(null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error unselecting image", e);

                String message = LocaleUtil.format("cm.field.ImageManager.unselectError", oc
                        .getMessageBundle());
                MessageUtil.addErrorMessage(oc, message);
            }
        }
    }

    protected class RemoveImageListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            try {
                // Deletes by policy name; on failure the entry and the manager keep their current
                // state.
                _imageManager.deleteImage(_image.getPolicyName());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error removing file", e);

                String message = LocaleUtil.format("cm.field.ImageManager.removeError", oc
                        .getMessageBundle());
                MessageUtil.addErrorMessage(oc, message);
            }
        }
    }

    /**
     * The open path goes through processOpenFile, so overriding that method changes what the edit
     * button does.
     */
    protected class OpenImageListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            try {
                processOpenFile(oc, oe);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error opening file", e);

                String message = LocaleUtil.format("cm.field.ImageManager.openError", oc
                        .getMessageBundle());
                MessageUtil.addErrorMessage(oc, message);
            }
        }
    }

    protected class CloseImageListener implements WidgetEventListener {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
            try {
                processCloseFile(oc, oe);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error closing file", e);

                String message = LocaleUtil.format("cm.field.ImageManager.closeError", oc
                        .getMessageBundle());
                MessageUtil.addErrorMessage(oc, message);
            }
        }
    }

    /**
     * Subclass hook between the edit listener and doOpenFile.
     */
    protected void processOpenFile(OrchidContext oc, OrchidEvent oe) throws CMException {
        doOpenFile(oc);
    }

    /**
     * Does nothing when the applet is already open, so a repeated click does not reset the
     * applet's parameters.
     */
    public void doOpenFile(OrchidContext oc) throws CMException {
        if (_isAppletOpen) {
            return;
        }

        try {
            // All failures in this block, including encoding, surface as CMException; the
            // visibility flags are untouched at that point.
            Image origImage = _image.getImage();

            String origImagePath = origImage.getPath();

            String origImageUrl = URLBuilder.getFileUrl(_image.getContentId(), origImagePath, oc);

            _imageAppletWidget.addParameter("origImageUrl", URLEncoder.encode(origImageUrl,
                    "UTF-8"));
        } catch (Exception e) {
            throw new CMException(e);
        }

        String appletStateXml;

        try {
            // The state is read before any visibility change, so a failure here leaves the entry
            // closed.
            appletStateXml = _image.getAppletStateXmlEncoded();
        } catch (Exception e) {
            throw new CMException(e);
        }
        _imageAppletWidget.addParameter("appletState", appletStateXml);
        // Visibility and the open flag change only after both parameters are set.
        _openButton.setVisible(false);
        _closeButton.setVisible(true);
        _imageAppletWidget.setVisible(true);
        _isAppletOpen = true;
    }

    /**
     * Does nothing when already closed; it leaves the applet parameters in place, and the next
     * doOpenFile overwrites them.
     */
    protected void processCloseFile(OrchidContext orchidContext, OrchidEvent oe)
            throws CMException {
        if (!_isAppletOpen) {
            return;
        }
        _openButton.setVisible(true);
        _closeButton.setVisible(false);
        _imageAppletWidget.setVisible(false);
        _isAppletOpen = false;
    }

    @Override
    public void postDecode(OrchidContext oc) throws OrchidException {
        super.postDecode(oc);
        if (!this.isVisible()) {
            // Do nothing
        } else if (!_isAppletOpen) {
            // Do nothing
        } else {
            String imageAppletState = _imageAppletWidget.getFirstReturnValue();

            // A null or empty return value leaves the stored state and the "appletState" parameter
            // as they were.
            if (StringUtil.isEmpty(imageAppletState)) {
                return;
            }

            String appletStateXml;

            try {
                _image.setAppletStateXmlEncoded(imageAppletState);
                appletStateXml = null;
            } catch (CMException e) {
                throw new OrchidException(e);
            }

            try {
                // The state is read back from the policy, so the parameter carries the policy's
                // encoded form rather than the raw return value.
                appletStateXml = _image.getAppletStateXmlEncoded();
            } catch (Exception e) {
                throw new OrchidException(e);
            }

            _imageAppletWidget.addParameter("appletState", appletStateXml);
        }
    }

    /**
     * Null returns null. Only these five characters are replaced, e.g. "a<b&'c" becomes
     * "a&lt;b&amp;&#39;c".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return Path to the applet icons, relative to web application root.
     */
    protected String getIconDirPath() {
        return "/imagemanager/applet_icons/";
    }

    /**
     * @return Path to the applet's localization strings, relative to web application root.
     */
    protected String getLangPath(Locale locale, boolean custom) {
        // The locale is appended by its toString form, e.g. Locale.GERMANY gives
        // "...&locale=de_DE".
        return "/localization?prefix=cm.field.ImageManager.applet&strip&locale=" + locale;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        try {
            // In this branch the select, unselect, remove and open buttons are not rendered.
            if (_isAppletOpen) {
                device.println("<table border='0'><tr><td>");
                if (_closeButton != null) {
                    _closeButton.render(oc);
                }
                device.println("</td></tr></table>");

                device.println("<table border='0'><tr><td>");
                if (_imageAppletWidget != null) {
                    _imageAppletWidget.render(oc);
                }
                device.println("</td></tr></table>");
            } else {
                String selected = "";

                if (_isSelected) {
                    selected = " selectedImageEntry";
                }

                device.print("<div class='imageEntry" + selected + "'>");

                try {
                    // A thumbnail failure is caught below, so the name, dimensions and size still
                    // render without the img tag.
                    Image thumbnail = _image.getThumbnail(100);

                    String thumbnailPath = thumbnail.getPath();
                    int width = thumbnail.getWidth();
                    int height = thumbnail.getHeight();

                    String thumbnailURL = URLBuilder.getFileUrl(_image.getContentId(),
                            thumbnailPath, oc);

                    String size = "";
                    // Width and height attributes are written only when both are non-negative;
                    // otherwise the browser uses the image's natural size.
                    if (width >= 0 && height >= 0) {
                        size = " width='" + width + "' height='" + height + "'";
                    }

                    device.println("<img style='vertical-align: middle;' src='" + thumbnailURL + "'"
                            + size + " />");
                } catch (Exception e) {
                    // No thumbnail, skip image
                    logger.log(Level.WARNING, "Could not render thumbnail.", e);
                }

                device.println("<div class='metadata'>");
                // The name is escaped so characters such as '<' or '&' cannot break the
                // surrounding markup.
                device.println("<h2>" + escapeHtml(_image.getImage().getName()) + "</h2>");
                device.println("<p>");

                int width = _image.getImage().getWidth();
                int height = _image.getImage().getHeight();

                if (width >= 0 && height >= 0) {
                    device.println(width + " x " + height + " px<br/>");
                }
                // The cast makes the division floating point, e.g. 1536 gives 1.5 instead of being
                // cut down to a whole number.
                device.println(df.format((double) _image.getImage().getSize() / 1024));
                device.println("</p>");

                if (_selectButton != null)
                    _selectButton.render(oc);
                if (_unselectButton != null)
                    _unselectButton.render(oc);
                if (_removeButton != null)
                    _removeButton.render(oc);
                if (_openButton != null)
                    _openButton.render(oc);
                device.println("</div>");
                device.print("</div>");
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error rendering", e);
        }
    }
}
