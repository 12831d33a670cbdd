package com.dorvavia.service.cm.api.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The data of one content version: named components (strings), content references and files,
 * each kept in named groups.
 */
public interface ContentDataRead extends Serializable
{
    RealContentId getRealContentId();

    String[] getComponentGroupNames();

    String[] getComponentNames(String group);

    /** Returns null if the group or name is unknown. */
    String getComponent(String group, String name);

    String[] getContentReferenceGroupNames();

    String[] getContentReferenceNames(String group);

    ContentId getContentReference(String group, String name);

    String[] getFileGroupNames();

    String[] getFileNames(String group);

    String getFile(String group, String name);
}
