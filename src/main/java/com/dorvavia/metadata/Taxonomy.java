package com.dorvavia.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A custom taxonomy that holds information about certain items. An example taxonomy id may hereby be
 * {@code custom.geography}. An example taxonomy name may for example be {@code GeoNames}.
 *
 * @see Dimension
 */
@XmlRootElement
public class Taxonomy
{
	private String id = null;
	private String name = null;
	private @XmlElementWrapper(name = "dimensions") @XmlElement(name = "dimension", nillable = true) List<Dimension> dimensions = null;

	public Taxonomy() {
		this(null, null, new ArrayList<Dimension>());
	}

	public Taxonomy(String id, String name, List<Dimension> dimensions) {
		this.id = id;
		this.name = name;
		// Copies the list but keeps the dimension objects as given. By contrast, addDimension
		// stores a new Dimension built from its argument, so only added dimensions are separate
		// objects.
		this.dimensions = new ArrayList<Dimension>(dimensions);
	}

	/**
	 * The string identifier of the taxonomy.
	 * @return The identifier.
	 */
	@XmlAttribute
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * The taxonomy name, for example {@code GeoNames}.
	 *
	 * @return The taxonomy name.
	 */
	@XmlAttribute
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the taxonomy.
	 *
	 * @param name The new name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns a defensive copy of the internal list of dimensions.
	 *
	 * @return A copy of the list of dimensions.
	 */
	@XmlTransient
	public List<Dimension> getDimensions()
	{
		return new ArrayList<>(this.dimensions);
	}

	/**
	 * Creates a defensive copy of the given list and sets it as internal representation of dimensions.
	 *
	 * @param dimensions The new list of dimensions.
	 */
	public void setDimensions(List<Dimension> dimensions)
	{
		this.dimensions = new ArrayList<>(dimensions);
	}

	/**
	 * Adds a copy of a dimension to the taxonomy.
	 *
	 * @param dimension A dimension that should be associated with the taxonomy.
	 */
	public void addDimension(Dimension dimension)
	{
		// Stores a new Dimension built from the argument, not the argument itself, and performs no
		// duplicate check.
		this.dimensions.add(new Dimension(dimension));
	}

	/**
	 * Adds a collection of dimensions to the taxonomy.
	 *
	 * @param dimensions The dimensions to add.
	 */
	public void addDimensions(Collection<Dimension> dimensions) {
		for (Dimension dimension : dimensions) {
			// Each element goes through addDimension, so each is rebuilt and appended in iteration
			// order.
			addDimension(dimension);
		}
	}

	@Override
	public String toString() {
		return String.format(
			"[Taxonomy: id = '%s', name = '%s', %d dimensions]",
			this.id, this.name, this.dimensions.size()
		);
	}

	/**
	 * Returns the dimension in the given taxonomy with the given name.
	 *
	 * @param taxonomy The taxonomy to search.
	 * @param name The dimension name.
	 * @return The dimension or {@code null} if none found.
	 */
	public static Dimension getDimensionByName(Taxonomy taxonomy, String name) {
		// Scans a copy of the list and returns the first dimension whose name matches. A null name
		// argument throws NullPointerException; dimensions with a null name never match.
		for (Dimension dimension : taxonomy.getDimensions()) {
			if (name.equals(dimension.getName())) {
				return dimension;
			}
		}

		return null;
	}
	
	/**
	 * Returns the dimension in the given taxonomy with the given id.
	 *
	 * @param taxonomy The taxonomy to search.
	 * @param id The dimension identifier.
	 * @return The dimension or {@code null} if none found.
	 */
	public static Dimension getDimensionById(Taxonomy taxonomy, String id){
    	for(Dimension dimension : taxonomy.getDimensions()){
    		// A null id argument throws NullPointerException; stored dimensions with a null id are
    		// skipped without error.
    		if(id.equals(dimension.getId())){
    			return dimension;
    		}
    	}
    	return null;
    }
	
	/**
	 * Returns the dimension in this taxonomy with the given id.
	 *
	 * @param id The dimension identifier.
	 * @return The dimension or {@code null} if none found.
	 */
	public Dimension getDimensionById(String id){
    	for(Dimension dimension : dimensions){
    		// Compares the other way round from the static version, so a stored dimension with a
    		// null id throws, while a null argument simply matches nothing. Returns the stored
    		// object itself.
    		if(dimension.getId().equals(id)){
    			return dimension;
    		}
    	}
    	return null;
    }
}
