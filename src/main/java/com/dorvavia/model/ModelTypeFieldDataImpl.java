/*
 * Holds what is known about one attribute: its type, name, description, a bit set of modifiers and
 * optional string tags. The bits tested are 1 read, 2 write, 8 static, 0x100 transient and 0x800
 * required, so 3L means read and write. The tag map is created lazily on the first setTag, and
 * before that getTag returns null and getTagNames returns an empty array.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;

@PublicApi
public class ModelTypeFieldDataImpl implements ModelTypeFieldData
{
	/**
	 * One empty array shared by every instance that has no tags.
	 */
	protected static String[] _emptyArr= new String[]{};

	protected ModelType	_modelType;
	protected String    _name; // reference name
	protected long		_modifiers;
	protected String    _description;
	protected HashMap _tags; // key: String(tagName), value: String(value).

	public ModelTypeFieldDataImpl (ModelType modelType, String name, long modifiers, String description)
	{
		_modelType = modelType;
		_name      = name;
		_modifiers = modifiers;
		_description= description;
	}

	public String toString()
	{
		return getClass().getName()+"-"+getName()+"-"+getModelType().getName()+"-"+getModifiers();
	}

	public String getName()
	{
		return _name;
	}

	public ModelType getModelType()
	{
		return _modelType;
	}


	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description){
		_description = description;
	}

	public long getModifiers(){
		return _modifiers;
	}

	public void setModifiers(long m){
		_modifiers = m;
	}

	public boolean isRead()
	{
		return (_modifiers & 1L)!=0;
	}

	public boolean isWrite()
	{
		return (_modifiers & 2L)!=0;
	}

	public boolean isRequired()
	{
		return (_modifiers & 0x800L)!=0;
	}


	public boolean isStatic()
	{
		return (_modifiers & 8L)!=0;
	}

	public boolean isTransient()
	{
		return (_modifiers & 0x100L)!=0;
	}

	public void setTag(String tagName, String value)
	{
		if(_tags==null) {
			_tags = new HashMap(2);
		}
		_tags.put(tagName, value);
	}

	public String getTag(String tagName)
	{
		if(_tags==null)
			return null;
		return (String)_tags.get(tagName);
	}

	public String[] getTagNames()
	{
		if(_tags==null)
			return _emptyArr;
		// Returns a new array each call, in HashMap key order, which is not fixed.
		return (String[])_tags.keySet().toArray(new String[]{});
	}
}
