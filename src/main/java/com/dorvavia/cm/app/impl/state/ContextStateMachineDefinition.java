/*
 * Defines the state machines of a content editing context as lists of StateDefinition objects.
 * Each state has a name, an entry operation and ActionDefinitions whose TransitionDefinitions pair
 * a guard Condition, an Operation and the next state name or "stayInState". The public factories
 * combine shared state builders into four machines: view and edit, edit, edit of new content, and
 * edit with insertion into a parent. Each nested condition and operation gets a ContentSessionImpl
 * (its own or the parent's) from a ViewState through ContentSessionUtil and reads or changes its
 * top policy, widget, content id or mode. The "FromAbove" action names are handed to
 * SubViewStateActionOperation so a parent view can drive save, cancel and edit in its sub-views.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.condition.And;
import com.dorvavia.cm.app.impl.state.condition.False;
import com.dorvavia.cm.app.impl.state.condition.HasCapability;
import com.dorvavia.cm.app.impl.state.condition.HasPermission;
import com.dorvavia.cm.app.impl.state.condition.IsAction;
import com.dorvavia.cm.app.impl.state.condition.IsLocked;
import com.dorvavia.cm.app.impl.state.condition.IsParentInEditMode;
import com.dorvavia.cm.app.impl.state.condition.Not;
import com.dorvavia.cm.app.impl.state.condition.True;
import com.dorvavia.cm.app.impl.state.operation.AutoInsertInParentOperation;
import com.dorvavia.cm.app.impl.state.operation.CommitOperation;
import com.dorvavia.cm.app.impl.state.operation.CompoundOperation;
import com.dorvavia.cm.app.impl.state.operation.EmptyOperation;
import com.dorvavia.cm.app.impl.state.operation.SubViewStateActionOperation;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.widget.OContextTopPolicyWidget;
import com.dorvavia.cm.app.widget.impl.AutoInsertInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PrepareResult;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextStateMachineDefinition {
    /**
     * Class name passed to logp as the source class when the nested operations log exceptions they
     * swallow.
     */
    protected final static String CLASS = ContextStateMachineDefinition.class
	    .getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Action names are matched by IsAction conditions; the three FromAbove names are also passed
     * to SubViewStateActionOperation.
     */
    public static final String REFRESH_ACTION = "refresh";

    public static final String EDIT_ACTION = "edit";

    public static final String SAVE_ACTION = "save";

    public static final String SAVE_FROM_ABOVE_ACTION = "saveFromAbove";

    public static final String EDIT_FROM_ABOVE_ACTION = "editFromAbove";

    public static final String SAVE_INSERT_ACTION = "saveInsert";

    public static final String UNLOCK_ACTION = "unlock";

    public static final String CANCEL_ACTION = "cancel";

    public static final String CANCEL_FROM_ABOVE_ACTION = "cancelFromAbove";

    public static final String PREPARE_PREVIEW_ACTION = "preparePreview";

    /**
     * State names double as transition targets; "FinalState" and "stayInState" are used as plain
     * literals rather than constants.
     */
    public static final String EDIT_STATE = "EditState";

    public static final String EDIT_NEW_STATE = "EditNewState";

    public static final String EDIT_AND_INSERT_STATE = "EditAndInsertState";

    public static final String VIEW_STATE = "ViewState";

    /**
     * Session key holding the AutoInsertInfo that EditMainOperation reads to learn which parent
     * session value receives the new content id.
     */
    public static final String ADD_TO_CONTENT_LIST_KEY = "addtocontentlistkey";

    /**
     * Return a state machine where the user can switch between view and edit
     * state.
     */
    public static List<StateDefinition> getViewAndEditStateMachine() {
	ArrayList<StateDefinition> stateDefinitions = new ArrayList<StateDefinition>();

	StateDefinition viewState = getViewState();
	StateDefinition editState = getEditState();

	stateDefinitions.add(viewState);
	stateDefinitions.add(editState);

	return stateDefinitions;
    }

    /**
     * Return a state machine starting in edit state, with view and final
     * states.
     */
    public static List<StateDefinition> getEditStateMachine() {
	ArrayList<StateDefinition> stateDefinitions = new ArrayList<StateDefinition>();

	StateDefinition editState = getEditState();
	StateDefinition finalState = getFinalState();

	stateDefinitions.add(editState);
	stateDefinitions.add(getViewState());
	stateDefinitions.add(finalState);

	return stateDefinitions;
    }

    /**
     * Return a state machine for creating new content, starting in the edit
     * new state, where cancelling leads to the final state.
     */
    public static List<StateDefinition> getEditNewStateMachine() {
	ArrayList<StateDefinition> stateDefinitions = new ArrayList<StateDefinition>();

	StateDefinition editNewState = getEditNewState();
	StateDefinition editState = getEditState();
	StateDefinition finalState = getFinalState();

	stateDefinitions.add(editNewState);
	stateDefinitions.add(editState);
	stateDefinitions.add(getViewState());
	stateDefinitions.add(finalState);

	return stateDefinitions;
    }

    /**
     * Builds the machine for content meant for insertion in a parent, with EDIT_AND_INSERT_STATE
     * added first. Its edit state cancels back to viewing. EDIT_NEW_STATE, which cancels to the
     * final state, is the target of the automatic insert action.
     */
    public static List<StateDefinition> getEditInsertStateMachine() {
	ArrayList<StateDefinition> stateDefinitions = new ArrayList<StateDefinition>();

	StateDefinition editInsertFinalState = getEditInsertFinalState();
	StateDefinition editNewState = getEditNewState();
	// The literal "ViewState" equals VIEW_STATE, so cancelling here returns to viewing rather than
	// ending the machine.
	StateDefinition editState = getEditState("ViewState");
	StateDefinition finalState = getFinalState();

	stateDefinitions.add(editInsertFinalState);
	stateDefinitions.add(editState);
	stateDefinitions.add(getViewState());
	stateDefinitions.add(finalState);
	stateDefinitions.add(editNewState);

	return stateDefinitions;
    }

    /**
     * The entry operation sets session mode 1, and the actions let the user edit, unlock, refresh
     * or preview; the last three come from StateMachineDefinition and are bound to VIEW_STATE.
     */
    private static StateDefinition getViewState() {
	ArrayList<ActionDefinition> actions = new ArrayList<ActionDefinition>();

	actions.add(getEditAction());
	actions.add(getUnlockAction());
	actions.add(getRefreshAction());
	actions.add(StateMachineDefinition.getUnsertFromViewAction());
	actions.add(StateMachineDefinition.getPreviewCurrentAction(VIEW_STATE,
		"preview", false));
	actions.add(StateMachineDefinition.getUpdatePreviewAction(VIEW_STATE,
		"updatePreview", false));

	Operation preViewOperation = new PreViewOperation();

	StateDefinition viewState = new StateDefinition(VIEW_STATE,
		preViewOperation, null, actions);
	return viewState;
    }

    private static StateDefinition getEditState() {
	String stateAfterCancel = VIEW_STATE;
	return getEditState(stateAfterCancel);
    }

    private static StateDefinition getEditNewState() {
	return getEditState("FinalState", EDIT_NEW_STATE);
    }

    private static StateDefinition getEditState(String stateAfterCancel) {
	return getEditState(stateAfterCancel, EDIT_STATE);
    }

    /**
     * Shared builder for the edit-type states: both saves lead to VIEW_STATE while both cancels
     * lead to stateAfterCancel. For example, "FinalState" for EDIT_NEW_STATE makes cancelling new
     * content end the machine. On entry, PreEditOperation sets edit mode, then
     * EDIT_FROM_ABOVE_ACTION is passed on through SubViewStateActionOperation.
     */
    private static StateDefinition getEditState(String stateAfterCancel,
	    String editStateName) {
	ArrayList<ActionDefinition> actions = new ArrayList<ActionDefinition>();

	actions.add(getCancelAction(stateAfterCancel));
	actions.add(getCancelFromAboveAction(stateAfterCancel));
	actions.add(getSaveAction(VIEW_STATE, SAVE_ACTION));
	actions.add(getSaveFromAboveAction(VIEW_STATE,
		"cm.msg.ContentWasSaved"));
	actions.add(getPreviewAction());
	// The update preview action is bound to EDIT_STATE even when this builder is creating
	// EDIT_NEW_STATE.
	actions.add(StateMachineDefinition.getUpdatePreviewAction(EDIT_STATE,
		"updatePreview", false));

	Operation preEditOperation = new CompoundOperation(
		new PreEditOperation(), new SubViewStateActionOperation(
			EDIT_FROM_ABOVE_ACTION, false));

	StateDefinition editState = new StateDefinition(editStateName,
		preEditOperation, null, actions);

	return editState;
    }

    /**
     * Unlike getEditState, the entry operation only sets edit mode and forwards nothing to
     * sub-views. The action named EDIT_FROM_ABOVE_ACTION inserts into the parent and moves to
     * EDIT_NEW_STATE. A save triggered from above also inserts into the parent after the commit,
     * but only when the parent is not locked by someone other than the caller.
     */
    private static StateDefinition getEditInsertFinalState() {
	ArrayList<ActionDefinition> actions = new ArrayList<ActionDefinition>();

	actions.add(getCancelAction("FinalState"));
	actions.add(getCancelFromAboveAction("FinalState"));
	actions.add(getAutoInsertInParentAction(EDIT_NEW_STATE,
		EDIT_FROM_ABOVE_ACTION));
	actions.add(getSaveFromAboveAction(VIEW_STATE,
		new AutoInsertInParentOperation(true), new Not(
			new IsParentLocked()), "cm.msg.InsertionPerformed"));
	actions.add(getSaveAndInsertAction(VIEW_STATE));

	actions.add(getPreviewAction());

	Operation preEditOperation = new PreEditOperation();

	StateDefinition editState = new StateDefinition(EDIT_AND_INSERT_STATE,
		preEditOperation, null, actions);

	return editState;
    }

    /**
     * Terminal state with an empty compound entry operation and a null action list.
     */
    private static StateDefinition getFinalState() {
	CompoundOperation finalOperation = new CompoundOperation();

	return new StateDefinition("FinalState", finalOperation, null,
		(List<ActionDefinition>) null);
    }

    /**
     * Unlock needs the UNLOCKABLE capability and keeps the current state after forcing the lock
     * off.
     */
    private static ActionDefinition getUnlockAction() {
	Operation unlockOperation = new UnlockOperation();

	TransitionDefinition unlockTransition = new TransitionDefinition(
		new True(), unlockOperation, "stayInState");

	ActionDefinition unlockAction = new ActionDefinition(UNLOCK_ACTION,
		KindOfAction.Unlock, -1, "cm.action.Unlock",
		new HasCapability(CapabilityNames.UNLOCKABLE), new IsAction(
			ContextStateMachineDefinition.UNLOCK_ACTION), null,
		unlockTransition);

	unlockAction.setIconPath("/icons/lock_delete.png");

	return unlockAction;
    }

    /**
     * The same manualTrigger value goes to both the operation and the action. Parent edit mode is
     * required in the first condition and again next to the action-name check.
     */
    private static ActionDefinition getAutoInsertInParentAction(
	    String nextState, String forActionName) {
	boolean manualTrigger = false;

	Operation operation = new AutoInsertInParentOperation(manualTrigger);

	TransitionDefinition transition = new TransitionDefinition(new True(),
		operation, nextState);

	ActionDefinition action = new ActionDefinition(forActionName,
		KindOfAction.Insert, -1, "cm.action.Insert",
		new IsParentInEditMode(), new And(new IsAction(forActionName),
			new IsParentInEditMode()), null, transition);

	action.setManualTrigger(manualTrigger);

	return action;
    }

    /**
     * A user save requires both WRITE and READ permission, runs save, child save and commit, and
     * moves to nextState with a success message.
     */
    private static ActionDefinition getSaveAction(String nextState,
	    String forActionName) {
	boolean saveChildren = true;

	CompoundOperation compoundOperation = createSaveAndCommitOperation(saveChildren);

	TransitionDefinition saveTransition = new TransitionDefinition(new True(),
		compoundOperation, nextState);

	ActionDefinition saveAction = new ActionDefinition(forActionName,
		KindOfAction.Save, -1, "cm.action.Save",
		new And(new HasPermission("WRITE"), new HasPermission(
			"READ")), new IsAction(forActionName),
		null, saveTransition);

	saveAction.setIconPath("/icons/save.png");
	saveAction.setSuccessMessage("cm.msg.ContentWasSaved");

	return saveAction;
    }

    /**
     * SaveOperation is added first so the top widget is stored and validated before anything else.
     * SAVE_FROM_ABOVE_ACTION reaches sub-views only when saveChildren is true, and CommitOperation
     * is added last so it follows both.
     */
    private static CompoundOperation createSaveAndCommitOperation(
	    boolean saveChildren) {
	CompoundOperation compoundOperation = new CompoundOperation();

	compoundOperation.add(new SaveOperation());
	if (saveChildren) {
	    compoundOperation.add(new SubViewStateActionOperation(
		    SAVE_FROM_ABOVE_ACTION, true));
	}
	compoundOperation.add(new CommitOperation());
	return compoundOperation;
    }

    private static ActionDefinition getSaveFromAboveAction(String nextState,
	    String successMessage) {
	return getSaveFromAboveAction(nextState, new EmptyOperation(), null,
		successMessage);
    }

    /**
     * Save requested by a parent context: save then commit, with no forwarding to children,
     * followed by postSaveOperation. A null extraCondition becomes True, so
     * getSaveFromAboveAction(VIEW_STATE, "cm.msg.ContentWasSaved") yields the guard WRITE and READ
     * and True, with operations Save, Commit, Empty.
     */
    private static ActionDefinition getSaveFromAboveAction(String nextState,
	    Operation postSaveOperation, Condition extraCondition,
	    String successMessage) {

	CompoundOperation saveOperation = createSaveAndCommitOperation(false);
	saveOperation.add(postSaveOperation);

	TransitionDefinition saveTransition = new TransitionDefinition(new True(),
		saveOperation, nextState);

	Condition lastCondition;
	if (extraCondition == null) {
	    lastCondition = new True();
	} else {
	    lastCondition = extraCondition;
	}

	ActionDefinition saveAction = new ActionDefinition(SAVE_FROM_ABOVE_ACTION,
		KindOfAction.Save, -1, "cm.action.Save",
		new And(new And(new HasPermission("WRITE"),
			new HasPermission("READ")), lastCondition),
		new IsAction(SAVE_FROM_ABOVE_ACTION), null, saveTransition);

	// Not manually triggered, like the cancel-from-above action.
	saveAction.setManualTrigger(false);

	saveAction.setSuccessMessage(successMessage);

	return saveAction;
    }

    /**
     * Runs the full save with children and commit, then EditMainOperation; it needs WRITE and READ
     * and a parent not locked by another user.
     */
    private static ActionDefinition getSaveAndInsertAction(String nextState) {
	CompoundOperation saveAndEditMainOperation = new CompoundOperation();

	boolean saveChildren = true;

	Operation saveOperation = createSaveAndCommitOperation(saveChildren);
	Operation editMainOperation = new EditMainOperation();

	saveAndEditMainOperation.add(saveOperation);
	saveAndEditMainOperation.add(editMainOperation);

	TransitionDefinition saveTransition = new TransitionDefinition(new True(),
		saveAndEditMainOperation, nextState);

	ActionDefinition saveAction = new ActionDefinition(SAVE_INSERT_ACTION,
		KindOfAction.Save, -1,
		"cm.action.SaveAndInsert", new And(new Not(new IsParentLocked()),
			new And(new HasPermission("WRITE"),
				new HasPermission("READ"))),
		new IsAction(SAVE_INSERT_ACTION), null, saveTransition);

	saveAction.setIconPath("/icons/save_insert.png");
	saveAction.setSuccessMessage("cm.msg.ContentWasSaved");

	return saveAction;
    }

    /**
     * User cancel first passes CANCEL_FROM_ABOVE_ACTION to sub-views and only then aborts this
     * context's content, so children are aborted before their parent; it needs only READ
     * permission.
     */
    private static ActionDefinition getCancelAction(String nextState) {
	CompoundOperation compoundCancelOperation = new CompoundOperation();
	compoundCancelOperation.add(new SubViewStateActionOperation(
		ContextStateMachineDefinition.CANCEL_FROM_ABOVE_ACTION, true));
	compoundCancelOperation.add(new AbortOperation());

	TransitionDefinition abortAndReturnTransition = new TransitionDefinition(
		new True(), compoundCancelOperation, nextState);

	ActionDefinition abortAndReturnAction = new ActionDefinition(CANCEL_ACTION,
		KindOfAction.Cancel, -1,
		"cm.action.Cancel", new HasPermission("READ"),
		new IsAction(CANCEL_ACTION), null, abortAndReturnTransition);

	abortAndReturnAction.setIconPath("/icons/cancel.png");
	abortAndReturnAction.setSuccessMessage("cm.msg.EditingCancelled");

	return abortAndReturnAction;
    }

    /**
     * Cancel requested by a parent aborts only this content without forwarding further, requires
     * WRITE and READ, and is not manually triggered.
     */
    private static ActionDefinition getCancelFromAboveAction(String nextState) {
	AbortOperation abortOperation = new AbortOperation();

	TransitionDefinition abortAndReturnTransition = new TransitionDefinition(
		new True(), abortOperation, nextState);

	ActionDefinition abortFromAboveActionAction = new ActionDefinition(
		CANCEL_FROM_ABOVE_ACTION, KindOfAction.Cancel,
		-1, "cm.action.Cancel", new And(
			new HasPermission("WRITE"), new HasPermission(
				"READ")),
		new IsAction(CANCEL_FROM_ABOVE_ACTION), null,
		abortAndReturnTransition);

	abortFromAboveActionAction.setManualTrigger(false);
	abortFromAboveActionAction.setSuccessMessage("cm.msg.EditingCancelled");

	return abortFromAboveActionAction;
    }

    /**
     * Preview needs the PREVIEWABLE capability and stays in the current state.
     */
    private static ActionDefinition getPreviewAction() {
	Operation previewOperation = new PreviewChangesOperation();
	TransitionDefinition previewTransition = new TransitionDefinition(new True(),
		previewOperation, "stayInState");

	ActionDefinition previewAction = new ActionDefinition(
		PREPARE_PREVIEW_ACTION, KindOfAction.Preview,
		-1, "cm.action.Preview",
		new HasCapability(CapabilityNames.PREVIEWABLE),
		new IsAction(PREPARE_PREVIEW_ACTION), null, previewTransition);

	return previewAction;
    }

    /**
     * Edit needs the EDITABLE capability and content that IsLocked reports as unlocked;
     * EditOperation then creates the version that EDIT_STATE works on.
     */
    private static ActionDefinition getEditAction() {
	Operation editOperation = new EditOperation();

	TransitionDefinition editTransition = new TransitionDefinition(new True(),
		editOperation, EDIT_STATE);

	ActionDefinition editAction = new ActionDefinition(EDIT_ACTION,
		KindOfAction.Edit, -1, "cm.action.Edit",
		new And(new HasCapability(CapabilityNames.EDITABLE), new Not(
			new IsLocked())), new IsAction(EDIT_ACTION), null,
		editTransition);

	editAction.setIconPath("/icons/edit.png");

	return editAction;
    }

    /**
     * Unlike the other actions, the first condition is a constant False; the transition runs
     * RefreshOperation only when NeedsRefreshCondition holds, and it keeps the current state.
     */
    private static ActionDefinition getRefreshAction() {
	TransitionDefinition refreshTransition = new TransitionDefinition(
		new NeedsRefreshCondition(), new RefreshOperation(),
		"stayInState");

	ActionDefinition refreshAction = new ActionDefinition(
		REFRESH_ACTION, KindOfAction.Refresh,
		-1, "cm.label.Refresh", new False(),
		new IsAction(REFRESH_ACTION), null, refreshTransition);

	return refreshAction;
    }

    /**
     * True only when the parent session's content is locked by someone other than that session's
     * caller. A missing parent session or content id counts as not locked, and any failure becomes
     * a StateMachineException.
     */
    private static final class IsParentLocked implements Condition {

	public boolean test(ViewState viewState) throws StateMachineException {
	    try {
		ViewState parentState = viewState.getParentViewState();

		ContentSessionImpl parentSession = ContentSessionUtil
			.getContentSession(parentState);

		if (parentSession == null) {
		    return false;
		}

		ContentId id = parentSession.getContentId();
		if (id == null) {
		    return false;
		}

		return LockUtil.isLockedByOtherThanCaller(id, parentSession
			.getCaller(), parentSession.getPolicyCMServer());
	    } catch (Exception e) {
		throw new StateMachineException(
			"Can not check if content is locked", e);
	    }
	}

    }

    /**
     * Holds when the latest committed version is newer than the version the top policy shows. With
     * a current version of 3, a latest committed version of 5 gives true and 3 gives false. Lookup
     * failures are logged and treated as no refresh needed.
     */
    private static class NeedsRefreshCondition implements Condition {

	public boolean test(ViewState viewState) {
	    ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

	    VersionedContentId id = session.getTopPolicy().getContentId();

	    try {
		PolicyCMServer cmServer = session.getPolicyCMServer();

		int latestCommittedVersion = cmServer.translateSymbolicContentId(
			id.getLatestCommittedVersionId()).getVersion();

		// -99: no committed version to refresh to
		if (latestCommittedVersion == -99) {
		    return false;
		}

		if (latestCommittedVersion <= id.getVersion()) {
		    return false;
		}

		return true;
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "test", "Could not check "
			+ "if refresh is needed for " + id, e);
	    }

	    // The default is false, no action needs to be taken on error.
	    return false;
	}

    }

    /**
     * Stores the top widget into its policy, then flushes the content cache; failures are only
     * logged.
     */
    private static class PreviewChangesOperation implements Operation {

	public void execute(ViewState viewState) {
	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		session.getTopWidget().store();
		session.getTopPolicy().getContent().flushCache();
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "updateState",
			"Exception while entering edit state", e);
	    }
	}
    }

    /**
     * Under certain conditions this operation may select a new content id in
     * the content session it operates on.
     * 
     */
    private static class EditOperation implements Operation {

	/**
	 * Refuses locked content, then creates a new content version using the input template of the
	 * top widget's policy. The base is the latest committed version when it exists, or else the
	 * current id. The session's content id and top policy both switch to the new version. Any
	 * failure, including the lock refusal, surfaces as a StateMachineException with the
	 * ErrorWhilePreparingEditing message key.
	 */
	public void execute(ViewState viewState) throws StateMachineException {

	    PolicyCMServer cmServer = null;
	    Policy policy = null;

	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		cmServer = session.getPolicyCMServer();
		policy = session.getTopPolicy();

		VersionedContentId id = policy.getContentId();
		PolicyWidget policyWidget = session.getTopWidget();
		Policy newPolicy = null;

		// The CMException carries the locker's name for the localized message before the catch
		// below wraps it.
		if (LockUtil.isLocked(id, cmServer)) {
		    String lockerName = LockUtil.getLockerName(cmServer, id);

		    throw new CMException("Content is locked by another user",
			    "cm.msg.ContentLockedByOtherUser", lockerName);
		}

		ContentId inputTemplateId = policyWidget.getPolicy()
			.getInputTemplate().getContentId();

		// Example: if the policy shows version 4 and a committed version 6 exists, the new version
		// is created from 6.
		if (cmServer.contentExists(id.getLatestCommittedVersionId())) {
		    id = id.getLatestCommittedVersionId();
		} 

		newPolicy = cmServer.createContentVersion(id, inputTemplateId,
			false);

		session.updateContentId(newPolicy.getContentId());
		session.setTopPolicy(newPolicy);
	    } catch (Exception e) {
		throw new StateMachineException("Error while preparing content "
			+ "for editing", "cm.msg.ErrorWhilePreparingEditing", e);
	    }
	}
    }

    private static class UnlockOperation implements Operation {

	/**
	 * Forces the lock off the content under the session's current content id; errors are logged
	 * and not rethrown.
	 */
	public void execute(ViewState viewState) {
	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		PolicyCMServer cmServer = session.getPolicyCMServer();
		ContentId id = session.getContentId();

		Content content = (Content) cmServer.getContent(id);

		content.forcedUnlock();
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "updateState",
			"Exception while entering edit state", e);
	    }
	}
    }

    private static class SaveOperation implements Operation {
	/**
	 * With no top widget nothing is done. Otherwise the widget is stored and validated. A tree
	 * error reports the localized validation message, hands the result to the view and throws.
	 */
	public void execute(ViewState viewState) throws StateMachineException {
	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		PolicyWidget widget = session.getTopWidget();

		if (widget != null) {
		    widget.store();

		    PrepareResult prepareResult = widget.validate();

		    // A null result counts as valid.
		    if (prepareResult != null && prepareResult.isTreeError()) {
			viewState.getErrorUtil().reportAndLocalizeError(
				"cm.msg.ValidationError");

			((OContextTopPolicyWidget) viewState.getView())
				.handleValidationResult(prepareResult);

			throw new StateMachineException("Validation error");
		    }
		}
	    } catch (StateMachineException sme) {
		// Rethrown unchanged so the validation failure is not rewrapped as a generic save error.
		throw sme;
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "updateState",
			"Exception while entering view state", e);

		throw new StateMachineException("Error while saving content",
			"cm.msg.ErrorWhileSaving", e);
	    }
	}
    }

    /**
     * Under certain conditions this operation may select a new content id in
     * the content session it operates on.
     * 
     */
    private static class AbortOperation implements Operation {

	/**
	 * Aborts the session's top policy. If the content named by
	 * policy.getContentId().getContentId() still exists, it is reloaded with the top widget's
	 * input template and the session is pointed at it; otherwise the aborted policy stays in
	 * place. Errors are only logged.
	 */
	public void execute(ViewState viewState) {

	    PolicyCMServer cmServer = null;
	    Policy policy = null;

	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		cmServer = session.getPolicyCMServer();
		policy = session.getTopPolicy();
		
		cmServer.abortContent(policy);
		
		PolicyWidget policyWidget = session.getTopWidget();
		
		ContentId inputTemplateId = policyWidget.getPolicy()
			.getInputTemplate().getContentId();
		
		
		if (cmServer.contentExists(policy.getContentId().getContentId())) {
		    policy = cmServer.getPolicy(policy.getContentId().getContentId(), inputTemplateId);
		    session.setTopPolicy(policy);
		    session.updateContentId(policy.getContentId());
		}
	    }
	    	    catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "updateState",
			"Exception while entering edit state", e);
	    }
	}
    }

    private static class RefreshOperation implements Operation {

	/**
	 * Replaces the top policy with the latest committed version, loaded with the top widget's
	 * input template. Unlike EditOperation it leaves the session's content id untouched, and
	 * failures are only logged.
	 */
	public void execute(ViewState viewState) {
	    try {
		ContentSessionImpl session = ContentSessionUtil
			.getContentSession(viewState);

		PolicyCMServer cmServer = session.getPolicyCMServer();
		Policy currentPolicy = session.getTopPolicy();

		PolicyWidget policyWidget = session.getTopWidget();

		ContentId inputTemplateId = policyWidget.getPolicy()
			.getInputTemplate().getContentId();

		ContentId latestCommittedId = currentPolicy.getContentId()
			.getLatestCommittedVersionId();

		Policy latestCommittedPolicy = cmServer.getPolicy(
			latestCommittedId, inputTemplateId);

		session.setTopPolicy(latestCommittedPolicy);
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "test",
			"Could not prepare refresh", e);
	    }
	}
    }

    private static final class EditMainOperation implements Operation {
	/**
	 * Stores this context's main content id in the parent session, under the content list name
	 * from the AutoInsertInfo kept at ADD_TO_CONTENT_LIST_KEY. It then queues an "editmain"
	 * command on this view state; failures are only logged.
	 */
	public void execute(ViewState viewState) {
	    try {
		ContentSessionImpl thisSession = ContentSessionUtil
			.getContentSession(viewState);

		AutoInsertInfo autoInsertInfo = (AutoInsertInfo) thisSession
			.getValue(ADD_TO_CONTENT_LIST_KEY);

		ViewState parentState = viewState.getParentViewState();

		ContentSessionImpl parentSession = ContentSessionUtil
			.getContentSession(parentState);

		parentSession.setValue(autoInsertInfo
			.getContentListForCreatorWidgetName(), thisSession
			.getMainContentId());

		ActionData command = ActionDataUtil
			.createActionData("editmain");
		viewState.addCommand(command);
	    } catch (Exception e) {
		logger.logp(Level.WARNING, CLASS, "updateState",
			"Exception while entering final state", e);
	    }
	}
    }

    private static class PreEditOperation implements Operation {
	/**
	 * Entry operation of every state built by getEditState and of the edit-and-insert state.
	 */
	public void execute(ViewState viewState) {
	    ContentSessionImpl session = ContentSessionUtil
		    .getContentSession(viewState);

	    // 2: edit mode
	    session.setMode(2);
	}
    }

    private static class PreViewOperation implements Operation {
	/**
	 * Entry operation of the view state.
	 */
	public void execute(ViewState viewState) {
	    ContentSessionImpl session = ContentSessionUtil
		    .getContentSession(viewState);

	    // 1: view mode
	    session.setMode(1);
	}
    }
}
