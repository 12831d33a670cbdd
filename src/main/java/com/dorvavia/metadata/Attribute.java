/*
 * A name/value pair that JAXB can map: the no-argument constructor and setters let JAXB fill it,
 * and both getters become XML attributes.
 */
package com.dorvavia.metadata;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named value attached to an entity.
 */
@XmlRootElement
public class Attribute
{
	private String name;
	private String value;

	public Attribute()
	{
	}

	public Attribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	@XmlAttribute
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@XmlAttribute
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public int hashCode()
	{
		// Hashing and equality both treat the pair as an array with nulls allowed, so two
		// attributes with the same name and value, null or not, are equal and hash alike.
		return Arrays.hashCode(new Object[] { name, value });
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Attribute && Arrays.equals(new Object[] { name, value },
				new Object[] { ((Attribute) obj).name, ((Attribute) obj).value });
	}

	@Override
	public String toString()
	{
		// A null name or value prints as null.
		return String.format("[Attribute: name = '%s', value = '%s']", name, value);
	}
}
