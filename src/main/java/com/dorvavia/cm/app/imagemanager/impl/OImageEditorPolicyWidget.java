/*
 * Edits a reference to an image content together with one crop rectangle for each supported
 * derivative type, all kept in an ImageEditorPolicy. A content single select picks the image. For
 * each type, four hidden inputs carry the crop x, y, width and height, and one more hidden input
 * carries the chosen derivative type. initSelf creates the children and empty maps,
 * initValueFromPolicy fills them from the policy, updateSelf and storeSelf write submitted values
 * back, and localRender emits the image, radio buttons and hidden spans inside the div whose id is
 * passed to the page's initEditorArea call. Clipboard and JS widget calls are handed to the
 * content select.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.imagemanager.Image;
import com.dorvavia.cm.app.imagemanager.ImageEditorPolicy;
import com.dorvavia.cm.app.imagemanager.ImageSet;
import com.dorvavia.cm.app.orchid.widget.OContentSingleSelect;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.URLBuilder;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasCssDependencies;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OImageEditorPolicyWidget extends OFieldPolicyWidget implements JSClipboardClient,
        JSWidget, Editor, Viewer, HasCssDependencies {
    private static final Logger LOG = LogUtil.getLog();
    private final static int DEFAULT_WIDTH = 600;
    private final static String PARAMETER_WIDTH = "width";
    /**
     * Returned by getCssDependencies, alongside the scripts listed in getJSScriptDependencies.
     */
    private final static String CSS_URL = "script/imageareaselect/css/imgareaselect-default.css";

    private OContentSingleSelect contentSelect = new OContentSingleSelect();
    /**
     * The image id the widget treats as chosen; each store compares it with the select's value to
     * tell whether the user picked another image.
     */
    private ContentId selectedContentId;
    /**
     * These four maps are keyed by derivative type. A type has inputs only if the policy listed it
     * when initValueFromPolicy ran, and a lookup for any other type yields null, which getInt,
     * setInt and renderHiddenSpan treat as absent.
     */
    private Map<String, OHidden> xInputs;
    private Map<String, OHidden> yInputs;
    private Map<String, OHidden> widthInputs;
    private Map<String, OHidden> heightInputs;
    private OHidden selectedDerivativeType;
    /**
     * Maps a derivative type value to the label read from the numbered policy parameters;
     * rendering uses that label as a message key.
     */
    private Map<String, String> derivativeTypeLabels;
    /**
     * Pixel width of the rendered image, replaced by the policy's width parameter when one is set.
     */
    private int imageEditorWidth = DEFAULT_WIDTH;

    public OImageEditorPolicyWidget() {
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The select accepts articles but not departments and is enabled only in edit mode.
        boolean isEditMode = PolicyWidgetUtil.isEditMode(this);
        contentSelect.initAllowArticles(true);
        contentSelect.initAllowDepartments(false);
        contentSelect.initEnabled(isEditMode);
        contentSelect.initEnableTreeSelect(false);
        contentSelect.initJSName(getName());
        contentSelect.initSendFormOnClear(true);
        contentSelect.initShowClearButton(true);
        contentSelect.initShowCopyButton(true);
        contentSelect.initShowPasteButton(true);
        contentSelect.initAcceptResourceTypes(getAcceptedResourceTypesFromPolicyParameter());
        addAndInitChild(oc, contentSelect);

        // The maps are created here and filled in initValueFromPolicy, so that method must run
        // after initSelf.
        xInputs = new HashMap<String, OHidden>();
        yInputs = new HashMap<String, OHidden>();
        widthInputs = new HashMap<String, OHidden>();
        heightInputs = new HashMap<String, OHidden>();
        selectedDerivativeType = new OHidden();
        derivativeTypeLabels = new HashMap<String, String>();
        addAndInitChild(oc, selectedDerivativeType);
    }

    /**
     * Splits the comma-separated acceptResourceTypes parameter into a set, so duplicates collapse;
     * for example, "image,photo,image" gives two types.
     */
    private Set<String> getAcceptedResourceTypesFromPolicyParameter() {
        Set<String> set = new HashSet<String>();
        String types = StringUtil.notNull(PolicyUtil.getParameter("acceptResourceTypes",
                getPolicy()));
        for (String type : StringUtil.split(types, ",")) {
            set.add(type);
        }
        return set;
    }

    /**
     * With no policy nothing is filled. A CMException is logged and leaves whatever was set before
     * it, so some types may lack inputs or labels.
     */
    @Override
    public void initValueFromPolicy(OrchidContext oc) throws CMException, OrchidException {
        ImageEditorPolicy policy = (ImageEditorPolicy) getPolicy();
        if (policy != null) {
            try {
                // Falls back to 600 pixels when the width parameter is not given.
                imageEditorWidth = PolicyUtil.getParameterAsInt(PARAMETER_WIDTH, DEFAULT_WIDTH, policy);

                selectedDerivativeType.setValue(policy.getSelectedDerivativeType());
                selectedContentId = policy.getReferredImageId();
                contentSelect.setSelectedContentId(selectedContentId, oc);
                // Four hidden inputs are added for every supported type even when no area is
                // stored; a stored rectangle only fills their values.
                for (String type : policy.getSupportedDerivativeTypes()) {
                    xInputs.put(type, addAndInitHidden(oc));
                    yInputs.put(type, addAndInitHidden(oc));
                    widthInputs.put(type, addAndInitHidden(oc));
                    heightInputs.put(type, addAndInitHidden(oc));
                    Rectangle editorArea = policy.getEditorArea(type);
                    if (editorArea != null) {
                        xInputs.get(type).setValue(String.valueOf(editorArea.x));
                        yInputs.get(type).setValue(String.valueOf(editorArea.y));
                        widthInputs.get(type).setValue(String.valueOf(editorArea.width));
                        heightInputs.get(type).setValue(String.valueOf(editorArea.height));
                    }
                }
                // Reads label and value pairs with indexes 0, 1, 2 and so on, and stops at the
                // first missing or empty value. Values at 0 and 2 with nothing at 1 yield only
                // index 0. A missing label falls back to the value, and a repeated value keeps its
                // last label.
                int i = 0;
                while (true) {
                    String derivativeTypeLabel = PolicyUtil.getParameter("supportedDerivativeType_label_" + i, policy);
                    String derivativeTypeValue = PolicyUtil.getParameter("supportedDerivativeType_value_" + i, policy);

                    if (StringUtil.isEmpty(derivativeTypeValue)) {
                        break;
                    }
                    
                    if (StringUtil.isEmpty(derivativeTypeLabel)) {
                        derivativeTypeLabel = derivativeTypeValue; 
                    }
                    
                    derivativeTypeLabels.put(derivativeTypeValue, derivativeTypeLabel);
                    i++;
                }
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Could not init value from policy.", e);
            }
        }
    }

    private OHidden addAndInitHidden(OrchidContext oc) throws OrchidException {
        OHidden xInput = new OHidden();
        addAndInitChild(oc, xInput);
        return xInput;
    }

    /**
     * Submitted values reach the policy only in edit mode. The select is then reset to
     * selectedContentId, which the store may have set back to the referenced image.
     */
    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        super.updateSelf(oc);
        if (PolicyWidgetUtil.isEditMode(this)) {
            try {
                storeSelectedImageAndEditorAreaToPolicy();
                contentSelect.setSelectedContentId(selectedContentId, oc);
            } catch (CMException e) {
                LOG.log(Level.WARNING, "Exception while updating widget.", e);
            }
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        ImageEditorPolicy policy = (ImageEditorPolicy) getPolicy();
        boolean isEditMode = PolicyWidgetUtil.isEditMode(this);
        // The select is always rendered; the editor below appears only when the policy's image set
        // has an image.
        contentSelect.render(oc);
        try {
            ImageSet imageSet = policy.getImageSet();
            if (imageSet != null && imageSet.getImage() != null) {
                Image image = imageSet.getImage();
                // For an unsupported image type the script is told that editing is off, a note is
                // shown, and no crop controls or coordinate inputs are rendered. Outside edit mode
                // editing is off too.
                boolean isSupportedImage = policy.isSupportedImageType(image.getPath());
                String fileUrl = URLBuilder.getFileUrl(policy.getReferredImageId(), image.getPath(), oc);
                String imageEditorId = getCompoundId() + "_image_editor";

                // Runs on document ready and passes the editor div selector and whether area
                // editing is enabled.
                device.print("<script type=\"text/javascript\">"
                        + " jQuery(document).ready(function () { Dorvavia.imageeditor.initEditorArea('#"
                        + imageEditorId + "', " + (isEditMode && isSupportedImage) + ");  });"
                        + "</script>");

                if (!isSupportedImage) {
                    String unsupportedNote = LocaleUtil.format("cm.widget.ImageEditor.UnSupportedNote",
                            oc.getMessageBundle());
                    device.print("<div class=\"inlinehelp\">" + unsupportedNote + "</div>");
                }

                device.print("<div id=\"" + imageEditorId
                        + "\" class=\"imageeditor\">");
                device.print("<img style=\"width: " + imageEditorWidth
                        + "px;\" src=\"" + fileUrl + "\"/>");

                if (isSupportedImage) {
                    renderCropEditing(oc, device, policy, isEditMode);
                }
                device.print("<span class='selectedDerivativeType hidden'>");
                selectedDerivativeType.render(oc);
                device.print("</span>");
                device.print("</div>");
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Exception while rendering widget.", e);
        }
    }

    /**
     * Prints a heading and one radio button per supported type. A button is checked when its type
     * equals the policy's selected type and disabled outside edit mode; its label is the localized
     * message for the configured label, or the raw type when none is configured.
     */
    private void renderCropEditing(OrchidContext oc, Device device,
            ImageEditorPolicy policy,
            boolean isEditMode) throws IOException, CMException, OrchidException {
        Iterator<String> derivativeTypesIterator = policy.getSupportedDerivativeTypes().iterator();
        if (derivativeTypesIterator.hasNext()) {
            device.print("<div><br/>");
            device.print("<h2>" + LocaleUtil.format("cm.widget.ImageEditor.ImagePosition", oc.getMessageBundle()) + "</h2>");

            String selectedType = policy.getSelectedDerivativeType();

            while (derivativeTypesIterator.hasNext()) {
                String type = derivativeTypesIterator.next();
                String labelKey = derivativeTypeLabels.get(type);
                String label = labelKey != null ? LocaleUtil.format(labelKey, oc.getMessageBundle()) : type;
                String checked = type.equals(selectedType) ? "checked='true'" : "";
                String enabled = isEditMode ? "" : "disabled='true'";
                device.print("<div class='horizontal'>");
                device.print("<label>" + label + "</label>");
                device.print("<input type='radio' class='centered noMargin' value='" + type + "' " + enabled + " name='selectedDerivativeType' " + checked + ">");
                device.print("</div>");
            }
        }
        device.print("</div>");

        // Each hidden input is wrapped in a span whose classes name the coordinate and the type,
        // so, for example, the crop width for a type sits in a span classed widthInput and that
        // type.
        for (String type : policy.getSupportedDerivativeTypes()) {
            renderHiddenSpan(oc, device, type, xInputs.get(type), "xInput");
            renderHiddenSpan(oc, device, type, yInputs.get(type), "yInput");
            renderHiddenSpan(oc, device, type, widthInputs.get(type), "widthInput");
            renderHiddenSpan(oc, device, type, heightInputs.get(type), "heightInput");
        }
    }

    /**
     * Types without an input, because they were not supported at init, produce no span.
     */
    private void renderHiddenSpan(OrchidContext oc, Device device, String type, OHidden input, String inputClass) throws IOException, OrchidException {
        if (input != null) {
            device.print("<span class='" + inputClass + " " + type + " hidden'>");
            input.render(oc);
            device.print("</span>");
        }
    }

    /**
     * Same store as the one updateSelf runs, but without the edit mode check.
     */
    @Override
    public void storeSelf() throws CMException {
        storeSelectedImageAndEditorAreaToPolicy();
    }

    private void storeSelectedImageAndEditorAreaToPolicy() throws CMException {
        ImageEditorPolicy policy = (ImageEditorPolicy) getPolicy();
        ContentId referredImageId = policy.getReferredImageId();
        ContentId selectedImageContentId = contentSelect.getSelectedContentId();

        // A new image counts as chosen when exactly one of the previous and current selections is
        // null, or when both are set and differ ignoring version. Only then is the referenced
        // image changed. Otherwise the tracked id is reset to the reference, so picking version 2
        // of the same content keeps the reference as it is.
        if ((selectedContentId == null && selectedImageContentId != null)
                || (selectedContentId != null && selectedImageContentId == null)
                || (selectedContentId != null && !selectedContentId.equalsIgnoreVersion(selectedImageContentId))) {
            selectedContentId = selectedImageContentId;
            policy.setReferredImageId(selectedImageContentId);
        } else {
            selectedContentId = referredImageId;
        }
        for (String type : policy.getSupportedDerivativeTypes()) {
            // A missing or unparsable value gives -1, which then fails the positive width and
            // height test.
            int xCoord = getInt(xInputs.get(type), -1);
            int yCoord = getInt(yInputs.get(type), -1);
            int width = getInt(widthInputs.get(type), -1);
            int height = getInt(heightInputs.get(type), -1);

            // An area is kept only with positive width and height, and only while the selection
            // points to the same content as the reference read before this call, whatever the
            // version. A newly chosen image therefore drops
            // every stored area. x and y are not checked.
            if (width > 0 && height > 0
                    && selectedImageContentId != null
                    && selectedImageContentId.equalsIgnoreVersion(referredImageId)) {
                policy.setEditorArea(type, new Rectangle(xCoord, yCoord, width, height));
            } else {
                // The area is reset, and the hidden inputs are refilled from whatever area the
                // policy reports afterwards, or emptied when it reports none.
                policy.setEditorArea(type, null);
                setValuesFromOriginalCrop(policy, type);
            }
        }

        // An empty or missing submission leaves the policy's selected derivative type as it was.
        String value = selectedDerivativeType.getValue();
        if (value != null && value.length() > 0) {
            policy.setSelectedDerivativeType(value);
        }
    }

    private void setValuesFromOriginalCrop(ImageEditorPolicy policy, String type) {
        Rectangle editorArea = policy.getEditorArea(type);
        if (editorArea != null) {
            setInt(xInputs.get(type), String.valueOf(editorArea.x));
            setInt(yInputs.get(type), String.valueOf(editorArea.y));
            setInt(widthInputs.get(type), String.valueOf(editorArea.width));
            setInt(heightInputs.get(type), String.valueOf(editorArea.height));
        } else {
            setInt(xInputs.get(type), null);
            setInt(yInputs.get(type), null);
            setInt(widthInputs.get(type), null);
            setInt(heightInputs.get(type), null);
        }
    }

    private void setInt(OHidden field, String value) {
        if (field != null) {
            field.setValue(value);
        }
    }

    /**
     * Parses the value as a double and rounds it, so "12.6" gives 13 and "12.4" gives 12. A null
     * field, a null value or a number that does not parse returns the default.
     */
    private int getInt(OHidden field, int defaultValue) {
        if (field == null) {
            return defaultValue;
        }
        String value = field.getValue();
        if (value == null) {
            return defaultValue;
        }
        try {
            double selectedValue = Double.parseDouble(value);
            return (int) Math.round(selectedValue);
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }
    }

    /**
     * Every JS widget and clipboard hook from here on is answered by the content select, so on the
     * client this widget acts as that select.
     */
    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return contentSelect.getJSWidgetClassName();
    }

    @Override
    public String getFriendlyName() throws OrchidException {
        return getName();
    }

    @Override
    public String[] getCssDependencies() {
        return new String[] { CSS_URL };
    }

    /**
     * The imageeditor script and the imgareaselect plugin, with CSS_URL supplying the plugin's
     * styles.
     */
    @Override
    public String[] getJSScriptDependencies() {
        return new String[] { "script/imageeditor.js", "script/imageareaselect/jquery.imgareaselect.pack.js" };
    }

    @Override
    public String getInitScript() throws OrchidException {
        return contentSelect.getInitScript();
    }

    @Override
    public String[] getInitParams() throws OrchidException {
        return contentSelect.getInitParams();
    }

    @Override
    public boolean hasJSCopy() throws OrchidException {
        return contentSelect.hasJSCopy();
    }

    @Override
    public String getCopyButtonTooltip() {
        return contentSelect.getCopyButtonTooltip();
    }

    @Override
    public boolean hasJSPaste() throws OrchidException {
        return contentSelect.hasJSPaste();
    }

    @Override
    public String getPasteButtonTooltip() {
        return contentSelect.getPasteButtonTooltip();
    }

    @Override
    public JSButton getCopyButtonWidget() {
        return contentSelect.getCopyButtonWidget();
    }

    @Override
    public JSButton getPasteButtonWidget() {
        return contentSelect.getPasteButtonWidget();
    }
}
