package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.state.condition.AllowCopyCondition;
import com.dorvavia.cm.app.impl.state.condition.And;
import com.dorvavia.cm.app.impl.state.condition.AutosavedCondition;
import com.dorvavia.cm.app.impl.state.condition.False;
import com.dorvavia.cm.app.impl.state.condition.HasCapability;
import com.dorvavia.cm.app.impl.state.condition.HasComponent;
import com.dorvavia.cm.app.impl.state.condition.HasContentSessionStringValue;
import com.dorvavia.cm.app.impl.state.condition.HasFastInsertArguments;
import com.dorvavia.cm.app.impl.state.condition.HasInsertArguments;
import com.dorvavia.cm.app.impl.state.condition.HasInsertionTargetCapability;
import com.dorvavia.cm.app.impl.state.condition.HasOneVersion;
import com.dorvavia.cm.app.impl.state.condition.HasPermission;
import com.dorvavia.cm.app.impl.state.condition.HasViewStateValue;
import com.dorvavia.cm.app.impl.state.condition.IsAction;
import com.dorvavia.cm.app.impl.state.condition.IsCommitted;
import com.dorvavia.cm.app.impl.state.condition.IsFromQuickCreator;
import com.dorvavia.cm.app.impl.state.condition.IsInsertable;
import com.dorvavia.cm.app.impl.state.condition.IsLocked;
import com.dorvavia.cm.app.impl.state.condition.IsMajor;
import com.dorvavia.cm.app.impl.state.condition.IsSignificantVersion;
import com.dorvavia.cm.app.impl.state.condition.Not;
import com.dorvavia.cm.app.impl.state.condition.Or;
import com.dorvavia.cm.app.impl.state.condition.RemovingCurrentVersion;
import com.dorvavia.cm.app.impl.state.condition.ShouldAskInsertArguments;
import com.dorvavia.cm.app.impl.state.condition.ShouldAutoCommit;
import com.dorvavia.cm.app.impl.state.condition.StringAsBooleanViewStateValue;
import com.dorvavia.cm.app.impl.state.condition.True;
import com.dorvavia.cm.app.impl.state.condition.UsersAndGroupsDisabledCondition;
import com.dorvavia.cm.app.impl.state.operation.AbortEditOperation;
import com.dorvavia.cm.app.impl.state.operation.AbortEditRemoveVersionOperation;
import com.dorvavia.cm.app.impl.state.operation.AbortInsertionOperation;
import com.dorvavia.cm.app.impl.state.operation.AddActionCommandOperation;
import com.dorvavia.cm.app.impl.state.operation.AddInfoMessage;
import com.dorvavia.cm.app.impl.state.operation.AddTemporarySavedToMyDesktopOperation;
import com.dorvavia.cm.app.impl.state.operation.AutoSaveOperations;
import com.dorvavia.cm.app.impl.state.operation.BeginSessionOperation;
import com.dorvavia.cm.app.impl.state.operation.CheckForUpdateCommandsOperation;
import com.dorvavia.cm.app.impl.state.operation.CheckReturnStateOperation;
import com.dorvavia.cm.app.impl.state.operation.ClearPolicyWidgetHolderOperation;
import com.dorvavia.cm.app.impl.state.operation.CloseContentViewOperation;
import com.dorvavia.cm.app.impl.state.operation.CommitOperation;
import com.dorvavia.cm.app.impl.state.operation.CompoundOperation;
import com.dorvavia.cm.app.impl.state.operation.ConditionalOperation;
import com.dorvavia.cm.app.impl.state.operation.CopyOperation;
import com.dorvavia.cm.app.impl.state.operation.CreateGroupOperation;
import com.dorvavia.cm.app.impl.state.operation.EmptyOperation;
import com.dorvavia.cm.app.impl.state.operation.ForceLatestCommittedOperation;
import com.dorvavia.cm.app.impl.state.operation.InsertOperation;
import com.dorvavia.cm.app.impl.state.operation.LockAndUnsertOperation;
import com.dorvavia.cm.app.impl.state.operation.MarkAsDraftOperation;
import com.dorvavia.cm.app.impl.state.operation.NotifySessionListenersOperation;
import com.dorvavia.cm.app.impl.state.operation.OpenContentViewOperation;
import com.dorvavia.cm.app.impl.state.operation.PopReturnStateOperation;
import com.dorvavia.cm.app.impl.state.operation.PreAndPostEnabledCompoundOperation;
import com.dorvavia.cm.app.impl.state.operation.PreCreateAndEditOperation;
import com.dorvavia.cm.app.impl.state.operation.PreCreateAndEditUserOperation;
import com.dorvavia.cm.app.impl.state.operation.PreEditGroupOperation;
import com.dorvavia.cm.app.impl.state.operation.PreEditOperation;
import com.dorvavia.cm.app.impl.state.operation.PreEditUsersAndGroupsOperation;
import com.dorvavia.cm.app.impl.state.operation.PrePropertiesOperation;
import com.dorvavia.cm.app.impl.state.operation.PreViewOperation;
import com.dorvavia.cm.app.impl.state.operation.PrepareFastInsertionOperation;
import com.dorvavia.cm.app.impl.state.operation.PrepareInsertionOperation;
import com.dorvavia.cm.app.impl.state.operation.PrepareInsertionValuesOperation;
import com.dorvavia.cm.app.impl.state.operation.PushReturnStateOperation;
import com.dorvavia.cm.app.impl.state.operation.ReadInsertInfoOperation;
import com.dorvavia.cm.app.impl.state.operation.RegisterUserOperation;
import com.dorvavia.cm.app.impl.state.operation.RemoveContentOperation;
import com.dorvavia.cm.app.impl.state.operation.RemoveInsertInfoOperation;
import com.dorvavia.cm.app.impl.state.operation.RemoveTemporarySavedFromMyDesktopOperation;
import com.dorvavia.cm.app.impl.state.operation.RemoveVersionOperation;
import com.dorvavia.cm.app.impl.state.operation.SaveGroupOperation;
import com.dorvavia.cm.app.impl.state.operation.SaveOperation;
import com.dorvavia.cm.app.impl.state.operation.SetLatestVersionOperation;
import com.dorvavia.cm.app.impl.state.operation.SetNewContentSessionTitleOperation;
import com.dorvavia.cm.app.impl.state.operation.SetSignificantVersionOperation;
import com.dorvavia.cm.app.impl.state.operation.StoreAndFlushOperation;
import com.dorvavia.cm.app.impl.state.operation.SubViewStateActionOperation;
import com.dorvavia.cm.app.impl.state.operation.TargetOperation;
import com.dorvavia.cm.app.impl.state.operation.UnlockOperation;
import com.dorvavia.cm.app.impl.state.operation.UpdateContentIdOperation;
import com.dorvavia.cm.app.impl.state.operation.UpdateParentIdOperation;
import com.dorvavia.cm.app.impl.state.operation.UpdateSecurityForInsertIdOperation;
import com.dorvavia.cm.app.impl.state.operation.WriteInsertInfoOperation;

import java.util.ArrayList;
import java.util.List;

public class StateMachineDefinition {

	/**
	 * State names used both when a StateDefinition is built and as transition targets; a target
	 * string must equal one of these names for a transition to reach that state, so renaming one
	 * here renames it everywhere in this class.
	 */
	private static final String PREPARE_INSERTION_STATE = "PrepareInsertionState";

	private static final String PROPERTIES_STATE = "PropertiesState";

	private static final String EDIT_USERS_AND_GROUPS_STATE = "EditUsersAndGroupsState";

	private static final String EDIT_GROUP_STATE = "EditGroupState";

	private static final String EDIT_PART_STATE = "EditPartState";

	private static final String EDIT_STATE = "EditState";

	private static final String EDIT_NEW_STATE = "EditNewState";

	private static final String VIEW_STATE = "ViewState";

	private static final String CREATE_AND_EDIT_USER_STATE = "CreateAndEditUserState";

	private static final String CREATE_AND_EDIT_STATE = "CreateAndEditState";

	/**
	 * The only state-name constant that is public; the other names, and the "FinalState" literal,
	 * stay private to this class.
	 */
	public static final String INITIAL_STATE_NAME = "InitialState";

	/**
	 * Builds every factory's state and returns them in a fixed order, with the initial state first
	 * and the final state last. Each call creates all definitions anew, so callers never share
	 * ActionDefinition or Operation instances between two lists.
	 */
	public static List<StateDefinition> getStateMachineDefinition() {
		List<StateDefinition> stateDefinitions = new ArrayList<StateDefinition>();

		StateDefinition initialState = getInitialState();
		StateDefinition viewState = getViewState();
		StateDefinition editState = getEditState();
		StateDefinition editNewState = getEditNewState();
		StateDefinition editPartState = getEditPartState();
		StateDefinition createAndEditState = getCreateAndEditState();
		StateDefinition createAndEditUserState = getCreateAndEditUserState();
		StateDefinition editUsersAndGroupsState = getEditUsersAndGroupsState();
		StateDefinition editGroupState = getEditGroupState();
		StateDefinition prepareInsertionState = getPrepareInsertionState();
		StateDefinition propertiesState = getPropertiesState();
		StateDefinition finalState = getFinalState();

		stateDefinitions.add(initialState);
		stateDefinitions.add(viewState);
		stateDefinitions.add(editState);
		stateDefinitions.add(editNewState);
		stateDefinitions.add(editPartState);
		stateDefinitions.add(createAndEditState);
		stateDefinitions.add(createAndEditUserState);
		stateDefinitions.add(editUsersAndGroupsState);
		stateDefinitions.add(editGroupState);
		stateDefinitions.add(prepareInsertionState);
		stateDefinitions.add(propertiesState);
		stateDefinitions.add(finalState);

		return stateDefinitions;
	}

	/**
	 * Entry state: it has no pre- or post-operation, only the actions that open content in one of
	 * the other states, plus abort, unlock and refresh.
	 */
	protected static StateDefinition getInitialState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		actions.add(getAbortAction());
		actions.add(getOpenNewViewAction());
		actions.add(getOpenNewPropertiesAction());
		actions.add(getOpenNewEditUsersAndGroupsAction());
		actions.add(getOpenNewEditGroupAction());
		actions.add(getOpenNewEditAction());
		actions.add(getOpenNewEditNewAction());
		actions.add(getOpenNewEditPartAction());
		actions.add(getOpenNewCreateAction());
		actions.add(getOpenNewCreateGroupAction());
		actions.add(getUnlockOnlyAction());
		// The refresh action here gets a null state, a null key and a false default for its
		// view-state flag, unlike the ViewState's refresh, which uses VIEW_STATE, "refresh" and
		// false.
		actions.add(getViewRefreshAction(null, null, false));

		// Both operations are null, so entering this state runs nothing of its own; all work
		// happens in the chosen action's transition.
		StateDefinition initialState = new StateDefinition(INITIAL_STATE_NAME,
				null, null, actions);
		return initialState;
	}

	protected static StateDefinition getFinalState() {
		// Closing sequence: session listeners are notified before the content view is closed.
		CompoundOperation finalOperation = new CompoundOperation();

		finalOperation.add(new NotifySessionListenersOperation());

		finalOperation.add(new CloseContentViewOperation());

		// The cast on null selects the constructor that takes a list of actions, since
		// StateDefinition also has a constructor taking a single ActionDefinition (used by
		// getEditUsersAndGroupsState); without the cast the call would be ambiguous.
		StateDefinition finalState = new StateDefinition(
				"FinalState", finalOperation, null,
				(List<ActionDefinition>) null);
		return finalState;
	}

	protected static StateDefinition getCreateAndEditState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// A null action key sends getAbortAndCloseAction down its else branch, so this abort is
		// gated by True and the false default passed here has no effect.
		actions.add(getAbortAndCloseAction(CREATE_AND_EDIT_STATE, null, false));
		actions.add(getPreviewCurrentAction(CREATE_AND_EDIT_STATE, "preview",
				false));
		actions.add(getUpdatePreviewAction(CREATE_AND_EDIT_STATE,
				"updatePreview", false));
		actions.add(getSaveAction(CREATE_AND_EDIT_STATE, "save", false));
		actions.add(getSaveAndCloseAction(CREATE_AND_EDIT_STATE, "saveAndClose",
				false));
		// Only saveAndView and saveAndInsert default to available in this state; the other save
		// variants need their view-state flag set to true.
		actions.add(getSaveAndViewAction(CREATE_AND_EDIT_STATE, "saveAndView",
				true));
		actions.add(getSaveAndEditAction(CREATE_AND_EDIT_STATE, "saveAndEdit",
				false));
		actions.add(getSaveAndInsertAction(CREATE_AND_EDIT_STATE,
				"saveAndInsert", true));
		actions.add(getSaveAndFastInsertAction(CREATE_AND_EDIT_STATE,
				"saveAndFastInsert", false));

		// Entry sequence: PreCreateAndEditOperation runs first, then listeners are notified, then
		// the parent id is updated.
		CompoundOperation preCreateAndEdit = new CompoundOperation();
		preCreateAndEdit.add(new PreCreateAndEditOperation());

		preCreateAndEdit.add(new NotifySessionListenersOperation());

		/**
		 * Will update the parent id.
		 */
		preCreateAndEdit.add(new UpdateParentIdOperation());

		StateDefinition createAndEditState = new StateDefinition(
				CREATE_AND_EDIT_STATE, preCreateAndEdit, null, actions);
		return createAndEditState;
	}

	protected static StateDefinition getCreateAndEditUserState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// The key is null, so the true default is ignored and the abort is gated by True alone
		// (see getAbortAndCloseAction).
		actions.add(getAbortAndCloseAction(CREATE_AND_EDIT_USER_STATE, null,
				true));
		// The plain save is the generic content save; the three user saves below add
		// RegisterUserOperation after committing.
		actions.add(getSaveAction(CREATE_AND_EDIT_USER_STATE, "save", false));
		// The three user-save factories all build an action named "saveAndView" with trigger
		// IsAction("saveAndView"); only the key passed here for the view-state flag, the priority
		// ordinal and the target state differ between them.
		actions.add(getSaveUserAndCloseAction(CREATE_AND_EDIT_USER_STATE,
				"saveAndClose", true));
		actions.add(getSaveUserAndViewAction(CREATE_AND_EDIT_USER_STATE,
				"saveAndView", false));
		actions.add(getSaveUserAndEditAction(CREATE_AND_EDIT_USER_STATE,
				"saveAndEdit", false));

		CompoundOperation preCreateAndEditUser = new CompoundOperation();
		preCreateAndEditUser.add(new PreCreateAndEditUserOperation());

		preCreateAndEditUser.add(new NotifySessionListenersOperation());

		StateDefinition createAndEditUserState = new StateDefinition(
				CREATE_AND_EDIT_USER_STATE, preCreateAndEditUser, null, actions);
		// A second, separate abort instance built with the same arguments as the listed one and
		// installed as the state's abort action.
		createAndEditUserState.setAbortAction(getAbortAndCloseAction(
				CREATE_AND_EDIT_USER_STATE, null, true));
		return createAndEditUserState;
	}

	protected static StateDefinition getViewState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// Close is available by default; edit, properties, unlock, preview and insert also default
		// to true, while refresh, copy and the fast inserts default to false.
		actions.add(getCloseAction(VIEW_STATE, "close", true));
		actions.add(getEditAction(VIEW_STATE));
		actions.add(getPropertiesAction(VIEW_STATE, "properties", true));
		// This variant pushes the return state instead of opening a content view, and it needs
		// UsersAndGroupsDisabledCondition on top of the conditions used by the initial-state
		// variant.
		actions.add(getEditUsersAndGroupsAction());
		actions.add(getUnlockAction());
		actions.add(getPreviewCurrentAction(VIEW_STATE, "preview", true));
		actions.add(getUpdatePreviewAction(VIEW_STATE, "updatePreview", false));
		actions.add(getInsertAction(VIEW_STATE, "insert", true));
		actions.add(getFastInsertAndStayAction(VIEW_STATE, "fastInsertAndStay",
				false));
		actions.add(getFastInsertAndCloseAction(VIEW_STATE,
				"fastInsertAndClose", false));
		actions.add(getCopyAction(VIEW_STATE, "copy", false));
		// The updateContentId and unsert actions are gated by False, so only their IsAction
		// trigger names them; they are reached by action name, not by the view-state flags.
		actions.add(getUpdateContentIdAndViewAction());
		actions.add(getUpdateContentIdAndEditAction());
		actions.add(getViewRefreshAction(VIEW_STATE, "refresh", false));
		actions.add(getUnsertFromViewAction());

		// Entry sequence: PreViewOperation, then listener notification.
		CompoundOperation preViewOperation = new CompoundOperation();
		preViewOperation.add(new PreViewOperation());
		preViewOperation.add(new NotifySessionListenersOperation());

		StateDefinition viewState = new StateDefinition(VIEW_STATE,
				preViewOperation, null, actions);
		// The abort action is a separate close instance with the same state, key and default as
		// the listed close action.
		viewState.setAbortAction(getCloseAction(VIEW_STATE, "close", true));
		return viewState;
	}

	protected static StateDefinition getEditNewState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// Abort is available by default here, as the user may leave new content without saving.
		actions.add(getAbortAndCloseAction(EDIT_NEW_STATE, "abortAndClose", true));
		actions.add(getAbortRemoveVersionAndCloseAction());
		actions.add(getPreviewCurrentAction(EDIT_NEW_STATE, "preview", true));
		actions.add(getUpdatePreviewAction(EDIT_NEW_STATE, "updatePreview",
				false));
		actions.add(getSaveAction(EDIT_NEW_STATE, "save", false));
		actions.add(getSaveAndCloseAction(EDIT_NEW_STATE, "saveAndClose", false));
		actions.add(getSaveAndViewAction(EDIT_NEW_STATE, "saveAndView", true));
		actions.add(getSaveAndEditAction(EDIT_NEW_STATE, "saveAndEdit", false));
		actions.add(getSaveTemporaryAction(EDIT_NEW_STATE, "saveTemporary",
				false));
		// Passing EDIT_NEW_STATE makes getAutoSaveOperation receive true, so autosave here also
		// writes the insert info.
		actions.add(getAutoSaveAction(EDIT_NEW_STATE, "saveAuto", false));
		actions.add(getSaveAndInsertAction(EDIT_NEW_STATE, "saveAndInsert",
				true));
		actions.add(getSaveAndFastInsertAction(EDIT_NEW_STATE,
				"saveAndFastInsert", false));

		// Entry sequence: PreEditOperation, new session title, listener notification, parent-id
		// update, then the autosave mark is read; unlike EditState no hash is read and no
		// editFromAbove is sent to sub views.
		CompoundOperation preEditOperation = new CompoundOperation();
		preEditOperation.add(new PreEditOperation());
		preEditOperation.add(new SetNewContentSessionTitleOperation());

		preEditOperation.add(new NotifySessionListenersOperation());

		preEditOperation.add(new UpdateParentIdOperation());

		preEditOperation.add(AutoSaveOperations.readMark());

		// This state has a post-operation, which sets the significant version flag to false;
		// EditState has none.
		Operation postEditNewOperation = new SetSignificantVersionOperation(
				false);

		StateDefinition editState = new StateDefinition(EDIT_NEW_STATE,
				preEditOperation, postEditNewOperation, actions);

		// The abort action is a separate instance with the same arguments as the listed one,
		// carrying an alert message key that differs from EditState's.
		ActionDefinition abortAction = getAbortAndCloseAction(EDIT_NEW_STATE,
				"abortAndClose", true);
		abortAction
				.setAlertMessage("cm.msg.EditInProgressModeAreYouSureYouWantToAbort");
		editState.setAbortAction(abortAction);

		return editState;
	}

	protected static StateDefinition getEditState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// Here abortAndClose defaults to false and abortAndView to true, the reverse of what users
		// of EditNewState and EditPartState get for abortAndClose.
		actions.add(getAbortAndCloseAction(EDIT_STATE, "abortAndClose", false));
		actions.add(getAbortEditAndViewAction(EDIT_STATE, "abortAndView", true));
		actions.add(getAbortRemoveVersionAndCloseAction());
		actions.add(getPreviewCurrentAction(EDIT_STATE, "preview", true));
		actions.add(getUpdatePreviewAction(EDIT_STATE, "updatePreview", false));
		actions.add(getAutoSaveAction(EDIT_STATE, "saveAuto", false));
		actions.add(getSaveAction(EDIT_STATE, "save", false));
		actions.add(getSaveAndCloseAction(EDIT_STATE, "saveAndClose", false));
		actions.add(getSaveAndViewAction(EDIT_STATE, "saveAndView", true));
		actions.add(getSaveAndEditAction(EDIT_STATE, "saveAndEdit", false));
		actions.add(getSaveAndInsertAction(EDIT_STATE, "saveAndInsert", true));
		actions.add(getSaveAndFastInsertAction(EDIT_STATE, "saveAndFastInsert",
				false));

		// Entry sequence: PreEditOperation, listener notification, an editFromAbove action sent to
		// sub views, then the autosave mark and hash are read, in that order.
		CompoundOperation preEditOperation = new CompoundOperation();
		preEditOperation.add(new PreEditOperation());

		preEditOperation.add(new NotifySessionListenersOperation());

		preEditOperation.add(new SubViewStateActionOperation("editFromAbove",
				false));
		preEditOperation.add(AutoSaveOperations.readMark());
		preEditOperation.add(AutoSaveOperations.readHash());

		StateDefinition editState = new StateDefinition(EDIT_STATE,
				preEditOperation, null, actions);

		// The abort action is another instance built from the same arguments as the listed
		// abortAndClose, with its own alert message key.
		ActionDefinition abortAction = getAbortAndCloseAction(EDIT_STATE,
				"abortAndClose", false);
		abortAction
				.setAlertMessage("cm.msg.EditInProgressModeAreYouSure");
		editState.setAbortAction(abortAction);

		return editState;
	}

	protected static StateDefinition getEditPartState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		// Part editing has no preview or autosave action, and its saveAndEdit re-enters
		// EditPartState rather than EditState.
		actions.add(getAbortAndCloseAction(EDIT_PART_STATE,
				"abortAndClose", true));
		actions.add(getAbortRemoveVersionAndCloseAction());
		actions.add(getAbortEditAndViewAction(EDIT_PART_STATE, "abortAndView",
				false));
		actions.add(getSaveAction(EDIT_PART_STATE, "save", false));
		actions.add(getSaveAndCloseAction(EDIT_PART_STATE, "saveAndClose", true));
		actions.add(getSaveAndViewAction(EDIT_PART_STATE, "saveAndView", false));
		actions.add(getSaveAndEditPartAction(EDIT_PART_STATE, "saveAndEdit",
				false));

		// Entry sequence: PreEditOperation, then listener notification; no abort action is
		// installed with setAbortAction for this state.
		CompoundOperation preEditOperation = new CompoundOperation();
		preEditOperation.add(new PreEditOperation());
		preEditOperation.add(new NotifySessionListenersOperation());

		StateDefinition editPartState = new StateDefinition(EDIT_PART_STATE,
				preEditOperation, null, actions);
		return editPartState;
	}

	protected static StateDefinition getEditGroupState() {
		// Group editing builds its two actions inline: abort leaves for FinalState with no work,
		// save runs SaveGroupOperation and leaves for FinalState.
		TransitionDefinition abortGroupTransition = new TransitionDefinition(
				new True(), new EmptyOperation(),
				"FinalState");
		// Both actions are gated by True, so only their IsAction trigger decides whether they
		// apply; this one takes the single-transition constructor.
		ActionDefinition abortEditGroupAction = new ActionDefinition(
				"abortAndClose", KindOfAction.Cancel,
				ActionDefinition.CancelPriorities.abortAndClose.ordinal(), ActionNames
						.getBundleKey("abortAndClose"), new True(),
				new IsAction("abortAndClose"), null, abortGroupTransition);

		List<TransitionDefinition> saveGroupTransitions = new ArrayList<TransitionDefinition>();
		TransitionDefinition saveGroupTransition = new TransitionDefinition(
				new True(), new SaveGroupOperation(),
				"FinalState");
		saveGroupTransitions.add(saveGroupTransition);
		// This one takes the list constructor, though the list holds a single transition.
		ActionDefinition saveGroupAction = new ActionDefinition(
				"saveAndClose", KindOfAction.Save, ActionDefinition.SavePriorities.saveAndClose.ordinal(), ActionNames
						.getBundleKey("saveAndClose"), new True(),
				new IsAction("saveAndClose"), null, saveGroupTransitions);

		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		actions.add(abortEditGroupAction);
		actions.add(saveGroupAction);

		// Entry sequence: PreEditGroupOperation, then listener notification.
		CompoundOperation preEditGroupOperation = new CompoundOperation();
		preEditGroupOperation.add(new PreEditGroupOperation());

		preEditGroupOperation.add(new NotifySessionListenersOperation());

		StateDefinition editGroupState = new StateDefinition(EDIT_GROUP_STATE,
				preEditGroupOperation, null, actions);

		// The same instance serves as both the listed abort and the state's abort action.
		editGroupState.setAbortAction(abortEditGroupAction);

		return editGroupState;
	}

	protected static StateDefinition getEditUsersAndGroupsState() {
		// The key is passed to a StringAsBooleanViewStateValue for this state; with the true
		// default the action is available unless a flag turns it off.
		ActionDefinition abortAndReturnAction = getCloseAndReturnAction(
				EDIT_USERS_AND_GROUPS_STATE, null, true);
		// we don't want any success message for this
		abortAndReturnAction.setSuccessMessage(null);

		// Uses the single-action constructor; this is the only state built here with a
		// post-operation that clears the policy widget holder.
		StateDefinition editUsersAndGroupsState = new StateDefinition(
				EDIT_USERS_AND_GROUPS_STATE,
				new PreEditUsersAndGroupsOperation(),
				new ClearPolicyWidgetHolderOperation(),
				abortAndReturnAction);

		// The one action of this state is also its abort action, and it leaves via
		// "returnToReturnState" with no operation.
		editUsersAndGroupsState.setAbortAction(abortAndReturnAction);

		return editUsersAndGroupsState;
	}

	protected static StateDefinition getPropertiesState() {
		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();

		// The plain close defaults to false and closeAndReturn to true, so leaving properties
		// normally goes back to the pushed return state after CheckReturnStateOperation runs.
		actions.add(getCloseAction(PROPERTIES_STATE, "close", false));
		actions.add(getCloseAndGoToReturnActionCarefully(PROPERTIES_STATE,
				"closeAndReturn", true));
		actions.add(getSavePropertiesAction(PROPERTIES_STATE, "save", false));
		actions.add(getSavePropertiesAndCloseAction(PROPERTIES_STATE,
				"saveAndClose", false));
		actions.add(getSavePropertiesAndReturnAction(PROPERTIES_STATE,
				"saveAndReturn", true));
		// The four remove/edit actions below are gated by False and are reached by their IsAction
		// trigger; two of them answer to "removeVersion" with different extra conditions.
		actions.add(getRemoveContentAction());
		actions.add(getRemoveCurrentVersionAction());
		actions.add(getRemoveVersionAction());
		actions.add(getEditSpecificVersionAction());

		CompoundOperation prePropertiesOperation = new CompoundOperation();

		// The significant version flag is cleared before PrePropertiesOperation runs, then
		// listeners are notified.
		prePropertiesOperation.add(new SetSignificantVersionOperation(false));

		prePropertiesOperation.add(new PrePropertiesOperation());

		prePropertiesOperation.add(new NotifySessionListenersOperation());

		StateDefinition propertiesState = new StateDefinition(PROPERTIES_STATE,
				prePropertiesOperation, null, actions);

		// The abort action is a separate close instance with the same arguments as the listed
		// close.
		propertiesState.setAbortAction(getCloseAction(PROPERTIES_STATE,
				"close", false));

		return propertiesState;
	}

	protected static StateDefinition getPrepareInsertionState() {
		// One condition instance is shared by several transitions below; it holds when the content
		// session string "uncommittedInsertItem" equals "true".
		HasContentSessionStringValue insertItemIsUncommited = new HasContentSessionStringValue(
				"uncommittedInsertItem", "true");

		// ** Cancel insert **

		List<TransitionDefinition> abortTransitions = new ArrayList<TransitionDefinition>();
		// When the item is uncommitted, sub views get cancelFromAbove and the edit is aborted
		// before FinalState; otherwise the True transition leaves with no extra work.
		CompoundOperation abortOperation = new CompoundOperation();
		abortOperation.add(new SubViewStateActionOperation("cancelFromAbove",
				true));
		abortOperation.add(new AbortEditOperation());
		abortTransitions.add(new TransitionDefinition(insertItemIsUncommited,
				abortOperation, "FinalState"));
		abortTransitions.add(new TransitionDefinition(new True(),
				new EmptyOperation(), "FinalState"));

		// AbortInsertionOperation is the action's own operation and is passed separately from the
		// transitions' operations; both cancel actions carry it.
		ActionDefinition cancelInsertAction = new ActionDefinition(
				"abortAndClose", KindOfAction.Cancel,
				ActionDefinition.CancelPriorities.abortAndClose.ordinal(), ActionNames
						.getBundleKey("abortAndClose"),
				new StringAsBooleanViewStateValue(PREPARE_INSERTION_STATE,
						"abortAndClose", true),
				new IsAction("abortAndClose"), new AbortInsertionOperation(),
				abortTransitions);
		cancelInsertAction.setSuccessMessage("cm.msg.InsertionWasCancelled");

		// ** Cancel insert and view **

		TransitionDefinition abortTransitionAndContinueEdit = new TransitionDefinition(
				insertItemIsUncommited, new EmptyOperation(),
				EDIT_NEW_STATE);
		TransitionDefinition abortTransitionAndView = new TransitionDefinition(
				new True(), new EmptyOperation(), VIEW_STATE);
		List<TransitionDefinition> abortAndViewTransitions = new ArrayList<TransitionDefinition>();
		abortAndViewTransitions.add(abortTransitionAndContinueEdit);
		abortAndViewTransitions.add(abortTransitionAndView);

		ActionDefinition cancelInsertAndViewAction = new ActionDefinition(
				"abortAndView", KindOfAction.Cancel,
				ActionDefinition.CancelPriorities.abortAndView.ordinal(), ActionNames
						.getBundleKey("abortAndView"),
				new StringAsBooleanViewStateValue(PREPARE_INSERTION_STATE,
						"abortAndView", false), new IsAction("abortAndView"),
				new AbortInsertionOperation(), abortAndViewTransitions);
		cancelInsertAndViewAction.setSuccessMessage("cm.msg.InsertionWasCancelled");

		// ** Continue insert and view **

		List<TransitionDefinition> insertAndViewTransitions = new ArrayList<TransitionDefinition>();
		// Uncommitted case: parent id and insert-id security are updated and the item committed
		// before inserting and targeting view; the same pair of conditions without the uncommitted
		// check follows as the committed case.
		TransitionDefinition insertUncommitted = new TransitionDefinition(
				new And(insertItemIsUncommited,
						new HasInsertionTargetCapability("insertTarget"),
						new HasInsertArguments()),
				getInsertCommitAndViewOperation(), VIEW_STATE);
		// If this transition's operation fails, the machine is sent back to this state instead of
		// ViewState, so the user can correct the arguments.
		insertUncommitted.setFailureEndState(PREPARE_INSERTION_STATE);
		TransitionDefinition insertCommitted = new TransitionDefinition(
				new And(new HasInsertionTargetCapability("insertTarget"),
						new HasInsertArguments()), getInsertAndViewOperation(),
				VIEW_STATE);
		insertCommitted.setFailureEndState(PREPARE_INSERTION_STATE);
		insertAndViewTransitions.add(insertUncommitted);
		insertAndViewTransitions.add(insertCommitted);

		// Priority 0 is a literal here, not a SavePriorities or CancelPriorities ordinal; the
		// action is gated by its view-state flag (default true) and IsInsertable, and runs
		// SaveOperation of its own.
		ActionDefinition continueInsertAndViewAction = new ActionDefinition(
				"continueInsertionAndView", KindOfAction.Insert, 0, ActionNames
						.getBundleKey("continueInsertionAndView"), new And(
						new StringAsBooleanViewStateValue(
								PREPARE_INSERTION_STATE,
								"continueInsertionAndView", true),
						new IsInsertable()), new IsAction(
						"continueInsertionAndView"), new SaveOperation(),
				insertAndViewTransitions);
		// Message key used when neither insert transition's condition holds, for example when
		// HasInsertArguments is false.
		continueInsertAndViewAction
				.setNoValidTransitionsMessage("cm.msg.InsertionFailedDidYouProvideArguments");

		// ** Continue insert and close **

		List<TransitionDefinition> insertAndCloseTransitions = new ArrayList<TransitionDefinition>();
		// Same split as for view, but both cases end in FinalState, and the committed case runs
		// getInsertOperation with no target.
		TransitionDefinition insertAndCLoseUnCommitted = new TransitionDefinition(
				new And(insertItemIsUncommited,
						new HasInsertionTargetCapability("insertTarget"),
						new HasInsertArguments()),
				getInsertCommitAndCloseOperation(),
				"FinalState");
		TransitionDefinition insertAndCLoseCommitted = new TransitionDefinition(
				new And(new HasInsertionTargetCapability("insertTarget"),
						new HasInsertArguments()), getInsertOperation(),
				"FinalState");
		insertAndCloseTransitions.add(insertAndCLoseUnCommitted);
		insertAndCloseTransitions.add(insertAndCLoseCommitted);

		// Its view-state flag defaults to false, so closing after insertion must be enabled
		// explicitly, unlike continueInsertionAndView.
		ActionDefinition continueInsertAction = new ActionDefinition(
				"continueInsertion", KindOfAction.Insert, 0,
				ActionNames.getBundleKey("continueInsertion"), new And(
						new StringAsBooleanViewStateValue(
								PREPARE_INSERTION_STATE, "continueInsertion",
								false), new IsInsertable()), new IsAction(
						"continueInsertion"), new SaveOperation(),
				insertAndCloseTransitions);

		List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
		actions.add(cancelInsertAction);
		actions.add(cancelInsertAndViewAction);
		actions.add(continueInsertAndViewAction);
		actions.add(continueInsertAction);

		// Entry sequence: insertion values are prepared, then the insertion itself, then listeners
		// are notified.
		CompoundOperation prepareInsertionOperation = new CompoundOperation();
		prepareInsertionOperation.add(new PrepareInsertionValuesOperation());
		prepareInsertionOperation.add(new PrepareInsertionOperation());
		prepareInsertionOperation.add(new NotifySessionListenersOperation());

		StateDefinition prepareInsertionState = new StateDefinition(
				PREPARE_INSERTION_STATE, prepareInsertionOperation, null,
				actions);

		// The cancel action doubles as the abort action, so aborting the state also runs
		// AbortInsertionOperation.
		prepareInsertionState.setAbortAction(cancelInsertAction);

		return prepareInsertionState;
	}

	protected static ActionDefinition getAbortAction() {
		// Generic abort from the initial state: sub views get cancelFromAbove, then the machine
		// goes to FinalState with the ContentWasClosed success message.
		Operation subAbortOperation = new SubViewStateActionOperation(
				"cancelFromAbove", true);

		TransitionDefinition abortTransition = new TransitionDefinition(
				new True(), subAbortOperation, "FinalState");

		ActionDefinition abortAction = new ActionDefinition(
				"abort", KindOfAction.Cancel, ActionDefinition.CancelPriorities.abortAndClose.ordinal(),
				ActionNames.getBundleKey("abort"), new True(),
				new IsAction("abort"), null, abortTransition);

		abortAction.setSuccessMessage("cm.msg.ContentWasClosed");

		return abortAction;
	}

	/**
	 * The state, key and default feed only the StringAsBooleanViewStateValue condition; the action
	 * name and trigger are always "close". No success message is set.
	 */
	protected static ActionDefinition getCloseAction(String state,
			String actionKey, boolean availByDefault) {
		Operation subAbortOperation = new SubViewStateActionOperation(
				"cancelFromAbove", true);

		TransitionDefinition closeTransition = new TransitionDefinition(
				new True(), subAbortOperation, "FinalState");

		ActionDefinition closeAction = new ActionDefinition("close",
				KindOfAction.Close, 0, ActionNames.getBundleKey("close"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new IsAction("close"), null,
				closeTransition);

		return closeAction;
	}

	protected static ActionDefinition getOpenNewViewAction() {
		// Both transitions end in ViewState with an EmptyOperation, so the systemContent component
		// check does not change where the action leads.
		ArrayList<TransitionDefinition> transitions = new ArrayList<TransitionDefinition>();

		TransitionDefinition viewTransition = new TransitionDefinition(
				new True(), new EmptyOperation(), VIEW_STATE);

		TransitionDefinition viewSystemTransition = new TransitionDefinition(
				new HasComponent("dorvavia.Client", "systemContent", "true"),
				new EmptyOperation(), VIEW_STATE);

		transitions = new ArrayList<TransitionDefinition>();
		transitions.add(viewSystemTransition);
		transitions.add(viewTransition);

		// The content view is opened and the session begun by the action's own operation, not by a
		// transition as in the properties and edit openers.
		ActionDefinition viewAction = new ActionDefinition("view",
				KindOfAction.View, 0, ActionNames.getBundleKey("view"),
				new HasCapability(CapabilityNames.VIEWABLE), new IsAction(
						"view"), getBeginContentViewOperation(), transitions);

		return viewAction;
	}

	protected static ActionDefinition getOpenNewPropertiesAction() {
		// Opening properties requires the EDITABLE capability; the content view and session are
		// started in the transition.
		TransitionDefinition propertiesTransition = new TransitionDefinition(
				new True(), getBeginContentViewOperation(), PROPERTIES_STATE);
		ActionDefinition propertiesAction = new ActionDefinition("properties",
				KindOfAction.ViewProperties, 0, ActionNames
						.getBundleKey("properties"), new HasCapability(
						CapabilityNames.EDITABLE), new IsAction("properties"),
				null, propertiesTransition);

		return propertiesAction;
	}

	protected static ActionDefinition getOpenNewEditUsersAndGroupsAction() {
		TransitionDefinition editUsersAndGroupsTransition = new TransitionDefinition(
				new True(), getBeginContentViewOperation(),
				EDIT_USERS_AND_GROUPS_STATE);

		// Requires the HOME_DEPARTMENT capability and READ permission on UserData.
		ActionDefinition editUsersAndGroupsAction = new ActionDefinition(
				"editUsersAndGroups", KindOfAction.Other, 0, ActionNames
						.getBundleKey("editUsersAndGroups"), new And(
						new HasCapability(CapabilityNames.HOME_DEPARTMENT),
						new HasPermission("UserData", "READ")), new IsAction("editUsersAndGroups"), 
						null, editUsersAndGroupsTransition);

		return editUsersAndGroupsAction;
	}

	protected static ActionDefinition getOpenNewEditGroupAction() {
		// The only transition needs a "groupId" view-state value, and no True fallback exists, so
		// without a groupId no transition's condition holds.
		TransitionDefinition editGroupTransition = new TransitionDefinition(
				new HasViewStateValue("groupId"), new EmptyOperation(), EDIT_GROUP_STATE);

		// Gated by False, so only the IsAction("editGroup") trigger reaches it.
		ActionDefinition editGroupAction = new ActionDefinition(
				"editGroup", KindOfAction.Edit, 0, ActionNames
						.getBundleKey("editGroup"), new False(), 
						new IsAction("editGroup"), null, editGroupTransition);
		return editGroupAction;
	}

	protected static ActionDefinition getOpenNewCreateGroupAction() {
		// Creates a group in the transition and then enters EditGroupState; gated by False like
		// editGroup.
		TransitionDefinition createGroupTransition = new TransitionDefinition(
				new True(), new CreateGroupOperation(), EDIT_GROUP_STATE);

		ActionDefinition createGroupAction = new ActionDefinition(
				"createGroup", KindOfAction.Other, 0, ActionNames
						.getBundleKey("createGroup"), new False(), 
						new IsAction("createGroup"), null, createGroupTransition);
		return createGroupAction;
	}

	protected static ActionDefinition getOpenNewEditAction() {
		// Opens an existing item for editing in EditState; the EDITABLE capability is required.
		TransitionDefinition editTransition = new TransitionDefinition(
				new True(), getBeginContentViewOperation(), EDIT_STATE);

		ActionDefinition editAction = new ActionDefinition("edit",
				KindOfAction.Edit, 0, ActionNames.getBundleKey("edit"),
				new HasCapability(CapabilityNames.EDITABLE), new IsAction(
						"edit"), null, editTransition);

		return editAction;
	}

	protected static ActionDefinition getOpenNewEditNewAction() {
		TransitionDefinition editTransition = new TransitionDefinition(
				new True(), getBeginContentViewOperation(), EDIT_NEW_STATE);

		// Named "editNew" but shares the "edit" bundle key with the plain edit opener, and enters
		// EditNewState.
		ActionDefinition editAction = new ActionDefinition("editNew",
				KindOfAction.Edit, 0, ActionNames.getBundleKey("edit"),
				new HasCapability(CapabilityNames.EDITABLE), new IsAction(
						"editNew"), null, editTransition);

		return editAction;
	}

	protected static ActionDefinition getOpenNewEditPartAction() {
		TransitionDefinition editPartTransition = new TransitionDefinition(
				new True(), getBeginContentViewOperation(), EDIT_PART_STATE);

		// The bundle key is the literal "editPart", not a key from ActionNames, and the action is
		// gated by False.
		ActionDefinition editPartAction = new ActionDefinition("editPart",
				KindOfAction.Edit, 0, "editPart", new False(),
				new IsAction("editPart"), null, editPartTransition);

		return editPartAction;
	}

	protected static ActionDefinition getOpenNewCreateAction() {
		// Major UserData with major "ACTION" goes to the user create state; the True transition
		// leads to the generic create state.
		TransitionDefinition createUserTransition = new TransitionDefinition(
				new IsMajor("UserData", "ACTION"),
				new OpenContentViewOperation(), CREATE_AND_EDIT_USER_STATE);


		TransitionDefinition createTransition = new TransitionDefinition(
				new True(), new OpenContentViewOperation(), CREATE_AND_EDIT_STATE);

		ArrayList<TransitionDefinition> createTransitions = new ArrayList<TransitionDefinition>();
		createTransitions.add(createUserTransition);
		createTransitions.add(createTransition);

		// The trigger accepts "create", "createArticle" and "createDepartment". These transitions
		// run OpenContentViewOperation only, without BeginSessionOperation.
		ActionDefinition createAction = new ActionDefinition("create",
				KindOfAction.Other, 0, ActionNames.getBundleKey("create"),
				new True(), new Or(new IsAction("create"), new Or(
						new IsAction("createArticle"), new IsAction(
								"createDepartment"))), null, createTransitions);

		return createAction;
	}

	protected static ActionDefinition getEditAction(String state) {
		// Committed content goes to EditState; uncommitted content pushes the return state, reads
		// the insert info and goes to EditNewState. The two conditions are each other's negation,
		// so for a given item just one of them holds.
		TransitionDefinition editTransition = new TransitionDefinition(
				new IsCommitted(), new EmptyOperation(), EDIT_STATE);

		TransitionDefinition editNewStateTransition = new TransitionDefinition(
				new Not(new IsCommitted()), getEditNewStateOperation(),
				EDIT_NEW_STATE);

		List<TransitionDefinition> transistionList = new ArrayList<TransitionDefinition>();
		transistionList.add(editTransition);
		transistionList.add(editNewStateTransition);

		// The view-state flag key is fixed to "edit" with default true; the item must also be
		// EDITABLE and not locked.
		ActionDefinition editAction = new ActionDefinition("edit",
				KindOfAction.Edit,
				0, ActionNames.getBundleKey("edit"), new And(
						new StringAsBooleanViewStateValue(state, "edit", true),
						new And(new HasCapability(CapabilityNames.EDITABLE),
								new Not(new IsLocked()))), new IsAction("edit"),
				null, transistionList);

		return editAction;
	}

	protected static ActionDefinition getInsertAction(String state,
			String actionKey, boolean availByDefault) {
		// A compound holding the compound from getInsertOperation, so one InsertOperation runs.
		CompoundOperation prepareAndInsertOperation = new CompoundOperation();
		prepareAndInsertOperation.add(getInsertOperation());

		ArrayList<TransitionDefinition> transitions = new ArrayList<TransitionDefinition>();
		// A direct insert to FinalState needs no request for insert arguments, an insertion target
		// with the capability, and insert arguments; the True transition to PrepareInsertionState
		// comes after it.
		TransitionDefinition insertTransition = new TransitionDefinition(
				new And(new Not(new ShouldAskInsertArguments()), new And(
						new HasInsertionTargetCapability("insertTarget"),
						new HasInsertArguments())), prepareAndInsertOperation,
						"FinalState");

		TransitionDefinition prepareInsertTransition = new TransitionDefinition(
				new True(), new EmptyOperation(), PREPARE_INSERTION_STATE);
		transitions.add(insertTransition);
		transitions.add(prepareInsertTransition);

		// PrepareInsertionValuesOperation is the action's own operation; the transitions above
		// read what it prepares.
		ActionDefinition insertAction = new ActionDefinition("insert",
				KindOfAction.Insert,
				0, ActionNames.getBundleKey("insert"), new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault), new IsInsertable()),
				new IsAction("insert"), new PrepareInsertionValuesOperation(),
				transitions);

		return insertAction;
	}

	protected static ActionDefinition getUnlockAction() {
		// Unlocks and stays in the current state; requires the UNLOCKABLE capability.
		TransitionDefinition unlockTransition = new TransitionDefinition(
				new True(), new UnlockOperation(), "stayInState");

		ActionDefinition unlockAction = new ActionDefinition("unlock",
				KindOfAction.Unlock,
				0, ActionNames.getBundleKey("unlock"), new HasCapability(
						CapabilityNames.UNLOCKABLE), new IsAction("unlock"),
				null, unlockTransition);

		return unlockAction;
	}

	protected static ActionDefinition getUnlockOnlyAction() {
		// Used from the initial state: the content view is opened, the session begun and
		// PreViewOperation run before unlocking, then the machine closes via FinalState; it shares
		// the name "unlock" with the ViewState action.
		CompoundOperation openAndUnlockOperation = new CompoundOperation();
		openAndUnlockOperation.add(new OpenContentViewOperation());
		openAndUnlockOperation.add(new BeginSessionOperation());
		openAndUnlockOperation.add(new PreViewOperation());
		openAndUnlockOperation.add(new UnlockOperation());

		TransitionDefinition unlockTransition = new TransitionDefinition(
				new True(), openAndUnlockOperation,
				"FinalState");

		ActionDefinition unlockAction = new ActionDefinition("unlock",
				KindOfAction.Unlock, 0,
				ActionNames.getBundleKey("unlock"), new True(),
				new IsAction("unlock"), null, unlockTransition);

		return unlockAction;
	}

	protected static ActionDefinition getPreviewCurrentAction(String state,
			String actionKey, boolean availByDefault) {
		// The null is cast so the single-transition constructor is chosen; the action has no
		// transition and no operation, only its conditions (view-state flag and PREVIEWABLE).
		ActionDefinition previewCurrentAction = new ActionDefinition("preview",
				KindOfAction.Preview, 0, ActionNames.getBundleKey("preview"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasCapability(
						CapabilityNames.PREVIEWABLE)), new IsAction(
						"preview"), null, (TransitionDefinition) null);

		return previewCurrentAction;
	}

	protected static ActionDefinition getUpdatePreviewAction(String state,
			String actionKey, boolean availByDefault) {
		// Data is stored and flushed before sub views get preparePreview and the PREVIEW_UPDATE
		// command is added, then the state is kept.
		CompoundOperation updatePreviewOperation = new CompoundOperation();
		updatePreviewOperation.add(new StoreAndFlushOperation());
		updatePreviewOperation.add(new SubViewStateActionOperation(
				"preparePreview", true));
		updatePreviewOperation
				.add(new AddActionCommandOperation("PREVIEW_UPDATE"));
		TransitionDefinition updatePreviewTransition = new TransitionDefinition(
				new True(), updatePreviewOperation, "stayInState");
		ActionDefinition updatePreviewAction = new ActionDefinition(
				"updatePreview", KindOfAction.RefreshPreview, 0,
				ActionNames.getBundleKey("updatePreview"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new IsAction("updatePreview"), null,
				updatePreviewTransition);
		return updatePreviewAction;
	}

	protected static ActionDefinition getCopyAction(String state,
			String actionKey, boolean availByDefault) {
		// The transition itself is gated by AllowCopyCondition, and no fallback exists, while the
		// action also needs the COPYABLE capability and its view-state flag.
		TransitionDefinition copyTransition = new TransitionDefinition(
				new AllowCopyCondition(), new CopyOperation(),
				"FinalState");

		ActionDefinition copyAction = new ActionDefinition("copy",
				KindOfAction.Copy, 0, ActionNames.getBundleKey("copy"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasCapability(
						CapabilityNames.COPYABLE)), new IsAction("copy"), null,
				copyTransition);

		return copyAction;
	}

	protected static ActionDefinition getUpdateContentIdAndViewAction() {
		// Gated by False; the content id is updated and ViewState entered, which reruns the view
		// entry operations.
		TransitionDefinition updateContentIdTransition = new TransitionDefinition(
				new True(), new UpdateContentIdOperation(), VIEW_STATE);

		ActionDefinition updateContentIdAction = new ActionDefinition(
				"updateContentId", KindOfAction.Refresh,
				0, ActionNames.getBundleKey("updateContentId"), new False(),
				new IsAction("updateContentId"), null, updateContentIdTransition);
		return updateContentIdAction;
	}

	protected static ActionDefinition getUpdateContentIdAndEditAction() {
		// Same as the view variant, but enters EditState and is of kind Edit.
		TransitionDefinition updateContentIdTransition = new TransitionDefinition(
				new True(), new UpdateContentIdOperation(), EDIT_STATE);

		ActionDefinition updateContentIdAction = new ActionDefinition(
				"updateContentIdAndEdit",
				KindOfAction.Edit,
				0,
				ActionNames.getBundleKey("updateContentIdAndEdit"),
				new False(),
				new IsAction("updateContentIdAndEdit"),
				null,
				updateContentIdTransition);
		return updateContentIdAction;
	}

	protected static ActionDefinition getPropertiesAction(String state,
			String actionKey, boolean availByDefault) {
		// The return state is pushed before PropertiesState is entered; the properties
		// closeAndReturn and saveAndReturn actions go to "goToReturnState".
		TransitionDefinition propertiesTransition = new TransitionDefinition(
				new True(), new PushReturnStateOperation(), PROPERTIES_STATE);
		ActionDefinition propertiesAction = new ActionDefinition("properties",
				KindOfAction.ViewProperties, 0, ActionNames
						.getBundleKey("properties"), new StringAsBooleanViewStateValue(
						state, actionKey, availByDefault), 
						new IsAction("properties"),
				null, propertiesTransition);

		return propertiesAction;
	}

	protected static ActionDefinition getEditUsersAndGroupsAction() {
		// Pushes the return state so EditUsersAndGroupsState can leave via "returnToReturnState".
		TransitionDefinition editUsersAndGroupsTransition = new TransitionDefinition(
				new True(), new PushReturnStateOperation(),
				EDIT_USERS_AND_GROUPS_STATE);

		ActionDefinition editUsersAndGroupsAction = new ActionDefinition(
				"editUsersAndGroups",
				KindOfAction.Other, 0,
				ActionNames.getBundleKey("editUsersAndGroups"), new And(
						new HasCapability(CapabilityNames.HOME_DEPARTMENT),
						new UsersAndGroupsDisabledCondition(),
						new HasPermission("UserData", "READ")),
				new IsAction("editUsersAndGroups"), null, editUsersAndGroupsTransition);

		return editUsersAndGroupsAction;
	}

	protected static ActionDefinition getSaveAction(String state,
			String actionKey, boolean availByDefault) {
		// Saves without committing and keeps the current state; requires WRITE on top of the
		// view-state flag.
		TransitionDefinition saveAndStayTransition = new TransitionDefinition(
				new True(), new SaveOperation(), "stayInState");
		ActionDefinition saveAction = new ActionDefinition("save",
				KindOfAction.Save, ActionDefinition.SavePriorities.saveAndStay.ordinal(), ActionNames
						.getBundleKey("save"), new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new HasPermission("WRITE")), new IsAction("save"),
				null, saveAndStayTransition);
		saveAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAction;
	}

	protected static ActionDefinition getSaveUserAndCloseAction(String state,
			String actionKey, boolean availByDefault) {
		// Order: save, the commit steps from addCommitOperations, then RegisterUserOperation, so
		// the user is registered after the commit.
		CompoundOperation saveAndCommitUserOperation = new CompoundOperation();
		saveAndCommitUserOperation.add(new SaveOperation());
		addCommitOperations(saveAndCommitUserOperation);
		saveAndCommitUserOperation.add(new RegisterUserOperation());
		// Only major UserData matches; there is no fallback transition, so other content has no
		// transition whose condition holds.
		TransitionDefinition saveUserAndReturnTransition = new TransitionDefinition(
				new IsMajor("UserData"), saveAndCommitUserOperation,
				"FinalState");

		ActionDefinition saveUserAndReturnAction = new ActionDefinition(
				"saveAndView",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndClose.ordinal(), ActionNames
						.getBundleKey("saveAndView"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(new HasPermission("WRITE"),
								new HasPermission("READ"))),
				new IsAction("saveAndView"), null, saveUserAndReturnTransition);
		saveUserAndReturnAction.setSuccessMessage("cm.msg.UserWasSaved");
		return saveUserAndReturnAction;
	}

	protected static ActionDefinition getSaveUserAndViewAction(String state,
			String actionKey, boolean availByDefault) {
		// Same save, commit and register sequence as getSaveUserAndCloseAction, ending in
		// ViewState.
		CompoundOperation saveAndCommitUserOperation = new CompoundOperation();
		saveAndCommitUserOperation.add(new SaveOperation());
		addCommitOperations(saveAndCommitUserOperation);
		saveAndCommitUserOperation.add(new RegisterUserOperation());

		TransitionDefinition saveUserAndViewTransition = new TransitionDefinition(
				new IsMajor("UserData"), saveAndCommitUserOperation,
				VIEW_STATE);

		ActionDefinition saveUserAndViewAction = new ActionDefinition(
				"saveAndView",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndView.ordinal(), ActionNames
						.getBundleKey("saveAndView"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(new HasPermission("WRITE"),
								new HasPermission("READ"))),
				new IsAction("saveAndView"), null, saveUserAndViewTransition);
		saveUserAndViewAction.setSuccessMessage("cm.msg.UserWasSaved");
		return saveUserAndViewAction;
	}

	protected static ActionDefinition getSaveUserAndEditAction(String state,
			String actionKey, boolean availByDefault) {
		// Same sequence again, ending in EditState with the saveAndEdit priority.
		CompoundOperation saveAndCommitUserOperation = new CompoundOperation();
		saveAndCommitUserOperation.add(new SaveOperation());
		addCommitOperations(saveAndCommitUserOperation);
		saveAndCommitUserOperation.add(new RegisterUserOperation());

		TransitionDefinition saveUserAndViewTransition = new TransitionDefinition(
				new IsMajor("UserData"), saveAndCommitUserOperation,
				EDIT_STATE);

		ActionDefinition saveUserAndViewAction = new ActionDefinition(
				"saveAndView",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndEdit.ordinal(), ActionNames
						.getBundleKey("saveAndView"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(new HasPermission("WRITE"),
								new HasPermission("READ"))),
				new IsAction("saveAndView"), null, saveUserAndViewTransition);

		saveUserAndViewAction.setSuccessMessage("cm.msg.UserWasSaved");

		return saveUserAndViewAction;
	}

	protected static ActionDefinition getSaveAndViewAction(String state,
			String actionKey, boolean availByDefault) {
		// Save and commit, then ViewState; requires both WRITE and READ, as the content is viewed
		// afterwards.
		TransitionDefinition saveAndViewTransition = new TransitionDefinition(
				new True(), getSaveAndCommitOperation(), VIEW_STATE);

		ActionDefinition saveAndViewAction = new ActionDefinition(
				"saveAndView", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndView.ordinal(), ActionNames.getBundleKey("saveAndView"),
				new And(new And(new StringAsBooleanViewStateValue(state,
						actionKey, availByDefault), new HasPermission("WRITE")),
						new HasPermission("READ")), new IsAction("saveAndView"),
				null, saveAndViewTransition);
		saveAndViewAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndViewAction;

	}

	protected static ActionDefinition getSaveAndReturnAction() {
		// Like saveAndView but with no view-state flag and a "goToReturnState" target.
		TransitionDefinition saveAndReturnTransition = new TransitionDefinition(
				new True(), getSaveAndCommitOperation(), "goToReturnState");

		ActionDefinition saveAndReturnAction = new ActionDefinition(
				"saveAndView", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndView.ordinal(), ActionNames.getBundleKey("saveAndView"),
				new And(new HasPermission("WRITE"), new HasPermission("READ")),
				new IsAction("saveAndView"), null, saveAndReturnTransition);
		saveAndReturnAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndReturnAction;

	}

	protected static ActionDefinition getSaveAndCloseAction(String state,
			String actionKey, boolean availByDefault) {
		// Save and commit, then FinalState; only WRITE is required.
		Operation saveAndCommitOperation = getSaveAndCommitOperation();
		TransitionDefinition saveAndCloseTransition = new TransitionDefinition(
				new True(), saveAndCommitOperation,
				"FinalState");

		ActionDefinition saveAndCloseAction = new ActionDefinition(
				"saveAndClose", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndClose.ordinal(), ActionNames.getBundleKey("saveAndClose"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasPermission("WRITE")),
				new IsAction("saveAndClose"), null, saveAndCloseTransition);
		saveAndCloseAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndCloseAction;
	}

	protected static ActionDefinition getAbortAndCloseAction(String state,
			String actionKey, boolean availByDefault) {
		// Sub views get cancelFromAbove before the edit is aborted; the info message is added
		// unless the session string "silentAbort" is "true".
		CompoundOperation abortOperation = new CompoundOperation();
		abortOperation.add(new SubViewStateActionOperation("cancelFromAbove",
				true));
		abortOperation.add(new AbortEditOperation());
		abortOperation
				.add(new AddInfoMessage(
						new Not(
								new HasContentSessionStringValue(
										"silentAbort", "true")),
						"cm.msg.ContentWasClosedWithoutSaving"));

		TransitionDefinition abortAndCloseTransition = new TransitionDefinition(
				new True(), abortOperation, "FinalState");

		ActionDefinition abortAndCloseAction = null;

		// A null key gives a True condition, so with a null key the state and default are ignored;
		// for example getCreateAndEditState passes null and false and still gets an abort that is
		// always enabled.
		if (actionKey != null) {
			abortAndCloseAction = new ActionDefinition("abortAndClose",
					KindOfAction.Cancel, ActionDefinition.CancelPriorities.abortAndClose.ordinal(), ActionNames
							.getBundleKey("abortAndClose"),
					new StringAsBooleanViewStateValue(state, actionKey,
							availByDefault), new IsAction("abortAndClose"),
					null, abortAndCloseTransition);
		} else {
			abortAndCloseAction = new ActionDefinition("abortAndClose",
					KindOfAction.Cancel, ActionDefinition.CancelPriorities.abortAndClose.ordinal(),
					ActionNames.getBundleKey("abortAndClose"), new True(),
					new IsAction("abortAndClose"),
					null, abortAndCloseTransition);
		}

		return abortAndCloseAction;
	}

	protected static ActionDefinition getAbortRemoveVersionAndCloseAction() {
		// Removes the temporarily saved entry from the desktop before aborting with version
		// removal, then adds the same conditional info message as the plain abort.
		CompoundOperation operation = new CompoundOperation();
		operation.add(new SubViewStateActionOperation("cancelFromAbove", true));
		operation.add(new RemoveTemporarySavedFromMyDesktopOperation(true, true));
		operation.add(new AbortEditRemoveVersionOperation());
		operation.add(new AddInfoMessage(new Not(new HasContentSessionStringValue(
				"silentAbort", "true")), "cm.msg.ContentWasClosedWithoutSaving"));

		TransitionDefinition transition = new TransitionDefinition(new True(),
				operation, "FinalState");

		// Priority -1, a literal bundle key and a False condition; it is reached only through
		// IsAction("abortRemoveVersionAndClose").
		return new ActionDefinition("abortRemoveVersionAndClose",
				KindOfAction.Cancel, -1, "abortRemoveVersionAndClose", new False(),
				new IsAction("abortRemoveVersionAndClose"), null, transition);
	}

	protected static ActionDefinition getAbortEditAndViewAction(String state,
			String actionKey, boolean availByDefault) {
		CompoundOperation abortOperation = new CompoundOperation();
		abortOperation.add(new SubViewStateActionOperation("cancelFromAbove",
				true));

		// The temporary entry is removed with a first argument of false, where the other callers
		// pass true; then the latest committed version is forced before the edit is aborted.
		abortOperation.add(new RemoveTemporarySavedFromMyDesktopOperation(
				false, true));

		abortOperation.add(new ForceLatestCommittedOperation());
		abortOperation.add(new AbortEditOperation());

		TransitionDefinition abortAndReturnTransition = new TransitionDefinition(
				new True(), abortOperation, VIEW_STATE);

		// Needs READ or a major UserData item, since ViewState follows.
		ActionDefinition abortAndReturnAction = new ActionDefinition(
				"abortAndView",
				KindOfAction.Cancel,
				ActionDefinition.CancelPriorities.abortAndView.ordinal(), ActionNames.getBundleKey("abortAndView"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new Or(new HasPermission("READ"),
						new IsMajor("UserData"))),
				new IsAction("abortAndView"), null, abortAndReturnTransition);
		abortAndReturnAction.setSuccessMessage("cm.msg.ContentWasNotSaved");
		return abortAndReturnAction;
	}

	protected static ActionDefinition getSaveAndInsertAction(String state,
			String actionKey, boolean availByDefault) {
		// The shared compound gets the commit steps and then the insert, so the insert runs after
		// the commit.
		PreAndPostEnabledCompoundOperation commitAndInsertOperation = getPreCommitAndInsertOperation();
		commitAndInsertOperation.add(getInsertOperation());

		ArrayList<TransitionDefinition> transitions = new ArrayList<TransitionDefinition>();

		// One trigger instance shared by the first two transitions: no request for insert
		// arguments, a target with the capability, and arguments present.
		Condition commitAndInsertTrigger = new And(new Not(
				new ShouldAskInsertArguments()),
				new HasInsertionTargetCapability("insertTarget"),
				new HasInsertArguments());

		// Content from the quick creator is committed and inserted and then shown in ViewState;
		// the same operation instance is also used by the next transition, which ends in
		// FinalState.
		TransitionDefinition commitAndInsertAfterQuickInsertTransition = new TransitionDefinition(
				new And(commitAndInsertTrigger,
						new IsFromQuickCreator()), commitAndInsertOperation,
				VIEW_STATE);

		TransitionDefinition commitAndInsertTransition = new TransitionDefinition(
				commitAndInsertTrigger, commitAndInsertOperation,
				"FinalState");

		// Commit without insert, used when the user still has to give insert arguments in
		// PrepareInsertionState.
		CompoundOperation commitOperation = new CompoundOperation();
		commitOperation.add(new UpdateParentIdOperation());
		addCommitOperations(commitOperation);

		// An item marked uncommitted skips the commit on its way to PrepareInsertionState, so its
		// commit happens there after insertion is confirmed.
		TransitionDefinition skipCommitAndPrepareInsertTransition = new TransitionDefinition(
				new HasContentSessionStringValue("uncommittedInsertItem",
						"true"), new EmptyOperation(),
				PREPARE_INSERTION_STATE);

		TransitionDefinition commitAndPrepareInsertTransition = new TransitionDefinition(
				new True(), commitOperation, PREPARE_INSERTION_STATE);

		// The four transitions are listed from the most specific condition down to the True
		// fallback.
		transitions.add(commitAndInsertAfterQuickInsertTransition);
		transitions.add(commitAndInsertTransition);
		transitions.add(skipCommitAndPrepareInsertTransition);
		transitions.add(commitAndPrepareInsertTransition);

		// The action's own operation saves and prepares the insertion values before any transition
		// runs.
		CompoundOperation saveAndPrepareInsertOperation = new CompoundOperation();
		saveAndPrepareInsertOperation.add(new SaveOperation());
		saveAndPrepareInsertOperation
				.add(new PrepareInsertionValuesOperation());

		ActionDefinition saveAndInsertAction = new ActionDefinition(
				"saveAndInsert",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndInsert.ordinal(), ActionNames
						.getBundleKey("saveAndInsert"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault), new IsInsertable(),
						new HasPermission("WRITE")),
				new IsAction("saveAndInsert"), saveAndPrepareInsertOperation,
				transitions);
		saveAndInsertAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndInsertAction;
	}

	private static PreAndPostEnabledCompoundOperation getPreCommitAndInsertOperation() {
		// The pre and post operations wrap the parent-id update and commit steps that are added
		// next; the caller appends the insert itself.
		PreAndPostEnabledCompoundOperation commitAndInsertOperation = new PreAndPostEnabledCompoundOperation(
				new AssertInsertTargetPreLockedOperation(),
				new CleanLockedInsertTargetOperation());

		commitAndInsertOperation.add(new UpdateParentIdOperation());
		addCommitOperations(commitAndInsertOperation);
		return commitAndInsertOperation;
	}

	protected static ActionDefinition getSaveAndEditAction(String state,
			String actionKey, boolean availByDefault) {
		// Save and commit, then re-enter EditState.
		Operation saveAndCommitOperation = getSaveAndCommitOperation();

		TransitionDefinition saveAndEditTransition = new TransitionDefinition(
				new True(), saveAndCommitOperation, EDIT_STATE);

		ActionDefinition saveAndCloseAction = new ActionDefinition(
				"saveAndEdit", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndEdit.ordinal(), ActionNames.getBundleKey("saveAndEdit"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasPermission("WRITE")),
				new IsAction("saveAndEdit"), null, saveAndEditTransition);
		saveAndCloseAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndCloseAction;
	}

	protected static ActionDefinition getSaveTemporaryAction(String state,
			String actionKey, boolean availByDefault) {
		// Marks as draft, writes insert info, stores and puts the item on the desktop, then
		// returns to EditNewState.
		Operation saveTemporaryOperation = getSaveTemporaryOperation();
		TransitionDefinition saveTemporaryTransition = new TransitionDefinition(
				new True(), saveTemporaryOperation, EDIT_NEW_STATE);

		ActionDefinition saveTemporaryAction = new ActionDefinition(
				"saveTemporary", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveTemporary.ordinal(), ActionNames.getBundleKey("saveTemporary"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasPermission("WRITE")),
				new IsAction("saveTemporary"), null, saveTemporaryTransition);
		saveTemporaryAction.setSuccessMessage("cm.msg.ContentWasTemporarySaved");
		return saveTemporaryAction;
	}

	protected static ActionDefinition getAutoSaveAction(String state,
			String actionKey, boolean availableByDefault) {
		// The flag is computed with the constant as receiver, so a null state gives false; for
		// EditNewState it is true and for EditState false.
		Operation autoSaveOperation = getAutoSaveOperation(EDIT_NEW_STATE
				.equals(state));

		TransitionDefinition autoSaveTransition = new TransitionDefinition(
				new True(), autoSaveOperation, "stayInState");
		// Priority -1 and no success message; the state is kept.
		ActionDefinition autoSaveAction = new ActionDefinition("saveAuto",
				KindOfAction.Save, -1, ActionNames
						.getBundleKey("saveAuto"), new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availableByDefault),
						new HasPermission("WRITE")), new IsAction("saveAuto"),
				null, autoSaveTransition);
		return autoSaveAction;
	}

	protected static ActionDefinition getSaveAndEditPartAction(String state,
			String actionKey, boolean availByDefault) {
		// Save and commit, then re-enter EditPartState instead of EditState.
		Operation saveAndCommitOperation = getSaveAndCommitOperation();

		TransitionDefinition saveAndEditTransition = new TransitionDefinition(
				new True(), saveAndCommitOperation, EDIT_PART_STATE);

		ActionDefinition saveAndCloseAction = new ActionDefinition(
				"saveAndEdit", KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndEdit.ordinal(), ActionNames.getBundleKey("saveAndEdit"),
				new And(new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new HasPermission("WRITE")),
				new IsAction("saveAndEdit"), null, saveAndEditTransition);
		saveAndCloseAction.setSuccessMessage("cm.msg.ContentWasSaved");
		return saveAndCloseAction;
	}

	protected static ActionDefinition getSaveAndFastInsertAction(String state,
			String actionKey, boolean availByDefault) {
		// The non-automatic branch inserts with InsertOperation(false) and targets edit, then
		// commits; the automatic branch inserts, targets view, then commits. In both the insert
		// runs before the commit steps.
		CompoundOperation commitAndNotSoFastInsertOperation = new CompoundOperation();
		commitAndNotSoFastInsertOperation.add(getInsertAndEditOperation());
		addCommitOperations(commitAndNotSoFastInsertOperation);

		CompoundOperation commitAndFastInsertOperation = new CompoundOperation();
		commitAndFastInsertOperation.add(getInsertAndViewOperation());
		addCommitOperations(commitAndFastInsertOperation);

		List<TransitionDefinition> transitions = new ArrayList<TransitionDefinition>(
				2);

		// One ShouldAutoCommit instance is shared; the two transitions use it and its negation, so
		// for a given evaluation just one holds.
		ShouldAutoCommit shouldAutoCommit = new ShouldAutoCommit(state,
				actionKey);
		TransitionDefinition commitAndNotSoFastInsertTransition = new TransitionDefinition(
				new Not(shouldAutoCommit), commitAndNotSoFastInsertOperation,
				"FinalState");
		transitions.add(commitAndNotSoFastInsertTransition);

		TransitionDefinition commitAndFastInsertTransition = new TransitionDefinition(
				shouldAutoCommit, commitAndFastInsertOperation,
				"FinalState");
		transitions.add(commitAndFastInsertTransition);

		// The action's own operation saves and prepares the fast insertion before either
		// transition runs.
		CompoundOperation saveAndPrepareFastInsertOperation = new CompoundOperation();
		saveAndPrepareFastInsertOperation.add(new SaveOperation());
		saveAndPrepareFastInsertOperation
				.add(new PrepareFastInsertionOperation());

		// Needs the view-state flag, the INSERTABLE capability, WRITE, fast insert arguments and
		// an insertion target with the capability.
		ActionDefinition saveAndFastInsertAction = new ActionDefinition(
				"saveAndFastInsert",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndFastInsert.ordinal(), ActionNames
						.getBundleKey("saveAndFastInsert"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(
								new And(new HasCapability(
										CapabilityNames.INSERTABLE),
										new HasPermission("WRITE")),
								new And(
										new HasFastInsertArguments(),
										new HasInsertionTargetCapability(
												"insertTarget")))),
				new IsAction("saveAndFastInsert"),
				saveAndPrepareFastInsertOperation, transitions);
		saveAndFastInsertAction
				.setSuccessMessage("cm.msg.InsertionPerformed");
		return saveAndFastInsertAction;
	}

	protected static ActionDefinition getFastInsertAndStayAction(String state,
			String actionKey, boolean availByDefault) {
		// Inserts with no save and no WRITE check and keeps the state; the action's own operation
		// prepares the fast insertion.
		TransitionDefinition fastInsertTransition = new TransitionDefinition(
				new True(), getInsertOperation(), "stayInState");

		ActionDefinition fastInsertAction = new ActionDefinition(
				"fastInsertAndStay",
				KindOfAction.Other,
				0, ActionNames.getBundleKey("fastInsertAndStay"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(new HasCapability(CapabilityNames.INSERTABLE),
								new And(
										new HasFastInsertArguments(),
										new HasInsertionTargetCapability(
												"insertTarget")))),
				new IsAction("fastInsertAndStay"),
				new PrepareFastInsertionOperation(), fastInsertTransition);
		fastInsertAction.setSuccessMessage("cm.msg.InsertionPerformed");
		return fastInsertAction;
	}

	protected static ActionDefinition getFastInsertAndCloseAction(String state,
			String actionKey, boolean availByDefault) {
		// Same conditions and preparation as fastInsertAndStay, but leaves for FinalState.
		TransitionDefinition fastInsertTransition = new TransitionDefinition(
				new True(), getInsertOperation(),
				"FinalState");

		ActionDefinition fastInsertAction = new ActionDefinition(
				"fastInsertAndClose", KindOfAction.Other,
				0, ActionNames.getBundleKey("fastInsertAndClose"),
				new And(
						new StringAsBooleanViewStateValue(state, actionKey,
								availByDefault),
						new And(new HasCapability(CapabilityNames.INSERTABLE),
								new And(
										new HasFastInsertArguments(),
										new HasInsertionTargetCapability(
												"insertTarget")))),
				new IsAction("fastInsertAndClose"),
				new PrepareFastInsertionOperation(), fastInsertTransition);
		fastInsertAction.setSuccessMessage("cm.msg.InsertionPerformed");
		return fastInsertAction;
	}

	protected static ActionDefinition getCloseWithoutUnlockAction() {
		// Leaves for FinalState with an EmptyOperation, so nothing is unlocked; the bundle key is
		// a literal message key.
		TransitionDefinition closeWithoutUnlockTransition = new TransitionDefinition(
				new True(), new EmptyOperation(),
				"FinalState");
		
		ActionDefinition closeWithoutUnlockAction = new ActionDefinition(
				"close",
				KindOfAction.Close,
				0, "cm.action.TerminateEditing", new True(),
				new IsAction("close"), null, closeWithoutUnlockTransition);
		closeWithoutUnlockAction
				.setSuccessMessage("cm.msg.ContentWasClosedWithoutUnlocking");
		return closeWithoutUnlockAction;
	}

	protected static ActionDefinition getUnlockAndReturnAction() {
		// Unlocks and goes to "returnToReturnState"; it is named and triggered as abortAndView.
		TransitionDefinition unlockAndReturnTransition = new TransitionDefinition(
				new True(), new UnlockOperation(), "returnToReturnState");

		ActionDefinition abortPropertiesAndReturnAction = new ActionDefinition(
				"abortAndView", KindOfAction.Cancel, ActionDefinition.CancelPriorities.abortAndView.ordinal(),
				ActionNames.getBundleKey("abortAndView"),
				new True(), new IsAction("abortAndView"),
				null, unlockAndReturnTransition);
		return abortPropertiesAndReturnAction;
	}

	protected static ActionDefinition getCloseAndReturnAction(String state,
			String actionKey, boolean availByDefault) {
		// Close with no operation, going to "returnToReturnState".
		TransitionDefinition closeAndReturnTransition = new TransitionDefinition(
				new True(), new EmptyOperation(), "returnToReturnState");

		ActionDefinition closeAndReturnAction = new ActionDefinition(
				"closeAndReturn",
				KindOfAction.Close,
				0, ActionNames.getBundleKey("closeAndReturn"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault),
				new IsAction("closeAndReturn"), null,
				closeAndReturnTransition);
		return closeAndReturnAction;
	}

	protected static ActionDefinition getCloseAndGoToReturnAction(String state, String actionKey, boolean availByDefault) {
		// Same as getCloseAndReturnAction except for the "goToReturnState" target.
		TransitionDefinition closeAndReturnTransition = new TransitionDefinition(
				new True(), new EmptyOperation(), "goToReturnState");
		
		ActionDefinition closeAndReturnAction = new ActionDefinition(
				"closeAndReturn",
				KindOfAction.Close,
				0, 
				ActionNames.getBundleKey("closeAndReturn"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault),
				new IsAction("closeAndReturn"),
				null,
				closeAndReturnTransition);

		return closeAndReturnAction;
	}
	
	protected static ActionDefinition getCloseAndGoToReturnActionCarefully(String state, String actionKey, boolean availByDefault) {
		// CheckReturnStateOperation runs before "goToReturnState" is taken; otherwise identical to
		// getCloseAndGoToReturnAction.
		TransitionDefinition closeAndReturnTransition = new TransitionDefinition(
				new True(), new CheckReturnStateOperation(), "goToReturnState");
		
		ActionDefinition closeAndReturnAction = new ActionDefinition(
				"closeAndReturn",
				KindOfAction.Close,
				0, 
				ActionNames.getBundleKey("closeAndReturn"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault),
				new IsAction("closeAndReturn"),
				null,
				closeAndReturnTransition);

		return closeAndReturnAction;
	}

	protected static ActionDefinition getSavePropertiesAction(String state,
			String actionKey, boolean availByDefault) {
		// Saves and keeps the state; unlike getSaveAction it is gated only by the view-state flag,
		// with no permission condition.
		TransitionDefinition saveTransition = new TransitionDefinition(
				new True(), new SaveOperation(), "stayInState");
		ActionDefinition savePropertiesAction = new ActionDefinition(
				"save",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndStay.ordinal(), ActionNames.getBundleKey("save"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), 
						new IsAction("save"), null, saveTransition);

		return savePropertiesAction;
	}

	protected static ActionDefinition getSavePropertiesAndReturnAction(
			String state, String actionKey, boolean availByDefault) {
		// Save runs first, then the return state is checked before "goToReturnState" is taken.
		CompoundOperation saveAndCheckReturn = new CompoundOperation();
		
		saveAndCheckReturn.add(new SaveOperation());
		saveAndCheckReturn.add(new CheckReturnStateOperation());
		
		TransitionDefinition saveAndReturnTransition = new TransitionDefinition(
				new True(), saveAndCheckReturn, "goToReturnState");
		ActionDefinition savePropertiesAndReturnAction = new ActionDefinition(
				"saveAndReturn",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndClose.ordinal(), ActionNames.getBundleKey("saveAndReturn"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), 
						new IsAction("saveAndReturn"), null, saveAndReturnTransition);

		return savePropertiesAndReturnAction;
	}

	protected static ActionDefinition getSavePropertiesAndCloseAction(
			String state, String actionKey, boolean availByDefault) {
		// Save without commit, then FinalState; gated only by the view-state flag.
		TransitionDefinition saveAndCloseTransition = new TransitionDefinition(
				new True(), new SaveOperation(),
				"FinalState");
		ActionDefinition savePropertiesAndCloseAction = new ActionDefinition(
				"saveAndClose",
				KindOfAction.Save,
				ActionDefinition.SavePriorities.saveAndClose.ordinal(), ActionNames.getBundleKey("saveAndClose"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), 
						new IsAction("saveAndClose"), null, saveAndCloseTransition);

		return savePropertiesAndCloseAction;
	}

	protected static ActionDefinition getRemoveContentAction() {
		// Removes the content and closes with the RemovedContent message.
		TransitionDefinition removeContentTransition = new TransitionDefinition(
				new True(), new RemoveContentOperation(), 
				"FinalState");
		
		// Triggered by "remove", or by "removeVersion" when only one version exists, and only for
		// REMOVABLE content; priority -1 and a False first condition.
		ActionDefinition removeContentAction = new ActionDefinition(
				"remove",
				KindOfAction.Other,
				-1,
				ActionNames.getBundleKey("remove"),
				new False(),
				new And(new HasCapability(CapabilityNames.REMOVABLE),
						new Or(new IsAction("remove"), new And(new IsAction("removeVersion"), new HasOneVersion()))),
						null,
						removeContentTransition);
		removeContentAction.setSuccessMessage("cm.msg.RemovedContent");
		return removeContentAction;
	}

	protected static ActionDefinition getRemoveCurrentVersionAction() {
		// The significant flag is set before the content id is updated and the version removed,
		// then the latest version is selected and PropertiesState re-entered, whose entry clears
		// the flag again.
		CompoundOperation updateIdAndRemove = new CompoundOperation();
		updateIdAndRemove.add(new SetSignificantVersionOperation(true));
		updateIdAndRemove.add(new UpdateContentIdOperation());
		updateIdAndRemove.add(new RemoveVersionOperation());
		updateIdAndRemove.add(new SetLatestVersionOperation());

		TransitionDefinition removeVersionTransition = new TransitionDefinition(
				new True(), updateIdAndRemove, PROPERTIES_STATE);
		// Applies only when the version being removed is the current one; priority -1, while the
		// general removeVersion uses 0.
		ActionDefinition removeVersionAction = new ActionDefinition(
				"removeVersion",
				KindOfAction.Other,
				-1,
				ActionNames.getBundleKey("removeVersion"), 
				new False(), 
				new And(new RemovingCurrentVersion(),
						new And(
								new HasCapability(CapabilityNames.REMOVABLE),
								new IsAction("removeVersion"))),
								null, removeVersionTransition);
		removeVersionAction.setSuccessMessage("cm.msg.RemovedVersion");
		return removeVersionAction;
	}

	protected static ActionDefinition getRemoveVersionAction() {
		// The return state is pushed first and popped last, bracketing the removal, and the state
		// is kept; the significant flag stays set after this sequence.
		CompoundOperation updateIdAndRemove = new CompoundOperation();
		updateIdAndRemove.add(new PushReturnStateOperation());
		updateIdAndRemove.add(new SetSignificantVersionOperation(true));
		updateIdAndRemove.add(new UpdateContentIdOperation());
		updateIdAndRemove.add(new RemoveVersionOperation());
		updateIdAndRemove.add(new PopReturnStateOperation());

		TransitionDefinition removeVersionTransition = new TransitionDefinition(
				new True(), updateIdAndRemove, "stayInState");
		ActionDefinition removeVersionAction = new ActionDefinition(
				"removeVersion",
				KindOfAction.Other,
				0, ActionNames.getBundleKey("removeVersion"), new False(), 
				new And(new HasCapability(CapabilityNames.REMOVABLE),
						new IsAction("removeVersion")), 
						null, removeVersionTransition);
		removeVersionAction.setSuccessMessage("cm.msg.RemovedVersion");
		return removeVersionAction;
	}

	/**
	 * This is named "edit" like the view-state edit, but it belongs to PropertiesState. WRITE is
	 * checked both in the trigger and in the transition. The return state is pushed before the
	 * significant version and content id are set, then EditState is entered. The version is edited
	 * as the next latest one, not as a significant version, so the view that saves it is the
	 * content's view again (one left on a significant version would take the content's later
	 * version events, such as removeVersion, which its ViewState has no action for).
	 */
	protected static ActionDefinition getEditSpecificVersionAction() {
		CompoundOperation unlockAndBeginSession = new CompoundOperation();
		unlockAndBeginSession.add(new PushReturnStateOperation());
		unlockAndBeginSession.add(new SetSignificantVersionOperation(true));
		unlockAndBeginSession.add(new UpdateContentIdOperation());
		// The significant flag is true only while UpdateContentIdOperation runs and is cleared
		// right after, before EditState is entered.
		unlockAndBeginSession.add(new SetSignificantVersionOperation(false));

		// No fallback transition exists, so without WRITE no transition's condition holds.
		TransitionDefinition editSpecificVersionTransition = new TransitionDefinition(
				new HasPermission("WRITE"), unlockAndBeginSession, EDIT_STATE);
		ActionDefinition editSpecificVersionAction = new ActionDefinition(
				"edit",
				KindOfAction.Edit,
				0,
				ActionNames.getBundleKey("edit"),
				new False(),
				new And(new HasPermission("WRITE"), new IsAction("edit")),
				null, editSpecificVersionTransition);
		return editSpecificVersionAction;
	}

	protected static ActionDefinition getViewRefreshAction(String state,
			String actionKey, boolean availByDefault) {
		// Only a non-significant version is refreshed into ViewState; there is no fallback, so on
		// a significant version no transition's condition holds.
		TransitionDefinition viewTransition = new TransitionDefinition(
				new Not(new IsSignificantVersion()), new EmptyOperation(),
				VIEW_STATE);
		// Triggered by either "viewAndRefresh" or "refresh".
		ActionDefinition refreshAction = new ActionDefinition("refresh",
				KindOfAction.Refresh, 0,
				ActionNames.getBundleKey("refresh"),
				new StringAsBooleanViewStateValue(state, actionKey,
						availByDefault), new Or(
						new IsAction("viewAndRefresh"),
						new IsAction("refresh")), null, viewTransition);
		return refreshAction;
	}

	protected static ActionDefinition getUnsertFromViewAction() {
		// Locks and unserts, then runs the commit steps, and returns to ViewState.
		CompoundOperation lockUnsertUnlockOperation = new CompoundOperation();
		lockUnsertUnlockOperation.add(new LockAndUnsertOperation());
		addCommitOperations(lockUnsertUnlockOperation);
		TransitionDefinition unsertTransition = new TransitionDefinition(
				new True(), lockUnsertUnlockOperation, VIEW_STATE);
		// Gated by False with a literal bundle key; the trigger also needs a non-significant
		// version and WRITE.
		ActionDefinition unsertFromViewAction = new ActionDefinition("unsert",
				KindOfAction.Insert, 0, "unsert", new False(),
				new And(new And(new IsAction("unsert"), new Not(
						new IsSignificantVersion())),
						new HasPermission("WRITE")), null,
				unsertTransition);
		return unsertFromViewAction;
	}

	protected static Operation getBeginContentViewOperation() {
		// Opens the content view before beginning the session; each call returns a new instance.
		CompoundOperation beginContentView = new CompoundOperation();
		beginContentView.add(new OpenContentViewOperation());
		beginContentView.add(new BeginSessionOperation());
		return beginContentView;
	}

	protected static Operation getSaveAndCommitOperation() {
		// Save, the commit steps, then a check for update commands after the commit.
		CompoundOperation saveAndCommitOperation = new CompoundOperation();
		saveAndCommitOperation.add(new SaveOperation());

		addCommitOperations(saveAndCommitOperation);

		saveAndCommitOperation.add(new CheckForUpdateCommandsOperation());
		return saveAndCommitOperation;
	}

	protected static Operation getSaveTemporaryOperation() {
		// The draft counterpart of the commit steps: it marks as draft and writes insert info
		// where addCommitOperations unmarks the draft and removes the insert info, and it adds the
		// desktop entry that the commit removes.
		CompoundOperation saveTemporaryOperation = new CompoundOperation();
		saveTemporaryOperation.add(new MarkAsDraftOperation(true));
		saveTemporaryOperation.add(new WriteInsertInfoOperation());
		saveTemporaryOperation.add(new StoreAndFlushOperation());
		saveTemporaryOperation.add(new AddTemporarySavedToMyDesktopOperation());
		return saveTemporaryOperation;
	}

	protected static Operation getAutoSaveOperation(boolean editNew) {
		// Order: set the autosave mark, write insert info only for new content, save only if
		// changed, then add the desktop entry only when AutosavedCondition holds.
		CompoundOperation autosave = new CompoundOperation();
		autosave.add(AutoSaveOperations.mark());
		if (editNew) {
			autosave.add(new WriteInsertInfoOperation());
		}
		autosave.add(AutoSaveOperations.saveIfChanged());
		autosave.add(new ConditionalOperation(new AutosavedCondition(),
				new AddTemporarySavedToMyDesktopOperation()));
		return autosave;
	}

	protected static Operation getInsertOperation() {
		// A compound holding one InsertOperation, so callers can add it to other compounds; each
		// call gives a new instance.
		CompoundOperation insertOperation = new CompoundOperation();
		insertOperation.add(new InsertOperation());
		return insertOperation;
	}

	protected static Operation getInsertAndViewOperation() {
		// Inserts, then targets "view".
		CompoundOperation insertOperation = new CompoundOperation();
		insertOperation.add(new InsertOperation());
		insertOperation.add(new TargetOperation("view"));
		return insertOperation;
	}

	private static Operation getInsertCommitAndViewOperation() {
		// Updates the parent id and the security for the insert id before committing, then inserts
		// and targets "view"; here the commit runs before the insert.
		CompoundOperation operation = new CompoundOperation();
		operation.add(new UpdateParentIdOperation());
		operation.add(new UpdateSecurityForInsertIdOperation());
		addCommitOperations(operation);
		operation.add(new InsertOperation());
		operation.add(new TargetOperation("view"));
		return operation;
	}

	private static Operation getInsertCommitAndCloseOperation() {
		// Same as getInsertCommitAndViewOperation without the view target.
		CompoundOperation operation = new CompoundOperation();
		operation.add(new UpdateParentIdOperation());
		operation.add(new UpdateSecurityForInsertIdOperation());
		addCommitOperations(operation);
		operation.add(new InsertOperation());
		return operation;
	}

	protected static Operation getInsertAndEditOperation() {
		// Uses InsertOperation(false), then targets "edit"; used by the non-automatic fast insert
		// branch.
		CompoundOperation insertOperation = new CompoundOperation();
		insertOperation.add(new InsertOperation(false));
		insertOperation.add(new TargetOperation("edit"));
		return insertOperation;
	}

	private static CompoundOperation getEditNewStateOperation() {
		// Pushes the return state before reading the insert info; used when editing uncommitted
		// content.
		CompoundOperation editNewStateOperation = new CompoundOperation();
		editNewStateOperation.add(new PushReturnStateOperation());
		editNewStateOperation.add(new ReadInsertInfoOperation());
		return editNewStateOperation;
	}

	/**
	 * Appends the commit sequence to the caller's compound, so anything the caller adds afterwards
	 * (RegisterUserOperation, CheckForUpdateCommandsOperation, InsertOperation) runs after the
	 * commit.
	 */
	private static void addCommitOperations(
			CompoundOperation compoundOperation) {

		// Insert info is removed, draft and autosave marks are cleared and sub views get
		// saveFromAbove before CommitOperation; the temporary desktop entry is removed after it.
		compoundOperation.add(new RemoveInsertInfoOperation());
		compoundOperation.add(new MarkAsDraftOperation(false));
		compoundOperation.add(AutoSaveOperations.unmark());
		compoundOperation.add(new SubViewStateActionOperation("saveFromAbove",
				true));
		compoundOperation.add(new CommitOperation());
		compoundOperation
				.add(new RemoveTemporarySavedFromMyDesktopOperation(true, true));
	}
}
