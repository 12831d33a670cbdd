/*
 * Holds behaviour shared by readable content objects that can be derived from a few reads plus the
 * server: the name, template and output-template references, content lists, and server-side
 * workflow, lock and tag data. Subclasses supply the raw component and reference reads and build
 * content lists through setupContentList. This class caches the built lists per group and the
 * resolved input template id until clearCache resets them. A MajorResolver is created from the
 * server given to the first instance and held statically for all later ones; it supplies the major
 * numbers for the fixed root department and base input template ids.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.server.ServerNames;

import java.util.HashMap;
import java.util.Map;

abstract class ContentReadBase implements ContentRead, ServerNames
{
    private static final int ROOT_DEPARTMENT_MINOR = 0;

    private static final int MOTHER_OF_ALL_INPUTTEMPLATES = 1;

    /**
     * Built lists keyed by group name; guarded by synchronizing on the map itself in
     * getContentList.
     */
    private final Map<String, ContentList> _contentLists =
        new HashMap<String, ContentList>();

    private final ReadOnlyCMServer _cmServer;

    private volatile ContentId _inputTemplateId;

    private static MajorResolver _majorResolver;

    protected ContentReadBase(ReadOnlyCMServer cmServer)
    {
        _cmServer = cmServer;

        if (_majorResolver == null) {
            _majorResolver = new MajorResolver(cmServer);
        }
    }

    public void clearCache() throws CMException
    {
        _inputTemplateId = null;
        _contentLists.clear();
    }

    public String getName() throws CMException
    {
        return getComponent(
            "dorvavia.Content", "name");
    }

    public ContentId getOutputTemplateId(String mode) throws CMException
    {
        return getContentReference(
            "dorvavia.Content",
            "outputTemplateId." + mode);
    }

    public ContentList getContentList() throws CMException
    {
        return getContentList("dorvavia.Toc");
    }   

    /**
     * Lookup and creation both happen under the map's lock, so concurrent callers for the same
     * group get one shared list, and setupContentList runs once per group until clearCache.
     */
    public ContentList getContentList(String contentListGroup) throws CMException
    {
        synchronized (_contentLists) {
            ContentList contentList = _contentLists.get(contentListGroup);
    
            if (contentList == null) {
                contentList = setupContentList(contentListGroup);
                _contentLists.put(contentListGroup, contentList);
            }
            
            return contentList;
        }        
    }

    /** 
     * Get the id of the content that represents the input template used by
     * this content. The input template is determined as follows:
     * <ol>
     * <li> Using the "inputTemplateId" content reference on this content
     * if present. </li>
     * <li> Using the default input template (as defined in the major
     * configuration for this content's major) if present. </li>
     * <li> Using the mother of all input templates. </li>
     * </ol>
     */
    public ContentId getInputTemplateId() throws CMException
    {
        if (_inputTemplateId != null) {
            return _inputTemplateId;
        }

        _inputTemplateId = getContentReference(
            "dorvavia.Content",
            "inputTemplateId");

        if (_inputTemplateId != null) {
            return _inputTemplateId;
        }

        // Reads the major configuration content whose minor is this content's major number, then
        // takes its default from the dorvavia.defaults reference group.
        ContentRead majorConfig = _cmServer.getContent(
            new ContentId(getMajorResolver().getMajorConfigMajor(),
                          getContentId().getMajor()));

        _inputTemplateId = majorConfig.getContentReference(
            "dorvavia.defaults",
            "inputTemplateId");

        if (_inputTemplateId != null) {
            return _inputTemplateId;
        }

        // This last fallback always yields a non-null id, so once this method returns the cache is
        // set and later calls return early.
        _inputTemplateId = getMotherOfAllInputTemplates();
        
        return _inputTemplateId;
    }
    
    public WorkflowInfo getWorkflowInfo() throws CMRuntimeException
    {
        // Server CMExceptions are rethrown unchecked here and in the lock and tag getters below.
        try {
            return _cmServer.getWorkflowInfo(getContentId());
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }
    
    public LockInfo getLockInfo() throws CMRuntimeException
    {
        try {
            return _cmServer.getLockInfo(getContentId());
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }
    
    public TagInfo[] getAllTagInfos() throws CMRuntimeException {
        try {
            return _cmServer.getAllTagInfos(getContentId());
        } catch (CMException cme) {
            throw new CMRuntimeException(cme);
        }
    }
    
    protected abstract ContentList setupContentList(String contentListGroup) throws CMException;

    protected MajorResolver getMajorResolver() 
    {
        return _majorResolver;
    }

    protected ContentId getMotherOfAllInputTemplates() throws CMException
    {
        // Minor 1 under the input template major; used as the final input template fallback.
        return new ContentId(
            getMajorResolver().getInputTemplateMajor(), MOTHER_OF_ALL_INPUTTEMPLATES);
    }

    protected ContentId getRootDepartment() throws CMException
    {
        return new ContentId(
            getMajorResolver().getDepartmentMajor(), ROOT_DEPARTMENT_MINOR);
    }
}
