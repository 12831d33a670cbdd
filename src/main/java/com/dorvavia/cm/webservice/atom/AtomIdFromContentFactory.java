package com.dorvavia.cm.webservice.atom;

import com.dorvavia.cm.client.ContentRead;

import javax.servlet.http.HttpServletRequest;

/**
 * Ids built here must parse with AtomEntryIdTagExtractorImpl, which splits them on colons and then
 * on a comma.
 */
public interface AtomIdFromContentFactory {
    /**
     * Constructs an atom id based on a contentId and a time, where a typical use
     * case would be to add this as an attribute to publish date.
     * Like: tag:[tag],yyyy-MM-dd:[contentId]
     *
     * This is not a requirement from the Atom Spec but a good practice that is good to
     * for instance set as an attribute of published date.
     *
     * @param content the content to create the id for. The content does not have to be committed,
     * the creation time property will still be set.
     * @param httpServletRequest the request used to resolve the tag domain.
     * @return the atom id.
     */
    String createAtomId(ContentRead content, HttpServletRequest httpServletRequest);
}
