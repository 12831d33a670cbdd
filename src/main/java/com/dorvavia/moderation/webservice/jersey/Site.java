package com.dorvavia.moderation.webservice.jersey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A working site of a user as written to JSON: its name and content id.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Site
{
    private String name;
    private String id;

    Site()
    {
    }

    public Site(String name, String id)
    {
        this.name = name;
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
