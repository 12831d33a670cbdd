/*
 * Holds what is known about one attribute of a model type: its name and type, a description and
 * modifier bits, yes/no queries for read, write, required, static and transient, and free-form
 * string tags by name.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Name, type, modifiers, description and tags of one attribute of a ModelType.
 */
@PublicApi
public interface ModelTypeFieldData
{
    public String getName();

    public ModelType getModelType();

    public String getDescription();

    public void setDescription(String description);

    public long getModifiers();

    public void setModifiers(long modifiers);

    public boolean isRead();

    public boolean isWrite();

    public boolean isRequired();

    public boolean isStatic();

    public boolean isTransient();

    public void setTag(String tagName, String value);

    public String getTag(String tagName);

    public String[] getTagNames();
}
