package com.dorvavia.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An annotation represents the result of the metadata enrichment analysis process. An annotation
 * consists of a taxonomy identifier like {@code custom.geography} and also a taxonomy name of {@code GeoNames}. The
 * annotation class furthermore contains a list of hits.
 *
 * @see Hit
 */
@XmlRootElement
public class Annotation
{
	private String taxonomyId;
	private String taxonomyName;

	private @XmlElementWrapper(name = "hits") @XmlElement(name = "hit", nillable = true) List<Hit> hits;

	public Annotation() {
		this(null, null, new ArrayList<Hit>());
	}


	/**
	 * The list is kept as given, not copied, unlike in setHits, so the caller and this annotation
	 * share it; a null list makes getHits, addHit and toString throw.
	 */
	public Annotation(String taxonomyId, String taxonomyName, List<Hit> hits) {
		this.taxonomyId = taxonomyId;
		this.taxonomyName = taxonomyName;
		this.hits = hits;
	}

	/**
	 * The taxonomy identifier, for example {@code custom.geography}.
	 *
	 * @return The taxonomy identifier.
	 */
	@XmlAttribute(name = "taxonomy-id")
	public String getTaxonomyId()
	{
		return taxonomyId;
	}

	/**
	 * Sets the taxonomy identifier.
	 *
	 * @param taxonomyId The taxonomy identifier.
	 */
	public void setTaxonomyId(String taxonomyId)
	{
		this.taxonomyId = taxonomyId;
	}

	/**
	 * The taxonomy name, for example {@code GeoNames}.
	 *
	 * @return The taxonomy name.
	 */
	@XmlAttribute(name = "taxonomy-name")
	public String getTaxonomyName()
	{
		return taxonomyName;
	}

	/**
	 * Sets the taxonomy name.
	 *
	 * @param taxonomyName The taxonomy name.
	 */
	public void setTaxonomyName(String taxonomyName)
	{
		this.taxonomyName = taxonomyName;
	}

	/**
	 * Returns a defensive copy of the internal list of hits.
	 *
	 * @return A list of hits.
	 */
	@XmlTransient
	public List<Hit> getHits()
	{
		// Changes to the returned list do not reach this annotation; use addHit or addHits to add
		// entries.
		return new ArrayList<>(this.hits);
	}

	/**
	 * Creates a defensive copy of the given list and sets it as internal representation of hits.
	 *
	 * @param hits The new list of hits.
	 */
	public void setHits(List<Hit> hits)
	{
		// A null argument throws NullPointerException from the copy.
		this.hits = new ArrayList<>(hits);
	}

	@Override
	public String toString() {
		return String.format(
			"[Annotation: taxonomy-id = '%s', taxonomy-name = '%s', %d hits]",
			this.taxonomyId, this.taxonomyName, this.hits.size()
		);
	}

	/**
	 * Adds a new hit to this annotation.
	 *
	 * @param newHit The new hit.
	 */
	public void addHit(Hit newHit)
	{
		this.hits.add(newHit);
	}

	/**
	 * Adds all of the hits to this annotation.
	 *
	 * @param moreHits The hits to add.
	 */
	public void addHits(List<Hit> moreHits)
	{
		// Appends in order and keeps duplicates; nothing is merged.
		this.hits.addAll(moreHits);
	}
}
