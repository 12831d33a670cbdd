package com.dorvavia.cm.app.widget;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OForm;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Embeds the image applet through an insert_applet script call. On form submit it copies the
 * applet's state into a hidden field, and after decode it exposes that state as a return value.
 */
@PublicApi
public class OImageAppletWidget
        extends OWidgetBase
        implements HasJSDependencies
{
    private final static String EMBED_TYPE = "application/x-java-applet;version=1.5";
    private final static String EMBED_PLUGINS_PAGE= "http://www.java.com/";
    private final static String CLASS_ID= "8AD9C840-044E-11D1-B3E9-00805F499D93";
    protected final static String CLASS = OImageAppletWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    protected boolean useAppletTag = true;
    protected String codeBase;
    protected String code;
    protected String archive;
    protected String altText;
    protected String name;
    protected String title;
    protected String width;
    protected String height;
    protected String align;
    protected int vSpace;
    protected int hSpace;
    protected String alternateHTML;
    protected boolean hasReturnValues;
    protected OJavaScriptFunction gatherValues;
    protected String loadImage;

    /**
     * Written as customParams on render. After postDecode it also holds each returned value under
     * the same key, so the next render hands the last state back to the applet.
     */
    protected HashMap parameters = new HashMap();
    protected HashMap returnValues = new HashMap();
    /**
     * Maps a return value name to its hidden field; filled only in initSelf.
     */
    protected HashMap returnValueFields = new HashMap();

    /**
     * Creates functions that will gather values and parameters for applet
     */
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        String methodName = "initSelf";
        logger.entering(CLASS, methodName, oc);

        try {
            // code and name must be set before init; otherwise no hidden field or submit hook is
            // created and no value can come back.
            if (!StringUtil.isEmpty(code) && !StringUtil.isEmpty(name)) {
                hasReturnValues = true;

                String function = "function " + getCompoundId() + "GatherValues() {\n";
                String valueName;
                String getValueFunction;

                valueName = "appletState";
                getValueFunction = "getImageAppletState";

                OHidden hidden = new OHidden();
                addAndInitChild(oc, hidden);
                // The script reaches the applet as document.<name>, so this must match the name
                // passed to insert_applet in localRender.
                String getFullValueFunctionName  =  "document." + name + "." + getValueFunction;
                returnValueFields.put(valueName, hidden);

                // If the hidden field is absent or the applet exposes no getImageAppletState
                // function, the copy is skipped and the field keeps its previous value.
                function += "    if (typeof(document.mainform." + hidden.getName() + ") != \"undefined\" && typeof(document." + name + ") != \"undefined\" && jQuery.isFunction(" + getFullValueFunctionName + ")) {\n";

                function += "   document.mainform." + hidden.getName() + ".value = " + getFullValueFunctionName + "();\n";
                function += "}\n";
                function += "}\n";
                logger.logp(Level.FINE, CLASS, "initSelf", "Adding function " + function);
                gatherValues = new OJavaScriptFunction();
                // The compound id prefix keeps function names distinct when several of these
                // widgets share a page.
                gatherValues.setFunction(getCompoundId() + "GatherValues", function);
                
                // Requires a widget named "mainform" in the tree, matching the document.mainform
                // the script writes into.
                OForm form = (OForm) getTree().getWidget("mainform");
                form.getOnSubmitFunctions().addFunction(gatherValues, true);
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Copies each submitted hidden value, e.g. "appletState", into both returnValues and
     * parameters.
     */
    public void postDecode(OrchidContext oc) throws OrchidException
    {
        String methodName = "postDecode";        
        logger.entering(CLASS, methodName, oc);

        try {
            for(Object key : returnValueFields.keySet()) {
                OHidden hidden = (OHidden) returnValueFields.get(key);
                String value = hidden.getText();
                returnValues.put(key, value);
                parameters.put(key, escapeJsString(value));
            }
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Get the alignment for the applet.
     */
    public String getAlign()
    {
        return align;
    }

    /**
     * Set the alignment for the applet.
     */
    public void setAlign(String align)
    {
        this.align = align;
    }

    public void setUseAppletTag(boolean useAppletTag)
    {
        this.useAppletTag = useAppletTag;
    }

    /**
     * Set the codebase (virtual directory for class files) for the applet.
     *
     * @param codeBase url dir for class files
     */
    public void setCodeBase(String codeBase)
    {
        this.codeBase = codeBase;
    }

    /**
     * Get the codebase (virtual directory for class files) for the applet.
     *
     * @return the url dir for class files
     */
    public String getCodeBase()
    {
        return codeBase;
    }

    /**
     * Set the filename of master class in applet.
     *
     * @param code the name of master class in applet
     */
    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * Get the filename of master class in applet.
     *
     * @return the name of master class in applet
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Set jar archives used by applet.
     *
     * @param archive the name of the jar
     */
    public void setArchive(String archive)
    {
        this.archive = archive;
    }

    /**
     * Get jar archives used by applet.
     *
     * @return the name of the jar
     */
    public String getArchive()
    {
        return archive;
    }

    /**
     * Set the alternate text for the applet, when Java is inactive
     * in the browser.
     *
     * @param altText when java is inactive
     */
    public void setAltText(String altText)
    {
        this.altText = altText;
    }

    /**
     * Get the alternate text for the applet, when Java is inactive
     * in the browser.
     *
     * @return the text when java is inactive
     */
    public String getAltText()
    {
        return altText;
    }

    /**
     * Set the name of the applet.
     *
     * @param name the name of the applet
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the name of the applet.
     *
     * @return the name of the applet
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the title of the applet.
     *
     * @param title the title of the applet
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the title of the applet.
     *
     * @return the title of the applet
     */
    public String getTitle()
    {
        return title;
    }
    
    public String getLoadImage() {
        return loadImage;
    }

    public void setLoadImage(String newLoadImage) {
        loadImage = newLoadImage;
    }

    /**
     * Set the width of the applet in pixels.
     *
     * @param width the width of the applet in pixels
     */
    public void setWidth(String width)
    {
        this.width = width;
    }

    /**
     * Get the width of the applet in pixels.
     *
     * @return the width of the applet in pixels
     */
    public String getWidth()
    {
        return width;
    }

    /**
     * Set the height of the applet in pixels.
     *
     * @param height the height of the applet in pixels
     */
    public void setHeight(String height)
    {
        this.height = height;
    }

    /**
     * Get the height of the applet in pixels.
     *
     * @return the height of the applet in pixels
     */
    public String getHeight()
    {
        return height;
    }

    /**
     * Set the vertical space between surrounding text and applet.
     *
     * @param vSpace the vertical space in pixels
     */
    public void setVSpace(int vSpace)
    {
        this.vSpace = vSpace;
    }

    /**
     * Get the vertical space between surrounding text and applet.
     *
     * @return the vertical space in pixels
     */
    public int getVSpace()
    {
        return vSpace;
    }

    /**
     * Set the horizontal space between surrounding text and applet.
     *
     * @param hSpace the horizontal space in pixels
     */
    public void setHSpace(int hSpace)
    {
        this.hSpace = hSpace;
    }

    /**
     * Get the horizontal space between surrounding text and applet.
     *
     * @return the horizontal space in pixels
     */
    public int getHSpace()
    {
        return hSpace;
    }

    /**
     * Set the alternate HTML code to show if the applet tag is
     * not supported.
     *
     * @param html the alternate HTML code
     */
    public void setAlternateHTML(String html)
    {
        alternateHTML = html;
    }

    /**
     * Get the alternate HTML code to show if the applet tag is
     * not supported.
     *
     * @return the alternate HTML code
     */
    public String getAlternateHTML()
    {
        return alternateHTML;
    }

    /**
     * Add a parameter for the applet.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public void addParameter(String name, Serializable value)
    {
        parameters.put(name, value);
    }
    
    /**
     * Add a parameter for the applet.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public void addParameter(String name, int value)
    {
        parameters.put(name, new Integer(value));
    }

    /**
     * Add a parameter for the applet.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public void addParameter(String name, boolean value)
    {
        parameters.put(name, new Boolean(value));
    }
    
    /**
     * Add a parameter for the applet.
     *
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    public void addParameter(String name, long value)
    {
        parameters.put(name, new Long(value));
    }

    /**
     * Get a return value from the applet. The values are gathered
     * before the form is submitted and are available after post decode.
     *
     * @param name the name of the return value
     * @return the value
     */
    public Object getReturnValue(String name)
    {
        return returnValues.get(name);
    }

    /**
     * Get the first return value from the applet. The values are gathered
     * before the form is submitted and are available after post decode.
     *
     * @return First return value
     */
    public String getFirstReturnValue() 
    {
        // HashMap order is undefined, so "first" is well defined only with a single key; initSelf
        // adds just "appletState".
        if (returnValues.keySet().isEmpty()) {
            return null;
        } else {
            Iterator<String> iter = returnValues.keySet().iterator();   
            return (String) returnValues.get(iter.next());
        }
    }


    /**
     * Check if the widget is enabled. The applet widget is always
     * enabled.
     *
     * @return <code>true</code>
     */
    public boolean isEnabled()
    {
        return true;
    }

    private void appendPair(StringBuffer buffer, String name, Object value) {
        appendPair(buffer, name, value, ",");
    }
    
    /**
     * A null value writes nothing, so the key is left out. Otherwise ("width", "400") gives:
     * width: "400", followed by a newline.
     */
    private void appendPair(StringBuffer buffer, String name, Object value, String delim) {
        if (value != null) {
            buffer.append(name).append(": \"").append(value).append("\"").append(delim).append("\n");
        }
    }
    
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        StringBuffer buffer = new StringBuffer();

        String appletDivId = "image-applet-" + getCompoundId();
        buffer.append("<div id=\"" + appletDivId + "\">\n");
        // signalStart is paired with the signalEnd in the waitForImageAppletSize callback below.
        buffer.append("<script type=\"text/javascript\">window.Dorvavia.await.signalStart('pageResize'); $(function() { insert_applet(\"#" + appletDivId + "\", {");
        
        appendPair(buffer, "clsid", CLASS_ID);
        appendPair(buffer, "name", name);
        appendPair(buffer, "width", width);
        appendPair(buffer, "height", height);
        appendPair(buffer, "align", align);
        appendPair(buffer, "codebase", codeBase);
        appendPair(buffer, "code", code);
        appendPair(buffer, "archive", archive);
        appendPair(buffer, "type", EMBED_TYPE);
        appendPair(buffer, "pluginspage", EMBED_PLUGINS_PAGE);
        
        appendPair(buffer, "image", loadImage);

        buffer.append("customParams: {");
        
        // Counts down so that the last pair gets an empty delimiter: with three parameters, only
        // the first two are followed by commas.
        int remaining = parameters.keySet().size();
        
        for (Object key: parameters.keySet()) {
            remaining--;
            Serializable value = (Serializable) parameters.get(key);
            appendPair(buffer, key.toString(), value, remaining == 0 ? "" : ",");
        }
        
        buffer.append("}\n");
        buffer.append("}); });");
        buffer.append("waitForImageAppletSize(\"" + appletDivId + "\", function() { window.Dorvavia.await.signalEnd('pageResize'); });</script>");
        buffer.append("</div>\n");
       
        device.println(buffer.toString());
           
        // Hidden fields are rendered after the script so that they are submitted with the form.
        for (Object key : returnValueFields.keySet()) {
            OHidden hidden = (OHidden) returnValueFields.get(key);
            hidden.render(oc);
        }
        
    }
    
    /**
     * Removes the submit hook that initSelf added to the main form.
     */
    public void releaseSelf() {
        OForm form = (OForm) getTree().getWidget("mainform");
        form.getOnSubmitFunctions().removeFunction(gatherValues);
    }

    private static String escapeJsString(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String[] getJSScriptDependencies()
    {
        return new String[] {"script/applet.js"};
    }
}
