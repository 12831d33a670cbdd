/*
 * Builds the ContentPlaceRenderer named by the servlet context init parameter
 * "contentPlaceRenderer", instantiating the class through its no-arg constructor. Every init
 * parameter prefixed "contentPlaceRenderer." is then injected into it through a matching public
 * String setter. Each failure reaches the caller as a ConfigurationException.
 */
package com.dorvavia.cm.app.taglib;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.ConfigurationException;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletContext;

@PublicApi
public class ContentPlaceRendererConfigurator
{
    public static final String CFG_CONTENT_PLACE_RENDERER = "contentPlaceRenderer";
    
    public static ContentPlaceRenderer getContentPlaceRenderer (ServletContext servletContext) throws ConfigurationException
    {
        try
        {
            String rendererClassStr = servletContext.getInitParameter (CFG_CONTENT_PLACE_RENDERER);
            
            // Only a missing parameter is caught here; an empty value fails in Class.forName and
            // is wrapped by the generic catch.
            if (rendererClassStr == null)
            {
                throw new ConfigurationException ("Servlet context init parameter '" + CFG_CONTENT_PLACE_RENDERER + "' is empty, no renderer class instantiated");
            }
            
            // Class.forName with one argument uses this class's own loader, unlike the context
            // loader used in GuiApplicationUtil.
            Class rendererClass = Class.forName (rendererClassStr);
            
            ContentPlaceRenderer renderer = (ContentPlaceRenderer) rendererClass.newInstance ();
    
            // Go through all parameters of servlet context and invoke any corresponding set method
            Enumeration paramNames = servletContext.getInitParameterNames ();
            
            while (paramNames.hasMoreElements ())
            {
                String paramName = (String) paramNames.nextElement ();
                
                if (paramName.startsWith (CFG_CONTENT_PLACE_RENDERER + "."))
                {
                    String value = servletContext.getInitParameter (paramName);
                    
                    // The prefix plus dot is 21 characters, so "contentPlaceRenderer.beforeJsp"
                    // becomes "beforeJsp".
                    paramName = paramName.substring (CFG_CONTENT_PLACE_RENDERER.length () + 1, paramName.length ());
                    
                    // "beforeJsp" becomes "setBeforeJsp"; only the first letter is upper-cased.
                    String setMethodName = "set" + paramName.substring (0, 1).toUpperCase () + paramName.substring (1);
                    
                    try
                    {
                        // getMethod finds public methods only, including inherited ones, and they
                        // must take exactly one String.
                        Method setMethod = rendererClass.getMethod (setMethodName, new Class[] { String.class });
                        
                        setMethod.invoke (renderer, new Object[] { value });
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        // paramName is already stripped of its prefix here, so the message shows
                        // the property name.
                        throw new ConfigurationException ("Could not invoke set method " + setMethodName + " for parameter " + paramName, nsme);
                    }
                }
            }
    
            return renderer;
        }
        catch (ConfigurationException ce)
        {
            // Rethrown as-is so the messages built above are not wrapped again by the generic
            // catch.
            throw ce;
        }
        catch (Exception e)
        {
            // Covers an unknown class, a class not implementing ContentPlaceRenderer (cast
            // failure), failed instantiation and exceptions thrown by setters.
            throw new ConfigurationException ("Could not configure ContentPlaceRenderer", e);
        }
    }
}
