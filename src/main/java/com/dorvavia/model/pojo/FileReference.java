package com.dorvavia.model.pojo;

import com.dorvavia.model.ModelTypeClass;

/**
 * Refers to a stored file by its path; stored through ModelTypeFile.
 */
@ModelTypeClass(ModelTypeFile.class)
public class FileReference
{
    private String filePath;

    public FileReference()
    {
    }

    public FileReference(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }
}
