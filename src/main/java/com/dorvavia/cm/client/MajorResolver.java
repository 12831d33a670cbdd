package com.dorvavia.cm.client;

/**
 * Looks up major ids by name on first use and caches them per instance.
 */
class MajorResolver
{
    private ReadOnlyCMServer _cmServer;
    // -1 means not yet resolved
    private int _departmentMajor = -1;
    private int _majorConfigMajor = -1;
    private int _inputTemplateMajor = -1;

    
    public MajorResolver(ReadOnlyCMServer cmServer)
    {
        _cmServer = cmServer;
    }

    /**
     * Get the id of the major config.
     */
    public int getMajorConfigMajor() throws CMException
    {
        // If the lookup throws, or itself returns -1, the id stays unresolved and is looked up
        // again next call.
        if (_majorConfigMajor == -1)
        {
            _majorConfigMajor = getMajorId("MajorConfig");
        }

        return _majorConfigMajor;
    }

    /**
     * Get the id of the department major id.
     */
    public int getDepartmentMajor() throws CMException
    {
        if (_departmentMajor == -1)
        {
            _departmentMajor = getMajorId("Department");
        }

        return _departmentMajor;
    }

    /**
     * Get the id of the input template major id.
     */
    public int getInputTemplateMajor() throws CMException
    {
        if (_inputTemplateMajor == -1)
        {
            _inputTemplateMajor = getMajorId("InputTemplate");
        }

        return _inputTemplateMajor;
    }

    private int getMajorId(String majorName) throws CMException
    {
        return _cmServer.getMajorByName(majorName);
    }

}
