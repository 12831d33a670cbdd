package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.CMSServerException;

/**
 * Looks up the majors a repository handles.
 */
public interface MajorService
{
    /** Returns null if no major has this name. */
    MajorInfo getMajorByName(String name) throws CMSServerException;

    MajorInfo[] getHandledMajors() throws CMSServerException;

    MajorInfo getMajorInfo(int major) throws CMSServerException;
}
