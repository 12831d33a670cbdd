package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A policy holding one file, described by its name, its relative path and its full path. Each has
 * its own setter and getter, and every call may throw CMException.
 */
@PublicApi
public interface SingleFile extends ModelTypeDescription {
    
    /**
     * Get the name of the file.
     * @return The name of the file
     * @throws CMException
     */
    public String getFileName() throws CMException;
    
    /**
     * Set the name of the file.
     * @throws CMException
     */
    public void setFileName(String fileName) throws CMException;
    
    /**
     * Get the relative path of the file.
     * @return Relative file path
     * @throws CMException
     */
    public String getFilePath() throws CMException;
    
    /**
     * Set the relative path of the file.
     * @param filePath The relative file path
     * @throws CMException
     */
    public void setFilePath(String filePath) throws CMException;
        
    /**
     * Set the full path of the file.
     * @throws CMException 
     */
    void setFullFilePath(String fullPath) throws CMException;
    
    /**
     * Returns the full path to the file.
     * @throws CMException 
     */
    String getFullFilePath() throws CMException;
}
