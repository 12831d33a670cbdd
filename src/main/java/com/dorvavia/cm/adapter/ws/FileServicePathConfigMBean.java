/*
 * Read-only management view of the file path layout, with positions reported by their enum names.
 */
package com.dorvavia.cm.adapter.ws;

public interface FileServicePathConfigMBean
{
    public String getContentIdPosition();
    public String getVersionPosition();
    public String getVersionSeparator();
    public String getPathSeparator();
}
