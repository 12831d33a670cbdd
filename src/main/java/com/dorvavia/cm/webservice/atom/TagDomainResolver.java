package com.dorvavia.cm.webservice.atom;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the domain used in Atom tag ids.
 */
public interface TagDomainResolver {
    /**
     * The result is placed between tag: and the comma in Atom ids.
     */
    String resolve(HttpServletRequest request);

    String resolve(URI uri);
}
