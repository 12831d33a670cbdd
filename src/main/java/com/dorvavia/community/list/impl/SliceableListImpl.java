/*
 * Keeps an append-only list of content ids in the content repository as a tree of storage
 * contents, and reads it back newest-first in slices. The container content references a root
 * node. The root holds the count of allocated indices, the fan-out used to lay out the tree, and
 * the first index allocated in each month that saw an addition. Every node holds element
 * references under a "/theList" subgroup and child node references under a "/theChildren"
 * subgroup. Adding allocates an index on the root, then walks or creates the nodes on that index's
 * path and writes the element; reading walks the same paths from the newest index downwards. Each
 * write copies the current data and commits it; on a CMSApplicationException it refreshes the
 * cached content and retries up to CONFLICT_RETRIES times.
 */
package com.dorvavia.community.list.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.community.list.ContentIdListSlice;
import com.dorvavia.community.list.SliceableList;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SliceableListImpl implements SliceableList {

    /**
     * This must be at least 2.
     */
    private static final int DEFAULT_CHILDREN_PER_NODE = 100;

    /**
     * Managed by this implementation only
     */
    private static final String GROUP_NAME_NEXT_INDEX = "nextIndex";

    /**
     * Managed by this implementation only
     */
    private static final String GROUP_NAME_CHILDREN_PER_NODE = "childrenPerNode";

    /**
     * The number of times we try to update the contents before we give up.
     */
    private static final int CONFLICT_RETRIES = 5;

    /**
     * Returned when the container has no list root yet: start offset 0 and a next-slice index of
     * -1, meaning no further slices.
     */
    protected static final ContentIdListSlice EMPTY_SLICE = new SliceImpl(0, -1, new ArrayList<com.dorvavia.cm.ContentId>());

    private static final Logger LOG = LogUtil.getLog();

    private final ContentRepository _repository;
    /**
     * May be null. When present it supplies the caller identity for every operation, and reading
     * drops element ids whose content no longer exists.
     */
    private final CMServer _legacyCMServer;
    private final ContentService _contentService;
    private final ManagementService _managementService;
    private final ContentId _containerId;
    /**
     * Id of the major named "Content", looked up once in the constructor; every list node, root
     * included, is created with it.
     */
    private final int _listStorageMajor;
    /**
     * Fan-out written to the root only when this instance creates it; reads and writes always use
     * the value stored on the root instead.
     */
    private final int _numberOfChildrenPerNode;
    /**
     * UTC formatter with pattern "yyyy-MM", giving the month keys stored on the root.
     */
    private final ThreadLocalDateFormat _dateFormatter;

    /**
     * Takes both the repository and the legacy server from the client and converts the container
     * id to the service type; uses the default fan-out.
     */
    public SliceableListImpl(CmClient cmClient, com.dorvavia.cm.ContentId containerId) {
        this(cmClient.getContentRepository(), cmClient.getCMServer(), toServiceContentId(containerId), DEFAULT_CHILDREN_PER_NODE);
    }

    /**
     * Without a legacy server, operations run as StdCMSubject.NOBODY_CALLER, and reading keeps
     * every stored id without checking that its content exists.
     */
    public SliceableListImpl(ContentRepository repository, ContentId containerId) {
        this(repository, null, containerId, DEFAULT_CHILDREN_PER_NODE);
    }

    /**
     * Only a null container id is rejected explicitly; the repository is dereferenced at once for
     * its content, management and major services, so a null repository fails here with a
     * NullPointerException.
     */
    public SliceableListImpl(ContentRepository repository, CMServer cmServerAllowedToBeNull, ContentId containerId, int numberOfChildrenPerNode) {
        if (containerId == null) {
            throw new IllegalArgumentException("Trying to access post list without containerId");
        }

        _repository = repository;
        _legacyCMServer = cmServerAllowedToBeNull;
        _contentService = _repository.getContentService();
        _managementService = _repository.getManagementService();
        _containerId = containerId;
        MajorService majorService = _repository.getMajorService();
        MajorInfo contentMajorInfo = majorService.getMajorByName("Content");
        _listStorageMajor = contentMajorInfo.getId();
        _numberOfChildrenPerNode = numberOfChildrenPerNode;
        _dateFormatter = TimeUtil.getDateFormatUTC("yyyy-MM");
    }

    /**
     * Items go in at increasing indices and getSlice reads from the highest index down, so the
     * newest item comes first. Repository exceptions are mapped to client types: conflicts and
     * security failures become OperationNotAllowedException, unavailability becomes
     * ServiceNotAvailableException, and not-found and server errors become
     * ContentOperationFailedException.
     */
    @Override
    public void addFirst(com.dorvavia.cm.ContentId contentId) throws CMException,
        ConcurrentModificationException, ServiceNotAvailableException {
        try {
            ContentId postServiceContentId = toServiceContentId(contentId);

            // A null argument converts to null and is rejected before any repository write.
            if (postServiceContentId == null) {
                throw new ContentOperationFailedException("Trying to add post without postId");
            }

            CMSubject subject = getCurrentCMSubject();

            // Root lookup or creation, index allocation and the element write each commit
            // separately, in this order.
            ContentId rootId = getOrCreateListRootId(subject);

            int nextIndex = allocateNextIndexInList(rootId, subject);

            // If this write never succeeds, the allocated position stays empty; getSlice skips
            // empty positions, but getNumberOfItemsAddedToList still counts it.
            setElementAt(rootId, nextIndex, postServiceContentId, subject);
        } catch (CMSConflictException e) {
            throw new OperationNotAllowedException(e);
        } catch (CMSNotFoundException e) {
            throw new ContentOperationFailedException(e);
        } catch (CMSServiceUnavailableException e) {
            throw new ServiceNotAvailableException(e);
        } catch (CMSServerException e) {
            throw new ContentOperationFailedException(e);
        } catch (CMSSecurityException e) {
            throw new OperationNotAllowedException(e);
        }
    }

    @Override
    public ContentIdListSlice getSlice(int offset, int limit) throws CMException {
        // Zero is accepted for both arguments; only negative values are rejected.
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be a positive value");
        }

        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be a positive value");
        }

        try {
            CMSubject subject = getCurrentCMSubject();

            ContentId rootId = getListRootId(subject);

            if (rootId == null) {
                return EMPTY_SLICE;
            }

            // The root must read with an ok status here; getOkContent throws otherwise.
            ContentTransfer root = getOkContent(rootId, subject);
            int latestIndex = getLatestIndexInList(root);
            // Offsets count back from the newest item, so with latest index 249, offset 0 starts
            // at index 249 and offset 10 at index 239.
            int startIndex = latestIndex - offset;

            // Offset past the oldest item: the start reported is the item count. For example,
            // latest index 9 and offset 15 give start 10 and next -1.
            if (startIndex < 0) {
                return new SliceImpl(latestIndex + 1, -1, new ArrayList<com.dorvavia.cm.ContentId>());
            }

            // A limit of 0 fetches nothing and offers the same offset again as the next start.
            if (limit == 0) {
                return new SliceImpl(offset, offset, new ArrayList<com.dorvavia.cm.ContentId>());
            }

            ArrayList<ContentId> list = new ArrayList<ContentId>();
            int latestIndexInList = fillListDescendingFromTree(rootId, startIndex, 0, limit, list, subject);

            // The tree walk returns the lowest index it visited. A result of 0 means index 0 was
            // reached and nothing older remains, so -1 is returned. Otherwise the next offset is
            // latestIndex - lowest + 1, which counts skipped empty or missing positions as
            // consumed. With fan-out 100, latest 249, offset 0 and limit 10, positions 49 down to
            // 40 of root child 2 are read, the walk returns 240, and the next start is 10.
            int nextSliceIndex = (latestIndexInList == 0) ? -1 : latestIndex - latestIndexInList + 1;

            return new SliceImpl(offset, nextSliceIndex, toContentId(list));
        } catch (CMSNotFoundException e) {
            throw new ContentOperationFailedException(e);
        } catch (CMSServerException e) {
            throw new ContentOperationFailedException(e);
        } catch (CMSSecurityException e) {
            throw new OperationNotAllowedException(e);
        }
    }

    /**
     * iterate forwards in time to find the next month with content,
     * if none exists we return latestIndex as an indicator there is no more content.
     */

    protected int getStartIndexForMonth(ContentTransfer root, Calendar calendar, String monthStr, int latestIndex)
        throws CMSSecurityException {

        // Starts from the month the calendar currently holds and advances it one month at a time,
        // changing the caller's calendar. For each month it looks up the first index stored for
        // it, stopping when one is found or the calendar reaches the current time. The found index
        // minus one is returned, which is the newest item added before that month; for example, a
        // month whose first index is 120 yields 119. With no later month found, the latest index
        // is returned.
        int startIndex = -1;

        long now = System.currentTimeMillis();

        while (startIndex < 0 ) {
            calendar.add(Calendar.MONTH, 1);

            // Months whose calendar time is not before now are never looked up, so the loop always
            // ends even when no month key exists.
            if (calendar.getTimeInMillis() >= now) {
                break;
            }

            monthStr = getDateFormatter().format(calendar.getTime());
            startIndex = getMonthIndex(root, monthStr);
        }

        if (startIndex < 0) {
            startIndex = latestIndex;
        } else {
            startIndex--;
        }
        return startIndex;
    }

    /**
     * Converts an index into an offset from the newest item. For example, latest index 249 and
     * start index 119 give start offset 130 and, through getNextSliceIndexForEmptySlice, next
     * start 130.
     */
    protected ContentIdListSlice createEmptyMonthSlice(int startIndex, int latestIndex) {
        int nextSliceIndex = getNextSliceIndexForEmptySlice(startIndex, latestIndex);

        return new SliceImpl(latestIndex - startIndex, nextSliceIndex,
                             new ArrayList<com.dorvavia.cm.ContentId>());
    }

    /**
     * -1 means nothing older, so no next slice. Equal indices give 0, pointing back at the newest
     * item. Otherwise the next start is the offset of startIndex, latestIndex - startIndex.
     */
    protected int getNextSliceIndexForEmptySlice(int startIndex, int latestIndex) {
        int nextSliceIndex = 0;

        if (startIndex == -1) {
            nextSliceIndex = -1;
        } else if (startIndex != latestIndex) {
            nextSliceIndex = latestIndex - startIndex;
        }
        return nextSliceIndex;
    }

    @Override
    public int getNumberOfItemsAddedToList() throws CMException {
        try {
            CMSubject subject = getCurrentCMSubject();

            ContentId rootId = getListRootId(subject);
            if (rootId == null) {
                return 0;
            }

            ContentTransfer root = getOkContent(rootId, subject);
            int latestIndex = getLatestIndexInList(root);
            return latestIndex + 1;
        } catch (CMSServerException e) {
            throw new ContentOperationFailedException(e);
        } catch (CMSSecurityException e) {
            throw new OperationNotAllowedException(e);
        } catch (CMSNotFoundException e) {
            throw new ContentOperationFailedException(e);
        }
    }

    ////////////////////////////////////////////////////////////
    //
    //
    // Supporting methods
    //
    ////////////////////////////////////////////////////////////

    protected static ContentId toServiceContentId(com.dorvavia.cm.ContentId cid) {
        // Copies only major and minor. Null maps to null, which addFirst relies on to reject a
        // missing id.
        if (cid != null) {
            return new StdContentId(cid.getMajor(), cid.getMinor());
        } else {
            return null;
        }
    }

    protected List<com.dorvavia.cm.ContentId> toContentId(List<ContentId> scids) throws CMSServerException,
        CMSSecurityException {
        // Builds a new list in the client id type, keeping the order; null input yields null.
        if (scids != null) {
            List<com.dorvavia.cm.ContentId> cids = new ArrayList<com.dorvavia.cm.ContentId>();
            for (ContentId scid : scids) {
                cids.add(new com.dorvavia.cm.ContentId(scid.getMajor(), scid.getMinor()));
            }
            
            return cids;
        } else {
            return null;
        }
    }

    protected ContentId getListRootId(CMSubject subject) throws CMSServerException, CMSSecurityException {
        // A container that does not read with an ok status yields null rather than an exception,
        // as does a readable container without the root reference. getSlice and
        // getNumberOfItemsAddedToList treat null as an empty list.
        ContentTransfer ct =  getContent(_containerId, subject);

        if (StatusCode.isOk(ct.getStatusCode())) {
            return ct.getContentData().getContentReference(getListGroupName(), getGroupNameListRootId());
        } else {
            return null;
        }
    }

    protected ContentTransfer createListStorageContent(CMSubject subject, boolean setNoOfChildrenPerNode)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException {
        // Every node is new content of the "Content" major, with the container as its security id.
        ContentTransferCommand ctc = _contentService.createNewContent(_listStorageMajor, true, 1, subject);
        ctc.setSecurityId(_containerId);
        StdContentData data = new StdContentData();
        data.setComponent("dorvavia.Content", "name", "List storage content for " + _containerId);
        // Only the root is created with the fan-out; level nodes are created without it and the
        // value is always read from the root.
        if (setNoOfChildrenPerNode){
            data.setComponent(getListGroupName(), GROUP_NAME_CHILDREN_PER_NODE, String.valueOf(_numberOfChildrenPerNode));
        }
        ctc.setContentData(data);

        // A status other than ok is turned into an exception by handleError, which always throws.
        ContentTransfer committed = commitToMainPublicView(ctc, subject);
        int commitStatusCode = committed.getStatusCode();
        if (StatusCode.isOk(commitStatusCode)) {
            return committed;
        } else {
            handleError(commitStatusCode, "Failed to create list storage for container: " + _containerId);
            // bug, makes compiler happy
            throw new RuntimeException("Bug, not expected to get here");
        }
    }


    protected ContentId getOrCreateListRootId(CMSubject subject)
        throws CMSServerException,  CMSSecurityException, CMSConflictException, CMSNotFoundException {
        ContentTransfer node = null;
        // The container is read once up front and must be ok. It is reloaded only after a failure,
        // so each update is based on the latest copy held.
        ContentTransfer container = getOkContent(_containerId, subject);
        for (int i=0; i<CONFLICT_RETRIES; i++ ){
             try {
                 // We may have a transient problem before if so we try to get the list root id again
                 ContentId listRootId = getListRootId(subject);
                 // Another writer may have created the root since the last attempt; that root is
                 // reused instead of creating a second one.
                 if (listRootId != null) {
                    return listRootId;
                 }

                 // create the new list storage
                 node = createListStorageContent(subject, true);
                 ContentId cid = node.getRealContentId().getContentId();

                 // The container's existing data is copied so that the update changes only the
                 // root reference.
                 StdContentData data = new StdContentData(container.getContentData());
                 data.setContentReference(getListGroupName(), getGroupNameListRootId(), cid);
                 ContentTransferCommand ctc = updateContent(container, subject, data);

                 ContentTransfer committed = commitToMainPublicView(ctc, subject);
                 int commitStatusCode = committed.getStatusCode();

                 if (StatusCode.isOk(commitStatusCode)) {
                     return cid;
                 } else {
                     handleError(commitStatusCode, "Unable to create list root for container: " + _containerId);
                 }
             } catch (CMSApplicationException cmsae) {
                 // On a CMSApplicationException the container is refreshed and reloaded, and the
                 // last storage content created by this loop, if any, is removed so no
                 // unreferenced root stays behind. Then the next attempt begins.
                 container = tryToResolveConflict(container, node, i+1, subject);
             }
        }

        // Reached only after CONFLICT_RETRIES failed attempts.
        throw new ConcurrentModificationException("Unable to update container " + _containerId);
    }

    /**
     * Component name, within the list group, under which the container references the root node.
     */
    protected abstract String getGroupNameListRootId();

    /**
     * Group that prefixes every component this class stores: nextIndex, childrenPerNode, and the
     * "/theMonth", "/theChildren" and "/theList" subgroups.
     */
    protected abstract String getListGroupName();

    protected int getLatestIndexInList(ContentTransfer root) throws CMSServerException, CMSSecurityException {
        // The latest index is nextIndex - 1. With no nextIndex stored the result is -1, so an
        // empty list reports zero items. A non-numeric value throws NumberFormatException.
        String nextIndexStr = root.getContentData().getComponent(getListGroupName(), GROUP_NAME_NEXT_INDEX);

        if (nextIndexStr != null) {
            return Integer.parseInt(nextIndexStr) - 1;
        } else {
            return -1;
        }
    }

    /**
     * Get the defined number of allowed children per node
     */
    protected int getNoOfChildrenPerNode(ContentTransfer root) throws CMSServerException,
        CMSSecurityException {

        // A root without the fan-out component is reported as a server error with status 60000,
        // rather than reading the tree with an assumed layout.
        String childrenPerNodeStr = root.getContentData().getComponent(getListGroupName(),
                GROUP_NAME_CHILDREN_PER_NODE);

        if (childrenPerNodeStr != null) {
            return Integer.parseInt(childrenPerNodeStr);
        } else {
            throw new CMSServerException(60000, "Could not find defined number of children in root node");
        }
    }


    /**
     * Allocates the next index in the list for a new post and returns it.
     *
     * Also records the first index of the current month if not already set.
     */
    protected int allocateNextIndexInList(ContentId rootId, CMSubject subject)
        throws CMSServerException,  CMSSecurityException, CMSConflictException, CMSNotFoundException {

        // The root is read once and reloaded only after a failure. Each attempt copies the data
        // held at that moment, so a retry increments the reloaded nextIndex instead of the value
        // from the failed attempt.
        ContentTransfer root = getOkContent(rootId, subject);
        for (int i=0; i<CONFLICT_RETRIES; i++ ){
            try {
                ContentData data = new StdContentData(root.getContentData());

                // Increment the stored next index
                int nextIndex = setNextIndexComponent(data);

                // Create monthly entry with index
                setMonthComponentIfNotExist(data, nextIndex);

                // commit root content
                ContentTransferCommand ctc = updateContent(root, subject, data);

                // A rejected commit status is turned into an exception by handleError; if it is a
                // CMSApplicationException, the catch below retries with a fresh root.
                ContentTransfer committed = commitToMainPublicView(ctc, subject);
                int commitStatusCode = committed.getStatusCode();
                if (StatusCode.isOk(commitStatusCode)) {
                    return nextIndex;
                } else {
                    handleError(commitStatusCode, "Unable to update root content " + rootId);
                }
            } catch (CMSApplicationException e) {
                // Nothing is created in this loop, so only the root needs refreshing.
                root = tryToResolveConflict(root, null, i+1, subject);
            }
        }

        throw new ConcurrentModificationException("Unable to update root content " + rootId);
    }

    /**
     * Only the first index allocated in a month is kept under that month's key. For example, if
     * the month's first addition gets index 120, "120" is stored, and later additions that month
     * leave it unchanged.
     */
    protected void setMonthComponentIfNotExist(ContentData data, int postIndex) {
        String month = getCurrentMonth();
        String monthIndex = data.getComponent(getListMonthGroup(), month);
        if (monthIndex == null) {
            data.setComponent(getListMonthGroup(), month, String.valueOf(postIndex));
        }
    }

    protected String getListMonthGroup() {
        // Subgroup on the root mapping month keys to the first index allocated in that month.
        return getListGroupName() + "/theMonth";
    }

    protected String getCurrentMonth() {
        // Month key for the current time, using the same UTC "yyyy-MM" formatter that writes the
        // keys, so lookups with getDateFormatter match what setMonthComponentIfNotExist stored.
        return _dateFormatter.format(new Date());
    }

    protected DateFormat getDateFormatter() {
        return _dateFormatter.get();
    }

    /**
     * Returns -1 for a month in which nothing was added.
     */
    protected int getMonthIndex(ContentTransfer ct, String month)
        throws CMSServerException, CMSSecurityException {
        String monthIndex = ct.getContentData().getComponent(getListMonthGroup(), month);
        if (monthIndex != null) {
            return Integer.parseInt(monthIndex);
        } else {
            return -1;
        }
    }

    protected int setNextIndexComponent(ContentData data) {
        // Reads nextIndex (0 if absent), stores it plus one and returns the old value as the
        // allocated index. An absent value yields 0 and stores 1; "5" yields 5 and stores 6. Only
        // the copied data changes; nothing is committed here.
        String nextIndexStr = data.getComponent(getListGroupName(), GROUP_NAME_NEXT_INDEX);
        int nextIndex = 0;
        if (nextIndexStr != null) {
            nextIndex = Integer.parseInt(nextIndexStr);
        }
        data.setComponent(getListGroupName(), GROUP_NAME_NEXT_INDEX, String.valueOf(nextIndex + 1));
        return nextIndex;
    }

    protected ContentTransfer getLevelNode(ContentId parentNodeId, int childIndex, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException {
        // A parent that does not read with an ok status yields null instead of an exception.
        ContentTransfer parentNode = getContent(parentNodeId, subject);

        if (StatusCode.isOk(parentNode.getStatusCode())) {
            return getLevelNode(parentNode, childIndex, subject);
        } else {
            return null;
        }
    }

    protected ContentTransfer getLevelNode(ContentTransfer parentNode, int childIndex, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException {
        // Child references are keyed by the decimal child index. A missing key means that subtree
        // was never created, but a reference that is present must read with an ok status or
        // getOkContent throws.
        ContentId childNodeId = parentNode.getContentData().getContentReference(getListChildrenGroup(),
            String.valueOf(childIndex));

        if (childNodeId != null) {
            return getOkContent(childNodeId, subject);
        } else {
            return null;
        }
    }

    private String getListChildrenGroup() {
        // Subgroup holding references to child nodes, keyed by child index.
        return getListGroupName() + "/theChildren";
    }

    protected ContentTransfer getOrCreateLevelNode(ContentTransfer parentNode, int childIndex, CMSubject subject)
        throws CMSServerException,  CMSSecurityException, CMSConflictException, CMSNotFoundException  {

        ContentTransfer node = null;
        for (int i=0; i<CONFLICT_RETRIES; i++ ){
            try {
                // We may have a transient problem before if so we try to get the child node again
                ContentTransfer existingChildNode = getLevelNode(parentNode, childIndex, subject);

                if (existingChildNode != null) {
                    return existingChildNode;
                }

                // create the new node
                node = createListStorageContent(subject, false);
                ContentId cid = node.getRealContentId().getContentId();

                // The parent's data is copied so that the update adds only this child reference.
                StdContentData data = new StdContentData(parentNode.getContentData());
                data.setContentReference(getListChildrenGroup(), String.valueOf(childIndex), cid);
                ContentTransferCommand ctc = updateContent(parentNode, subject, data);

                ContentTransfer committed = commitToMainPublicView(ctc, subject);
                int commitStatusCode = committed.getStatusCode();

                if (StatusCode.isOk(commitStatusCode)) {
                    return node;
                } else {
                    handleError(commitStatusCode, "Unable to create level node: " + childIndex
                        + " for parent node: " + parentNode.getRealContentId().getContentId()
                        + " for container: " + _containerId);
                }
            } catch (CMSApplicationException cmsae) {
                // On a CMSApplicationException the parent is refreshed and reloaded, and the last
                // node created by this loop is removed before the next attempt checks for the
                // child again.
                parentNode = tryToResolveConflict(parentNode, node, i+1, subject);
            }
        }

        throw new ConcurrentModificationException("Unable to create level node: " + childIndex
            + " for parent node: " + parentNode.getRealContentId().getContentId()
            + " for container: " + _containerId);
    }

    protected ContentId getElementAt(ContentId rootId, int index, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException {
        // Reads the fan-out from the root, walks to the node holding the index, and reads position
        // index % fan-out. Returns null when any node on the path, or the slot itself, is missing.
        // With fan-out 100, index 1009 is position 9 of root child 10.
        ContentTransfer root = getOkContent(rootId, subject);
        int noOfChildrenPerNode = getNoOfChildrenPerNode(root);
        ContentTransfer ct = getNodeFor(root, index, subject, noOfChildrenPerNode);

        if (ct != null) {
            ContentDataRead data = ct.getContentData();
            String componentName = String.valueOf(index  % noOfChildrenPerNode);
            return data.getContentReference(getListListGroup(), componentName);
        } else {
            return null;
        }
    }

    private String getListListGroup() {
        // Subgroup holding the element ids themselves, keyed by position within the node.
        return getListGroupName() + "/theList";
    }
    
    protected ContentTransfer getNodeFor(ContentTransfer root, int index, CMSubject subject, int noOfChildrenPerNode)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException {
        // Follows the child indices from getPathInTree, starting at the root. An empty path
        // (indices 0 to fan-out minus one) returns the root itself. Returns null at the first
        // missing child, without creating anything.
        ArrayList<Integer> indices = getPathInTree(index, noOfChildrenPerNode);
        ContentTransfer parentNode = root;

        for (int i = 0; i < indices.size(); i++) {
            int indexWitinChild = indices.get(i);
            ContentTransfer childNode = getLevelNode(parentNode, indexWitinChild, subject);

            if (childNode == null) {
                return null;
            }

            parentNode = childNode;
        }

        return parentNode;
    }

    protected void setElementAt(ContentId rootId, int index, ContentId postId, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException {

        ContentTransfer root = getOkContent(rootId, subject);
        int noOfChildrenPerNode = getNoOfChildrenPerNode(root);
        // All nodes on the path are created first, each with its own retries; the element slot is
        // then written in a separate retry loop.
        ContentTransfer levelNode = getOrCreateNodeFor(root, index, noOfChildrenPerNode, subject);

        for (int i=0; i<CONFLICT_RETRIES; i++ ){
            try {
                ContentData data = new StdContentData(levelNode.getContentData());
                // Position within the holding node, e.g. index 249 with fan-out 100 is slot "49".
                String componentName = String.valueOf(index  % noOfChildrenPerNode);
                data.setContentReference(getListListGroup(), componentName, postId);

                ContentTransferCommand ctc = updateContent(levelNode, subject, data);
                ContentTransfer committed = commitToMainPublicView(ctc, subject);
                int commitStatusCode = committed.getStatusCode();
                if (StatusCode.isOk(commitStatusCode)) {
                    return;
                } else {
                    handleError(commitStatusCode, "Failed to commit: " + levelNode.getRealContentId().getContentId());
                }
            } catch (CMSApplicationException e) {
                // After a failure only the level node is refreshed; the path from the root is not
                // walked again.
                levelNode = tryToResolveConflict(levelNode, null, i+1, subject);
            }
        }

        throw new ConcurrentModificationException("Unable to create index: " + index + " for level node: "
            + levelNode.getRealContentId().getContentId() + " for container: " + _containerId);
    }

    /**
     * Fetches or creates the node holding the given index. The nodes on the path do not need to exist already.
     *
     * The index must be a positive value.
     */
    protected ContentTransfer getOrCreateNodeFor(ContentTransfer levelNode, int index, int noOfChildrenPerNode,
                                              CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException {
        // Each step replaces levelNode with the existing or newly created child. The returned node
        // is the last one on the path, or the starting node itself when the path is empty.
        ArrayList<Integer> indices = getPathInTree(index, noOfChildrenPerNode);

        for (int i = 0; i < indices.size(); i++) {
            int indexWitinChild = indices.get(i);
            levelNode = getOrCreateLevelNode(levelNode, indexWitinChild, subject);
        }

        return levelNode;
    }

    /**
     * Returns the child index for each level node on the path from root to the node holding "index".
     * The position within that last node is not included.
     * If nodes are of max 1000 children and index 1009 then this method will return: [1].
     */
    protected ArrayList<Integer> getPathInTree(int index, int noOfChildrenPerNode) {
        // Splits the index into base-fan-out digits, least significant first, reverses them and
        // drops the last (lowest) digit, which is the position inside the holding node. With
        // fan-out 100, index 10000 gives digits 0,0,1, reversed 1,0,0, and path [1, 0]: child 1 of
        // the root, then its child 0. Index 0 yields an empty path, meaning the root. A node can
        // hold elements and also have children: child 1 of the root holds indices 100 to 199 and
        // also leads to index 10000 and beyond.
        ArrayList<Integer> indices = new ArrayList<Integer>();

        int indexWithinChild;
        while (index > 0) {
            indexWithinChild = index % noOfChildrenPerNode;
            indices.add(indexWithinChild);
            index -= indexWithinChild;
            index /= noOfChildrenPerNode;
        }

        Collections.reverse(indices);

        // The last entry is the position within the node holding the index, not a step in the path.
        if (indices.size() > 0) {
            indices.remove(indices.size() - 1);
        }

        return indices;
    }

    protected int fillListDescendingFromTree(ContentId rootId,
                                           int fromIndex,
                                           int toIndex,
                                           int limit,
                                           List<ContentId> list,
                                           CMSubject subject)
        throws CMSServerException,  CMSSecurityException, CMSNotFoundException  {
        // Walks from fromIndex down to toIndex one node at a time, appending ids until the list
        // holds limit items; items already in the list count toward limit. Returns the lowest
        // index visited, which is one more than the next unvisited index, so 0 means index 0 was
        // visited.
        int index = fromIndex;
        ContentTransfer root = getOkContent(rootId, subject);
        int noOfChildrenPerNode = getNoOfChildrenPerNode(root);

        while (index >= toIndex && list.size() < limit) {

            ContentTransfer ct = getNodeFor(root, index, subject, noOfChildrenPerNode);

            // position of index within its node
            int fromIndexWithinNode = index % noOfChildrenPerNode;

            // calculate the number of steps that we have already done since
            // we need to include so many elements in the current node.
            int left = index - toIndex;
            // Keeps the walk from passing toIndex inside the current node. For example, at index
            // 249 with toIndex 245 and position 49, left is 4, so positions 49 down to 45 are
            // read. When toIndex lies in an earlier node, left covers every position and the node
            // is read down to 0.
            int toIndexWithinNode = (left >= fromIndexWithinNode) ? 0 : fromIndexWithinNode - left;

            if (ct != null) {
                index -= fillListDescendingFromNode(ct.getContentData(), fromIndexWithinNode,
                        toIndexWithinNode, limit, list);
            } else {
                // A missing node skips all of its remaining positions at once, e.g. index 249 with
                // fan-out 100 jumps to 199.
                index -= fromIndexWithinNode + 1;
            }
        }

        return index + 1;
    }


    /**
     * Traverse a node from the latest to the earliest index.
     *
     * @param nodeData the data of the node
     * @param fromIndex the latest index in this node
     * @param toIndex the earliest index in this node
     * @param limit the limit value as passed onto the slice
     * @param list the list to add elements to
     * @return the number of indices stepped over.
     */
    protected int fillListDescendingFromNode(ContentDataRead nodeData, int fromIndex, int toIndex,
                                          int limit, List<ContentId> list) throws CMSServerException,  CMSSecurityException  {
        // Positions without a reference are skipped. When a legacy server is present, ids whose
        // content does not exist, or whose check fails, are dropped too. Every such position still
        // counts as stepped over. When the limit stops the loop, the count includes the position
        // of the last added id: starting at 49 with no gaps, stopping after 10 additions returns
        // 10.
        int index;

        for (index = fromIndex; index >= toIndex && list.size() < limit; index--) {
            ContentId cid = nodeData.getContentReference(getListListGroup(), String.valueOf(index));
            if (cid == null) {
                continue;
            } 
            
            if (_legacyCMServer == null || contentExists(cid)) {
                list.add(cid);
            }
        }

        return fromIndex - index;
    }

    private boolean contentExists(ContentId cid) {
        try {
            // A CMException from the check is logged at FINE and treated as absent, so the id is
            // left out of the slice.
            return _legacyCMServer.contentExists(new com.dorvavia.cm.ContentId(cid.getMajor(), cid.getMinor()));
        } catch (CMException e) {
            LOG.log(Level.FINE, "Could not get content.", e);            
            return false;
        }
        
    }

    private ContentTransfer tryToResolveConflict(ContentTransfer conflictingNode,
                                                 ContentTransfer potentiallyCreatedChild,
                                                 int retryNumber,
                                                 CMSubject subject)
        throws CMSServerException,  CMSSecurityException, CMSConflictException, CMSNotFoundException {
        ContentId conflictingNodeId = conflictingNode.getRealContentId().getContentId();
        LOG.fine("Got conflict while trying to edit " + conflictingNodeId + ", flushing cache (" + retryNumber
                + "/" + CONFLICT_RETRIES + ")");
        // The conflicting content is refreshed through the management service before it is
        // reloaded, so the next attempt starts from the latest data.
        _managementService.forceContentRefresh(conflictingNodeId, true, subject);

        // The reload must be ok or this throws, which ends the caller's retry loop.
        ContentTransfer updatedNode = getOkContent(conflictingNodeId, subject);

        if (potentiallyCreatedChild != null) {
            ContentId cid = potentiallyCreatedChild.getRealContentId().getContentId();

            try {
                // Removal failures are only logged; the retry goes on regardless.
                _contentService.removeContent(cid, subject);
            } catch (Exception e) {
                LOG.log(Level.FINE, "Failed to remove obsolete content: " + cid);
            }
        }

        return updatedNode;
    }

    private ContentTransfer commitToMainPublicView(ContentTransferCommand ctc,
                                                   CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException {
        // The content is added to views 0 and 1 on every commit; the caller checks the status of
        // the committed transfer returned.
        ctc.addToView(0);
        ctc.addToView(1);

        return _contentService.commit(ctc, StdContentTransferFilter.DATA_FILTER, subject);
    }

    private ContentTransferCommand updateContent(ContentTransfer original,
                                               CMSubject subject,
                                               ContentData updatedData)
        throws CMSServerException,  CMSSecurityException, CMSConflictException, CMSNotFoundException {
        // Builds an update command for the version held by original; callers always pass a copy of
        // that version's data with their change applied.
        return _contentService.createContentTransferUpdateCommand(original.getRealContentId(), updatedData, false,
            subject);
    }

    protected CMSubject getCurrentCMSubject() {
        // With a legacy server, the subject is built from the current caller's principal id (null
        // when the caller has no user id) and session key. Without one, every operation runs as
        // StdCMSubject.NOBODY_CALLER.
        if (_legacyCMServer != null) {
            Caller caller = _legacyCMServer.getCurrentCaller();
            String principal = convertUserId(caller.getUserId());
            return new StdCMSubject(principal, caller.getSessionKey(), null);
        } else {
            return StdCMSubject.NOBODY_CALLER;
        }
    }

    private String convertUserId(UserId userId) {
        String userIdString = null;
        if (userId != null) {
            userIdString = userId.getPrincipalIdString();
        }
        return userIdString;
    }

    private ContentTransfer getContent(ContentId cid, CMSubject subject) throws CMSServerException, CMSSecurityException {
        // Returns the transfer whatever its status; callers either check the status themselves or
        // go through getOkContent.
        return _contentService.getContent(cid, 0, -1L, StdContentTransferFilter.DATA_FILTER, subject);
    }

    protected ContentTransfer getOkContent(ContentId cid, CMSubject subject) throws CMSServerException,
        CMSSecurityException, CMSNotFoundException {
        // Returns only transfers with an ok status. Any other status becomes an exception through
        // handleError, and not-found and security statuses keep their own types.
        ContentTransfer ct = getContent(cid, subject);
        int statusCode = ct.getStatusCode();
        if (StatusCode.isOk(statusCode)) {
            return ct;
        } else {
            try {
                handleError(statusCode, "Failed to get content: " + cid);
            } catch (CMSConflictException e) {
                // Will not happen since we are fetching but if so we catch, transform, and throw.
                throw new CMSServerException(e.getStatusCode(), e.getMessage());
            }
            throw new RuntimeException("Bug, not expected to get here");
        }

    }

    private void handleError(int statusCode, String message)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException {
        // Always throws. Conflict statuses give CMSConflictException, not-found statuses give
        // CMSNotFoundException, status 40100 gives CMSSecurityException, and anything else gives
        // CMSServerException.
        if (StatusCode.isConflictException(statusCode)) {
            throw new CMSConflictException(statusCode, message);
        } else if (StatusCode.isNotFoundException(statusCode)) {
            throw new CMSNotFoundException(statusCode, message);
        } else if (statusCode == 40100) {
            throw new CMSSecurityException(statusCode, message);
        } else {
            throw new CMSServerException(statusCode, message);
        }
    }


    /**
     * startIndex is the offset of the first returned id, counted from the newest item.
     * nextSliceStartIndex is the offset to request for the following slice, and this class sets it
     * to -1 when nothing remains. The list is stored as given.
     */
    protected static class SliceImpl implements ContentIdListSlice {
        final int startIndex;
        final int nextSliceStartIndex;
        final List<com.dorvavia.cm.ContentId> list;

        public SliceImpl(int startIndex, int nextSliceStartIndex, List<com.dorvavia.cm.ContentId> list) {
            this.startIndex = startIndex;
            this.nextSliceStartIndex = nextSliceStartIndex;
            this.list = list;
        }

        @Override
        public List<com.dorvavia.cm.ContentId> getContentIds() {
            // Read-only view over the stored list; callers cannot add or remove ids through it.
            return Collections.unmodifiableList(list);
        }

        @Override
        public int getNextSliceStartIndex() {
            return nextSliceStartIndex;
        }

        @Override
        public int getStartIndex() {
            return startIndex;
        }
    }


}
