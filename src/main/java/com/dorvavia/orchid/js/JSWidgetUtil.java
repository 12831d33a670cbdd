/*
 * Static helpers that build the JavaScript snippets tying server-side widgets to client-side
 * Jasmine widgets, and that create copy, paste, cut and remove buttons with localized tooltips.
 * genInitScript is the main path. It gathers the widget's class name, frame name, compound id,
 * friendly name, clipboard button ids and init parameters, and renders them as one
 * Jasmine.addAndInitWidget call through toJSString and genInitParams. Other methods emit frame
 * creation and widget lookup calls and add a widget's script dependencies to the page head.
 */
package com.dorvavia.orchid.js;

import com.dorvavia.cm.ContentId;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.impl.OCopyJSButton;
import com.dorvavia.orchid.widget.impl.OCutJSButton;
import com.dorvavia.orchid.widget.impl.OPasteJSButton;
import com.dorvavia.orchid.widget.impl.ORemoveJSButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class JSWidgetUtil
{
    private final static Logger LOGGER = Logger.getLogger(JSWidgetUtil.class.getName());

    /**
     * A button id is looked up only when the widget implements the matching interface and reports
     * that capability. Otherwise the id stays null and is rendered as JavaScript null, so the
     * argument positions never shift. The order is: new class instance, frame name, compound id,
     * friendly name, copy id, paste id, cut id, parameter array.
     */
    public static String genInitScript(JSWidget jsWidget)
        throws OrchidException
    {
        String copyId = null;
        if (jsWidget instanceof JSClipboardClient &&
            ((JSClipboardClient) jsWidget).hasJSCopy())
        {
            copyId = ((JSClipboardClient) jsWidget).getCopyButtonWidget().getCompoundId();
        }

        String pasteId = null;
        if (jsWidget instanceof JSClipboardClient &&
            ((JSClipboardClient) jsWidget).hasJSPaste())
        {
            pasteId = ((JSClipboardClient) jsWidget).getPasteButtonWidget().getCompoundId();
        }

        String cutId = null;
        if (jsWidget instanceof JSExtendedClipboardClient &&
            ((JSExtendedClipboardClient) jsWidget).hasJSCut())
        {
            cutId = ((JSExtendedClipboardClient) jsWidget).getCutButtonWidget().getCompoundId();
        }

        String script =
                "Jasmine.addAndInitWidget(new " + jsWidget.getJSWidgetClassName() + "(), " +
                toJSString(WidgetUtil.getFrameName(jsWidget)) + ", " +
                toJSString(jsWidget.getCompoundId()) + ", " +
                toJSString(jsWidget.getFriendlyName()) + ", " +
                toJSString(copyId) + ", " +
                toJSString(pasteId) + ", " +
                toJSString(cutId) + ", " +
                genInitParams(jsWidget) +
                ");";

        // At FINE level a marker comment naming the server widget class is appended after the
        // statement, so the script text depends on the log level.
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.fine("Jasmine widget: " +
                    jsWidget.getJSWidgetClassName() +
                    " initialized for server widget: " +
                    jsWidget.getClass().getName());

            script +=
                    "\n/* Jasmine widget initialized for server widget: " +
                    jsWidget.getClass().getName() + " */\n";
        }

        return script;
    }

    /**
     * Parameters are joined as raw JavaScript expressions without quoting, so callers supply their
     * own literals: {"1", "'x'"} yields [ 1, 'x' ]. Null or empty parameters yield [  ].
     */
    public static String genInitParams(JSWidget jsWidget)
        throws OrchidException
    {
        String[] params = jsWidget.getInitParams();
        StringBuffer sb = new StringBuffer("[ ");
        if (params != null)
        {
            for (int i = 0; i < params.length; i++)
            {
                sb.append(params[i]);
                if (i < params.length - 1)
                {
                    sb.append(", ");
                }
            }
        }
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Puts s between single quotes exactly as it is, with no escaping. s must therefore contain no
     * single quote, backslash or line break to stay one literal. Null becomes the bare word null.
     */
    public static String toJSString(String s)
    {
        return s != null ? "'" + s + "'" : "null";
    }

    /**
     * Each id becomes a quoted string through toJSString: ids with strings 1.1 and 1.2 give
     * ['1.1', '1.2']. A null array gives null, and every element must be non-null.
     */
    public static String toJSArray(ContentId[] ids)
    {
        if (ids != null)
        {
            String string = "[";
            for (int i = 0; i < ids.length; i++)
            {
                string += toJSString(ids[i].getContentIdString());
                if (i < ids.length - 1)
                {
                    string += ", ";
                }
            }
            string += "]";
            return string;
        }
        else
        {
            return "null";
        }
    }

    /**
     * Puts double quotes around the id and the frame name, with no escaping.
     */
    public static String genFindWidgetScript(JSWidget jsWidget)
        throws OrchidException
    {
        return "Jasmine.findWidgetById(\"" + jsWidget.getCompoundId() + "\"" +
               ", " +
               "\"" + WidgetUtil.getFrameName(jsWidget) + "\")";
    }

    public static String genFrameInitScript(OWidget widget)
    {
        return "Jasmine.createFrame('" + WidgetUtil.getFrameName(widget) + "');";
    }

    /**
     * Get JSButton with small Orchid Widget that are implementing
     * the sink (copy) end of the orchid clipboard feature.
     */
    public static JSButton createCopyButton(OrchidContext oc)
    {
        return createCopyButton(oc, "cm.label.Copy");
    }

    /**
     * An empty tooltip falls back to the default message key. The chosen text is passed through
     * LocaleUtil.format with the context's message bundle before it is set. The paste, cut and
     * remove factories below follow the same pattern with their own default keys.
     */
    public static JSButton createCopyButton(OrchidContext oc, String tooltip)
    {
        JSButton button = new OCopyJSButton();
        String localized = LocaleUtil.format(StringUtil.isEmpty(tooltip) ? "cm.label.Copy" : tooltip, oc.getMessageBundle());
        button.setTooltip(localized);
        return button;
    }

    /**
     * Get JSButton with small Orchid Widget that are implementing
     * the source (paste) end of the orchid clipboard feature.
     */
    public static JSButton createPasteButton(OrchidContext oc)
    {
        return createPasteButton(oc, "cm.label.Paste");
    }

    public static JSButton createPasteButton(OrchidContext oc, String tooltip)
    {
        JSButton button = new OPasteJSButton();
        String localized = LocaleUtil.format(StringUtil.isEmpty(tooltip) ? "cm.label.Paste" : tooltip, oc.getMessageBundle());
        button.setTooltip(localized);
        return button;
    }

    public static JSButton createCutButton(OrchidContext oc, String tooltip)
    {
        JSButton button = new OCutJSButton();
        String localized = LocaleUtil.format(StringUtil.isEmpty(tooltip) ? "cm.label.Cut" : tooltip, oc.getMessageBundle());
        button.setTooltip(localized);
        return button;
    }

    public static JSButton createCutButton(OrchidContext oc)
    {
        return createCutButton(oc, "cm.label.Cut");
    }

    public static JSButton createRemoveButton(OrchidContext oc, String tooltip)
    {
        JSButton button = new ORemoveJSButton();
        String localized = LocaleUtil.format(StringUtil.isEmpty(tooltip) ? "cm.label.Remove" : tooltip, oc.getMessageBundle());
        button.setTooltip(localized);
        return button;
    }

    public static JSButton createRemoveButton(OrchidContext oc)
    {
        return createRemoveButton(oc, "cm.label.Remove");
    }
    
    /**
     * Each script URL becomes its own OJavaScript with that src and is added to the page head
     * through WidgetUtil.addHeadJavaScript. A null array adds nothing.
     */
    public static void initDependencies(OrchidContext oc, HasJSDependencies widget)
        throws OrchidException
    {
        String[] jsScriptDependencies =
            widget.getJSScriptDependencies();
        
        if (jsScriptDependencies != null)
        {
            for (String script : jsScriptDependencies)
            {
                OJavaScript js = new OJavaScript();
                js.setSrc(script);
    
                WidgetUtil.addHeadJavaScript(oc, js, true);
            }
        }
    }
}
