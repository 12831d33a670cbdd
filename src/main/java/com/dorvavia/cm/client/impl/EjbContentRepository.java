/*
 * Adapts the content-management service interfaces to a single CMService EJB, so that each
 * interface call becomes one remote call. Most remote methods log entry and exit at FINER, call
 * the bean through getEJBService and turn an EJBException into a CMSServerException with status
 * 50000. A RemoteException goes first to unwrapRemoteException, which throws a mapped exception or
 * returns quietly for a missing bean or entity or for removed content. After that quiet return,
 * each method applies its own fallback: null, an empty array, a not-found transfer, or a thrown
 * not-found, conflict or NoSuchEntityTrappedException. The constructor registers this one object
 * as every service on AbstractContentRepository, and beNiceToV9_3 decides whether new-content and
 * update commands carry ids pre-allocated by the server or are built locally.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;
import com.dorvavia.ejb.cm.CMService;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.basic.content.ContentServiceUtil;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowService;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdMajorInfo;
import com.dorvavia.service.cm.standard.server.AbstractContentRepository;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;

import org.omg.CORBA.SystemException;

/**
 * Implements a client-side access to the repository bean. Logic is found both
 * in {@link AbstractContentRepository} and here; the remote calls are delegated
 * to the EJB service.
 */
public class EjbContentRepository
    extends AbstractContentRepository
    implements MajorService, ContentService, FileService, LockService, WorkflowService, BatchService,
    ManagementService, LegacyService
{
    /**
     * Source-class name given to every entering, exiting and logp call. Because it is a static
     * constant, log records name this class even when a subclass runs the method.
     */
    protected static final String CLASS = EjbContentRepository.class.getName();

    /**
     * Shared logger named after CLASS. Entry logging is mostly guarded by FINER, so argument
     * arrays and boxed values are only built when that level is on.
     */
    protected static final Logger logger =
        Logger.getLogger(CLASS);

    public static final int NOT_FOUND = -1;

    /**
     * Flag that indicates that methods should avoid sending 9.4-only stuff to 9.3 grid servers.
     */
    protected boolean beNiceToV9_3;
    /**
     * Set once by the constructor. The rest of the class reaches the bean only through
     * getEJBService.
     */
    private CMService cmService;

    /**
     * Creates a remote EJB repository.
     */
    public EjbContentRepository(CMService cmService)
    {
        // Defaults beNiceToV9_3 to true, so new-content and update commands take the server round
        // trip that pre-allocates ids.
        this(cmService, true);
    }

    public EjbContentRepository(CMService cmService, boolean beNiceToV9_3) {
        this.cmService = cmService;
        this.beNiceToV9_3 = beNiceToV9_3;

        // Hands this same object to the eight inherited set...Service methods, so every service
        // slot of AbstractContentRepository points back at this instance and its remote calls.
        setContentService(this);
        setMajorService(this);
        setFileService(this);
        setLockService(this);
        setWorkflowService(this);
        setBatchService(this);
        setLegacyService(this);
        setManagementService(this);
    }

    /**
     * Every remote call in this class goes through this getter rather than the field, so a
     * subclass that overrides it redirects all of them.
     */
    protected CMService getEJBService()
    {
        return this.cmService;
    }

    // MajorService methods

    /**
     * Gets the ids of the majors that this major service handles.
     * @return an array of the ids of the majors handled by this repository
     */
    public int[] getHandledMajorsIds()
    {
        // Builds on getHandledMajors. When that method swallows a remote failure it returns an
        // empty array, and this method then returns an empty int array. Otherwise the ids keep the
        // server's order, for example majors with ids 2 and 7 give {2, 7}.
        MajorInfo[] majorInfos = getHandledMajors();
        int[] handledMajorsIds = new int[majorInfos.length];

        for(int i=0; i< majorInfos.length; i++) {
            handledMajorsIds[i] = majorInfos[i].getId();
        }

        return handledMajorsIds;
    }

    /**
     * Returns null rather than throwing in two cases: a FinderException from the bean, and a
     * remote failure that unwrapRemoteException lets through. An EJBException becomes status
     * 50000.
     */
    public MajorInfo
    getMajorByName(String name)
        throws CMSServerException
    {
        String METHOD_NAME = "getMajorByName";
        logger.entering(CLASS, METHOD_NAME, name);
        MajorInfo i = null;
        try {
            i = getEJBService().getMajorByName(name);

            return i;
        } catch(RemoteException ex) {
            // unwrapRemoteException either throws or returns. After a return, i is still null, so
            // a missing entity or removed content reads as "no such major".
            unwrapRemoteException(ex);
            return i;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } catch(FinderException ex) {
            return i;
        } finally {
            // Runs on every exit path, including thrown exceptions, and then logs the null that is
            // still in i.
            logger.exiting(CLASS, METHOD_NAME, i);
        }
    }

    public MajorInfo[]
    getHandledMajors()
        throws CMSServerException
    {
        String METHOD_NAME = "getHandledMajors";
        logger.entering(CLASS, METHOD_NAME);
        // Starts as an empty array so that a remote failure swallowed by unwrapRemoteException
        // returns no majors instead of null.
        MajorInfo[] i = new StdMajorInfo[0];
        try {
            i = getEJBService().getHandledMajors();
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            return i;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            // The guard avoids building the list through asList when FINER is off. asList returns
            // null for a null array.
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(i));
            }
        }
        return i;
    }

    /**
     * Same result rules as getMajorByName: a finder miss or a swallowed remote failure gives null,
     * and an EJBException gives status 50000.
     */
    public MajorInfo
    getMajorInfo(int major)
        throws CMSServerException
    {
        String METHOD_NAME = "getMajorInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Integer(major));
        }
        MajorInfo i = null;
        try {
            i = getEJBService().getMajorInfo(major);

            return i;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            return i;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } catch(FinderException ex) {
            return i;
        } finally {
            logger.exiting(CLASS, METHOD_NAME, i);
        }
    }

    // ContentService methods

    /**
     * Creates a ContentTransferCommand
     *
     * you can add data to this content by using the API in ContentDataBean before committing
     */
    @Override
    public ContentTransferCommand createNewContent(int major, boolean versioned, int maxVersionInfoHistoryHint,
                                                   CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "createNewContent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                new Integer(major), new Boolean(versioned),
                                new Integer(maxVersionInfoHistoryHint),
                                caller});
        }
        // The body only chooses a path. Errors come from the called overloads, since there is no
        // catch here.
        ContentTransferCommand ctc = null;
        try {

            // When set, the six-argument overload asks the bean for a pre-allocated RealContentId,
            // passing -1 for both fixedMinor and fixedVersion. Otherwise the command is built
            // locally with no id and no remote call.
            if (beNiceToV9_3) {
                // if talking to a 9.3 server, do not use the newer method signature
                ctc = createNewContent(major,-1, -1, versioned, maxVersionInfoHistoryHint,caller);
            } else {
                // The cast on null selects the protected (int, boolean, int, RealContentId)
                // overload. A bare null would also match this public method's CMSubject parameter
                // and would not compile.
                ctc = createNewContent(major, versioned, maxVersionInfoHistoryHint, (RealContentId) null);
            }

            return ctc;
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ctc);
        }
    }

    public ContentTransferCommand
    createContentTransferUpdateCommand(RealContentId latestCommittedId,
                                       ContentDataRead contentDataRead,
                                       boolean updateSuppliedContentData,
                                       CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "createContentTransferUpdateCommand";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                latestCommittedId, contentDataRead,
                                new Boolean(updateSuppliedContentData),
                                caller});
        }
        ContentTransferCommand ctc = null;
        try {

            // When set, the five-argument overload asks the bean for a new version id with
            // fixedVersion -1. Otherwise the command is built locally with no pre-allocated id,
            // and no remote call is made.
            if (beNiceToV9_3) {
                // if talking to a 9.3 server, do not use the newer method signature
                ctc = this.createContentTransferUpdateCommand(latestCommittedId,
                                                              contentDataRead,
                                                              updateSuppliedContentData,
                                                              -1,
                                                              caller);
            } else {
                ctc = ContentServiceUtil.createContentTransferUpdateCommand(
                    latestCommittedId, contentDataRead, updateSuppliedContentData, (RealContentId) null);
            }

            return ctc;
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ctc);
        }
    }

    public ContentTransferFilter
    createContentTransferFilter(boolean includeContentInfo,
                                boolean includeVersionInfo,
                                boolean includeContentData)
        throws CMSServerException
    {
        String METHOD_NAME = "createContentTransferFilter";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                new Boolean(includeContentInfo),
                                new Boolean(includeVersionInfo),
                                new Boolean(includeContentData)});
        }
        ContentTransferFilter ctf = null;
        try {
            // Built locally by ContentServiceUtil. The bean is not contacted, so the only failures
            // are the ones that utility raises.
            ctf = ContentServiceUtil.createContentTransferFilter(
                includeContentInfo, includeVersionInfo, includeContentData);

            return ctf;
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ctf);
        }
    }

    /**
     * Reads through a branch id and view time. If unwrapRemoteException swallows the failure, the
     * result is a transfer with status 40400 rather than null.
     */
    public ContentTransfer
    getContent(ContentId contentId,
               int branchId,
               long viewTime,
               ContentTransferFilter filter,
               CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getContent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                contentId, new Integer(branchId),
                                new Long(viewTime), filter, caller});
        }
        ContentTransfer cf = null;
        try {
            cf = getEJBService().getContent(
                contentId, branchId, viewTime, filter, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // Callers must check the transfer's status. This object carries nulls and status 40400
            // (see getNotFoundTransfer).
            cf = getNotFoundTransfer();

            return cf;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, cf);
        }
        return cf;
    }

    /**
     * Reads one exact version. It follows the same remote-failure rule as the branch and time
     * variant: a swallowed failure yields the 40400 not-found transfer.
     */
    public ContentTransfer
    getContent(RealContentId contentId,
               ContentTransferFilter filter,
               CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getContent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                contentId, filter, caller});
        }
        ContentTransfer contentTransfer = null;
        try {
            contentTransfer = getEJBService().getContent(
                contentId, filter, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            contentTransfer = getNotFoundTransfer();

            return contentTransfer;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, contentTransfer);
        }
        return contentTransfer;
    }

    public ContentTransfer
    commit(ContentTransferCommand cmd,
           ContentTransferFilter filter,
           CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "commit";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                cmd, filter, caller});
        }
        ContentTransfer contentTransfer = null;
        try {
            // The command is usually one produced by createNewContent or
            // createContentTransferUpdateCommand in this class.
            contentTransfer = getEJBService().commit(cmd, filter, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // throwNotFoundException always throws, so a swallowed remote failure here ends as
            // CMSNotFoundException 40400 with a message such as "Commit failed: <cause message>".
            throwNotFoundException("Commit failed", ex);

            return contentTransfer;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, contentTransfer);
        }
        return contentTransfer;
    }

    public RealContentId[]
    removeContent(ContentId contentId,
                  CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "removeContent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                contentId, caller});
        }
        RealContentId[] rids = null;
        try {
            // The bean returns the removed version ids. A swallowed remote failure becomes
            // CMSNotFoundException "Removal of content failed: ..." with status 40400.
            rids = getEJBService().removeContent(contentId, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("Removal of content failed", ex);

            return rids;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(rids));
            }
        }
        return rids;
    }

    public void
    removeContentVersion(RealContentId rid,
                         CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "removeContentVersion";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {rid, caller});
        }
        try {
            // A swallowed remote failure is reported as CMSNotFoundException with status 40400,
            // not ignored.
            getEJBService().removeContentVersion(rid, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("Removal of content version failed", ex);

            return;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public ContentId
    translateExternalId(String externalId,
                        CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "translateExternalId";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                externalId, caller});
        }
        ContentId cid = null;
        try {
            // Returns null when the bean finds no mapping or when unwrapRemoteException swallows
            // the failure. The two cases cannot be told apart here.
            cid = getEJBService().translateExternalId(externalId, caller);

            return cid;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            return cid;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, cid);
        }
    }

    /**
     * A swallowed remote failure gives a null history. An EJBException gives status 50000.
     */
    public ContentHistory getContentHistory(ContentId id,
                                            CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getContentHistory";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] { id, caller });
        }
        ContentHistory ch = null;

        try {
            ch = getEJBService().getContentHistory(id, caller);

            return ch;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            return ch;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ch);
        }
    }

    // FileService methods

    public FileInfo getFileInfo(String uri,
                                CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getFileInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                uri, subject });
        }
        FileInfo info = null;
        try {
            // A swallowed remote failure returns null, unlike getFileInfos, which throws for the
            // same case.
            info = getEJBService().getFileInfo(uri, subject);
            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public FileInfo[] getFileInfos(String[] uris,
                                   CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getFileInfos";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                uris, subject });
        }
        FileInfo[] infos = null;
        try {
            // The uris array is logged as an array object, not expanded through asList as the
            // result is.
            infos = getEJBService().getFileInfos(uris, subject);
            return infos;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            // After a swallowed failure the batch lookup throws CMSServerException with status
            // 40400 instead of returning a partial or null array.
            throw new CMSServerException (40400, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(infos));
            }
        }
    }

    public InputStream getFile(String uri,
                               CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getFile";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {uri, subject});
        }
        InputStream is = null;
        try {
            // The bean sends the whole file as one byte array, so the stream is backed fully by
            // memory. A null array gives a null stream, not an empty one.
            byte[] data = getEJBService().getFile(uri, subject);
            if(data != null) {
                is = new ByteArrayInputStream(data);
            }
            return is;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // is is still null here, so a swallowed remote failure looks the same as a missing
            // file.
            return is;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, is);
        }
    }

    public FileInfo uploadFile(String scheme,
                               String host,
                               String path,
                               byte[] data,
                               String mimeType,
                               CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException,
               IOException
    {
        String METHOD_NAME = "uploadFile";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                scheme, host, path, data, subject});
        }
        FileInfo info = null;
        try {
            // mimeType goes to the bean but is left out of the entry log, while the raw data array
            // is logged.
            info = getEJBService().uploadFile(
                scheme, host, path, data, mimeType, subject);

            return info;
        } catch (RemoteException re) {
            unwrapRemoteException(re);

            // A swallowed remote failure ends the upload with an IOException carrying only the
            // fixed text "File upload failed".
            throw new IOException("File upload failed");
        } catch (EJBException ejbe) {
            throw new CMSServerException(50000, ejbe.getMessage(), ejbe);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    /**
     * read the data
     * and send it as byte[] to
     * ejb layer to perform upload
     */
    public FileInfo uploadFile(String scheme,
                               String host,
                               String path,
                               InputStream data,
                               String mimeType,
                               CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException,
               IOException
    {
        // The stream is turned into a byte array because the bean's upload takes the full content
        // in one call, so the whole upload is held in memory.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream os = new BufferedOutputStream(bos);

        StreamUtil.connect(data, os);
        // Closing the buffered stream flushes its remaining bytes into bos. Without it,
        // toByteArray could miss up to the buffer's last fill.
        os.close();

        byte[] byteData = bos.toByteArray();
        // Passes to the byte-array overload, which does the logging and the exception mapping.
        return uploadFile(scheme, host, path, byteData, mimeType, subject);
    }

    public FileInfo removeFile(String uri,
                               CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "removeFile";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] { uri, subject });
        }
        FileInfo info = null;
        try {
            // The bean returns the removed file's info. A swallowed remote failure becomes
            // CMSNotFoundException "Removal of file failed: ..." with status 40400.
            info = getEJBService().removeFile(uri, subject);

            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("Removal of file failed", ex);

            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    // LockService methods

    public void lock(ContentId[] ids,
                     long expireTimeoutMillis,
                     CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException
    {
        String METHOD_NAME = "lock";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                asList(ids),
                               new Long(expireTimeoutMillis),
                               subject});
        }
        try {
            // The timeout in milliseconds is passed to the bean unchanged.
            getEJBService().lock( ids, expireTimeoutMillis, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            // Every lock method maps a swallowed remote failure to CMSConflictException with
            // status 40904 and the RemoteException's message, treating it as a lock conflict.
            throw new CMSConflictException(
                40904, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public void stealLocks(LockInfo[] lockInfos,
                           CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException
    {
        String METHOD_NAME = "stealLocks";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                               asList(lockInfos),
                               subject});
        }
        try {
            // Same mapping as lock: a swallowed failure becomes a 40904 conflict.
            getEJBService().stealLocks(lockInfos, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new CMSConflictException(
                40904, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public void unlock(ContentId[] ids, CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException
    {
        String METHOD_NAME = "unlock";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                asList(ids), subject });
        }
        try {
            // Same mapping as lock: a swallowed failure becomes a 40904 conflict.
            getEJBService().unlock(ids, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new CMSConflictException(
                40904, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public void assertLocked(ContentId[] ids, CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException
    {
        String METHOD_NAME = "assertLocked";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                asList(ids), subject });
        }
        try {
            // A remote failure swallowed here is reported as a conflict, so the caller treats the
            // content as not locked as required.
            getEJBService().assertLocked( ids, subject );

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new CMSConflictException(
                40904, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public void forcedUnlock(ContentId[] ids, CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException
    {
        String METHOD_NAME = "forcedUnlock";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                asList(ids), subject });
        }
        try {
            // Same mapping as lock: a swallowed failure becomes a 40904 conflict.
            getEJBService().forcedUnlock(ids, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new CMSConflictException(
                40904, ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public LockInfo getLock(ContentId contentId,
                            CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getLock";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                contentId, subject });
        }
        LockInfo info = null;
        try {
            // A swallowed remote failure returns null, which reads the same as no lock.
            info = getEJBService().getLock(contentId, subject);

            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public LockInfo[] getLocks(ContentId[] ids,
                               CMSubject subject)
        throws CMSServerException
    {
        String METHOD_NAME = "getLocks";

        if (logger.isLoggable(Level.FINER)) {
            // The ids array is logged as one object, while the result is expanded through asList
            // in the finally block.
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                ids, subject });
        }

        LockInfo[] infos = null;

        try {
            infos = getEJBService().getLocks(ids, subject);

            return infos;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // A swallowed remote failure yields an empty array, so callers see no locks rather
            // than null.
            infos =  new LockInfo[0];

            return infos;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(infos));
            }
        }
    }

    public LockInfo[] getActiveLocks(CMSubject caller)
        throws CMSServerException, CMSSecurityException
    {
        try {
            // No entry or exit logging. A swallowed remote failure gives an empty array, and an
            // EJBException gives status 50000.
            return getEJBService().getActiveLocks(caller);
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            return new LockInfo[0];
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    // WorkflowService methods

    public WorkflowInfo
    getWorkflowInfo(RealContentId workflowId,
                    CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getWorkflowInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {workflowId, subject});
        }
        WorkflowInfo info = null;
        try {
            // A swallowed remote failure returns null. The other workflow reads below follow the
            // same rule.
            info = getEJBService().getWorkflowInfo(workflowId, subject);

            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public ContentWorkflowInfo
    getContentWorkflowInfo(ContentId contentId,
                           CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getContentWorkflowInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {contentId, subject});
        }
        ContentWorkflowInfo info = null;
        try {
            // A swallowed remote failure gives null.
            info = getEJBService().getContentWorkflowInfo(contentId, subject);

            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public VersionWorkflowInfo
    getVersionWorkflowInfo(RealContentId contentId,
                           CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "getVersionWorkflowInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {contentId, subject});
        }
        VersionWorkflowInfo info = null;
        try {
            // A swallowed remote failure gives null.
            info = getEJBService().getVersionWorkflowInfo(contentId, subject);

            return info;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            return info;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public void setContentWorkflowId(RealContentId contentId,
                                     RealContentId workflowId,
                                     CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException,
               CMSNotFoundException
    {
        String METHOD_NAME = "setContentWorkflowId";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {contentId, workflowId, subject});
        }
        try {
            // A swallowed remote failure becomes CMSNotFoundException "setContentWorkflowId
            // failed: ..." with status 40400. The return after it is never reached, because
            // throwNotFoundException always throws.
            getEJBService().setContentWorkflowId(contentId, workflowId, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("setContentWorkflowId failed", ex);
            return;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public void doContentWorkflowAction(RealContentId contentId,
                                        WorkflowAction action,
                                        CMSubject subject)
        throws CMSServerException,
               CMSSecurityException,
               CMSConflictException,
               CMSNotFoundException
    {
        String METHOD_NAME = "doContentWorkflowAction";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {contentId, action, subject});
        }
        try {
            // A swallowed remote failure becomes CMSNotFoundException "doContentWorkflowAction
            // failed: ..." with status 40400.
            getEJBService().doContentWorkflowAction(contentId, action, subject);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("doContentWorkflowAction failed", ex);
            return;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }

    public BatchResult commit(ContentTransferCommand[] contents, ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException
    {
        logger.finer("Not yet implemented");
        throw new Error("NYI");
    }

    public BatchResult getContents(RealContentId[] ids, ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException
    {
        logger.finer("Not yet implemented");
        throw new Error("NYI");
    }

    public BatchResult getContents(int viewId, long viewTime, ContentId[] ids, ContentTransferFilter transferFilter, CMSubject caller)
        throws CMSServerException
    {
        logger.finer("Not yet implemented");
        throw new Error("NYI");
    }

    // BatchService methods

    public ChangelistResult getChangelist(EventId eventId, int bucketSize, boolean forceEventLogUpdate, CMSubject subject)
        throws CMSNotFoundException, CMSServerException
    {
        try {
            return getEJBService().getChangelist(eventId, bucketSize, forceEventLogUpdate, subject);
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            // Reached only when unwrapRemoteException swallowed the failure: a missing bean or
            // entity, or a CORBA system exception about removed content. The changelist and event calls
            // report that as a NoSuchEntityTrappedException with status 40400 instead of returning
            // a value.
            throw new NoSuchEntityTrappedException(40400,
                                                   ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    public ChangelistMetadata getChangelistMetadata()
        throws CMSServerException
    {
        try {
            // Same failure rule as getChangelist: a swallowed remote failure becomes
            // NoSuchEntityTrappedException with status 40400.
            return getEJBService().getChangelistMetadata();
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new NoSuchEntityTrappedException(40400,
                                                   ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    public long getServerTimestamp()
        throws CMSServerException
    {
        try {
            // The time comes from the bean's server. A swallowed remote failure throws instead of
            // giving a fallback value.
            return getEJBService().getServerTimestamp();
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new NoSuchEntityTrappedException(40400,
                                                   ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    public void recordEvent(EventInfo eventInfo)
    {
        try {
            // No exception is declared, yet CMSServerException and its subclass are thrown here.
            // This compiles because CMSServerException is unchecked.
            getEJBService().recordEvent(eventInfo);
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new NoSuchEntityTrappedException(40400,
                                                   ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    public void recordEvents(EventInfo[] eventInfos)
    {
        try {
            // The whole array goes to the bean in one remote call, with the same failure mapping
            // as recordEvent.
            getEJBService().recordEvents(eventInfos);
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);

            throw new NoSuchEntityTrappedException(40400,
                                                   ex.getMessage(), ex);
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        }
    }

    // ManagementService methods

    public void
    forceContentRefresh(ContentId cid,
                        boolean recursive,
                        CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        // do nothing
        logger.finer("Do nothing");
    }

    public void
    syncCache(boolean recursive,
              CMSubject subject)
        throws CMSServerException,
               CMSSecurityException
    {
        // do nothing
        logger.finer("Do nothing");
    }

    /**
     * Like forceContentRefresh and syncCache, it makes no call to the EJB service and only logs at
     * FINER.
     */
    public void
    invalidateCaches(boolean recursive,
                     CMSubject subject)
    {
        // do nothing
        logger.finer("Do nothing");
    }

    // LegacyService methods

    /**
     * Creates a ContentTransferCommand
     *
     * you can add data to this content by using the API in ContentDataBean before committing
     */
    public ContentTransferCommand createNewContent(int major, int fixedMinor, int fixedVersion,
                                                   boolean versioned, int maxVersionInfoHistoryHint,
                                                   CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "createNewContent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                new Integer(major), new Integer(fixedMinor),
                                new Integer(fixedVersion),
                                new Boolean(versioned),
                                new Integer(maxVersionInfoHistoryHint),
                                caller});
        }
        ContentTransferCommand ctc = null;
        try {

            // Asks the bean to allocate the id before any data exists. The id then goes into the
            // locally built command and travels with it to the later commit.
            RealContentId rid = getEJBService().createNewContent(major, fixedMinor, fixedVersion,
                                                          versioned,
                                                          maxVersionInfoHistoryHint,
                                                          caller);

            // The protected overload wraps the pre-allocated id. The caller's subject is used only
            // for the remote allocation.
            ctc = createNewContent(major, versioned, maxVersionInfoHistoryHint, rid);
            return ctc;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // A swallowed remote failure becomes CMSNotFoundException "Creation failed: <cause
            // message>" with status 40400.
            throwNotFoundException("Creation failed", ex);

            return ctc;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ctc);
        }
    }

    public ContentTransferCommand
    createContentTransferUpdateCommand(RealContentId latestCommittedId,
                                       ContentDataRead contentDataRead,
                                       boolean updateSuppliedContentData,
                                       int fixedVersion,
                                       CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "createContentTransferUpdateCommand";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                               latestCommittedId, contentDataRead,
                               new Boolean(updateSuppliedContentData),
                               new Integer(fixedVersion),
                               caller});
        }
        ContentTransferCommand ctc = null;
        try {

            // Asks the bean for a new version id based on latestCommittedId. The command built
            // next carries it as its pre-allocated id.
            RealContentId rid = getEJBService().createNewVersion(latestCommittedId,
                                                                 fixedVersion,
                                                                 caller);

            ctc = ContentServiceUtil.createContentTransferUpdateCommand(
                latestCommittedId, contentDataRead, updateSuppliedContentData, rid);
            return ctc;
        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            // Same message as content creation, so "Creation failed: ..." with status 40400 does
            // not tell the two apart.
            throwNotFoundException("Creation failed", ex);

            return ctc;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ctc);
        }
    }

    public ContentTransfer[] batchCommit(ContentTransferCommand[] cmds,
                                         ContentTransferFilter filter,
                                         CMSubject caller)
        throws CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "batchCommit";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                cmds, filter, caller});
        }
        ContentTransfer[] t = null;
        try {
            // All commands go to the bean in one remote call. A swallowed failure fails the whole
            // batch with CMSNotFoundException "Commit failed: ..." and status 40400.
            t = getEJBService().batchCommit(cmds, filter, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("Commit failed", ex);

            return t;
        } catch(EJBException ex) {
            // CMSServerException is missing from this throws clause but is thrown, since it is
            // unchecked.
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(t));
            }
        }
        return t;
    }

    /**
     * <p>Returns the value of the specified content meta data component.</p>
     *
     * <p>Returns null if the parameter <tt>name</tt> is not part of the
     * content meta data of the supplied content. Note that the API does not
     * inform about which components are valid. The application should
     * known this.
     *
     * @param    id content id for which we are getting the meta data component.
     * @param    name the name of the component to get.
     * @param    caller the Dorvavia user that is doing the call, or
     *               null for system.
     * @return    the value of the specified component, if the component does
     *           not exist, null is returned.
     */
    public String getContentMetaDataComponent(ContentId id,
                                              String groupName,
                                              String name,
                                              CMSubject caller)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        String METHOD_NAME = "getContentMetaDataComponent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id,
                                groupName,
                                name,
                                caller});
        }
        String s = null;


        try {
            // A swallowed remote failure throws CMSNotFoundException instead of returning null, so
            // null is left to mean "no such component" as reported by the bean.
            s = getEJBService().getContentMetaDataComponent(id, groupName, name, caller);

        } catch(RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("getContentMetaDataComponent failed", ex);

            return s;
        } catch(EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, s);
        }
        return s;
    }

    /**
     * Returns the names of the content meta data components that we
     * accept in SetContentMetaDataComponents.
     */
    public String[] getContentMetaDataComponentNames(ContentId id,
                                                     String groupName,
                                                     CMSubject caller)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        String METHOD_NAME = "getContentMetaDataComponentNames";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id,
                                groupName,
                                caller});
        }
        String[] s = null;

        try {
            // A swallowed remote failure becomes CMSNotFoundException with status 40400. Only a
            // value returned by the bean can be null.
            s = getEJBService().getContentMetaDataComponentNames(id, groupName, caller);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("getContentMetaDataComponentNames failed", re);

            return s;
        } catch (EJBException ejbe) {
            throw new CMSServerException(50000, ejbe.getMessage(), ejbe);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(s));
            }
        }
        return s;
    }

    /**
     * Returns the names of the content meta data component groups that are
     * present in the specified content.
     */
    public String[] getContentMetaDataComponentGroupNames(ContentId id,
                                                          CMSubject caller)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        String METHOD_NAME = "getContentMetaDataComponentGroupNames";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id,
                                caller});
        }
        String[] s = null;

        try {
            // A swallowed remote failure becomes CMSNotFoundException with status 40400.
            s = getEJBService().getContentMetaDataComponentGroupNames(id, caller);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("getContentMetaDataComponentGroupNames failed", re);

            return s;
        } catch (EJBException ejbe) {
            throw new CMSServerException(50000, ejbe.getMessage(), ejbe);
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS, METHOD_NAME, asList(s));
            }
        }
        return s;
    }

    /**
     * Modifies a single content meta data component through the EJB service.
     *
     * @param    id The id of the content that shall be modified
     * @param    name the name of the component to modify.
     * @param    value the new value of the component.
     */
    public void setContentMetaDataComponent(ContentId id,
                                            String groupName,
                                            String name,
                                            String value,
                                            CMSubject caller)
        throws CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "setContentMetaDataComponent";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id,
                                groupName,
                                name,
                                value,
                                caller});
        }
        try {
            // Writes one component per remote call. A swallowed failure becomes
            // CMSNotFoundException "setContentMetaDataComponent failed: ..." with status 40400.
            getEJBService().setContentMetaDataComponent(id, groupName, name, value, caller);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("setContentMetaDataComponent failed", re);
            return;
        } catch (EJBException ejbe) {
            throw new CMSServerException(50000, ejbe.getMessage(), ejbe);
        } finally {
            logger.exiting(CLASS, METHOD_NAME);
        }
    }


    public ContentTransfer legacySave(ContentTransferCommand cmd,
                                      ContentTransferFilter filter,
                                      CMSubject caller)
        throws CMSServerException,
               CMSSecurityException,
               CMSNotFoundException,
               CMSConflictException
    {
        String METHOD_NAME = "legacySave";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                cmd, filter, caller});
        }
        ContentTransfer contentTransfer = null;
        try {
            // Same failure mapping as commit, with the message "Save failed: ...".
            contentTransfer = getEJBService().legacySave(cmd, filter, caller);

        } catch (RemoteException ex) {
            unwrapRemoteException(ex);
            throwNotFoundException("Save failed", ex);

            return contentTransfer;
        } catch (EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, contentTransfer);
        }
        return contentTransfer;
    }

    public ContentTransfer legacyLoad(RealContentId contentId,
                                      ContentTransferFilter filter,
                                      CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "legacyLoad";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                contentId, filter, caller});
        }
        ContentTransfer contentTransfer = null;
        try {
            // Unlike legacySave, a swallowed failure does not throw. It returns the 40400
            // not-found transfer, as getContent does.
            contentTransfer = getEJBService().legacyLoad(contentId, filter, caller);

        } catch (RemoteException ex) {
            unwrapRemoteException(ex);
            contentTransfer = getNotFoundTransfer();

            return contentTransfer;
        } catch (EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, contentTransfer);
        }
        return contentTransfer;
    }

    public ContentInfo loadContentInfo(ContentId id,
                                       CMSubject caller)
        throws CMSSecurityException
    {
        String METHOD_NAME = "loadContentInfo";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id, caller });
        }
        ContentInfo info = null;
        try {
            // A swallowed remote failure returns null. An EJBException still gives status 50000,
            // though only CMSSecurityException is declared.
            info = getEJBService().loadContentInfo(id, caller);

            return info;
        } catch (RemoteException ex) {
            unwrapRemoteException(ex);

            return info;
        } catch (EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, info);
        }
    }

    public RealContentId getLatestVersion(ContentId id,
                                          CMSubject caller)
        throws CMSSecurityException
    {
        String METHOD_NAME = "getLatestVersion";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                id, caller });
        }
        RealContentId rid = null;
        try {
            // A swallowed remote failure returns null, so callers cannot tell it apart from
            // content with no version.
            rid = getEJBService().getLatestVersion(id, caller);

            return rid;
        } catch (RemoteException ex) {
            unwrapRemoteException(ex);

            return rid;
        } catch (EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, rid);
        }
    }

    public ContentHistory loadContentHistory(ContentId id, CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "loadContentHistory";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                               id, caller });
        }
        ContentHistory ch = null;

        try {
            // A swallowed remote failure gives a null history.
            ch = getEJBService().loadContentHistory(id, caller);

            return ch;
        } catch (RemoteException ex) {
            unwrapRemoteException(ex);

            return ch;
        } catch (EJBException ex) {
            throw new CMSServerException(50000, ex.getMessage(), ex);
        } finally {
            logger.exiting(CLASS, METHOD_NAME, ch);
        }
    }

    public ContentId translateExternalId(int major,
                                         String externalId,
                                         CMSubject caller)
        throws CMSServerException,
               CMSSecurityException
    {
        String METHOD_NAME = "translateExternalId";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS, METHOD_NAME, new Object[] {
                                new Integer(major),
                                externalId, caller });
        }
        ContentId cid = null;
        try {
            // major appears only in the log. The lookup uses the two-argument translateExternalId,
            // so any major gives the same result.
            cid = translateExternalId(externalId, caller);
            return cid;
        } finally {
            logger.exiting(CLASS, METHOD_NAME, cid);
        }
    }

    /**
     * Counts the content ids of the content matching the
     * supplied search expression.
     */
    public int countContentIdsBySearchExpression(SearchExpression searchExpr,
                                                 CMSubject subject)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        try {
            // A swallowed remote failure becomes CMSNotFoundException "Search failed: ..." with
            // status 40400, so a count is only returned when the bean answers.
            return getEJBService().countContentIdsBySearchExpression(searchExpr, subject);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("Search failed", re);

            return -17;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr,
                                                     CMSubject subject)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        try {
            // Same failure mapping as the count: "Search failed: ..." with status 40400.
            return getEJBService().findContentIdsBySearchExpression(searchExpr, subject);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("Search failed", re);

            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr,
                                                     int limit, int offset,
                                                     CMSubject subject)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        try {
            // limit and offset go to the bean unchanged. No paging rule is checked on this side.
            return getEJBService().findContentIdsBySearchExpression(searchExpr, limit, offset, subject);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("Search failed", re);

            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public Object[] getSecurityChildren(ContentId inContentId,
                                        CMSubject subject)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        try {
            // It also reports failure as "Search failed: ...", although this is a
            // security-children lookup.
            return getEJBService().getSecurityChildren(inContentId, subject);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("Search failed", re);

            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public Object[] getReferringContentIds(ContentId inContentId,
                                           int versionFlag,
                                           String groupName,
                                           String name,
                                           CMSubject subject)
        throws CMSSecurityException,
               CMSNotFoundException
    {
        try {
            // versionFlag, groupName and name go to the bean unchanged. Failures follow the same
            // "Search failed" mapping.
            return getEJBService().getReferringContentIds(inContentId, versionFlag, groupName, name, subject);

        } catch (RemoteException re) {
            unwrapRemoteException(re);
            throwNotFoundException("Search failed", re);

            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public List<EventInfo> getHolelessChangelistByTime(long time, int maxEntries) {
        try {
            return getEJBService().getHolelessChangelistByTime(time, maxEntries);
        } catch (RemoteException re) {
            unwrapRemoteException(re);
            // A swallowed remote failure gives null, not an empty list, so callers must check for
            // null.
            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    public List<EventInfo> getHolelessChangelistById(int id, int maxEntries) {
        try {
            return getEJBService().getHolelessChangelistById(id, maxEntries);
        } catch (RemoteException re) {
            unwrapRemoteException(re);
            // Same rule as the time-based variant: null after a swallowed remote failure.
            return null;
        } catch (EJBException e) {
            throw new CMSServerException(50000, e.getMessage(), e);
        }
    }

    /**
     * Status-carrying server exception used by the changelist, timestamp and event methods after
     * unwrapRemoteException swallows a failure. Catching this type, rather than plain
     * CMSServerException, picks out that case.
     */
    public static class NoSuchEntityTrappedException
        extends CMSServerException
    {
        private static final long serialVersionUID = -1L;

        /**
         * Used by this class with status 40400 and the RemoteException as cause.
         */
        public NoSuchEntityTrappedException(int statusCode, String msg, Throwable cause) {
            super(statusCode, msg, cause);
        }

        /**
         * Protected, without a cause. Only serializationSafeInstance uses it here.
         */
        protected NoSuchEntityTrappedException(int statusCode, String message) {
            super(statusCode, message);
        }

        /**
         * Returns a copy holding only status and message, with no cause, so the copy is still a
         * NoSuchEntityTrappedException.
         */
        @Override
        protected CMSServerException serializationSafeInstance(int statusCode,
                                                               String message)
        {
            return new NoSuchEntityTrappedException(statusCode, message);
        }
    }

    protected ContentTransferCommand
    createNewContent(int major, boolean versioned,
                     int maxVersionInfoHistoryHint,
                     RealContentId preAlloc)
    {

        // Local construction with no remote call. preAlloc is null on the local path and holds the
        // bean's pre-allocated id on the legacy path.
        return ContentServiceUtil.createNewContentTransferCommand(
            major, versioned, maxVersionInfoHistoryHint, preAlloc);

    }

    /**
     * Maps the cause of a failed remote call. It either throws, or returns quietly for failures it
     * hides: a missing bean or entity, or a CORBA system exception about removed content. Callers
     * then apply their own fallback. ServiceNotAvailableException becomes
     * CMSServiceUnavailableException 50300. An Error is rethrown as is. IOException becomes 50000.
     * A CMSServerException keeps its status. EJBException becomes 50000. Anything else becomes
     * 60000.
     */
    protected void unwrapRemoteException(RemoteException rem)
        throws CMSServerException
    {
        Throwable cause = rem.getCause();

        if (cause instanceof ServiceNotAvailableException) {
            Throwable nested = cause.getCause();
            // Prefers the nested cause when present. For example, a ServiceNotAvailableException
            // wrapping an IOException gives status 50300 with the service's message and the
            // IOException as cause.
            throw new CMSServiceUnavailableException(50300, cause.getMessage(), nested != null ? nested : cause);
        } else {
            if(cause == null) {
                // With no cause, the RemoteException itself is classified. It is not a
                // SystemException, so it reaches the Error and exception checks and, unless a
                // subclass matches, ends as 60000.
                cause = rem;
            }

            // CORBA system exceptions are judged by their message text only. After this return,
            // one reporting removed content is swallowed, just as a missing entity is; any other
            // is thrown by dealWithWebSphereCorbaException.
            if (cause instanceof SystemException) {
                dealWithWebSphereCorbaException((SystemException)cause);
                return;
            } else if(cause instanceof RemoteException) {
                // Unwraps only one level. A RemoteException whose cause is a RemoteException
                // wrapping an IOException is classified by that IOException and becomes status
                // 50000.
                cause = getNestedCauseIfNotNull(cause);
            }

            if(cause instanceof Error) {
                Error er = (Error) cause;
                // Errors pass through without wrapping, so the JVM's own failures are not turned
                // into status codes.
                throw er;
            } else if(cause instanceof IOException) {
                throw new CMSServerException(
                    50000,
                    cause.getMessage(), cause);
            } else if(cause instanceof CMSServerException) {
                // Keeps the server's status code and wraps the cause, so a 40400 raised remotely
                // reaches the caller as a 40400 CMSServerException.
                throw new CMSServerException(
                    ((CMSServerException) cause).getStatusCode(),
                    cause.getMessage(), cause);
            } else if (cause instanceof NoSuchObjectLocalException ||
                       cause instanceof NoSuchEntityException) {
                // Both types extend EJBException, so this check must come before the EJBException
                // branch. Placed after it, a missing entity would be thrown as 50000 instead of
                // being hidden.
                logHiddenSystemException(cause);
                return;
            } else if(cause instanceof EJBException) {
                // Classifies by the exception the EJBException carries, when there is one. For
                // example, an EJBException holding a SQLException is reported with the
                // SQLException's message and status 50000.
                Exception e  = ((EJBException) cause).getCausedByException();
                if(e != null) {
                    cause = e;
                }

                throw new CMSServerException(
                    50000,
                    cause.getMessage(), cause);
            }

            // Catch-all. A plain IllegalStateException cause, for example, yields status 60000 and
            // the message "Unknown exception java.lang.IllegalStateException: ...".
            throw new CMSServerException(
                60000,
                "Unknown exception " + cause, cause);
        }
    }

    private void dealWithWebSphereCorbaException(SystemException cause) {
        // Content version updates may end up here - they are still ok, as they
        // initiate another transaction which results in
        // javax.ejb.NoSuchObjectLocalException in the old version.
        String message = cause.getMessage();
        // for incorrect alias to content id mappings that are corrected by the server
        int indexOfException = message.indexOf(
            AttributeIdSynchronizationException.class.getName());
        // Keeps the text from the class name onward. For a message "x:
        // com.dorvavia.ejb.cm.AttributeIdSynchronizationException: y", the new exception's message
        // is "com.dorvavia.ejb.cm.AttributeIdSynchronizationException: y". It is thrown with
        // status 50000.
        if (indexOfException>=0) {
            throw new CMSServerException(
                50000,
                new AttributeIdSynchronizationException(
                    message.substring(indexOfException)));
        }

        // for other types of exceptions that are usually just logged and ignored
        indexOfException = message.indexOf("Content removed: ");
        // This match only logs. The method then returns, and unwrapRemoteException returns with
        // it. A message that matches neither check is thrown as an unknown exception.
        if (indexOfException>=0) {
            logHiddenSystemException(cause);
        } else {
            // Reaches the caller as a status 60000 CMSServerException through
            // unwrapRemoteException.
            throw new CMSServerException(
                60000,
                "Unknown exception " + cause, cause);
        }
    }

    /**
     * Logs at FINE, below the FINER entry and exit records, and names unwrapRemoteException as the
     * source method even when called from dealWithWebSphereCorbaException.
     */
    private void logHiddenSystemException(Throwable cause) {
        logger.logp(Level.FINE, CLASS, "unwrapRemoteException",
                    "Hiding a system exception", cause);
    }

    /**
     * Unwraps one level. A throwable without a cause is returned unchanged.
     */
    private Throwable getNestedCauseIfNotNull(Throwable cause) {
        Throwable nested = cause.getCause();

        if (nested != null) {
            cause = nested;
        }
        return cause;
    }


    /**
     * The content parts are null and the status is 40400. getContent and legacyLoad return this in
     * place of throwing.
     */
    protected StdContentTransfer getNotFoundTransfer() {
        return new StdContentTransfer(null, null, null, null, 40400);
    }

    /**
     * Always throws. Callers still write a return after it only because the compiler cannot see
     * this.
     */
    protected void throwNotFoundException(String message, RemoteException e)
        throws CMSNotFoundException
    {
        Throwable cause = e.getCause();

        // A RemoteException with no cause reports its own message. One wrapping another
        // RemoteException reports that inner exception's cause, one level down.
        if(cause == null) {
            cause = e;
        } else if(cause instanceof RemoteException) {
            cause = getNestedCauseIfNotNull(cause);
        }
        // For example, "Commit failed" with an inner cause message "row gone" gives "Commit
        // failed: row gone" with status 40400.
        throw new CMSNotFoundException(40400, message + ": " + cause.getMessage(), cause);
    }

    /**
     * Null-safe list view used only to make log records readable. A null array logs as null.
     */
    private List<Object> asList(Object[] a) {
        return a != null ? Arrays.asList(a) : null;
    }
}
