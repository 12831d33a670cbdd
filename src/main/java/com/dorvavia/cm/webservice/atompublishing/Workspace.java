/*
 * Atom workspace: a title plus the collections it groups.
 */
package com.dorvavia.cm.webservice.atompublishing;

import java.util.List;

public interface Workspace
{
    String getTitle();
    
    List/*<Collection>*/ getCollections();
}
