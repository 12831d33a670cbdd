/*
 * Cleans up after an insert by taking the content id stored in the content session under
 * "preLockedInsertTargetId", removing that key and aborting the latest version of that content
 * through the top policy's CM server. Nothing happens when the key is absent, and a CMException
 * becomes a StateMachineException carrying its message.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

public class CleanLockedInsertTargetOperation
	implements Operation
{
    public void execute (ViewState viewState)
		throws StateMachineException
    {
	ContentSessionImpl contentSession =
	    ContentSessionUtil.getContentSession(viewState);
	
	ContentId preLockedInsertTargetId =
	    ContentSessionUtil.getValueAsContentId("preLockedInsertTargetId", contentSession);
	
	Policy topPolicy = contentSession.getTopPolicy();
	
	try {
	    PolicyCMServer cmServer =
		topPolicy.getCMServer();
	    
	    if (preLockedInsertTargetId != null) {		
		// The key is removed before the abort, so a failed abort is not retried by a later run.
		contentSession.removeValue("preLockedInsertTargetId");

                VersionedContentId lceId = preLockedInsertTargetId.getLatestVersionId();
             
		Policy latestPolicy =
		    cmServer.getPolicy(lceId);
		
		cmServer.abortContent(latestPolicy);
	    }
	}
	catch (CMException e) {
	    throw new StateMachineException("Error while " +
					    "post-processing insert operation: " +
					    e.getMessage());
	}
    }
}
