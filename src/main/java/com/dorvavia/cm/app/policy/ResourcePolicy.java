package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Resource;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

/**
 * The resource policy interface.
 * It is an extension of the resource interface
 */
@PublicApi
public interface ResourcePolicy extends Resource, Policy {
   
    /**
     * External id of the input template used when no resourceTemplateId resolves. It applies both
     * when adding resources and when rebuilding the list from storage.
     */
    public static final String DEFAULT_INPUT_TEMPLATE = "p.DefaultResourceItem";

    /**
     * The name uniquely identifies the resource. It is empty until it is set by
     * an editor. It uniquely identifies a resource, such as "abc" and "Abc" are
     * to be two different resources. It can be numeric.
     * 
     * @return name of the resource
     */
    public String getName() throws CMException;
    
    /**
     * Sets the name of the resource.
     * 
     * @param name the name of the resource
     */
    public void setName( String name ) throws CMException;
    
    /**
     * A category where the resource is supposed to be displayed or used by an
     * editor.
     * 
     * @return resourceType the category where the resource is supposed to be
     *         displayed or used by an editor
     */
    public String getResourceType() throws CMException;
    
    /**
     * Sets the resource type.
     * 
     * @param resourceType the category or type where the resource is
     *            supposed to be displayed or used by an editor
     */
    public void setResourceType( String resourceType ) throws CMException;
    
    /**
     * Iterator for retrieving the fields that are to be stored for this
     * resource, such as 'name', 'url' and 'caption'.
     * 
     * @return iterator of the fields that the resource consists of
     */
    public Iterator fieldIterator() throws CMException;
    
    /**
     * Gets the value of the field.
     * 
     * @param field the field to retrieve the value from, such as 'name', 'url' and 'caption'.
     * @return the value of the field
     */
    public String getValue( String field ) throws CMException;
    
    /**
     * Gets a content id
     * 
     */
    public ContentId getContentId( String field )  throws CMException;

    /**
     * Sets the value of the field.
     * 
     * Note: use setContentId if you want to set a field with the resource a content id. 
     * 
     * @param field the field to set the value at
     * @param value the value to be set
     */
    public void setValue( String field, String value ) throws CMException;

    /**
     * Sets a content id 
     * 
     * @param fieldName
     * @param contentId
     * @throws CMException
     */
    public void setContentId(String fieldName, ContentId contentId) throws CMException;
    
    /**
     * Returns true if the field value is a content id.
     * 
     * @param field
     * @return
     */
    public boolean isContentIdField(String field) throws CMException;
    
    /**
     * Returns true if the field value is a string.
     * 
     * @param field
     * @return
     */
    public boolean isStringField(String field) throws CMException;
    
    /**
     * Sets all resource data from a table.
     * 
     * @param resourceData
     *            a map of resource data
     */
    public void setResourceData(Map resourceData) throws CMException;

    /**
     * Encodes the resource as a json clip.
     * 
     * @return the resource data
     */
    public String encode() throws CMException;

    /**
     * Decodes the resource from a json clip.
     * 
     * @param encoded the decoded resource
     * @throws CMException
     */    
    public void decode(String encoded) throws CMException;
}
