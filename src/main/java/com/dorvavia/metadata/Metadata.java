package com.dorvavia.metadata;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@DescribesModelType
@PublicApi
public final class Metadata {
    private @XmlElementWrapper(name = "dimensions") @XmlElement(name = "dimension",
            nillable = true) List<Dimension> dimensions = new ArrayList<>();

    /**
     * Creates an empty metadata
     */
    public Metadata() {
        this(new ArrayList<Dimension>());
    }

    /**
     * Copies the other object's list, but the dimension objects themselves are shared between the
     * two; a null argument throws.
     */
    public Metadata(Metadata metadata) {
        this(metadata.dimensions);
    }

    public Metadata(List<Dimension> dimensions) {
        this.dimensions = new ArrayList<Dimension>(dimensions);
    }

    /**
     * With a List argument the List overload is chosen over the Collection one, since it is more
     * specific; both copy.
     */
    public Metadata(Dimension... dimensions) {
        this(Arrays.asList(dimensions));
    }

    public Metadata(Collection<Dimension> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    /**
     * Returns the list of dimensions contained by this metadata object. The return value is a copy of the list so that a
     * call to {@link #addDimension(Dimension)} after a call of this method will not change the value returned by this
     * metadata object.
     *
     * @return a copy of the dimensions.
     */
    @XmlTransient
    public List<Dimension> getDimensions() {
        return new ArrayList<Dimension>(dimensions);
    }

    public void setDimensions(List<Dimension> dimensions) {
        this.dimensions = new ArrayList<Dimension>(dimensions);
    }

    /**
     * Adds a dimension to this metadata. Throws IllegalArgumentException if the metadata already contains a dimension
     * with the same id as the one provided.
     *
     * @param dimension the dimension to add.
     */
    public void addDimension(Dimension dimension) {
        // Only this method rejects duplicate ids. The constructors and setDimensions accept lists
        // with repeated ids, and lookups then return the first one.
        Dimension dimensionById = getDimensionById(dimension.getId());

        if (dimensionById != null) {
            throw new IllegalArgumentException("Dimension " + dimension.getId() + " already exists");
        }

        dimensions.add(dimension);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on the list, so it stays consistent with equals; two metadata objects with
        // the same dimensions in a different order hash and compare as different.
        result = prime * result + ((dimensions == null) ? 0 : dimensions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Metadata other = (Metadata) obj;
        // List equality is element by element and depends on order.
        if (dimensions == null) {
            if (other.dimensions != null)
                return false;
        } else if (!dimensions.equals(other.dimensions))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Metadata [dimensions=" + dimensions + "]";
    }

    /**
     * Linear scan that returns the first match, or null if none. A stored dimension with a null id
     * throws NullPointerException.
     */
    public Dimension getDimensionById(String id) {
        for (Dimension dimension : dimensions) {
            if (dimension.getId().equals(id)) {
                return dimension;
            }
        }

        return null;
    }
}
