/*
 * Keeps a resource's fields on the policy either as string components or as content references,
 * and exposes both kinds as strings. getValue reads the component first and the reference second,
 * fieldIterator lists component names then reference names, and getResourceData, toString and
 * getName all read through these two. setResourceData sends "contentId" and "resourceTemplateId"
 * to setContentId and every other key to setValue, while encode and decode round-trip the fields
 * through JSClipEncoder by way of getResourceData and setResourceData.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource data object implementation.
 * <p>
 * You can add new fields to this by defining components and content references.
 * <p>
 * You might also add custom ResourcePolicy implementations if you want to have 
 * additional custom functionality for your resources.
 */
@PublicApi
public class ResourcePolicyImpl extends ChildlessPolicyImplBase implements ResourcePolicy {
       
    private final static Logger LOGGER = Logger.getLogger(ResourcePolicy.class.getName());
        
    public void setContentId(String field, ContentId value)
            throws CMException
    {
        // Normalize to version-less content id.
        if (StringUtil.equals(field, "resourceTemplateId"))
        {
            value = value.getContentId();
        }
        
        setContentReference(field, value);
    }

    public void setValue(String field, String value) throws CMException
    {
        setComponent(field, value);
    }
    
    /**
     * Preferred fields are tried in the order name, text, contentId, url; after that the first
     * non-empty field in fieldIterator order wins, and null is returned when every field is empty.
     */
    public String getName() throws CMException {
        if (!StringUtil.isEmpty(getValue("name"))) return getValue("name");
        if (!StringUtil.isEmpty(getValue("text"))) return getValue("text");
        if (!StringUtil.isEmpty(getValue("contentId"))) return getValue("contentId");
        if (!StringUtil.isEmpty(getValue("url"))) return getValue("url");
        // Check each field and return the first non empty value
        Iterator i = fieldIterator();
        while (i.hasNext())
        {
            String field = (String)i.next();
            if (!StringUtil.isEmpty(getValue(field)))
            {
                return getValue(field);
            }
        }
        return null;
    }

    
    public String getValue(String field) throws CMException {
        // A field set both as component and as reference reads as the component; a field set as
        // neither gives null.
        if ( isStringField(field) ) {
            return getComponent(field);
        }
        
        if ( isContentIdField(field) ) {
            return getContentReference(field).getContentIdString();
        }
        return null;
    }

    public void setName(String value) throws CMException {
		setValue("name", value);
	}
	
    public String getResourceType() throws CMException {
		return getValue("resourceType");
	}

    public void setResourceType(String value) throws CMException {
		setValue("resourceType", value);
	}

	public Iterator fieldIterator() throws CMException
	{
        // Component names come first; a name used both as component and as reference appears
        // twice.
        List list = new ArrayList(Arrays.asList(getComponentNames()));
        list.addAll(Arrays.asList(getContentReferenceNames()));
        return list.iterator();        
	}

	public ContentId getContentId(String field) throws CMException
	{
		return getContentReference(field);
	}
	
	public boolean isContentIdField(String field) throws CMException
	{
	    return getContentId(field) != null;
	}

	public boolean isStringField(String field) throws CMException
    {
        return getComponent(field) != null;
    } 	
	
	public String toString()
	{
		// Example output: "resource x { name: a, url: b }"; on a CMException the fields read so
		// far are kept and the string is still closed.
		String s = "resource " + getPolicyName() + " { ";		
		try {
			Iterator i = fieldIterator();
			while (i.hasNext()) {
				String field = (String)i.next();
				s += field + ": " + getValue(field);
				if (i.hasNext()) {
					s += ", ";
				}
			}
		} catch (CMException e) {
			LOGGER.log(Level.SEVERE, "exception while printing resource", e);
		}
		s += " }";
		return s;
	}
	
	/**
	 * Get all resource data in a table.
	 * @throws CMException
     */
	public Map getResourceData() throws CMException
	{
        // Field order is lost in the HashMap, and each value is the string getValue yields, so
        // content references come out as id strings.
        Map map = new HashMap();
        Iterator i = fieldIterator();
        while (i.hasNext()) {
            String field = (String)i.next();
            String value = getValue(field);            
            map.put(field, value);
        }
		return map;
	}
		
	public void setResourceData(Map resourceData) throws CMException
    {
        // Only fields named in the map are written and the others keep their values; each value is
        // cast to String.
        Iterator i = resourceData.keySet().iterator();
        while (i.hasNext())
        {
            String field = (String) i.next();
            String value = (String) resourceData.get(field);
            
            // These two are stored as references when the value parses as a content id; otherwise
            // the warning is logged and the raw text is kept as a string component, where getValue
            // still finds it.
            if (StringUtil.equals(field, "contentId") ||                     
                    StringUtil.equals(field, "resourceTemplateId"))
            {
                try
                {                    
                    ContentId id = ContentIdFactory.createContentId(value);
                    setContentId(field, id);
                }
                catch (IllegalArgumentException e)
                {                
                    LOGGER.warning("contentId field value cannot be parsed as a contentId: " + value);
                    setValue(field, value);
                }
            } 
            else
            {          
                setValue(field, value);
            }
             
        }        
    }
	

    public String encode() throws CMException
    {
        // Both kinds of field go into the clip as strings, so decode stores them back under
        // setResourceData's rules.
        JSClipEncoder encoder = JSClipEncoder.getDefaultEncoder();
        return encoder.encodeClip(getResourceData());
    }

    public void decode(String encoded) throws CMException
    {
        LOGGER.info("before decode: " + encoded);
        JSClipEncoder encoder = JSClipEncoder.getDefaultEncoder();
        setResourceData(encoder.decodeClip(encoded));
        // Uses toString, so the log shows the fields as they are now stored.
        LOGGER.info("after decode: " + this);
    }


}
