/*
 * Holds the taxonomies for XML binding and copies the list in the constructor, getter and setter,
 * so callers of these never hold the internal list.
 */
package com.dorvavia.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The structure holds the registered dimension of all available taxonomies.
 *
 * @see Taxonomy
 * @see Dimension
 */
@XmlRootElement
public class Structure
{
	/**
	 * JAXB writes this field as a taxonomies wrapper of taxonomy elements; the getter is
	 * XmlTransient so the list is not written twice.
	 */
	private @XmlElementWrapper(name = "taxonomies") @XmlElement(name = "taxonomy", nillable = true) List<Taxonomy> taxonomies = null;

	public Structure() {
		// Starting from an empty list keeps the getter and toString free of null checks.
		this(new ArrayList<Taxonomy>());
	}

	public Structure(List<Taxonomy> taxonomies) {
		// Passing null fails here, because copying a null list throws NullPointerException.
		this.taxonomies = new ArrayList<>(taxonomies);
	}

	@XmlTransient
	public List<Taxonomy> getTaxonomies()
	{
		return new ArrayList<>(taxonomies);
	}

	public void setTaxonomies(List<Taxonomy> taxonomies)
	{
		this.taxonomies = new ArrayList<>(taxonomies);
	}

	@Override
	public String toString() {
		return String.format("[Structure: %d taxonomies]", this.taxonomies.size());
	}
}
