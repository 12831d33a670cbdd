package com.dorvavia.unified.content.impl;

import com.dorvavia.model.ModelToXmlSettings;
import com.dorvavia.model.impl.ContextModelToXmlSettings;

public class VersionedModelToXmlSettings extends ContextModelToXmlSettings {

    /**
     * Indicates if to include the modelVersion attribute
     */
    private boolean includeVersion = true;
    
    /**
     * Indicates if overwrite name with name from annotation
     */
    private boolean overwriteName = true;
    
    public VersionedModelToXmlSettings() {        
        setIncludeTypeClass(false);
        setIncludeTypeNames(false);
        setIncludeIndexKey(false);
        setIncludeEmptyChildren(true);        
    }
    
    /**
     * Copy constructor
     * Need to copy settings from parent
     */
    public VersionedModelToXmlSettings(ModelToXmlSettings parent) {
    	
    	setIncludeIndexKey(parent.includeIndexKey());
    	setIncludeTypeClass(parent.includeTypeClass());
    	setIncludeTypeNames(parent.includeTypeNames());
    	setIncludeEmptyChildren(parent.includeEmptyChildren());
    	
    	if(parent instanceof VersionedModelToXmlSettings) {
    		setIncludeVersion(((VersionedModelToXmlSettings) parent).includeVersion());
    		setOverwriteName(((VersionedModelToXmlSettings) parent).overwriteName());
    	}
    }
    
    public VersionedModelToXmlSettings enterBean() {

    	// We want to override the name only once, for the first enterbean() sequence
        VersionedModelToXmlSettings copy = new VersionedModelToXmlSettings(this);
        // Nested elements should not be overwritten by name from annotation
        copy.setOverwriteName(false);
        // Enforce modelVersion attribute to be skipped for all but outer element
        copy.setIncludeVersion(false);
        return copy;
    }

    @Override
    public VersionedModelToXmlSettings enterArray() {
        VersionedModelToXmlSettings copy = new VersionedModelToXmlSettings(this);

        // Array elements get their name from annotation again
        copy.setOverwriteName(true);
        
        return copy;
    }

    public boolean includeVersion() {
        return includeVersion;
    }

    public void setIncludeVersion(boolean includeVersion) {
        this.includeVersion = includeVersion;
    }

    public boolean overwriteName() {
        return overwriteName;
    }
    
    public void setOverwriteName(boolean overwriteName) {
        this.overwriteName = overwriteName;
    }    

}
