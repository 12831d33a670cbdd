package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * Responsible for creating an AtomEntry from ContentRead.
 */
public interface AtomEntryFromContentFactory {

    /**
     * Create a Atom entry with links to a read/edit location for the specified
     * content relative to a context.
     *
     * @param request A servlet request.
     */
    public AtomEntry createAtomEntry(ContentRead content,
            HttpServletRequest request) throws CMException;
}
