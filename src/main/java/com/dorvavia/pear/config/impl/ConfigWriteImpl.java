/*
 * Writes values into the main group of the same content that ConfigReadImpl reads, casting the
 * stored ContentRead back to the Content given to the constructors. Strings and lists become
 * components of the group. Resources are stored as files in the content with their path saved as a
 * property, which getResource later exports. Writes touch only the content, never the default
 * config.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This class reads data like ConfigReadImpl and writes data to the main group
 * of the config content.
 */
public class ConfigWriteImpl extends ConfigReadImpl implements ConfigWrite
{
    /**
     * Note: The default object isn't used for write ops.
     */
    public ConfigWriteImpl(Content config, String mainGroup,
                           ConfigRead defaultConfig)
    {
        super(config, mainGroup, defaultConfig);
    }

    public ConfigWriteImpl(Content config, String mainGroup)
    {
        this(config, mainGroup, null);
    }

    public String putString(String name, String value)
    {
        // String.valueOf stores a null value as the text "null"; the returned value is the
        // previous raw component, which may be null.
        return setComponent(mainGroup, name, String.valueOf(value));
    }

    public void putResource(String name, String path, InputStream data)
        throws IOException
    {
        try {
            putString(name, path);

            // Creates parent directories first; for example, "conf/a/b.xml" creates "conf/a". A
            // path with no slash, or whose only slash is at index 0, skips this step.
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash > 0) {
                try {
                    ((Content) config).createDirectory(path.substring(0, lastSlash),
                                                       true);
                } catch (IOException e) {
                }
            }

            ((Content) config).importFile(path, data);
        } catch (CMException e) {
            throw new ConfigReadException("Content access failure" +
                                          " (" + name + ":" + path + ")",
                                          e);
        }
    }

    public void setList(String name, List/*<String>*/ list)
    {
        // For example, [a, b] is stored as "a, b", which getList later splits on the commas.
        StringBuffer strList = new StringBuffer();

        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                strList.append(", ");
            }

            strList.append(list.get(i).toString());
        }

        putString(name, strList.toString());
    }

    public ConfigRead getSubConfig(String name)
    {
        // Unlike the inherited version, no existence check is made, so a new group can be created
        // by writing to it. Names missing from that group are read through this config.
        return new ConfigWriteImpl((Content) config, name, this);
    }

    protected String setComponent(String groupName, String name, String value)
    {
        try {
            // The old value is read raw, untrimmed and possibly null, before it is overwritten, so
            // putString can return it.
            String oldVal = config.getComponent(groupName, name);
            ((Content) config).setComponent(groupName, name, value);
            return oldVal;
        } catch (CMException e) {
            throw new ConfigReadException("Content access failure" +
                                          " (" + groupName + ":" + name +
                                          " = " + value + ")", e);
        }
    }
}
