/*
 * Holds the tiny repository's settings: a storage directory, null by default, and a map from major
 * name to an integer. The client copies it before init and reads it in doInit.
 */
package com.dorvavia.cm.client;

import java.util.HashMap;
import java.util.Map;

public class TinySettings
{
    public final static String DEFAULT_PERSISTENT_STORAGE_DIR = null;

    private String _persistentStorageDir;

    private Map<String, Integer> _majors = new HashMap<>();

    public TinySettings()
    {
        this._persistentStorageDir = DEFAULT_PERSISTENT_STORAGE_DIR;
    }

    /**
     * Copies the directory but takes the source's majors map itself, so both objects share one
     * map.
     */
    public TinySettings(TinySettings tinySettings)
    {
        this._persistentStorageDir = tinySettings.getPersistentStorageDir();
        this._majors = tinySettings.getMajors();
    }

    public TinySettings(String persistentStorageDir)
    {
        this._persistentStorageDir = persistentStorageDir;
    }

    /**
     * Directory used by the repository for its persistent storage.
     */
    public String getPersistentStorageDir()
    {
        return _persistentStorageDir;
    }

    /**
     * Set the directory used by the repository for its persistent storage.
     */
    public void setPersistentStorageDir(String persistentStorageDir)
    {
        this._persistentStorageDir = persistentStorageDir;
    }

    /**
     * Stores the given map as is; a null map would make doInit fail when it reads the keys.
     */
    public void setMajors(Map<String, Integer> majors)
    {
        this._majors = majors;
    }

    public Map<String, Integer> getMajors()
    {
        return _majors;
    }

    /**
     * For default settings this gives <persistentStorageDir='null', majors={}>.
     */
    public String toString()
    {
        return String.format("<persistentStorageDir='%s', majors=%s>",
                _persistentStorageDir, _majors);
    }
}
