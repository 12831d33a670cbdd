/*
 * Wraps an array of Site values with a count, for serialization as a root element.
 */
package com.dorvavia.moderation.webservice.jersey;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SiteList
{
    private Site[] data;
    private int size;
    public SiteList()
    {
        // The default instance holds an empty array, not null, with size 0.
        data=new Site[0];
        size=0;
    }
    public SiteList(Site... data)
    {
        this.data=data;
        // The count follows the array only in the constructors; setData and setSize change each
        // one on its own.
        size=data.length;
    }

    public Site[] getData()
    {
        return data;
    }

    public void setData(Site[] data)
    {
        this.data = data;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
}
