/*
 * Read-only view of an Atom collection: its title, href, accepted media types and links.
 */
package com.dorvavia.cm.webservice.atompublishing;

import java.util.List;

public interface Collection
{
    String getTitle();
    
    String getHref();
    
    List/*<String>*/ getAcceptedTypes();
        
    List/*<AtomLink>*/ getLinks();
}
