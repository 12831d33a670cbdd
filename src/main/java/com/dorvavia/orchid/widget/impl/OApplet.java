/*
 * Emits an applet or object element with Base64-encoded parameters and round-trips applet return
 * values through hidden form fields. When code and name are set, initSelf loads the applet class
 * and reads its static returnValueInfo. Each entry gets a hidden child field and a line in a
 * generated JavaScript function, and that function is registered as persistent among the submit
 * functions of the "mainform" form. postDecode turns each hidden field back into an object, stored
 * both as a return value and as a parameter, so it is passed back to the applet on the next
 * render. releaseSelf unregisters the function.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.impl.OrchidApplet;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This widget renders itself either as an APPLET tag or as an OBJECT
 * tag.
 *
 * The code attribute must be set to an applet class name that
 * implements the  interface com.dorvavia.orchid.util.impl.OrchidApplet.
 *
 * The applet must have a static field called "returnValueInfo" of type
 * String[][], mapping a return value name to a value getter in the applet.
 * E.g. returnValueInfo should look like this:
 *
 * static public String[][] returnValueInfo =
 *      {{"someInt", "getSomeInt"},
 *       {"someString", "getSomeString"}}
 *
 * This will make the widget register two hidden fields whose values
 * will be set to the return values of someInt and someString in the applet
 * instance when a form is submitted.
 */
public class OApplet
    extends OWidgetBase
{
    private static final String CLASS = OApplet.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    private boolean useAppletTag;
    private String codeBase;
    private String code;
    private String archive;
    private String altText;
    private String name;
    private String title;
    private int width;
    private int height;
    private String align;
    private int vSpace;
    private int hSpace;
    private String alternateHTML;
    /**
     * Maps parameter name to value; localRender writes each non-null value as a Base64 param, and
     * postDecode also writes return values here.
     */
    private HashMap parameters;
    private HashMap returnValues;
    /**
     * Maps return value name to its hidden field; filled in initSelf and read by postDecode and
     * localRender.
     */
    private HashMap returnValueFields;
    private boolean hasReturnValues;
    private OJavaScriptFunction gatherValues;

    public OApplet()
    {
        // -1 marks an unset width and height, and localRender still writes it as "-1".
        this(null, null, -1, -1);
    }
    
    public OApplet(String codeBase, String code, int width, int height)
    {
        final String methodName = "OApplet";
        // The isLoggable guard skips building the argument array when FINER logging is off.
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, methodName,
                            new Object[] {codeBase, code, new Integer(width), new Integer(height)});
        
        try
        {
            useAppletTag = true;
            parameters = new HashMap();
            returnValues = new HashMap();
            returnValueFields = new HashMap();

            this.codeBase = codeBase;
            this.code = code;
            this.width = width;
            this.height = height;
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        final String methodName = "initSelf";
        logger.entering(CLASS, methodName, oc);

        try
        {
            // Both are needed: code to load the class, and name because the generated script
            // reaches the applet as document.<name>; otherwise no hidden fields and no submit
            // function are created.
            if ((code != null) && 
                (code.length() > 0) &&
                (name != null) &&
                (name.length() > 0))
            {
                // Check if the code class has return values
                String[][] returnValueInfo = null;
                Class appletClass;

                try
                {
                    // The class must be loadable on the server, implement OrchidApplet and expose
                    // a public static returnValueInfo; a missing field makes getField throw, and
                    // the error is wrapped as "Could not check applet return values".
                    appletClass = Class.forName(code);
                    if (!OrchidApplet.class.isAssignableFrom(appletClass))
                        throw new OrchidException("code class must implement " + OrchidApplet.class.getName());

                    Field field = appletClass.getField("returnValueInfo");
                    returnValueInfo = (String[][]) field.get(null);
                }
                catch (OrchidException e)
                {
                    // Rethrown first so that the interface check's own message is not wrapped by
                    // the generic catch below.
                    throw e;
                }
                catch (Exception e)
                {
                    throw new OrchidException("Could not check applet return values", e);
                }

                // A null or empty returnValueInfo leaves hasReturnValues false and gatherValues
                // null, so nothing is registered on the form.
                if ((returnValueInfo != null) && (returnValueInfo.length != 0))
                {
                    hasReturnValues = true;
                    gatherValues = new OJavaScriptFunction();
                    
                    String function = "function " + getCompoundId() + "GatherValues() {\n";

                    for (int i = 0; i < returnValueInfo.length; i++)
                    {
                        String[] retValVec = returnValueInfo[i];
                        String valueName = retValVec[0];
                        String getValueFunction = retValVec[1];
                        
                        OHidden hidden = new OHidden();
                        addAndInitChild(oc, hidden);
                        returnValueFields.put(valueName, hidden);
            
                        // Example: with compound id app1, applet name calc, hidden field name h1
                        // and entry {"sum", "getSum"}, this adds a block that sets
                        // document.mainform.h1.value to document.calc.getSum() when that field
                        // exists; the typeof test skips fields the form lacks.
                        function +=  
                            "    if (typeof(document.mainform." + 
                            hidden.getName() + ") != \"undefined\") {\n" + 
                            "   document.mainform." + 
                            hidden.getName() + ".value = document." +
                            name + "." + getValueFunction + "();\n" + 
                            "}\n";
                    }

                    function += "}\n";
                    
                    logger.logp(Level.FINE, CLASS, methodName, "Adding function " + function);
                    
                    // The registered name matches the name declared in the function text, as a
                    // call line built from getFunctionName requires.
                    gatherValues.setFunction(getCompoundId() + "GatherValues",
                                             function);
                } 
                else 
                {
                    logger.logp(Level.FINE, CLASS, methodName, "Applet has no return values");
                }

                // The form is found by the fixed id "mainform", which matches document.mainform in
                // the script; the persistent flag keeps the function through clearFunctions on
                // that list.
                OForm form = (OForm) getTree().getWidget("mainform");
                if (gatherValues != null)
                    form.getOnSubmitFunctions().addFunction(gatherValues, true);
            }
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public void postDecode(OrchidContext oc)
        throws OrchidException
    {
        final String methodName = "postDecode";
        logger.entering(CLASS, methodName, oc);

        try
        {
            Iterator hiddenFields = returnValueFields.keySet().iterator();

            while (hiddenFields.hasNext())
            {
                String key = (String) hiddenFields.next();
                OHidden hidden = (OHidden) returnValueFields.get(key);
                // The field comes from the client: read only the lang, util and our own classes an applet returns
                Object value;
                try
                {
                    // The hidden text must be Base64 of a Java-serialized object, so the applet
                    // getter named in returnValueInfo has to return such text; decode and class
                    // errors surface as IllegalArgumentException, not OrchidException.
                    value = new LogMsgBase.LogMsgInputStream(new ByteArrayInputStream(Base64.decode(hidden.getText()))).readObject();
                }
                catch (IOException e)
                {
                    throw new IllegalArgumentException("Could not deserialize base64 object", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalArgumentException("Could not deserialize base64 object", e);
                }
                returnValues.put(key, value);
                // Storing the value in parameters too makes localRender send it back to the applet
                // under the same name, replacing any parameter added earlier with that name.
                parameters.put(key, value);
            }
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    /** 
     * Set this to true to render an APPLET tag. Default is true. If this is
     * set to false then the OBJECT tag will be rendered instead.
     *
     * @param useAppletTag true to render an APPLET tag, false to render an OBJECT
     * tag
     */
    public void setUseAppletTag(boolean useAppletTag)
    {
        // Entry and exit are logged around a try/finally, so the exit is recorded even if the body
        // throws; the getters pass their returned value to exiting.
        final String methodName = "setUseAppletTag";
        logger.entering(CLASS, methodName, new Boolean(useAppletTag));

        try
        {
            this.useAppletTag = useAppletTag;
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public void setCodeBase(String codeBase)
    {
        final String methodName = "setCodeBase";
        logger.entering(CLASS, methodName, codeBase);

        try
        {
            this.codeBase = codeBase;
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public String getCodeBase()
    {
        final String methodName = "getCodeBase";
        logger.entering(CLASS, methodName);

        try
        {
            return codeBase;
        }
        finally
        {
            logger.exiting(CLASS, methodName, codeBase);
        }
    }

    public void setCode(String code)
    {
        final String methodName = "setCode";
        logger.entering(CLASS, methodName, code);

        try
        {
            this.code = code;
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public String getCode()
    {
        final String methodName = "getCode";
        logger.entering(CLASS, methodName);

        try
        {
            return code;
        }
        finally
        {
            logger.exiting(CLASS, methodName, code);
        }
    }

    public void setArchive(String archive)
    {
        final String methodName = "setArchive";
        logger.entering(CLASS, methodName, archive);

        try
        {
            this.archive = archive;
        }
        finally
        {
            logger.exiting(CLASS, methodName);
        }
    }

    public String getArchive()
    {
        final String methodName = "getArchive";
        logger.entering(CLASS, methodName);

        try
        {
            return archive;
        }
        finally
        {
            logger.exiting(CLASS, methodName, archive);
        }
    }

    public void setAltText(String altText)
    {
        this.altText = altText;
    }

    public String getAltText()
    {
        return altText;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getWidth()
    {
        return width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getHeight()
    {
        return height;
    }

    public void setVSpace(int vSpace)
    {
        this.vSpace = vSpace;
    }

    public int getVSpace()
    {
        return vSpace;
    }

    public void setHSpace(int hSpace)
    {
        this.hSpace = hSpace;
    }

    public int getHSpace()
    {
        return hSpace;
    }

    public void setAlternateHTML(String html)
    {
        this.alternateHTML = html;
    }

    public String getAlternateHTML()
    {
        return alternateHTML;
    }

    public void addParameter(String name, Serializable value)
    {
        parameters.put(name, value);
    }

    public void addParameter(String name, int value)
    {
        // The primitive overloads box the value so it is encoded like any other parameter; a later
        // call with the same name replaces the earlier value.
        parameters.put(name, new Integer(value));
    }
    
    public void addParameter(String name, boolean value)
    {
        parameters.put(name, new Boolean(value));
    }
    
    public void addParameter(String name, long value)
    {
        parameters.put(name, new Long(value));
    }

    public Object getReturnValue(String name)
    {
        // Null for a name not listed in returnValueInfo, or before postDecode has run.
        return returnValues.get(name);
    }

    public boolean isEnabled()
    {
        return true;
    }

    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();
        // Example: with the applet tag, code a.B, width 100, height 50 and nothing else set, the
        // opening tag inside the div is <applet code="a.B" width="100" height="50" vspace="0"
        // hspace="0">.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>\n");
        
        if (useAppletTag)
            buffer.append("<applet");
        else
            buffer.append("<object codetype=\"application/java\"");

        // The object form names the class as "java:" followed by code; the same flag chooses the
        // matching closing tag below.
        if (useAppletTag)
            buffer.append(" code=\"");
        else
            buffer.append(" classid=\"java:");

        buffer.append(code);
        buffer.append("\"");

        if (codeBase != null)
        {
            buffer.append(" codebase=\"");
            buffer.append(codeBase);
            buffer.append("\"");
        }

        if (archive != null)
        {
            buffer.append(" archive=\"");
            buffer.append(archive);
            buffer.append("\"");
        }

        if (altText != null)
        {
            buffer.append(" alt=\"");
            buffer.append(altText);
            buffer.append("\"");
        }

        if (name != null)
        {
            buffer.append(" name=\"");
            buffer.append(name);
            buffer.append("\"");
        }

        if (title != null)
        {
            buffer.append(" title=\"");
            buffer.append(title);
            buffer.append("\"");
        }

        buffer.append(" width=\"");
        buffer.append(width);
        buffer.append("\"");

        buffer.append(" height=\"");
        buffer.append(height);
        buffer.append("\"");

        if (align != null)
        {
            buffer.append(" align=\"");
            buffer.append(align);
            buffer.append("\"");
        }

        // vSpace and hSpace start at 0, so they are written as 0 unless set below 0; only align is
        // skipped when unset.
        if (vSpace > -1)
        {
            buffer.append(" vspace=\"");
            buffer.append(vSpace);
            buffer.append("\"");
        }

        if (hSpace > -1)
        {
            buffer.append(" hspace=\"");
            buffer.append(hSpace);
            buffer.append("\"");
        }

        buffer.append(">\n");

        Iterator keys = parameters.keySet().iterator();

        while (keys.hasNext())
        {
            String key = (String) keys.next();
            java.io.Serializable value = (java.io.Serializable) parameters.get(key);

            // Null values are skipped, and the others are encoded with Base64.encodeObject into
            // single-quoted param elements.
            if (value != null)
            {
                String parameter = Base64.encodeObject(value);
                buffer.append("<param name='");
                buffer.append(key);
                buffer.append("' value='");
                buffer.append(parameter);
                buffer.append("' />");
            }
        }

        if (alternateHTML != null)
        {
            buffer.append(alternateHTML);
        }

        if (useAppletTag)
            buffer.append("\n</applet>");
        else
            buffer.append("\n</object>");

        buffer.append("</div>\n");

        // The whole element goes out in a single println, and the hidden fields are rendered after
        // it, outside the div.
        device.println(buffer.toString());

        Iterator hiddenFields = returnValueFields.keySet().iterator();

        while (hiddenFields.hasNext())
        {
            String key = (String) hiddenFields.next();
            OHidden hidden = (OHidden) returnValueFields.get(key);
            hidden.render(oc);
        }
    }

    public void releaseSelf()
    {
        OForm form = (OForm) getTree().getWidget("mainform");
        // Removes the submit function that initSelf registered; gatherValues is null when the
        // applet had no return values, and removing a null key that is absent from the function
        // map changes nothing.
        form.getOnSubmitFunctions().removeFunction(gatherValues);
    }
}
