/*
 * Expands ${key} placeholders in a template string from a map. ${#include:name} placeholders are
 * replaced by merging the named template from the provider with the same map. merge scans left to
 * right, copying literal text and passing the inside of each closed placeholder to resolve.
 */
package com.dorvavia.metrics.impl.presentation;

import java.util.Map;

public class NanoTemplate 
{
    private String _template;
    private NanoTemplateProvider _provider;
        
    public NanoTemplate(String template, NanoTemplateProvider provider)
    {
        _template = template;
        _provider = provider;
    }
        
    /**
     * An unclosed ${ is dropped: i jumps past it, and the text after it is copied on the next
     * pass. With x=1, a${x}b gives a1b, while a${x gives ax.
     */
    public String merge(Map<String, String> values)
    {
        StringBuilder buf = new StringBuilder();
            
        int i = 0;
        while ( i < _template.length())
        {
            int start = _template.indexOf( "${", i);
            if( start > i)
            {
                buf.append( _template.substring( i, start));
            }
            if( start < 0)
            {
                buf.append( _template.substring( i));
                break;                
            }
            else
            {
                // The search starts after the opening ${, so ${} yields an empty key.
                int end = _template.indexOf( "}", start + 2);
                if( end > start)
                {
                    String key = _template.substring(start + 2, end);
                    buf.append( resolve( key, values));                    
                    i = end + 1;
                }
                else
                {
                    i = start + 2;
                }
            }
        }
        return buf.toString();
    }
        
    /**
     * If the provider has no template for an include, the lookup falls through to the map using
     * the full #include:name key. Missing keys become the literal text null.
     */
    private String resolve(String key, Map<String, String> values)
    {            
        if( key.startsWith( "#include:" ))
        {
            String templateName = key.substring( "#include:".length());
            NanoTemplate subTemplate = _provider.getTemplate( templateName);
            if( subTemplate != null)
            {
                return subTemplate.merge(values);
            }
        }
            
        String v = values.get( key);
        if( v == null)
            return "null";
        else
            return v;
    }    
}
