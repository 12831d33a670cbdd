/*
 * Wraps each listed repository call in one instant retry: the inherited EJB-backed method runs
 * once, and if it fails with a CMSServerException whose cause chain holds a deadlock, retry or
 * attribute-id synchronization exception, the failure is logged and the same method is called a
 * second time with the same arguments. Failures that are not retryable are rethrown unchanged. Any
 * exception from the second attempt reaches the caller. getChangelist is the exception: it retries
 * on NoSuchEntityTrappedException without checking the cause. The only shared state is the static
 * logger used by logRetry.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;
import com.dorvavia.ejb.cm.CMService;
import com.dorvavia.ejb.sql.DeadlockException;
import com.dorvavia.ejb.sql.RetryException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.SerializableException;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.file.FileInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;

/**
 * A set of overrides of methods in {@link EjbContentRepository} that do
 * instantaneous retries when encountering retryable exceptions.
 */
public class RetryingEjbContentRepository extends EjbContentRepository {
    
    /**
     * Used only by logRetry: a warning for each retry, and the full stack trace at FINE level.
     */
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Keeps no state of its own; the service is handed to EjbContentRepository, which makes every
     * real call.
     */
    public RetryingEjbContentRepository(CMService cmService) {
        super(cmService);
    }

    /**
     * This retry does not go through doInstantRetryException: any NoSuchEntityTrappedException
     * from the first call triggers exactly one more call. Other exceptions pass straight through.
     */
    @Override
    public ChangelistResult getChangelist(EventId event, int maxBucketSize,
            boolean provideLatestEventLogId, CMSubject subject)
            throws CMSNotFoundException, CMSServerException {
        try {
            return super.getChangelist(event, maxBucketSize, provideLatestEventLogId, subject);
        } catch (NoSuchEntityTrappedException e) {
            logRetry(e);
            return super.getChangelist(event, maxBucketSize, provideLatestEventLogId, subject);
        }
    }

    /**
     * Same pattern as the other overrides: a CMSServerException is retried once only when
     * doInstantRetryException finds a retryable cause, and is otherwise rethrown as caught.
     */
    @Override
    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, CMSubject subject)
            throws CMSSecurityException, CMSNotFoundException {
        try {
            return super.findContentIdsBySearchExpression(searchExpr, subject);        
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.findContentIdsBySearchExpression(searchExpr, subject);
            }
            throw e;
        }
    }
    
    @Override
    public Object[] findContentIdsBySearchExpression(SearchExpression searchExpr, 
            int maxHits, int offset, CMSubject subject) throws CMSSecurityException, CMSNotFoundException {
        try {
            return super.findContentIdsBySearchExpression(searchExpr, maxHits, offset, subject);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.findContentIdsBySearchExpression(searchExpr, maxHits, offset, subject);
            }
            throw e;
        }
    }

    /**
     * Both attempts get the same command and filter objects, so the retry sends whatever state the
     * first, failed attempt left in them.
     */
    @Override
    public ContentTransfer commit(ContentTransferCommand cmd, ContentTransferFilter filter, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
          try {
              return super.commit(cmd, filter, caller);
          } catch (CMSServerException e) {
              if (doInstantRetryException(e)) {
                  logRetry(e);
                  return super.commit(cmd, filter, caller);
              }
              throw e;
          }

    }

    @Override
    public RealContentId[] removeContent(ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            return super.removeContent(contentId, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.removeContent(contentId, caller);
            }
            throw e;
        }
    }

    /**
     * A void method cannot return from the retry branch, so the rethrow of a non-retryable
     * exception sits in an else branch instead of after the if.
     */
    @Override
    public void removeContentVersion(RealContentId rid, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            super.removeContentVersion(rid, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                super.removeContentVersion(rid, caller);
            } else {
                throw e;
            }
        }

    }

    @Override
    public FileInfo uploadFile(String location, String repositoryName,
            String repositoryFilePath, byte[] data, String mimeType, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSConflictException, IOException {
        try {
            return super.uploadFile(location, repositoryName, repositoryFilePath, data, mimeType, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.uploadFile(location, repositoryName, repositoryFilePath, data, mimeType, caller);
            }
            throw e;
        }

    }
    
    @Override
    public FileInfo removeFile(String src, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            return super.removeFile(src, caller);
       } catch (CMSServerException e) {
           if (doInstantRetryException(e)) {
               logRetry(e);
               return super.removeFile(src, caller);
           }
           throw e;
       }

    }

    @Override
    public ContentTransferCommand createContentTransferUpdateCommand(
            RealContentId latestCommittedId, ContentDataRead contentDataRead,
            boolean createNewVersion, int fixedVersionNumber, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSNotFoundException,
            CMSConflictException {    
        try {
            return super.createContentTransferUpdateCommand(latestCommittedId, contentDataRead, createNewVersion, fixedVersionNumber, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.createContentTransferUpdateCommand(latestCommittedId, contentDataRead, createNewVersion, fixedVersionNumber, caller);
            }
            throw e;
        }
    }

    @Override
    public ContentTransferCommand createNewContent(int mainVersion,
            int fixedVersion, int fixedVersionNumber, boolean hasVersionInfo,
            int versionInfoHistoryMaxLength, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            return super.createNewContent(mainVersion, fixedVersion, fixedVersionNumber, hasVersionInfo, versionInfoHistoryMaxLength, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.createNewContent(mainVersion, fixedVersion, fixedVersionNumber, hasVersionInfo, versionInfoHistoryMaxLength, caller);
            }
            throw e;
        }
      }

    /**
     * On a retryable failure the whole commands array is submitted again, not only the commands
     * that had not yet been processed.
     */
    @Override
    public ContentTransfer[] batchCommit(ContentTransferCommand[] commands,
            ContentTransferFilter filter, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException,
            CMSConflictException {
        try {
            return super.batchCommit(commands, filter, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.batchCommit(commands, filter, caller);
            }
            throw e;
        }
    }

    @Override
    public void doContentWorkflowAction(RealContentId contentId,
            WorkflowAction action, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSConflictException, CMSNotFoundException {
        try {
            super.doContentWorkflowAction(contentId, action, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                super.doContentWorkflowAction(contentId, action, caller);
            } else {
                throw e;
            }
        }
    }

    /**
     * Like the other void overrides, a successful retry ends the method normally, and a failure in
     * the retry propagates to the caller.
     */
    @Override
   public void setContentMetaDataComponent(ContentId id,
            String metaDataSetName, String componentName, String newValue, CMSubject caller)
            throws CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            super.setContentMetaDataComponent(id, metaDataSetName, componentName, newValue, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                super.setContentMetaDataComponent(id, metaDataSetName, componentName, newValue, caller);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void setContentWorkflowId(RealContentId workflowId,
            RealContentId contentIdToAssignTo, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSConflictException, CMSNotFoundException {
        try {
            super.setContentWorkflowId(workflowId, contentIdToAssignTo, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                super.setContentWorkflowId(workflowId, contentIdToAssignTo, caller);
            } else {
                throw e;
            }
        }
    }

    @Override
    public ContentTransfer legacySave(ContentTransferCommand cmd,
            ContentTransferFilter filter, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        try {
            return super.legacySave(cmd, filter, caller);
        } catch (CMSServerException e) {
            if (doInstantRetryException(e)) {
                logRetry(e);
                return super.legacySave(cmd, filter, caller);
            }
            throw e;
        }

    }

    
    /**
     * @param t
     *            check whether we should retry the transaction immediately when
     *            we encounter this exception.
     * @return true if this is an instant retry exception.
     */
    boolean doInstantRetryException(Throwable t) {
        // Ends the walk down the cause chain: once the cause is null and nothing has matched, the
        // answer is false.
        if (null == t) 
            return false;
        // An exception that travelled through serialization may not keep its original type, so its
        // recorded original class name is compared with the three retryable class names. A name
        // that matches none of them falls through to the instanceof checks and then to the cause.
        if (t instanceof SerializableException) {
            SerializableException se = (SerializableException) t;
            if (AttributeIdSynchronizationException.class.getName().equals(
                    se.getOriginalClassName())) {
                return true;
            }
            if (DeadlockException.class.getName().equals(
                    se.getOriginalClassName())) {
                return true;
            }
            if (RetryException.class.getName().equals(
                    se.getOriginalClassName())) {
                return true;
            }
        }
        if (t instanceof AttributeIdSynchronizationException) {
            return true;
        }
        if (t instanceof DeadlockException) {
            return true;
        }        
        if (t instanceof RetryException) {
            return true;
        }
        // EJBException keeps the wrapped exception in getCausedByException, so that method is
        // followed instead of getCause. For example, a CMSServerException caused by an
        // EJBException that wraps a DeadlockException matches none of the checks, so the walk goes
        // to its cause, then into the EJBException's caused-by exception, and returns true there.
        if (t instanceof EJBException) {
            return doInstantRetryException(((EJBException) t)
                    .getCausedByException());
        }
        // Any other throwable is judged by its cause, one level deeper per recursive call.
        return doInstantRetryException(t.getCause());
    }
    
    /**
     * Log a transaction retry. Extracts information from the stack trace of the
     * retryable exception about which method has a retryable exception.
     */
    private void logRetry(Exception e) {
        // The stack trace is the one captured where the exception was created, read from the
        // innermost frame outward. The first frame that belongs to exactly this class is the
        // override that made the failing call (for example "commit"). Frames of
        // EjbContentRepository and of subclasses have other class names and are skipped.
        StackTraceElement[] stack = e.getStackTrace();
        String myClassName = RetryingEjbContentRepository.class.getName();
        String methodName = null;
        for (int i = 0; i < stack.length; i++) {
            StackTraceElement frame = stack[i];
            // Find our top level frame.
            if (myClassName.equals(frame.getClassName())) {
                methodName = frame.getMethodName();
                break;
            }
        }
        // If no frame of this class is in the trace, as when the exception was built elsewhere,
        // methodName stays null and the message shows 'null'.
        LOG.warning("Found retryable exception, doing an instant retry of the '" + methodName + "' method");
        LOG.log(Level.FINE, "Stack trace of retryable exception", e);
    }
}
