/*
 * Top-level Atom service document, made up of an ordered list of workspaces.
 */
package com.dorvavia.cm.webservice.atompublishing;

import java.util.List;

public interface ServiceDocument
{
    List/*<Workspace>*/ getWorkspaces();
}
