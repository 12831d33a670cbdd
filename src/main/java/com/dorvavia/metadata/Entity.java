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
 * An entity of a dimension, for example a category or a tag, with its child entities and attributes.
 */
@XmlRootElement
@PublicApi
public class Entity implements EntityContainer
{
	private String id;
	private String name;
	private @XmlElementWrapper(name = "entities") @XmlElement(name = "entity", nillable = true) List<Entity> entities = new ArrayList<Entity>();
	private @XmlElementWrapper(name = "attributes") @XmlElement(name = "attribute", nillable = true) List<Attribute> attributes = new ArrayList<Attribute>();

	public Entity()
	{
	}

	/**
	 * An entity known by one string only, used as both id and name (tags).
	 */
	public Entity(String idAndName)
	{
		this(idAndName, idAndName, new ArrayList<Entity>(), new ArrayList<Attribute>());
	}

	public Entity(String id, String name, List<Entity> entities, List<Attribute> attributes)
	{
		this.id = id;
		this.name = name;
		this.entities = new ArrayList<Entity>(entities);
		this.attributes = new ArrayList<Attribute>(attributes);
	}

	/**
	 * Deep copy: the child entities are copied too, the attributes are shared.
	 */
	public Entity(Entity entity)
	{
		this(entity.id, entity.name, copyOf(entity.entities), entity.attributes);
	}

	static List<Entity> copyOf(List<Entity> entities)
	{
		List<Entity> result = new ArrayList<Entity>();
		for (Entity entity : entities) {
			result.add(new Entity(entity));
		}
		return result;
	}

	/**
	 * Parses a path such as "sport/soccer" into the entity sport with the single child soccer; each
	 * segment is id and name.
	 */
	public static Entity fromPathString(String path)
	{
		List<String> segments = Arrays.asList(path.split("/", -1));
		Entity entity = new Entity(segments.get(segments.size() - 1));
		for (int i = segments.size() - 2; i >= 0; i--) {
			Entity parent = new Entity(segments.get(i));
			parent.entities.add(entity);
			entity = parent;
		}
		return entity;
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

	/**
	 * A copy of the list of children; changes go through addEntity or setEntities.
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
	 * Children with the id of an existing child are merged into it.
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

	@XmlTransient
	public List<Attribute> getAttributes()
	{
		return new ArrayList<Attribute>(attributes);
	}

	public void setAttributes(List<Attribute> attributes)
	{
		this.attributes = new ArrayList<Attribute>(attributes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { id, name, entities, attributes });
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Entity other = (Entity) obj;
		return Arrays.equals(new Object[] { id, name, entities, attributes },
				new Object[] { other.id, other.name, other.entities, other.attributes });
	}

	@Override
	public String toString()
	{
		return String.format("[Entity: id = '%s', name = '%s', %d entities]", id, name, entities.size());
	}
}
