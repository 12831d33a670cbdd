/*
 * Holds one selected content reference for a form: the selection lives as an encoded clip in a
 * hidden field and is shown by a name widget, with optional copy, paste and clear controls and an
 * optional tree-browsing mode. All init* setters must run before initSelf, which reads them once
 * to build the child widgets and, for tree mode, throws if the root id or hierarchy model is
 * missing. Browse and close submit buttons switch viewTree on and off; while it is on, the tree's
 * selection takes precedence over the hidden clip in postDecode and getSelectedContentId. Closing
 * the tree writes the tree's choice back into the name widget and the hidden clip. getInitParams
 * hands the ids of the hidden field and name widget, plus the paste settings, to the client-side
 * widget script.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentTreeSelectWidget;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A widget for selecting one single content.
 */
@PublicApi
public class OContentSingleSelect extends OWidgetBase implements
        JSClipboardClient, JSWidget {
    private static final String CLASS = OContentSingleSelect.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Defaults to false. While false, postDecode ignores submitted values, localRender omits every
     * button and the tree, the tree accepts no selection, and paste is not offered.
     */
    protected boolean enabled = false;

    /* whether to add a copy button to this select */
    protected boolean showCopyButton = true;

    /* whether to add a paste-button to this select */
    protected boolean showPasteButton = true;

    /*
     * whether the tree browsing interface is toggled on (has to be false at
     * init)
     */
    protected boolean viewTree = false;

    /* whether the tree browsing interface is used at all. */
    protected boolean enableTreeSelect = true;

    /* whether to add a clear button to this select. */
    protected boolean showClearButton = true;

    /*
     * whether it is possible to select articles in the tree browsing
     * interface
     */
    protected boolean allowArticles = true;

    /* whether it is possible to select departments in the tree browsing
     * interface
     */
    protected boolean allowDepartments = true;

    /* whether to send the form after paste is done on this widgets */
    protected boolean sendFormOnPaste = true;

    /* whether to send the form after the widget is cleared */
    private boolean sendFormOnClear = false;

    /* invariable hierarchy model for this select. */
    protected HierarchyModel hierarchyModel;

    /*
     * filtering controls determining whether the clip resource is acceptable
     * for this select
     */
    protected Set<?> acceptResourceTypes;

    /**
     * Used only in getInitParams, where the ids are passed to the client script as a JS array.
     */
    protected ContentId[] requiredInputTemplateIds;

    /**
     * Client-side friendly name; initSelf falls back to the compound id when this is unset.
     */
    protected String name;

    /**
     * Frame width handed to the tree widget in initSelf; changing it after init has no effect.
     */
    protected int treeWidth = 400;

    protected int treeHeight = 150;

    /**
     * Root of the browsable tree; required when enableTreeSelect is true, otherwise initSelf
     * throws.
     */
    protected ContentId rootContentId;

    protected JSButton copyButton;

    protected JSButton pasteButton;

    /**
     * Created only when getJSWidgetClassName is non-null, so a subclass returning null gets no
     * init script child.
     */
    protected OJavaScript initJSWidget;

    /**
     * Encoded clip of the current selection; outside tree mode this field is what postDecode and
     * getSelectedContentId read back.
     */
    protected OHidden hiddenClip;

    /* button to start the tree browsing */
    protected OSubmitButton browseButton;

    /* button to finish the tree browsing */
    protected OSubmitButton closeButton;

    /* button to clear the select */
    protected OButton clearButton;

    /* widget to display and browse the content tree */
    protected OContentTreeSelectWidget treeWidget;

    /* widget rendering the name of the selected object */
    protected OContentNameWidget contentNameWidget;

    public void initRequiredInputTempateIds(ContentId[] ids) {
        this.requiredInputTemplateIds = ids;
    }

    public void initRootContentId(ContentId rootContentId) {
        this.rootContentId = rootContentId;
    }

    public void initTreeHeight(int treeHeight) {
        this.treeHeight = treeHeight;
    }

    public void initTreeWidth(int treeWidth) {
        this.treeWidth = treeWidth;
    }

    public void initJSName(String name) {
        this.name = name;
    }

    public void initAcceptResourceTypes(Set<?> acceptResourceTypes) {
        this.acceptResourceTypes = acceptResourceTypes;
    }

    public void initHierarchyModel(HierarchyModel hm) {
        this.hierarchyModel = hm;
    }

    public void initAllowDepartments(boolean allowDepartments) {
        this.allowDepartments = allowDepartments;
    }

    public void initAllowArticles(boolean allowArticles) {
        this.allowArticles = allowArticles;
    }

    public void initSendFormOnPaste(boolean sendFormOnPaste) {
        this.sendFormOnPaste = sendFormOnPaste;
    }
    
    public void initSendFormOnClear(boolean sendFormOnClear) {
        this.sendFormOnClear = sendFormOnClear;
    }

    public void initShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }

    public void initEnableTreeSelect(boolean enableTreeSelect) {
        this.enableTreeSelect = enableTreeSelect;
    }

    public void initShowPasteButton(boolean showPasteButton) {
        this.showPasteButton = showPasteButton;
    }

    public void initShowCopyButton(boolean showCopyButton) {
        this.showCopyButton = showCopyButton;
    }

    /**
     * Must be set before initSelf, because initSelf reads it to decide whether to install the
     * tree's selectable filter.
     */
    public void initEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * clearButton is null when showClearButton was false at init. Otherwise the button is enabled
     * only while the name widget holds a selection.
     */
    public void preRender(OrchidContext oc) throws OrchidException {
        if (clearButton != null) {
            clearButton.setEnabled(contentNameWidget.getSelectedContentId() != null);
        }
    }

    @Override
    public void initSelf(final OrchidContext oc)
            throws OrchidException {
        // Falls back to the compound id so the JS widget always has a name.
        if (name == null) {
            name = getCompoundId();
        }

        if (getJSWidgetClassName() != null) {
            initJSWidget = new OJavaScript();
            initJSWidget.setIsDeferred(true);
            addAndInitChild(oc, initJSWidget);
        }

        // The copy and paste buttons are built whatever showCopyButton and showPasteButton say;
        // those flags are reported only through hasJSCopy and hasJSPaste.
        copyButton = JSWidgetUtil.createCopyButton(oc, getCopyButtonTooltip());
        copyButton.setFieldWidget(this);
        addAndInitChild(oc, copyButton);

        pasteButton = JSWidgetUtil
                .createPasteButton(oc, getPasteButtonTooltip());
        pasteButton.setFieldWidget(this);
        addAndInitChild(oc, pasteButton);

        contentNameWidget = new OContentNameWidget();
        addAndInitChild(oc, contentNameWidget);

        hiddenClip = new OHidden();
        addAndInitChild(oc, hiddenClip);

        /* if clear button present, create and add it */
        if (showClearButton) {
            initClearButton(oc);
        }

        /* if browse button present, create and add it */
        if (enableTreeSelect) {
            // Both checks run at init, so a missing root or hierarchy model fails here rather than
            // while browsing.
            if (rootContentId == null) {
                throw new OrchidException("Root content id was not set at init.");
            }
            if (hierarchyModel == null) {
                throw new OrchidException("Hierarchy model was not set at init.");
            }
            browseButton = new OSubmitButton();
            browseButton.setLabel(LocaleUtil.format("cm.label.Browse", oc
                    .getMessageBundle()));
            browseButton.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                        throws OrchidException {
                    browseEvent();
                }
            });
            // After the submit, the browser jumps to the anchor printed at the start of
            // localRender, so the page scrolls back to this widget.
            browseButton.setHashOnSubmit(getCompoundId() + "_anchor");
            addAndInitChild(oc, browseButton);

            closeButton = new OSubmitButton();
            closeButton.setLabel(LocaleUtil.format("cm.label.Close", oc
                    .getMessageBundle()));
            closeButton.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                        throws OrchidException {
                    closeEvent(oc);
                }
            });
            addAndInitChild(oc, closeButton);

            treeWidget = new OContentTreeSelectWidget();
            treeWidget.setRootId(rootContentId);

            // Articles are removed from the display entirely, not just made unselectable.
            if (!allowArticles) {
                treeWidget.setDisplayContentFilter(new ContentFilter() {
                    public boolean accept(ContentRead content) {
                        return !(content instanceof Article);
                    }
                });
            }

            // The filter is installed only when a restriction exists at init. With enabled false
            // nothing is selectable. With enabled true and allowDepartments false, departments
            // stay visible but cannot be chosen.
            if (!allowDepartments || !enabled) {
                treeWidget.setSelectableContentFilter(new ContentFilter() {
                    public boolean accept(ContentRead content) {
                        if (!enabled) {
                            return false;
                        } else if (!allowDepartments
                                && content instanceof Department) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
            }

            treeWidget.setFrameHeight(treeHeight);
            treeWidget.setFrameWidth(treeWidth);
            treeWidget.setHierarchyModel(hierarchyModel);

            addAndInitChild(oc, treeWidget);
        }
    } // initSelf()

    private void initClearButton(final OrchidContext oc)
            throws OrchidException {

        clearButton = new OSubmitButton();
        clearButton.setLabel(LocaleUtil.format("cm.label.Clear", oc
                .getMessageBundle()));
        // Starts disabled; preRender and setSelectedContentId enable it once a selection exists.
        clearButton.setEnabled(false);
        addAndInitChild(oc, clearButton);

        // either clear the selection on form submit or directly in the browser
        
        if (sendFormOnClear) {
            ((OSubmitButton)clearButton).addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent e)
                    throws OrchidException {
                    try {
                        // Passing null empties the hidden clip and disables the clear button. A
                        // CMException becomes a localized error message instead of aborting the
                        // request.
                        setSelectedContentId(null, oc);
                    } catch (CMException cme) {
                        MessageUtil.addErrorMessage(
                            oc,
                            LocaleUtil.format("cm.exception.generic", new String[] { cme.getMessage() }, 
                                oc.getLocale(), oc.getMessageBundle()));
                    }
                }
            });
        } else {
            // Clears in the browser with no round trip: the JS widget is given an empty value with
            // the "no selection" label and icon. The button element is then disabled via its id,
            // which is the compound id plus "_button".
            clearButton.setOnClick(JSWidgetUtil.genFindWidgetScript(this)
                    + ".setValue(\"\", \""
                    + LocaleUtil.format("cm.field.ContentSelect.NoSelection",
                            oc.getMessageBundle()) + "\", \""
                    + oc.getPathHandler().getImageDirPath()
                    + "/icons/no_selection.png" + "\"); "
                    + "document.getElementById(\"" + clearButton.getCompoundId()
                    + "_button\").disabled=\"true\";");
        }
    }

    /**
     * A disabled widget keeps its previous selection whatever was posted. A CMException from the
     * name widget is rethrown wrapped in an OrchidException.
     */
    public void postDecode(OrchidContext oc) throws OrchidException {
        if (enabled) {
            try {
                ContentId ref;
                if (enableTreeSelect && viewTree) {
                    ref = treeWidget.getSelectedContentId();
                } else {
                    // A missing contentId entry or an unparsable id in the clip yields null, which
                    // the name widget receives as no selection.
                    ref = getContentIdFromClip(hiddenClip.getValue());
                }

                logger.fine("new content selection: " + ref);
                contentNameWidget.setSelectedContentId(ref, oc);
            } catch (CMException e) {
                throw new OrchidException(e);
            }
        }
    }

    /**
     * Keeps the name widget, the hidden clip and the clear button in step; null clears all three.
     * Call only after initSelf, because the child widgets are created there.
     */
    public void setSelectedContentId(ContentId selected,
            OrchidContext oc) throws CMException {
        contentNameWidget.setSelectedContentId(selected, oc);
        hiddenClip.setValue(getEncodedClip(oc, selected));
        if (showClearButton) {
            clearButton.setEnabled(selected != null);
        }
    }

    /**
     * Uses the same source choice as postDecode but does not update the name widget.
     */
    public ContentId getSelectedContentId() {
        if (enableTreeSelect && viewTree) {
            return treeWidget.getSelectedContentId();
        } else {
            return getContentIdFromClip(hiddenClip.getValue());
        }
    }
    
    public void localRender(final OrchidContext oc) throws java.io.IOException,
            OrchidException {
        Device device = oc.getDevice();

        // Target of the browse button's hash, so the page returns here after browsing starts.
        device.println("<a name='" + getCompoundId() + "_anchor'></a>");
        hiddenClip.render(oc);

        renderContent(oc);

        // When disabled, only the hidden field and the content name are rendered.
        if (enabled) {
            device.println("<br/>");
            if (enableTreeSelect) {
                browseButton.render(oc);
            }

            if (showClearButton) {
                clearButton.render(oc);
            }

            // The tree and its close button appear only while browsing is toggled on.
            if (enableTreeSelect && viewTree) {
                device.println("<br/>");
                device.println("<br/>");
                treeWidget.render(oc);
                device.println("<br/>");
                closeButton.render(oc);
            }
        }
    }

    /**
     * Overridable hook; subclasses can replace how the selected content is displayed.
     */
    protected void renderContent(OrchidContext oc) throws IOException,
            OrchidException {
        contentNameWidget.render(oc);
    }

    /**
     * Loads the policy for the id from the application's CM server, takes its resource data map
     * and encodes it as a clip. A null id gives an empty string, the same value the client-side
     * clear writes.
     */
    private String getEncodedClip(OrchidContext oc, ContentId id)
            throws CMException {
        if (id != null) {
            Policy selectedPolicy = PolicyCMServerVersionUtil.getPolicy(
                DorvaviaApplication.getApplication(oc).getCMServer(),
                                                                        id);
            Map clip = UIUtil.getResourceData(
                                                              oc, selectedPolicy);
            // Ensures every clip carries a resourceType entry, defaulting it to "contentId".
            if (!clip.containsKey("resourceType")) {
                clip.put("resourceType", "contentId");
            }
            return JSClipEncoder.getDefaultEncoder().encodeClip(clip);
        } else {
            return "";
        }
    }

    /**
     * Only the "contentId" entry of the decoded clip is used. A missing entry or one that
     * ContentIdFactory rejects with IllegalArgumentException returns null instead of throwing, so
     * bad pasted data reads as no selection.
     */
    private ContentId getContentIdFromClip(String encodedClip) {
        Map<?, ?> clip = JSClipEncoder.getDefaultEncoder().decodeClip(
                encodedClip);
        String idString = (String) clip.get("contentId");
        if (idString != null) {
            try {
                return ContentIdFactory.createContentId(idString);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Enters tree mode and disables browse and clear while the tree is open. The tree is
     * preselected from the hidden clip so it opens on the current value; if the clip holds no id,
     * all entries are unselected.
     */
    private void browseEvent() {
        if (enableTreeSelect) {
            viewTree = true;
            browseButton.setEnabled(!viewTree);
            if (showClearButton) {
                clearButton.setEnabled(!viewTree);
            }
            ContentTreeModel treeModel = treeWidget.getTreeModel();

            ContentId ref = getContentIdFromClip(hiddenClip.getValue());
            if (ref != null) {
                treeModel.setSelectedContentId(ref);
            } else {
                treeModel.unselectAll();
            }
        }
    }

    /**
     * Leaves tree mode and copies the tree's choice into the name widget and the hidden clip. The
     * clear button is re-enabled only if something was chosen; otherwise it stays disabled from
     * browseEvent.
     */
    private void closeEvent(OrchidContext oc) throws OrchidException {

        try {
            if (enableTreeSelect) {
                viewTree = false;
                browseButton.setEnabled(!viewTree);

                ContentId id = treeWidget.getSelectedContentId();
                if (showClearButton && (id != null)) {
                    clearButton.setEnabled(!viewTree);
                }

                contentNameWidget.setSelectedContentId(id, oc);
                hiddenClip.setValue(getEncodedClip(oc, id));
            }
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    public OJavaScript getInitJSWidget() {
        return initJSWidget;
    }

    public String getJSWidgetClassName() throws OrchidException {
        return "JSContentSelectWidget";
    }

    public String getFriendlyName() throws OrchidException {
        return name;
    }

    public String[] getJSScriptDependencies() {
        return null; // currently no JS dependencies;
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    /**
     * Builds positional parameters for the client script: hidden clip id, name widget id, icon id,
     * the sendFormOnPaste flag, the accepted resource types and the required template ids. For
     * example, types {"a", "b"} become ["a", "b"] with each element quoted by toJSString, and a
     * null set gives []. Any element that is not a String throws ClassCastException.
     */
    public String[] getInitParams() throws OrchidException {
        /* Array of the resource types this select element can accept */
        StringBuffer resourceTypes = new StringBuffer("[");

        if (acceptResourceTypes != null) {
            for (Iterator<?> iter = acceptResourceTypes.iterator(); iter.hasNext();) {
                String resourceType = (String)iter.next();
                resourceTypes.append(JSWidgetUtil.toJSString(resourceType));
    
                if (iter.hasNext()) {
                    resourceTypes.append(", ");
                }
            }
        }
        resourceTypes.append("]");

        return new String[] { JSWidgetUtil.toJSString(hiddenClip
                .getCompoundId()), JSWidgetUtil.toJSString(contentNameWidget
                .getCompoundId()), JSWidgetUtil
                .toJSString(contentNameWidget.getIconCompoundId()),
                String.valueOf(sendFormOnPaste), resourceTypes.toString(),
                JSWidgetUtil.toJSArray(requiredInputTemplateIds) };
    }

    public boolean hasJSCopy() throws OrchidException {
        return showCopyButton;
    }

    public String getCopyButtonTooltip() {
        return "cm.label.CopyContentReference";
    }

    public boolean hasJSPaste() throws OrchidException {
        // Paste is offered only when shown, enabled and not browsing, so a paste cannot bypass the
        // open tree.
        return showPasteButton && enabled && !viewTree ? true : false;
    }

    public String getPasteButtonTooltip() {
        return "cm.label.PasteContentReference";
    }

    public JSButton getCopyButtonWidget() {
        return copyButton;
    }

    public JSButton getPasteButtonWidget() {
        return pasteButton;
    }
}
