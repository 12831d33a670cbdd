package com.dorvavia.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Represents the result of a matching/hit on a {@link Dimension itemizing}. Acts as key for associating each allocated
 * dimension with a list of occurrence markers from the search term in the document. A Hit is a container class for a
 * {@link Dimension} and the list of {@link Occurrence} instances.
 *
 * @see Annotation
 * @see Occurrence
 * @see Dimension
 */
@XmlRootElement
public class Hit
{
	private Dimension dimension = null;
	private @XmlElementWrapper(name = "occurrences") @XmlElement(name = "occurrence", nillable = true) List<Occurrence> occurrences = null;

	public Hit() {
		this(null, new ArrayList<Occurrence>());
	}


	public Hit(Dimension dimension)
	{
		this(dimension, new ArrayList<Occurrence>());
	}


	/**
	 * The list is kept as given, not copied, unlike in setOccurrences, so the caller shares it; a
	 * null list makes getOccurrences, addOccurrence and toString throw.
	 */
	public Hit(Dimension dimension, List<Occurrence> occurrences) {
		this.dimension = dimension;
		this.occurrences = occurrences;
	}

	@XmlElement
	public Dimension getDimension()
	{
		return dimension;
	}

	public void setDimension(Dimension dimension)
	{
		this.dimension = dimension;
	}

	/**
	 * Returns a copy of the list of occurrences. Each occurrence represents an appearance of the candidate term/set of
	 * terms, which has triggered a hit for the associated dimension returned by {@link #getDimension()}.
	 *
	 * @return A copy of the list of occurrences
	 */
	@XmlTransient
	public List<Occurrence> getOccurrences()
	{
		// Changes to the returned list do not reach this hit; use addOccurrence.
		return new ArrayList<>(this.occurrences);
	}

	public void setOccurrences(List<Occurrence> occurrences)
	{
		this.occurrences = new ArrayList<>(occurrences);
	}

	public void addOccurrence(Occurrence occurrence)
	{
		this.occurrences.add(occurrence);
	}

	@Override
	public String toString(){
		// Reports only whether a dimension is set, not its contents.
		return String.format("[Hit: contains dimension: %b, %d occurrences]", dimension != null, this.occurrences.size());
	}
}
