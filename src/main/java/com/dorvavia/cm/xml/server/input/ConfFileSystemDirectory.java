package com.dorvavia.cm.xml.server.input;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This source generates xml for CompositeModel content objects in a specified file system directory.
 */
@PublicApi
public class ConfFileSystemDirectory extends FileSystemDirectory {
    
    public ConfFileSystemDirectory( ConfigRead config) {
        super(config);
        
        // equals on the runtime class is false for any subclass, which instanceof would not be.
        if (this.getClass().equals(ConfFileSystemDirectory.class)){
            // Log the settings only for this exact class, not for subclasses
            logger.info("\nInput directory:"+this.directory +
            "\nSleep time:     "+this.sleepTime+
            "\nCooling time:   "+this.coolingTime+
            "\nDecondig:       "+this.fileEncoding+
            "\nAppending error messages:"+appendErrorMessages);
        }
    }
}
