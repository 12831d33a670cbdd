/*
 * Gives a base CMServer implementation in which nearly every content, lock, workflow, search and
 * tag operation throws UnsupportedOperationException, so a subclass overrides only what it
 * supports. The working parts are a registry of majors and one current-caller slot. addMajor fills
 * two maps that getHandledMajors, getMajorInfo and getMajorByName then read, so majors must be
 * added before those lookups can succeed. Before any addMajor the maps are null, and the readers
 * return an empty array or throw ContentOperationFailedException. Only addMajor is synchronized;
 * the readers and the caller getter and setter are not.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.client.filter.ContentListFilterChain;
import com.dorvavia.cm.client.impl.MajorInfoImpl;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Convenience class to be used when implementing the CMServer interface.
 * Most methods throw UnsupportedOperationException and should be overridden
 * in the implementing class.
 * 
 */
@PublicApi
public class CMServerAdapter implements CMServer {
    
    /**
     * Both maps stay null until the first addMajor call, which creates them together; one maps
     * name to id, the other id to name.
     */
    private Map<String, Integer> majorsByName = null;
    /**
     * Read only by getMajorInfo; getHandledMajors and getMajorByName use majorsByName instead.
     */
    private Map<Integer, String> majorsById = null;
    /**
     * Null means no caller was set, and getCurrentCaller then returns Caller.NOBODY_CALLER.
     */
    private Caller currentCaller = null;    


    /**
     * Every unsupported method throws UnsupportedOperationException naming the runtime class and
     * the method, so a subclass overrides only what it uses.
     */
    @Override
    @Deprecated
    public void lock(ContentId contentId, int lockType, long timeout)
            throws CMException {
        // getName gives the fully qualified runtime class, so a subclass a.b.MyServer produces
        // "Class a.b.MyServer does not have support for the method lock".
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "lock");
    }

    @Override
    @Deprecated
    public void unlock(ContentId contentId) throws CMException {
        // The throw happens before contentId is read, so a null id gets the same
        // UnsupportedOperationException as a real one.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "unlock");
    }
        

    @Override
    public VersionedContentId createContent(VersionedContentId parent,
                                            VersionedContentId inputTemplateID,
                                            ContentId contentIdGroup)
            throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "createContent");
    }

    /**
     * The array is never inspected, so null, empty and non-empty input all throw the same way.
     */
    @Override
    public void commitContents(VersionedContentId[] contents)
            throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "commitContents");
    }

    @Override
    public VersionedContentId[] abortContents(VersionedContentId[] contents,
                                              boolean abortNewContents)
            throws CMException {
        // The abortNewContents flag has no effect here, and no ids are returned; every call
        // throws.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "abortContents");
    }

    @Override
    public void removeContent(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "removeContent");
    }

    @Override
    public void assertLocked(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "assertLocked");
    }

    @Override
    public WorkflowAction[] getAllActions(ContentId contentId)
            throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getAllActions");
    }

    @Override
    public WorkflowState[] getAllStates(ContentId contentId)
            throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getAllStates");
    }

    @Override
    public Content[] createLockedContents(VersionedContentId[] parents,
                                          VersionedContentId[] inputTemplates,
                                          ContentId group) throws CMException {
        // Overriding createContent does not make this method work; it does not delegate and throws
        // on its own.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "createLockedContents");
    }

    @Override
    public VersionedContentId[] removeContentVersion(VersionedContentId contentId)
            throws CMException {
        // There is no fallback to removeContent; the versioned form throws independently.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "removeContentVersion");
    }

    @Override
    @Deprecated
    public void forceUnlock(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "forceUnlock");
    }

    @Override
    public boolean checkPermission(ContentId contentId, String perm, boolean onVersionedContentId) throws CMException {
        // Throws rather than returning false, so an adapter that does not override it denies
        // nothing and grants nothing; the caller only gets an exception.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "checkPermission");
    }

    @Override
    public ContentInfo getContentInfo(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getContentInfo");
    }

    @Override
    public LockInfo getLockInfo(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getLockInfo");   }

    @Override
    public TagInfo[] getAllTagInfos(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getAllTagInfos");    }

    @Override
    public ContentId[] getReferringContentIds(ContentId contentId,
                                              int majorType)
            throws CMException {
        // This three-argument overload and the five-argument one below both throw on their own, so
        // overriding one leaves the other unsupported.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getReferringContentIds");    }

    @Override
    public ContentId[] getReferringContentIds(ContentId contentId,
                                              int majorType,
                                              String componentGroupName,
                                              String componentName)
            throws CMException {
        // None of the extra component arguments are examined before the throw.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getReferringContentIds");
    }

    @Override
    public VersionInfo getVersionInfo(VersionedContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getVersionInfo");
    }

    @Override
    public WorkflowInfo getWorkflowInfo(VersionedContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getWorkflowInfo");
    }

    @Override
    public VersionedContentId findContentIdByExternalId(ExternalContentId externalId) throws CMException {
        // An unknown external id is not reported as null here; every id, known or not, throws.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "findContentIdByExternalId");
    }

    @Override
    public ContentHistory getContentHistory(ContentId id) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getContentHistory");
    }

    @Override
    public VersionedContentId translateSymbolicContentId(ContentId contentId) throws CMException {
        // Symbolic ids are not translated, so code that resolves ids through this method fails on
        // an adapter that does not override it.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "translateSymbolicContentId");
    }

    @Override
    @Deprecated
    public int countContentIdsBySearchExpression(SearchExpression searchExpr) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "countContentIdsBySearchExpression");
    }

    @Override
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr) throws CMException {
        // The three findContentIdsBySearchExpression overloads do not call each other; a subclass
        // must override each one it needs.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "findContentIdsBySearchExpression");
    }

    @Override
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr, int maxHits) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "findContentIdsBySearchExpression");
    }

    @Override
    @Deprecated
    public VersionedContentId[] findContentIdsBySearchExpression(SearchExpression searchExpr, int offset, int maxHits) throws CMException {
        // The offset and maxHits arguments are not checked, so negative or zero values throw the
        // same UnsupportedOperationException.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "findContentIdsBySearchExpression");
    }

    @Override
    public ContentId[] getSecurityChildren(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getSecurityChildren");
    }

    @Override
    public int getTagIdByName(String tagName) throws CMException {
        // An unknown tag name is not reported with a sentinel such as -1; every call throws.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getTagIdByName");
    }

    @Override
    public String getTagNameById(int tagId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getTagNameById");
    }

    @Override
    public ContentListFilterChain getContentListFilterChain() throws CMException {
        // No default filter chain is supplied; callers get an exception instead of an empty chain.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getContentListFilterChain");
    }

    @Override
    @Deprecated
    public ContentRead getContentUnfiltered(ContentId contentId) throws CMException {
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getContentUnfiltered");
    }

    @Override
    public ContentRead getContent(ContentId contentId) throws CMException {
        // getContent does not fall back to getContentUnfiltered; both throw independently.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "getContent");
    }

    @Override
    public boolean contentExists(ContentId contentId) throws CMException {
        // Throws rather than returning false, so it cannot serve as an existence probe unless
        // overridden.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "contentExists");
    }
        
        
    /**
     * A repeated id or name overwrites only its own entry and leaves the reverse one behind:
     * addMajor(1, "a") then addMajor(1, "b") leaves majorsByName {a=1, b=1} but majorsById {1=b}.
     */
    public synchronized void addMajor(int major, String majorName) {
        // Both maps are created in the same block, so they are either both null or both present;
        // each reader checks only the map it reads.
        if (majorsByName == null) {
            majorsByName = new HashMap<String, Integer>();
            majorsById = new HashMap<Integer, String>();
        }

        // The single boxed value becomes both the key in majorsById and the value in majorsByName.
        Integer majorId = new Integer(major);

        // Example: addMajor(5, "article") gives majorsById {5=article} and majorsByName
        // {article=5}.
        majorsById.put(majorId, majorName);
        majorsByName.put(majorName, majorId);
    }

    @Override
    public MajorInfo[] getHandledMajors() {
        // Built from majorsByName, so in the repeated-id case both (1, "a") and (1, "b") are
        // returned; the order follows HashMap iteration and is unspecified.
        ArrayList<MajorInfoImpl> tmpHandledMajors = new ArrayList<MajorInfoImpl>();
        // Returns a fresh empty array rather than null when no major was ever added.
        if (majorsByName == null) {
            return new MajorInfo[0];
        }
        // The raw iterator and casts rely on addMajor being the only writer, which always stores
        // String keys and Integer values.
        Iterator iterator = majorsByName.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String)entry.getKey();
            Integer major = (Integer)entry.getValue();
            // Each entry becomes its own MajorInfoImpl, so the result has one element per distinct
            // name.
            tmpHandledMajors.add(new MajorInfoImpl(major.intValue(), name));
        }
        
        // toArray with a zero-length MajorInfo[] returns a new array of that runtime type, so the
        // cast cannot fail.
        return tmpHandledMajors.toArray(new MajorInfo[0]);
    }

    @Override
    public MajorInfo getMajorInfo(int major) throws CMException {
        // Lookup is by boxed id; an id that was never added throws ContentOperationFailedException
        // instead of returning null.
        String name = majorsById == null ? null : majorsById.get(new Integer(major));
        
        // Reached when no major was ever added, when the id is unknown, and also when the id was
        // added with a null name, since get returns null in all three cases.
        if (name == null) {
            throw new ContentOperationFailedException("No major handled with id " + major);
        }
    
        // A new MajorInfoImpl is built on each call, so two calls for the same id give distinct
        // objects holding equal id and name.
        return new MajorInfoImpl(major, name);
    }
        
    @Override
    public int getMajorByName(String name) throws CMException {
        // An unknown name throws ContentOperationFailedException; null counts as unknown unless a
        // major was added under a null name, which HashMap allows.
        Integer major = majorsByName == null ? null : majorsByName.get(name);
        // Keys match by String.equals, which is case-sensitive: after addMajor(5, "article"),
        // "article" returns 5 while "Article" reaches this throw.
        if (major == null) {
            throw new ContentOperationFailedException("no major with name " + name);
        }
        // Unboxing here cannot fail, because the null case was handled above.
        return major.intValue();
    }    

    @Override
    public Caller getCurrentCaller() {
        // Never returns null; a missing caller is reported as NOBODY_CALLER.
        if (currentCaller == null) {
            // With no caller set, every call returns the same shared NOBODY_CALLER rather than a
            // new object.
            return Caller.NOBODY_CALLER;
        } else {
            return currentCaller;
        }
    }

    @Override
    public void setCurrentCaller(Caller caller) {
        // One caller per adapter instance, shared by every thread that uses it; null resets to
        // NOBODY_CALLER.
        currentCaller = caller;
    }

    @Override
    public LockInfo[] findAllLocks() throws CMException {
        // No default empty array is returned; an adapter that does not override this method
        // throws, like the other lock operations.
        throw new UnsupportedOperationException("Class " + getClass().getName() + " does not have support for the method " + "findAllLocks");
    }
}
