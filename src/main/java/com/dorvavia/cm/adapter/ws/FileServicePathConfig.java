/*
 * Holds the layout FileServiceClient uses to build file URLs, defaulting to id and version both
 * prepended with . and ! as separators. String setters allow configuration by name, and the MBean
 * getters report the current values as text.
 */
package com.dorvavia.cm.adapter.ws;

public class FileServicePathConfig implements FileServicePathConfigMBean
{
    
    /**
     * EXCLUDE leaves a value out, PREPEND puts it in front of the path, QUERY sends it as a query
     * parameter.
     */
    public static enum Position { EXCLUDE, PREPEND, QUERY }
    
    public static final Position DEFAULT_CONTENT_ID_POSITION = Position.PREPEND;
    public static final Position DEFAULT_VERSION_POSITION = Position.PREPEND;
    
    public static final String DEFAULT_VERSION_SEPARATOR = ".";
    public static final String DEFAULT_PATH_SEPARATOR = "!";
    
    private Position _contentIdPosition = DEFAULT_CONTENT_ID_POSITION;
    private Position _versionPosition = DEFAULT_VERSION_POSITION;
    private String _versionSeparator = DEFAULT_VERSION_SEPARATOR;
    private String _pathSeparator = DEFAULT_PATH_SEPARATOR;
    
    /**
     * Enum accessors used by FileServiceClient; the MBean getters below return the same values as
     * strings.
     */
    public Position contentIdPosition() {
        return _contentIdPosition;
    }
    
    public Position versionPosition() {
        return _versionPosition;
    }
    
    @Override
    public String getContentIdPosition()
    {
        return _contentIdPosition.toString();
    }
    
    /**
     * Position.valueOf needs the exact constant name, such as QUERY; any other name throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setContentIdPosition(String contentIdPosition)
    {
        this._contentIdPosition = Position.valueOf(contentIdPosition);
    }
    
    @Override
    public String getVersionPosition()
    {
        return _versionPosition.toString();
    }
    
    public void setVersionPosition(String versionPosition)
    {
        this._versionPosition = Position.valueOf(versionPosition);
    }
    
    @Override
    public String getVersionSeparator()
    {
        return _versionSeparator;
    }
    
    /**
     * Separators are stored as given and concatenated directly between id, version and path.
     */
    public void setVersionSeparator(String versionSeparator)
    {
        this._versionSeparator = versionSeparator;
    }
    
    @Override
    public String getPathSeparator()
    {
        return _pathSeparator;
    }
    
    public void setPathSeparator(String pathSeparator)
    {
        this._pathSeparator = pathSeparator;
    }
}
