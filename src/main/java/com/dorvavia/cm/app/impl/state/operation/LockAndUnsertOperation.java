package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link Operation} implementation that locks a content if needed and then
 * removes a content from a {@link ContentList}.
 * <p>
 * Required fields in the view state: unsertContentListName/unsertPosition or
 * unsertContentListPolicyName/unsertPosition
 * <p>
 * unsertContentListName: name of the content list to which remove from
 * </br> unsertContentListPolicyName: name of the content list local policy
 * containing the content list to which remove from
 * </br> unsertPosition: the position to remove from
 */
public class LockAndUnsertOperation implements Operation
{
    private static final String CLASS = LockAndUnsertOperation.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");
        
        ContentSessionImpl session = ContentSessionUtil
            .getContentSession(viewState);
        boolean createdVersion = false;

        PolicyCMServer contentProvider = null;
        Policy mainPolicy = null;        
        
        try {
            contentProvider = session.getPolicyCMServer();

            VersionedContentId id = session.getTopPolicy().getContentId();

            // The content is refused if the server translates the target's version id to a
            // different version than the session's. Only a lookup returning -99 skips this check.
            int latestCommittedVersion = contentProvider.translateSymbolicContentId(
                    id.getOtherVersionId(-8)).getVersion();
            if(latestCommittedVersion != -99) {
                
                if(latestCommittedVersion != id.getVersion()) {
                    // There already is a newer committed version of the content
                    // holding the content list than the one we want to remove
                    // from, so give up and throw an exception
                    throw new StateMachineException("Can not remove entry. " +
                            "The content with the content list has a newer version.",
                            "cm.msg.CouldNotRemoveEntryNewerContentExists");
                }

            }
            
            LockInfo lockInfo = contentProvider.getLockInfo(id);

            // No lock or except the meta data lock ?
            if (lockInfo == null || checkMetaData(session, lockInfo)) {
                mainPolicy = contentProvider.createContentVersion(id);
                createdVersion = true;
                session.setTopPolicy(mainPolicy);
                session.updateContentId(mainPolicy.getContentId());
            } else {
                // Lock has been preaquired by the user ?
                if (lockInfo.isLockedBy(session.getCaller())) {
                    if (mainPolicy == null) {
                        mainPolicy = contentProvider.getPolicy(id);
                    }
                } else if (!lockInfo.hasExpired()) {
                    // A live lock held by another user aborts with the locker's name. An expired
                    // lock is treated like no lock.
                    String lockerName = LockUtil.getLockerName(contentProvider, id);
                    
                    throw new CMException("Content is locked by another user",
                                          "cm.msg.ContentLockedByOtherUser", lockerName);
                } else {
                    // Expired lock has been found, switch to a working version
                    mainPolicy = contentProvider.createContentVersion(id);
                    createdVersion = true;
                    session.setTopPolicy(mainPolicy);
                    session.updateContentId(mainPolicy.getContentId());
                }
            } 

            // get the unsert position
            String positionStr = (String) session.getValue((Object) "unsertPosition");
            
            int position = 0;
            
            // A missing or non-numeric "unsertPosition" throws NumberFormatException. It is logged
            // and then wrapped by the outer catch.
            try {
                position = Integer.parseInt(positionStr);
            }
            catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "execute", "Can not remove "
                        + "from content list, no position");
                
                throw e;
            }

            // get the content list
            ContentList list;

            // "unsertContentListPolicyName" takes precedence over "unsertContentListName" when
            // both are set.
            if (session.getValue((Object) "unsertContentListPolicyName") != null) {
                String policyName = (String) session
                        .getValue((Object) "unsertContentListPolicyName");

                // get the content list
                Policy policy = mainPolicy.getChildPolicy(policyName);
                if (policy instanceof ContentListAware) {
                    list = ((ContentListAware) policy).getContentList();
                }
                else {
                    String msg = "Can not remove from content "
                            + "list, no content list policy with name "
                            + policyName;
                    
                    logger.logp(Level.WARNING, CLASS, "execute", msg);
                    
                    throw new NullPointerException(msg);
                }
            }
            else {
                String contentList = (String) session
                        .getValue((Object) "unsertContentListName");

                if (contentList == null) {
                    String msg = "Can not remove from content list, no "
                            + "content list name";
                    
                    logger.logp(Level.WARNING, CLASS, "execute", msg);
                    
                    throw new NullPointerException(msg);
                }
                else {
                    list = mainPolicy.getContent().getContentList(contentList);
                }
            }

            // Remove the element at the position
            list.remove(position);
        }
        catch (Exception e) {
            // Only a version obtained in this call is aborted. A StateMachineException passes
            // through unchanged, while anything else is wrapped.
            if (contentProvider != null)
                try {
                    if (mainPolicy != null && createdVersion) {
                        contentProvider.abortContent(mainPolicy);
                    }
                } catch (Exception ex) {
                    logger.logp(Level.FINE, CLASS, "execute", "Could not unlock main policy", ex);
                }

            if (e instanceof StateMachineException) {
                throw (StateMachineException) e;
            }

            throw new StateMachineException("Error while removing from " + "content list.",
                "cm.msg.ErrorWhileUnserting", e);
        } finally {
            logger.exiting(CLASS, "execute");
        }
    }    

    /**
     * True when the lock is on version -1 and is held by the current caller.
     */
    private boolean checkMetaData(ContentSessionImpl session, LockInfo lockInfo)
    {
        return lockInfo.getLockedVersion() == -1
            && lockInfo.isLockedBy(session.getCaller());
    }
}
