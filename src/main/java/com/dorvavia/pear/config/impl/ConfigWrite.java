/*
 * Adds write operations to ConfigRead, so one object can read values, store strings, lists and
 * resource files, and have its default config replaced.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ConfigWrite extends ConfigRead
{
    public void setDefault(ConfigRead defaultConfig);

    public String putString(String name, String value);

    public void putResource(String name,
                            String path,
                            InputStream data)
        throws IOException;

    public void setList(String name, List/*<String>*/ list);
}
