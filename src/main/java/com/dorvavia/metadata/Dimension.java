package com.dorvavia.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A dimension of a taxonomy holding the entities set in it; enumerable dimensions are category trees,
 * the others hold free tags.
 */
@XmlRootElement
@PublicApi
public class Dimension implements EntityContainer
{
	private String id;
	private String name;
	private boolean enumerable;
	private @XmlElementWrapper(name = "entities") @XmlElement(name = "entity", nillable = true) List<Entity> entities = new ArrayList<Entity>();

	public Dimension()
	{
	}

	public Dimension(String id, String name, boolean enumerable)
	{
		this(id, name, enumerable, new ArrayList<Entity>());
	}

	public Dimension(String id, String name, boolean enumerable, List<Entity> entities)
	{
		this.id = id;
		this.name = name;
		this.enumerable = enumerable;
		this.entities = new ArrayList<Entity>(entities);
	}

	/**
	 * Deep copy, so changing the entities of the copy leaves the original as it was.
	 */
	public Dimension(Dimension dimension)
	{
		this(dimension.id, dimension.name, dimension.enumerable, Entity.copyOf(dimension.entities));
	}

	@XmlAttribute
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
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
	public boolean isEnumerable()
	{
		return enumerable;
	}

	public void setEnumerable(boolean enumerable)
	{
		this.enumerable = enumerable;
	}

	/**
	 * A copy of the list of top level entities.
	 */
	@XmlTransient
	public List<Entity> getEntities()
	{
		return new ArrayList<Entity>(entities);
	}

	public void setEntities(List<Entity> entities)
	{
		this.entities = new ArrayList<Entity>(entities);
	}

	public Entity mergeEntity(Entity entity)
	{
		return Util.addEntitiesRecursively(entity, entities);
	}

	/**
	 * An entity with the id of an existing one is merged into it.
	 */
	public void addEntity(Entity entity)
	{
		mergeEntity(entity);
	}

	public void addEntities(List<Entity> entities)
	{
		for (Entity entity : entities) {
			addEntity(entity);
		}
	}

	public void addEntities(Entity... entities)
	{
		addEntities(Arrays.asList(entities));
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { id, name, enumerable, entities });
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Dimension other = (Dimension) obj;
		return Arrays.equals(new Object[] { id, name, enumerable, entities },
				new Object[] { other.id, other.name, other.enumerable, other.entities });
	}

	@Override
	public String toString()
	{
		return String.format("[Dimension: id = '%s', name = '%s', enumerable = %b, %d entities]", id, name, enumerable, entities.size());
	}
}
