/*
 * Inserts a reference to a subject content into a content list of a target content, using
 * parameters held in the view state's content session. execute reads the subject and target ids,
 * checks that the target has the right kind of list, and obtains or reuses a lock on the target.
 * It then adds the reference at the requested position and optionally makes the target the
 * subject's security parent. It commits the target only if this operation owns the lock, queues an
 * info message and removes the request keys from the session. Any exception aborts a lock this
 * operation owns and is rethrown as a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.policy.ContentListInsertionHook;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CMServerProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.Creator;
import com.dorvavia.cm.client.MultipleContentListAware;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.ContentListWrapperUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.collections.Pair;
import com.dorvavia.util.LocaleUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link Operation} implementation that inserts a subject in a container. This
 * operations expects the following elements in the {@link ViewState}'s
 * {@link ContentSession} to be set:
 * <ul>
 * <li> insertTarget - the target container content id (required)
 * <li> insertSubject - the subject content id to insert (required)
 * <li> preLockedInsertTargetId - set if the target policy is already locked by
 * the current user (optional)
 * <li> insertionContentListName - the content list to insert into, used in
 * case target is an instance of {@link MultipleContentListAware} (optional)
 * <li> insertPosition - can be an integer or one of these: "top" "bottom"
 * (optional)
 * <li> insertTargetAsSecurityParent - if true, target policy will be set as
 * security parent of the subject (optional)
 * </ul>
 */
public class InsertOperation implements Operation
{
    /**
     * Sentinel positions that getPosition maps to index 0 and to the list size. An explicit
     * integer -1 or -2 stored as insertPosition is therefore also read as top or bottom.
     */
    private static final int POSITION_TOP = -1;
    private static final int POSITION_BOTTOM = -2;
    /**
     * Takes effect only when hasLocked is true; a target the caller had locked without
     * preLockedInsertTargetId is never committed here, whatever this flag says.
     */
    private final boolean commitAfterInsertion;

    private static final String CLASS = InsertOperation.class.getName();

    static Logger logger = Logger.getLogger(CLASS);
    /**
     * Shared by getListLock and the catch block in execute, so both report a lock held by someone
     * else through the same kind of exception.
     */
    private final StateMachineExceptionFactory stateMachineExceptionFactory = new StateMachineExceptionFactory();
    
    /**
     * Constructs an {@link InsertOperation} that commits the container policy
     * after insertion is done. This is the default behaviour.
     */
    public InsertOperation()
    {
        this(true);
    }
    
    /**
     * Constructs an {@link InsertOperation} with a specified commit option.
     * 
     * @param commitAfterInsertion if the container policy should be committed
     *            after insert is done
     */
    public InsertOperation(boolean commitAfterInsertion)
    {
        this.commitAfterInsertion = commitAfterInsertion;
    }
    
    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");

        // These are declared outside the try so the catch block can abort the target policy this
        // operation is responsible for. They stay null (or false) if the failure happens before
        // they are assigned.
        Policy targetContent = null;
        PolicyCMServer policyCMServer = null;
        ContentId targetId = null;
        // True when this operation created the locked version, or when the session marks the
        // target as pre-locked. It decides both the commit and the abort on failure.
        boolean hasLocked = false;

        try {
            // get the content session
            ContentSessionImpl session = ContentSessionUtil
                .getContentSession(viewState);

            policyCMServer = session.getPolicyCMServer();

            // The subject is read first, so a missing subject fails before any target lookup or
            // locking is done.
            ContentId insertSubject = getInsertSubjectId(session);
            
            // Also writes the resolved id back into the session under insertTarget.
            targetId = getInsertTargetId(policyCMServer, session);
            
            targetContent = policyCMServer.getPolicy(targetId);

            String listName = getContentListName(targetContent, session);
            
            // make sure it's a ContentListAware object
            verifyTargetHasList(targetContent, listName);

            Pair<Boolean,Policy> lockResult = getListLock(policyCMServer, 
                    session, targetId);
            
            hasLocked = lockResult.car();
            // The insertion must go into the policy returned by the lock step, not the one fetched
            // earlier; otherwise the change would not land in the version that is committed or
            // aborted.
            targetContent = lockResult.cdr();
            
            // The hook may swap the subject id, so the security parent step below works on the id
            // that was actually stored in the list.
            insertSubject = insertSubjectInList(session, insertSubject,
                    targetContent, listName);

            updateSecurityParentIfRequested(session, policyCMServer,
                    insertSubject, targetId);

            if (commitAfterInsertion && hasLocked) {
                policyCMServer.commitContent(targetContent);
            }

            // The message is queued before cleanUp, and cleanUp runs only on success, so after a
            // failure the request keys stay in the session.
            reportResult(viewState);

            cleanUp(session);
        }
        catch (Exception e) {
            try  {
                if (hasLocked) {
                    unlockTarget(targetContent, policyCMServer);
                }
            } catch (Exception ex) {
                // Failures to unlock are logged and dropped so that the original exception is the
                // one reported.
                logger.logp(Level.FINE, CLASS, "execute", "Could not unlock target content", ex);
            }
            
            // A LockException maps to the already-locked error for the target; every other
            // exception is wrapped with the generic insertion message and kept as the cause.
            if (e instanceof LockException) {
                throw stateMachineExceptionFactory.
                    createAlreadyLockedStateMachineException(policyCMServer, targetId);
            }
            else {
                throw new StateMachineException("Error while inserting",
                        "cm.msg.ErrorWhileInserting", e);
            }
        }
        finally {
            logger.exiting(CLASS, "execute");
        }
    }

    private void updateSecurityParentIfRequested(ContentSessionImpl session,
            PolicyCMServer policyCMServer, ContentId insertSubject,
            ContentId targetId) throws CMException
    {
        // Defaults to false, so the subject's security parent is left alone unless the session
        // asks for the change.
        boolean changeTarget = ContentSessionUtil.getValueAsBoolean(
                "insertTargetAsSecurityParent", false, session);

        if (changeTarget) {
            Content content;

            try {
                // If the subject cannot be loaded from the server, the session's top policy
                // content is used instead, as insertSubjectInList does for a subject that does not
                // exist yet.
                content = (Content) policyCMServer.getContent(insertSubject);
            }
            catch (ContentOperationFailedException e) {
                content = session.getTopPolicy().getContent();
            }

            ContentId securityParentId = content.getSecurityParentId();

            // The comparison ignores versions, so a parent that points to another version of the
            // target counts as already set.
            if (!policyCMServer.synonymousIdsIgnoreVersion(targetId,
                    securityParentId)) {

                // A metadata lock is taken and released only when the caller does not already hold
                // the lock, so a lock the caller owns stays in place afterwards.
                boolean needsLocking = !LockInfo.isLockedBy(content
                        .getLockInfo(), policyCMServer.getCurrentCaller());

                if (needsLocking) {
                    content.lockMetaData();
                }

                // getContentId drops the version, so the security parent refers to the content as
                // a whole.
                content.setSecurityParentId(targetId.getContentId());

                if (needsLocking) {
                    content.unlock();
                }
            }
        }
    }

    /**
     * Aborts through the policy server when one is available, which discards the locked version;
     * without a server it only unlocks the content.
     */
    private void unlockTarget(Policy targetContent, PolicyCMServer policyCMServer) 
        throws CMException
    {
        if (targetContent != null) {
            if (policyCMServer != null) {
                policyCMServer.abortContent(targetContent);
            } else {
                targetContent.getContent().unlock();
            }
        }
    }

    private void reportResult(ViewState viewState)
    {
        // Queues a DISPLAY_INFO_MESSAGE command whose text is localized from the view state's
        // message bundle.
        ActionData command = ActionDataUtil
                .createActionData("DISPLAY_INFO_MESSAGE");

        String message = LocaleUtil.format("cm.msg.InsertionPerformed",
                viewState.getMessageBundle());

        ActionDataUtil.setMessage(command, message);

        viewState.addCommand(command);
    }

    private ContentId insertSubjectInList(ContentSessionImpl session,
            ContentId insertId, Policy target, String contentListName) 
        throws CMException
    {
        ContentList targetList = getContentList(target, contentListName);

        // The position is resolved before the hook runs, and the hook receives that same resolved
        // index.
        int position = getPosition(session, targetList);

        PolicyCMServer cmServer = session.getPolicyCMServer();
        
        Policy insertPolicy;
        
        // A subject that is not on the server yet is taken from the session's top policy, so its
        // insertion hook can still run.
        if (cmServer.contentExists(insertId)) {
            insertPolicy = cmServer.getPolicy(insertId);
        } 
        else {
            insertPolicy = session.getTopPolicy();
        }

        // if insert id policy implements ContentListInsertionHook 
        // then call onInsert.
        if(insertPolicy instanceof ContentListInsertionHook) {
            // get the content list policy
        	Policy contentListWrapperPolicy = findContentListPolicy(PolicyUtil.getTopPolicy(target),
        	        contentListName != null ? contentListName : targetList.getContentListStorageGroup());
            
        	// Hooks are called only if a list policy is found under the target's top policy and
        	// its callInsertionHooks parameter is true. Without a list name, the lookup uses the
        	// list's storage group.
        	boolean isContentListEntryContainerConfigured = false;
            if (contentListWrapperPolicy != null) {
                isContentListEntryContainerConfigured = 
                    PolicyUtil.getParameterAsBoolean("callInsertionHooks", false, contentListWrapperPolicy);
            }
            
            if(isContentListEntryContainerConfigured) {
                // The hook may return a different id to insert; null keeps the original subject
                // id.
                ContentId returnedId = ( (ContentListInsertionHook)insertPolicy ).onInsert(target.getContentId(), contentListName, position);
                if(returnedId != null) {
                    insertId = returnedId;
                }
            }
        }
        
        ContentReference contentRef = new ContentReference(insertId, null);

        // Adding at index 0 for top shifts existing entries down; bottom uses the current size and
        // appends.
        targetList.add(position, contentRef);

        return insertId;
    }

    /**
     * Only these five keys are removed; insertTarget, which holds the resolved id, and
     * insertVersioned stay in the session.
     */
    private void cleanUp(ContentSessionImpl session)
    {
        session.removeValue("insertPosition");
        session.removeValue("insertSubject");
        session.removeValue("insertionContentListName");
        session.removeValue("preLockedInsertTargetId");
        session.removeValue("insertTargetAsSecurityParent");
    }
    
    /**
     * Depth-first search in child-name order that returns the first ContentListAware child whose
     * storage group equals the name, or null. A child that does not match is still searched below.
     * The name must be non-null because equals is called on it.
     */
    private Policy findContentListPolicy(Policy top, String contentListName) throws CMException {
    	List<String> children = top.getChildPolicyNames();
    	for(String child : children) {
    		Policy childPolicy = top.getChildPolicy(child);
    		if(childPolicy instanceof ContentListAware) {
    			ContentList contentList = 
    				( (ContentListAware)childPolicy ).getContentList();
    			if(contentListName.equals(contentList.getContentListStorageGroup())) {
    				return childPolicy;
    			}
    		}
    		
    		if(childPolicy.getChildPolicyNames().size() > 0) {
    			Policy found = 
    				findContentListPolicy(childPolicy, contentListName);
    			if(found != null) {
    				return found;
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * The casts rely on verifyTargetHasList having already checked that the target has the
     * interface matching whether a name is given.
     */
    private ContentList getContentList(Policy targetContent, String contentListName) throws CMException
    {
        ContentList contentList = null;
        
        if (contentListName != null) {
            // multi aware
            contentList = ((MultipleContentListAware) targetContent)
                    .getContentList(contentListName);
        } 
        else {
            contentList = ((ContentListAware) targetContent).getContentList();
        }
        
        return contentList;
    }

    /**
     * Returns whether this operation owns the lock, together with the policy to insert into. An
     * unlocked target is locked here, a target locked by the caller is reused, and a lock held by
     * anyone else raises the already-locked error.
     */
    private Pair<Boolean, Policy> getListLock(PolicyCMServer policyCMServer, 
            ContentSessionImpl session, ContentId targetId)
        throws CMException, StateMachineException {
        boolean hasLocked = false;
        Policy targetContent = null;
        
        CMServer cmServer = ((CMServerProvider) policyCMServer).getCMServer();
        
        // lock the content if need be
        if (!LockUtil.isLocked(targetId, cmServer)) {
            // When nothing holds a lock, a locked content version is created from the id derived
            // with getOtherVersionId(-8), and this operation owns that lock.
            VersionedContentId targetContentId = targetId
                    .getOtherVersionId(-8);

            targetContent = policyCMServer.getPolicyFor(Creator
                    .createLockedContentVersion(cmServer, targetContentId));

            hasLocked = true;
        } 
        else if (LockUtil.isLockedByCaller(targetId, session.getCaller(), cmServer)) {
            VersionedContentId targetContentId = targetId
                    .getOtherVersionId(-7);

            // When the caller holds the lock, the top policy of an open session on the same
            // content is reused, unless it is missing or its version is already committed. In that
            // case the policy for the id derived with getOtherVersionId(-7) is loaded.
            ContentSession targetContentSession = session.getManager()
                    .getContentSession(targetId.getContentId());

            if (targetContentSession != null) {
                targetContent = targetContentSession.getTopPolicy();
            }

            if (targetContent == null
                    || targetContent.getContent().getVersionInfo()
                            .isCommitted()) {
                targetContent = policyCMServer.getPolicy(targetContentId);
            }

            // Only the presence of this value matters: any non-null value lets this operation
            // treat the caller's lock as its own, so it commits on success and aborts on failure.
            Object insertTargetIsPreLocked = session.getValue("preLockedInsertTargetId");
            
            if (insertTargetIsPreLocked != null) {
                hasLocked = true;
            }
        } 
		else {
            // The log entry uses "execute" as its method name because this helper runs only from
            // execute.
            logger.logp(Level.FINER, CLASS, "execute",
                    "Target content " + targetId + " is locked by another user");
            
            throw stateMachineExceptionFactory.createAlreadyLockedStateMachineException(
                    policyCMServer, targetId);
        }

        return new Pair<Boolean, Policy>(hasLocked, targetContent);
    }

    /**
     * A named list requires a MultipleContentListAware target, and the default list requires a
     * ContentListAware target. The CMException carries a message key for the case that failed.
     */
    private void verifyTargetHasList(Policy targetContent,
            String contentListName) throws CMException
    {
        ContentId targetId = targetContent.getContentId();

        if (contentListName != null) {
            if (!(targetContent instanceof MultipleContentListAware)) {
                throw new CMException("Target content " + targetId
                        + "is "
                        + "not multiple content list aware "
                        + targetContent.getClass().getName(),
                        "cm.msg.TargetIsNotMultiContentListAware");
            }
        } 
        else {
            if (!(targetContent instanceof ContentListAware)) {
                throw new CMException("Target content " + targetId
                        + "is not "
                        + "content list aware "
                        + targetContent.getClass().getName(),
                        "cm.msg.TargetIsNotContentListAware");
            }
        }
    }

    private String getContentListName(Policy targetContent, ContentSessionImpl session)
    {
        // A value that is not a String is treated as absent, which selects the target's default
        // list.
        String contentListName = getValueFromSession(session, "insertionContentListName", String.class);
        
        if(contentListName != null) {
            // The requested name is passed through the default-alias lookup against the target
            // before it is used.
            contentListName = 
                ContentListWrapperUtil.getContentListNameForDefaultAlias(contentListName, targetContent);    
        }

        return contentListName;
    }

    private ContentId getInsertTargetId(PolicyCMServer policyCMServer, ContentSessionImpl session)
        throws CMException
    {
        ContentId targetId = ContentSessionUtil.getValueAsContentId(
                "insertTarget", session);

        // A missing or unparsable target fails with a CMException, which execute wraps in the
        // generic insertion error.
        if (targetId == null) {
            throw new CMException("Target content id is missing or invalid");
        }

        // Resolves the id to an existing or latest version without symbolic ids; storing it back
        // in the session lets later steps read the concrete id.
        targetId = PolicyCMServerVersionUtil.
            getExistingContentIdOrLatestIdNoSymbolicIds(policyCMServer, targetId);

        session.setValue("insertTarget", targetId);

        return targetId;
    }

    private ContentId getInsertSubjectId(ContentSessionImpl session) 
        throws CMException
    {
        ContentId insertId = ContentSessionUtil.getValueAsContentId(
                "insertSubject", session);

        if (insertId == null) {
            throw new CMException("Insertion content id is missing or invalid");
        }

        // may be a content version id, check if we should strip the version info
        boolean insertWithVersion = ContentSessionUtil
                .getValueAsBoolean("insertVersioned", false, session);

        if (!insertWithVersion) {
            insertId = new ContentId(insertId);
        }

        return insertId;
    }

    /**
     * Example: "bottom" with 5 entries gives -2 and then 5; "top", a missing value, or a value of
     * any type other than String or Integer gives index 0; "3" gives 3.
     */
    private int getPosition(ContentSessionImpl session, ContentListRead contentList)
    {
        // get the insert position
        Object position = session.getValue("insertPosition");

        int pos = POSITION_TOP;

        if (position != null) {
            if (position instanceof String) {
                if ("bottom".equals(position)) {
                    pos = POSITION_BOTTOM;
                }
                else if ("top".equals(position)) {
                    pos = POSITION_TOP;
                }
                else {
                    // A string that is not "top", "bottom" or an integer throws
                    // NumberFormatException, which execute wraps in the insertion error.
                    pos = Integer.parseInt((String) position);
                }
            }
            else if (position instanceof Integer) {
                pos = ((Integer) position).intValue();
            }
        }

        if (pos == POSITION_BOTTOM) {
            pos = contentList.size();
        }
        else if (pos == POSITION_TOP) {
            pos = 0;
        }

        return pos;
    }
    
    /**
     * Returns null both when the key is missing and when the value is of another type, so callers
     * need only a null check and never hit a ClassCastException.
     */
    private <T> T getValueFromSession(ContentSessionImpl session, Object key, Class<T> asType) {
        Object value = session.getValue(key);

        if (value != null && asType.isAssignableFrom(value.getClass())) {
            return asType.cast(value);
        } else {
            return null;
        }
    }
    
}
