package com.dorvavia.moderation.webservice.jersey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The moderatables found by a search, written to JSON as data and its size.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ModeratableList
{
    private Moderatable[] data;
    private int size;

    ModeratableList()
    {
        data = new Moderatable[0];
    }

    public ModeratableList(Moderatable... data)
    {
        this.data = data;
        size = data.length;
    }
}
