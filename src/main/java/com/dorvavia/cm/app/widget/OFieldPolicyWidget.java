/*
 * Base for policy field widgets that wraps a field's content in an HTML fieldset, with a header
 * for the label, required marker, help and clipboard buttons. init reads the layout flags and help
 * text from the policy and creates a help popup child when the help is not inline. It then sets up
 * the JavaScript widget and its copy, paste and cut buttons through a JSWidgetBase, and only then
 * calls the parent init. render prints the fieldset and header, then renders the content through a
 * JSP when getJspRendererPath gives one, or through localRender otherwise. It appends the script
 * init last, and depends on init having set jsInitializer.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.orchid.widget.impl.OHelpPopupWidget;
import com.dorvavia.cm.app.widget.impl.JSWidgetBase;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.render.JspRenderer;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.TopLevelWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;

@PublicApi
abstract public class OFieldPolicyWidget extends OAbstractPolicyWidget {
    private static final long serialVersionUID = 3838068493665615411L;
    /**
     * Set only when the policy has help text and inlineHelp is false. localRender skips it, so it
     * appears only inside the header.
     */
    private OHelpPopupWidget helpWidget;
    protected JSButton copyButton;
    protected JSButton pasteButton;
    protected JSButton cutButton;
    protected OJavaScript _initJSWidget;
    /**
     * Created in init and used by every render call to emit the script init and the clipboard
     * buttons.
     */
    private JSWidgetBase jsInitializer;

    /**
     * The JSP renderer that is used to render this widget. Is null if
     * {@link #localRender(OrchidContext)} is used for rendering.
     */
    private JspRenderer renderer;

    /**
     * These defaults stay in force when there is no policy; otherwise init replaces them from
     * policy parameters.
     */
    protected boolean showFieldset = true;
    protected boolean showLabel = true;
    protected boolean showClipboardButtons = true;
    protected String fieldsetClass = "field";
    protected String legendClass = "field";
    private boolean inlineHelp = false;
    private String helpText = null;

    /**
     * Extra class printed first in the fieldset's class attribute; the empty default adds nothing
     * there.
     */
    String cssClassName = "";

    public OFieldPolicyWidget() {
    }

    protected OFieldPolicyWidget(String cssClassName) {
        this.cssClassName = cssClassName;
    }

    /**
     * Being final, this method cannot be overridden. The parent init runs only after the help
     * child and the JavaScript buttons exist.
     */
    public final void init(OrchidContext oc) throws OrchidException {
        logger.entering(CLASS, "init");
        try {
            Policy policy = getPolicy();

            if (policy != null) {
                fieldsetClass = PolicyUtil.getParameter("fieldsetClass", fieldsetClass, policy);

                legendClass = PolicyUtil.getParameter("legendClass", legendClass, policy);

                // The class names fall back to their current field values, but these booleans fall
                // back to fixed defaults. A value set on them before init is therefore replaced
                // whenever a policy is present.
                showFieldset = PolicyUtil.getParameterAsBoolean("showFieldset", true, policy);
                showLabel = PolicyUtil.getParameterAsBoolean("showLabel", true, policy);
                showClipboardButtons = PolicyUtil.getParameterAsBoolean("showClipboardButtons", true, policy);
                inlineHelp = PolicyUtil.getParameterAsBoolean("inlineHelp", false, policy);

                // Setup helpWidget
                helpText = PolicyUtil.getHelp(policy);

                // With inline help, render prints the text itself, so no popup is built.
                if (helpText != null && (!inlineHelp)) {
                    helpWidget = new OHelpPopupWidget();
                    addAndInitChild(oc, helpWidget);
                    // The popup size defaults to 580 by 230 when the policy gives no
                    // helpPopupWidth or helpPopupHeight.
                    helpWidget.setWidth(PolicyUtil.getParameterAsInt("helpPopupWidth", 580, policy));
                    helpWidget.setHeight(PolicyUtil.getParameterAsInt("helpPopupHeight", 230, policy));
                    helpWidget.setHelpText(LocaleUtil.format(helpText, oc.getMessageBundle()));

                    /*
                     * set the tooltips from the label. If the label cannot be
                     * obtained, the tooltips are just not set.
                     */
                    try {
                        helpWidget.setHelpHeading(getLocalizedLabel());
                        helpWidget.setHelpTitle(getLocalizedLabel());
                    } catch (Exception ex) {
                        // must not prevent rendering the widget as is.
                    }
                }
            }

            // sets up the js widget and, if there is one, its clipboard buttons.
            jsInitializer = new JSWidgetBase(this);

            // This returns null when the widget is not a JavaScript widget. In that case the three
            // button fields stay null, because the buttons are created only for a script widget.
            _initJSWidget = jsInitializer.initTryInitJSWidget(oc);

            if (_initJSWidget != null) {
                copyButton = jsInitializer.initTryInitJSCopyButton(oc);
                pasteButton = jsInitializer.initTryInitJSPasteButton(oc);
                cutButton = jsInitializer.initTryInitJSCutButton(oc);
            }

            super.init(oc);
        } finally {
            logger.exiting(CLASS, "init");
        }
    }

    public JSButton getCopyButtonWidget() {
        return copyButton;
    }

    public JSButton getPasteButtonWidget() {
        return pasteButton;
    }

    public JSButton getCutButtonWidget() {
        return cutButton;
    }

    /**
     * Returning null makes render fall back to localRender; a subclass that returns a JSP path has
     * its content rendered through a JspRenderer instead.
     */
    public String getJspRendererPath() {
        return null;
    }

    /**
     * Invisible widgets print nothing, yet finishRender still runs in the finally block.
     * ErrorMessageException and CMException go to handleError instead of propagating.
     */
    public final void render(OrchidContext oc) throws java.io.IOException, OrchidException {
        logger.entering(CLASS, "render");

        // Do some error checking.
        if (getTree() == null) {
            throw new OrchidException("Orchid tree missing. Was widget initialised? " + this);
        }

        try {
            if (!isVisible()) {
                return;
            }

            // Render a call to init the js widget - if this is js widget.
            // if this is not, this method does nothing.
            jsInitializer.renderTrySetJSWidgetInitScript();

            preRender(oc);
            renderAjaxPlaceholderStart(oc);

            Policy policy;

            // Top-level widgets skip rendering resource dependencies at this point.
            if (!(this instanceof TopLevelWidget)) {
                WidgetUtil.renderResourceDependencies(oc, this);
            }

            policy = getPolicy();

            Device device = oc.getDevice();

            if (policy != null && policy.getContentId() != null) {
            }

            if (showFieldset) {
                // fieldset starts here
                device.print("<fieldset class='");

                // The class attribute is built in this order: cssClassName, then "errorField" if
                // the widget has an error, then fieldsetClass, then the last segment of the policy
                // name. "errorField" is printed only when fieldsetClass is not null.
                device.print(StringUtil.isEmpty(cssClassName) ? "" : cssClassName + " ");

                if (fieldsetClass != null) {
                    if (hasError()) {
                        device.print("errorField ");
                    }

                    device.print(fieldsetClass);
                }

                if (getPolicy() != null) {
                    String policyName = getPolicy().getPolicyName();

                    if (!StringUtil.isEmpty(policyName)) {
                        // For a policy name "a/b/body", the substring starts just past the last
                        // slash, giving "body". A name without a slash gives -1 + 1 = 0, so the
                        // whole name is kept.
                        String shortPolicyName = policyName.substring(policyName.lastIndexOf('/') + 1);

                        device.print(" " + shortPolicyName);
                    }
                }

                device.print("'");
                device.println(" id='" + getCompoundId() + "'>");

                if (hasError()) {
                    // The error box is printed inside the fieldset branch, so nothing is shown for
                    // an error when showFieldset is false.
                    String imageDir = oc.getPathHandler().getImageDirPath();

                    device.print("<div class='error'><img src='" + imageDir + "/icons/error.png' alt='");
                    device.printLocalized("cm.label.SystemMessage");
                    device.println("' class='messageIcon'/>" + getErrorMessage() + "</div>");
                }

                // This outer test is looser than the flags computed below. For example, showLabel
                // with an empty label, and no help, required flag or buttons to render, enters the
                // block but prints no h2.
                if (showLabel || helpText != null || (policy != null && PolicyUtil.isRequired(policy)) ||
                        (showClipboardButtons && this instanceof JSClipboardClient))
                {
                    // header starts here
                    String localizedLabel = getLocalizedLabel();

                    boolean shouldShowLabel = showLabel && !StringUtil.isEmpty(localizedLabel);
                    boolean shouldBeRequired = (policy != null) && PolicyUtil.isRequired(policy);
                    boolean shouldShowHelp = helpWidget != null && !inlineHelp;
                    boolean shouldRenderClipboardButtons = showClipboardButtons &&
                            jsInitializer.isGoingToRenderJavascriptButtons();

                    boolean shouldRenderHeaderMarkup = shouldBeRequired || shouldShowHelp || shouldShowLabel ||
                            shouldRenderClipboardButtons;

                    if (shouldRenderHeaderMarkup) {
                        // A clipboard client whose label is null or empty gets an h2 with class
                        // toolbar; every other case gets a plain h2.
                        if (showClipboardButtons && (this instanceof JSClipboardClient) && (localizedLabel == null || localizedLabel.length() == 0)) {
                            device.print("<h2 class='toolbar'>");
                        } else {
                            device.print("<h2>");
                        }
                    }

                    if (shouldShowLabel) {
                        String label = localizedLabel;

                        device.print(label);

                        // The required star is printed only next to a shown label, so a required
                        // field with no label shows no star.
                        if (shouldBeRequired) {
                            device.print("<span title='");
                            device.printLocalized("cm.label.Required");
                            device.print("'>&nbsp;*</span>");
                        }
                    }

                    // Render any help
                    if (shouldShowHelp) {
                        device.print("<span class='help'>");
                        helpWidget.render(oc);
                        device.println("</span>");
                    }

                    // Render any buttons
                    if (shouldRenderClipboardButtons) {
                        jsInitializer.initTryRenderJSButtons(oc);
                    }

                    if (shouldRenderHeaderMarkup) {
                        device.println("</h2>");
                    }

                    // Inline help goes after the closing h2, printed as localized text in its own
                    // div, whether or not a header was printed.
                    if (inlineHelp && helpText != null) {
                        device.print("<div class='inlinehelp'>");
                        device.printLocalized(helpText);
                        device.println("</div>");
                    }
                }
            }

            // The renderer is rebuilt on every render from the current path, so a change to the
            // returned path takes effect on the next render.
            String rendererURL = getJspRendererPath();

            if (rendererURL == null) {
                renderer = null;
            } else {
                renderer = new JspRenderer(rendererURL);
            }

            if (renderer != null) {
                // field content begins here.
                renderer.render(oc, this);
            } else {
                this.localRender(oc);
            }

            // render the js init before closing the field tag. if jsinit does
            // not exist
            // for this widget (not js), nothing will be rendered.
            jsInitializer.renderTryRenderJSWidget(oc);

            if (showFieldset) {
                // field ends here.
                device.println("</fieldset>");
            }

            if (policy != null && policy.getContentId() != null) {
            }

            // Cleared only after the content has been written, so a caught exception skips this
            // line and leaves the error state to handleError.
            this.setError(false);
            renderAjaxPlaceholderStop(oc);
            postRender(oc);
        } catch (ErrorMessageException eme) {
            handleError(eme, oc);
        } catch (CMException cme) {
            handleError(cme, oc);
        } finally {
            finishRender(oc);
            logger.exiting(CLASS, "render");
        }
    }

    /**
     * Renders each child in iteration order, except the help popup, which render has already
     * placed inside the header.
     */
    public void localRender(OrchidContext oc) throws OrchidException, java.io.IOException {
        Iterator iter = this.getChildren();

        while (iter.hasNext()) {
            OWidget child = (OWidget) iter.next();

            if (child == helpWidget) {
                continue;
            }

            child.render(oc);
        }
    }
}
