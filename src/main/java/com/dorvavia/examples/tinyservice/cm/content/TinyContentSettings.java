package com.dorvavia.examples.tinyservice.cm.content;

/**
 * Settings for the tiny content service
 */
public class TinyContentSettings
{
    /** directory to save content */
    public String persistentStorageDir;
    
    /** if true, limited view support is enabled */
    public boolean limitedViewSupport = false;
    
    /** master settings constructor */
    public TinyContentSettings(String persistentStorageDir)
    {
        // With this constructor limitedViewSupport stays false.
        this.persistentStorageDir = persistentStorageDir;
    }

    /**
     * This constructor sets the limited view flag explicitly.
     */
    public TinyContentSettings(String persistentStorageDir, boolean limitedViewSupport)
    {
        this.persistentStorageDir = persistentStorageDir;
        this.limitedViewSupport = limitedViewSupport;
    }

}
