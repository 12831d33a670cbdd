package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSExtendedClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;

/**
 * Contains logic for rendering the initialization javascript and clipboard
 * buttons for JSWidget/JSClipboardClient.
 */
public class JSWidgetBase {
    /** The widget that is a JavaScript rendered widget. */
    OWidget parent;

    // JavaScript widget holding the initialization script of the parent.
    OJavaScript initJSWidget = null;

    /**
     * The parent's runtime type decides which of the init and render steps below do anything.
     */
    public JSWidgetBase(OWidget _parent) {
        parent = _parent;
    }

    /**
     * (Optionally) initializes the JavaScript initialization widget, if the
     * parent is a JSWidget with a JavaScript widget class name.
     */
    public OJavaScript initTryInitJSWidget(OrchidContext oc) throws OrchidException {
        // initJSWidget is only set when the parent is a JSWidget. This is what makes the JSWidget
        // cast in renderTrySetJSWidgetInitScript hold.
        if (parent instanceof JSWidget && ((JSWidget) parent).getJSWidgetClassName() != null) {
            initJSWidget = new OJavaScript();
            // Marked as deferred so the init script is deferred relative to the parent's own
            // markup.
            initJSWidget.setIsDeferred(true);
            parent.addAndInitChild(oc, initJSWidget);
        }
        return initJSWidget;
    }

    /**
     * Tries to initialize a cut button, if the parent is a
     * JSExtendedClipboardClient.
     */
    public JSButton initTryInitJSCutButton(OrchidContext oc) throws OrchidException {

        JSButton cutButton = null;

        // Returns null when the parent is not an extended clipboard client.
        if (parent instanceof JSExtendedClipboardClient) {
            cutButton = JSWidgetUtil.createCutButton(oc, ((JSExtendedClipboardClient) parent).getCutButtonTooltip());
            // Precondition: the parent must also be a JSWidget, or this cast throws
            // ClassCastException. The same applies to the copy and paste buttons.
            cutButton.setFieldWidget((JSWidget) parent);
            parent.addAndInitChild(oc, cutButton);
        }
        return cutButton;
    }

    /**
     * Tries to initialize a copy button, if the parent is a JSClipboardClient.
     */
    public JSButton initTryInitJSCopyButton(OrchidContext oc) throws OrchidException {
        JSButton copyButton = null;

        if (parent instanceof JSClipboardClient) {
            copyButton = JSWidgetUtil.createCopyButton(oc, ((JSClipboardClient) parent).getCopyButtonTooltip());
            copyButton.setFieldWidget((JSWidget) parent);
            parent.addAndInitChild(oc, copyButton);
        }
        return copyButton;
    }

    /**
     * Tries to initialize a paste button, if the parent is a JSClipboardClient.
     */
    public JSButton initTryInitJSPasteButton(OrchidContext oc) throws OrchidException {

        JSButton pasteButton = null;

        if (parent instanceof JSClipboardClient) {
            pasteButton = JSWidgetUtil.createPasteButton(oc, ((JSClipboardClient) parent).getPasteButtonTooltip());
            pasteButton.setFieldWidget((JSWidget) parent);
            parent.addAndInitChild(oc, pasteButton);
        }
        return pasteButton;
    }

    /**
     * Tries to render the cut, copy and paste buttons, if the parent is a
     * {@link JSClipboardClient}. The cut button is only rendered for a
     * {@link JSExtendedClipboardClient}.
     */
    public void initTryRenderJSButtons(OrchidContext oc) throws OrchidException, IOException {
        if (parent instanceof JSClipboardClient) {
            JSClipboardClient clipboardClient = (JSClipboardClient) parent;
            // Only extended clipboard clients can have a cut button. A plain clipboard client
            // skips straight to copy.
            if (parent instanceof JSExtendedClipboardClient && ((JSExtendedClipboardClient) parent).hasJSCut()) {
                JSButton cutButton = ((JSExtendedClipboardClient) parent).getCutButtonWidget();
                if (cutButton != null) {
                    cutButton.render(oc);
                }
            }

            if (clipboardClient.hasJSCopy()) {
                JSButton copyButton = clipboardClient.getCopyButtonWidget();

                if (copyButton != null) {
                    copyButton.render(oc);
                }
            }

            if (clipboardClient.hasJSPaste()) {
                JSButton pasteButton = clipboardClient.getPasteButtonWidget();

                if (pasteButton != null) {
                    pasteButton.render(oc);
                }
            }
        }
    }

    /**
     * Tries to find out if any of the cut, copy or paste buttons will
     * actually be rendered. See also {@link #initTryRenderJSButtons(OrchidContext)}.
     */
    public boolean isGoingToRenderJavascriptButtons() throws OrchidException {
        if (parent instanceof JSClipboardClient) {
            JSClipboardClient clipboardClient = (JSClipboardClient) parent;

            if (parent instanceof JSExtendedClipboardClient && ((JSExtendedClipboardClient) parent).hasJSCut()) {
                JSButton cutButton = ((JSExtendedClipboardClient) parent).getCutButtonWidget();

                if (cutButton != null) {
                    return true;
                }
            }

            if (clipboardClient.hasJSCopy()) {
                JSButton copyButton = clipboardClient.getCopyButtonWidget();

                if (copyButton != null) {
                    return true;
                }
            }

            if (clipboardClient.hasJSPaste()) {
                JSButton pasteButton = clipboardClient.getPasteButtonWidget();

                if (pasteButton != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries to render the initialization widget, if any.
     */
    public void renderTryRenderJSWidget(OrchidContext oc) throws OrchidException, IOException {
        if (initJSWidget != null) {
            initJSWidget.render(oc);
        }
    }

    /**
     * Tries to set the JavaScript widget initialization script.
     */
    public void renderTrySetJSWidgetInitScript() throws OrchidException {
        if (initJSWidget != null) {
            initJSWidget.setScript(((JSWidget) parent).getInitScript());
        }
    }
}
