/*
 * Inserts the content being edited into its parent's content. It copies the child's content id and
 * the target list name into the parent session, under the keys InsertOperation reads. It then runs
 * that operation against the parent view state.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.widget.impl.AutoInsertInfo;

/**
 * Execute an insert operation in the parent of this state.
 */
public class AutoInsertInParentOperation
    implements Operation
{
    /**
     * Built once per instance; commitParent is passed through to it unchanged.
     */
    private final InsertOperation _insertOperation;

    public AutoInsertInParentOperation(boolean commitParent) {
        _insertOperation = new InsertOperation(commitParent);
    }

    public void execute(ViewState viewState) throws StateMachineException {
        ContentSessionImpl session = ContentSessionUtil.getContentSession(
            viewState);

        VersionedContentId insertSubjectId = session.getContentId();

        // Auto-insert settings stored earlier in this session; only the content list name is used
        // from them.
        AutoInsertInfo autoInsertInfo =
            (AutoInsertInfo) session.getValue(
                (Object) "addtocontentlistkey");

        ViewState parentViewState = viewState.getParentViewState();

        ContentSessionImpl parentSession =
            ContentSessionUtil.getContentSession(parentViewState);
        
        parentSession.setValue((Object) "insertSubject", (Object) insertSubjectId);
        parentSession.setValue((Object) "insertionContentListName",
            (Object) autoInsertInfo.getContentListName());
        // The parent inserts into itself, so its own content id is the target. All three values
        // must be set before the insert below runs.
        parentSession.setValue((Object) "insertTarget",
            (Object) parentSession.getContentId());
                
        _insertOperation.execute(parentViewState);
    }
}
