/*
 * Keeps an input directory, checks on each use that it exists and is a directory, and lists its
 * entries in a fixed order. Validity is rechecked before every listing, so a directory that
 * appears or vanishes later is detected, and the INFO message appears only when it becomes valid.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
/**
 *  Holds common methods and variables used by folder/directory sources.
 */
public abstract class DirectoryInputSource extends InputSource {
    private final static Logger LOG = LogUtil.getLog();

    private boolean vaildDirectory = false;
    protected File directory;

    public DirectoryInputSource(File inputDirectory){
        this.directory = inputDirectory;
        // Validates once at construction just to log the state; inputDirectory must not be null
        // since the check dereferences it.
        isValidDirectory();
    }

    private boolean isValidDirectory() {

        if (!directory.exists()) {
            LOG.log(Level.WARNING, "File system directory '" + directory + "' not found!");
            vaildDirectory = false;
            return false;
        }
        else if (!directory.isDirectory()) {
            LOG.log(Level.WARNING, "File system directory '" + directory + "' is not a directory!");
            vaildDirectory = false;
            return false;
        }
        else{
        	 // INFO is logged only on a change from invalid to valid, while the warnings repeat on
        	 // every failed check.
        	 if(!vaildDirectory){
        		 	vaildDirectory = true;
        		 	LOG.log(Level.INFO, "File system directory '" + directory + "' found.");
             } 
            return true;
        }
    }


    protected File[] listFiles() {

        File[] dirList = null;

        // Returns null rather than an empty array when the directory is missing or not a
        // directory.
        if (isValidDirectory()) {
            dirList = directory.listFiles();

            /** Ensure order by sorting dirnames (order is not guaranteed by listFiles)
             */
            Arrays.sort(dirList, new Comparator() {
                // Orders by path string with String.compareTo, which is case-sensitive: "in/B.xml"
                // sorts before "in/a.xml" because 'B' is 66 and 'a' is 97.
                public int compare(Object o1, Object o2) {
                    return o1.toString().compareTo(o2.toString());
                }

                public boolean equals(Object o1, Object o2) {
                    return o1.toString().equals(o2.toString());
                }
            });
        }

        return dirList;
    }
}
