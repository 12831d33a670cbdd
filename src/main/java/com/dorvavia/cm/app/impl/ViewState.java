package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.state.ActionDefinition;
import com.dorvavia.cm.app.impl.state.StateDefinition;
import com.dorvavia.cm.app.impl.state.StateMachine;
import com.dorvavia.cm.app.orchid.widget.impl.OContentView;
import com.dorvavia.cm.app.util.impl.ErrorUtil;
import com.dorvavia.cm.app.widget.OContextTopPolicyWidget;
import com.dorvavia.cm.app.widget.View;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The execution state of a content view.
 * 
 * This class holds the state of an execution flow in a content view. This state
 * includes the current workflow state and the set of session values such as
 * values from input elements.
 * 
 * An instance of ViewState will maintain the state of processing and possible
 * errors, etc. This state retains which action was last selected (that it
 * has not yet acted upon) and which states are pushed onto a stack. The
 * peek state is handy as a return state, while retaining multiple pushed states
 * will make it possible to jump between states and return to "old" states.
 */
public class ViewState {

    protected static final String CLASS = ViewState.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    private StateMachine stateMachine;

    private State state;

    private ActionDefinition currentAction;

    private ActionData actionData;

    private List<ActionData> commands;

    /**
     * A zero-length array used only as a lock. It serialises the two public executeAction paths,
     * but updateAction and updateViews called directly are not locked.
     */
    private Object[] updateViewMutex = new Object[0];

    private List<String> infoMessages;

    private ErrorUtil errorUtil;

    private Locale locale;

    private ResourceBundle messageBundle;

    private Map<Object, Object> dataShuttle;

    /**
     * Keyed by action name in the state machine's order. It is refreshed only after a successful
     * state change, so it stays empty until the first executed action.
     */
    private LinkedHashMap<String, ActionDefinition> availableActions;

    private Stack<State> stateStack;

    private PolicyCMServer policyCMServer;

    private UserServer userServer;

    private UserData userData;

    private ViewState parentViewState;

    private Map<String, ViewState> subViewStates;

	private Map<String, View> viewMap;

    /**
     * Key under which setView(View) and getView() store the main view.
     */
    private static final String MAIN_VIEW = "mainView";
    
    /**
     * Construct a new view state.
     * 
     * @param stateMachine the state machine driving the state changes.
     * @param policyCMServer the server used to look up content.
     * @param userServer the user server.
     */
    public ViewState(StateMachine stateMachine, PolicyCMServer policyCMServer,
            UserServer userServer) {
        this.stateMachine = stateMachine;
        this.policyCMServer = policyCMServer;
        this.userServer = userServer;
        this.viewMap = new HashMap<String, View>();
        commands = new ArrayList<ActionData>();
        infoMessages = new ArrayList<String>();
        errorUtil = new ErrorUtil();
        dataShuttle = new HashMap<Object, Object>();
        stateStack = new Stack<State>();
        // stateMachine must already be assigned, because State's constructor reads the initial
        // state from it.
        state = new State();
        subViewStates = new HashMap<String, ViewState>();
        availableActions = new LinkedHashMap<String, ActionDefinition>();
       
        // load user data
        try
        {
        	// User data is the content whose external id is the current caller's principal id
        	// string. Any failure, including a missing caller, only logs a warning and leaves
        	// getUserData() returning null.
        	userData = (UserData) policyCMServer.getContent(new ExternalContentId(getUserId().getPrincipalIdString()));
        }
        catch (Exception e)
        {
        	logger.logp(Level.WARNING, CLASS, "ViewState", "Could not get UserData for current user");
        }
    }

    /**
     * Set the main view of this view state.
     *
     * @param view the main view.
     */
    public void setView(View view) {
    	setView(MAIN_VIEW, view);
    }
    
    /**
     * Set an arbitrary view under the given name.
     */
    public void setView(String viewName, View view)
    {
    	viewMap.put(viewName, view);
    }

    /**
     * Return the main view.
     * 
     * @return the main view of this view state.
     */
    public View getView() {
    	return getView(MAIN_VIEW);
    }
    
    /**
     * Return the view registered under the given name.
     */
    public View getView(String viewName)
    {
    	return viewMap.get(viewName);
    }

    /**
     * Get reference to parent server
     */
    public PolicyCMServer getPolicyCMServer() {
        return policyCMServer;
    }

    /**
     * Get reference to user server
     */
    public UserServer getUserServer() {
        return userServer;
    }

    /**
     * Get caller defined by this ViewState
     */
    public Caller getCaller() {
        // Read from the server on every call, not cached at construction.
        return getPolicyCMServer().getCurrentCaller();
    }

    /**
     * Retrieve user id for current user.
     */
    public UserId getUserId() {
        return getCaller().getUserId();
    }

    /**
     * Get user object for logged in user
     */
    public User getUser() {
        // Checked lookup failures are rethrown unchecked, wrapped in RuntimeException.
        try {
            return getUserServer().getUserByUserId(getUserId());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get user data object for the logged in user
     */
    public UserData getUserData() {
        return userData;
    }
    
    /**
     * Check whether the action provided is available in the current
     * state.
     * 
     * @param action
     *            the action to check.
     * @return true if the action is available at the current execution state.
     */
    public boolean isActionAvailable(String action) {
        return availableActions.containsKey(action);
    }

    /**
     * If the state machine fails, this clears the map and leaves it empty, because
     * getAvailableActions then returns an empty list.
     */
    private void updateAvailableActions() {
        List<ActionDefinition> actions = getAvailableActions();
        availableActions.clear();
        Iterator<ActionDefinition> actionsIter = actions.iterator();
        while (actionsIter.hasNext()) {
            ActionDefinition actionDef = actionsIter.next();
            availableActions.put(actionDef.getName(), actionDef);
        }
    }

    /**
     * Get all available actions at the current execution state.
     * 
     * @return a list of all actions that currently will work with
     *         this state.
     */
    public List<ActionDefinition> getAvailableActions() {
        // Errors go to the error utility instead of propagating, so callers cannot tell a failure
        // from a state with no actions.
        try {
            return stateMachine.getAvailableActions(this);
        } catch (Exception e) {
            getErrorUtil().reportError(e);
            return new ArrayList<ActionDefinition>();
        }
    }

    /**
     * Set action to be performed on next execution.
     * 
     * This method doesn't change the processing state and will just make the
     * action data present to the state machine, which determines the
     * current action.
     */
    public void updateAction(ActionData actionData) {
        // Values are copied into the data shuttle before the state machine picks the current
        // action, so it can read them. currentAction is reset first, so a failed lookup leaves
        // null rather than the previous action.
        setValues(actionData);
        this.actionData = actionData;
        currentAction = null;
        try {
            currentAction = stateMachine.getCurrentAction(this);
        } catch (Exception e) {
            getErrorUtil().reportError(e);
        }
    }

    /**
     * Set the action and execute it, changing the state.
     * 
     * @return true if the action was executed successfully.
     */ 
    public boolean executeAction(ActionData actionData) {
        synchronized (updateViewMutex) {
            updateAction(actionData);
            return executeAction();
        }
    }

    /**
     * Sets an action to be executed on the view state and then updates the views
     * which also will result in the state being manipulated according to the 
     * view state calls made during the view updates. 
     * 
     * @param actionData
     * @return true if the action was executed successfully.
     */
    public boolean executeActionAndUpdateViews(OrchidContext oc, ActionData actionData)
    {
        synchronized (updateViewMutex) {
            updateAction(actionData);
            boolean result = executeAction();
            // Views are updated even when the action failed. The returned result reflects only the
            // action.
            updateViews(oc);
            return result;
        }
    }

    /**
     * Loop all views and update state
     * @param oc
     */
    public void updateViews(OrchidContext oc)
    {
        // loop through registered views manipulate state according to the views
    	Iterator<View> iter = viewMap.values().iterator();
        // A view that throws is logged and skipped, so the remaining views still update. The
        // iteration order follows the HashMap and is unspecified.
        while (iter.hasNext()) {
            try {
                View view = iter.next();
                view.updateState(oc);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "updateViews",
                        "Could not update state for view ", e);
            }
        }
    }
    
    /**
     * Available actions are refreshed only when changeState succeeds. On failure the previous set
     * is kept.
     */
    private boolean executeAction() {
        try {
            stateMachine.changeState(this);

            // update available actions for new state
            updateAvailableActions();

            return true;
        } catch (Exception e) {
            getErrorUtil().reportError(e);
            return false;
        }
    }

    /**
     * Get current action to be executed when changing state.
     * 
     * @return the defined action that will be executed on next change state.
     */
    public ActionDefinition getCurrentAction() {
        return currentAction;
    }

    /**
     * Get current action data.
     * 
     * @return the data that will be used at an execution of the current action.
     */
    public ActionData getActionData() {
        return actionData;
    }

    /**
     * Get the state currently defined for the state.
     * 
     * @return the state as set
     */
    public StateDefinition getCurrentState() {
        return state.currentState;
    }

    /**
     * Set current state of processing
     * 
     * @param state
     *            state to set, that is of correct type for the state machine.
     */
    public void updateState(StateDefinition state) {
        // Clearing the action and its data means a state change consumes the pending action.
        this.state.currentState = state;
        this.currentAction = null;
        this.actionData = null;
    }

    /**
     * Stack current state on stack for latter use
     */
    public void pushReturnState() {
        // Pushes a copy whose custom states are copied through StackableState.copy(), so later
        // changes to the live state do not alter the stacked one.
        State oldState = (State) state.copy();
        stateStack.push(oldState);
    }

    /**
     * Get the current return state without removing it.
     * 
     * @return the state set onto the return state stack.
     */
    public StateDefinition peekReturnState() {
        // An empty stack yields null instead of an exception.
        try {
            State peekState = stateStack.peek();
            return peekState.currentState;
        } catch (EmptyStackException ese) {
            return null;
        }
    }

    /**
     * Pop return state and retrieve it
     * 
     * @return the state set onto the return state stack.
     */
    public StateDefinition popReturnState() {
        try {
            // Replaces the whole current state, custom states included, with the stacked copy.
            // Unlike updateState, the pending action and action data are left untouched.
            state = stateStack.pop();
            return state.currentState;
        } catch (EmptyStackException ese) {
            return null;
        }
    }

    /**
     * Remove top state from return state stack
     */
    public void removeReturnState() {
        try {
            // A no-op when the stack is empty.
            stateStack.pop();
        } catch (EmptyStackException ese) {
        }
    }

    /**
     * Register custom part of current state
     */
    public void registerCustomState(String category, StackableState customState) {
        // The first registration for a category wins, and later ones are ignored. Custom states
        // belong to the current State, so they are pushed and popped with it.
        if (state.customStates.containsKey(category))
            return;
        state.customStates.put(category, customState);
    }

    /**
     * Retrieve custom state given a category.
     * 
     * @param category
     *            a category expression
     * @return custom state or null if none exists for the category
     */
    public StackableState getCustomState(String category) {
        return state.customStates.get(category);
    }

    /**
     * Get next command to execute
     * 
     * @return the action data set as the next command to execute.
     */
    public ActionData getNextCommand() {
        // Commands are consumed first in, first out.
        if (commands.size() > 0) {
            return commands.remove(0);
        } else
            return null;
    }

    /**
     * Add a action data command that should be performed.
     */
    public void addCommand(ActionData command) {
        commands.add(command);
    }

    /**
     * Get number of commands pending
     * 
     * @return the number of pending commands.
     */
    public int getNofCommands() {
        return commands.size();
    }

    /**
     * Check if the current state is a final state.
     * 
     * @return true if current state can be determined as a final state
     */
    public boolean isFinished() {
        return stateMachine.isFinalState(state.currentState);
    }

    public void setValue(Object key, Object value) {
        dataShuttle.put(key, value);
    }

    public Object getValue(Object key) {
        return dataShuttle.get(key);
    }

    /**
     * Set data from action data object into data shuttle.
     * @param actionData
     */
    public void setValues(ActionData actionData) {
        // Keys must be Strings, otherwise the cast throws ClassCastException. Matching keys are
        // overwritten, and shuttle entries absent from actionData are kept.
        Iterator<?> keys = actionData.getValueKeys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = actionData.getValue(key);
            dataShuttle.put(key, value);
        }
    }

    public Object removeValue(Object key) {
        return dataShuttle.remove(key);
    }

    /**
     * Returns the live map, so changes through it affect this view state.
     */
    public Map<Object, Object> getDataShuttle() {
        return dataShuttle;
    }

    /**
     * Get informational messages.
     * 
     * @return the list of informational messages.
     */
    public List<String> getInfoMessages() {
        return infoMessages;
    }

    public void addInfoMessage(String message) {
        infoMessages.add(message);
    }

    /**
     * Clears both the info messages and the errors held by the error utility.
     */
    public void clearMessages() {
        infoMessages.clear();
        errorUtil.reset();
    }

    /**
     * Gets error utility object. This utility makes it possible to report error
     * and retrieve messages about problems.
     * 
     * @return the error utility object for this view state.
     */
    public ErrorUtil getErrorUtil() {
        return errorUtil;
    }

    /**
     * A replacement does not receive a locale or bundle set earlier. Call setLocale and
     * setMessageBundle again after replacing it.
     */
    public void setErrorUtil(ErrorUtil errorUtil) {
        this.errorUtil = errorUtil;
    }

    /**
     * Specify locale for any textual descriptions.
     * 
     * @param locale
     *            to use.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        // errorUtil is null only after setErrorUtil(null).
        if (errorUtil != null)
            errorUtil.setLocale(locale);
    }

    /**
     * Retrieves the locale set for this view state.
     * 
     * @return locale to use
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set message bundle for localized texts
     * 
     * @param bundle
     *            to use
     */
    public void setMessageBundle(ResourceBundle bundle) {
        messageBundle = bundle;
        if (errorUtil != null)
            errorUtil.setResourceBundle(bundle);
    }

    /**
     * Get message bundle to use for localized texts
     * @return the message bundle set for this view state.
     */
    public ResourceBundle getMessageBundle() {
        return messageBundle;
    }

    /**
     * Set the parent view state for this viewstate.
     * @param viewState
     */
    private void setParentViewState(ViewState viewState) {
        parentViewState = viewState;
    }

    /**
     * 
     * @return the parent view state if it exist and if this view state 
     * is a child view state. If this is not a child view state it will
     * return null.
     */
    public ViewState getParentViewState() {
        return parentViewState;
    }
    
    /**
     * Walks up the parent chain and returns the top-most view state.
     */
    public ViewState getCompleteAncestorViewState() {
        
        // Terminates only if the parent chain has no cycle.
        ViewState currentState = this;

        while (true) {

            ViewState parentState = currentState.getParentViewState();

            if (parentState == null) {
                return currentState;
            }

            currentState = parentState;
        }

    }
    
    public Collection<ViewState> getSubViewStates() {
        // Returns a snapshot, so later additions or removals are not reflected.
        return new ArrayList<ViewState>(subViewStates.values());
    }

    /**
     * 
     * Adds a subviewstate that is bound to this instance for the top policy.
     * 
     * @param topPolicy
     * @param viewState
     */
    public void addSubViewState(Policy topPolicy, ViewState viewState) {
        // The key is the unversioned content id string, so adding another sub view state for the
        // same content replaces the earlier entry.
        viewState.setParentViewState(this);
        subViewStates.put(getSubViewStateKey(topPolicy), viewState);
    }

    /**
     * Removes the subviewstate bound for this top policy (in get/put semantics)
     * @param topPolicy
     */
    public void removeSubViewState(Policy topPolicy) {
        // A sub view state must be registered for this policy. Otherwise remove yields null and
        // the next line throws NullPointerException.
        ViewState subViewState = subViewStates.remove(getSubViewStateKey(topPolicy));
        subViewState.setParentViewState(null);
    }

    private String getSubViewStateKey(Policy topPolicy)
    {
        VersionedContentId cid = topPolicy.getContentId();
        return getSubViewStateKey(cid);
    }
    
    private String getSubViewStateKey(ContentId cid)
    {
        // Every version of a content maps to the same key, because the version is dropped before
        // taking the id string.
        return cid.getContentId().getContentIdString();
    }

    /**
     * Container of workflow state and customstates. This class will enable 
     * a gradual build up of details of executions that is possible to stash away.
     */
    private class State implements StackableState {

        public StateDefinition currentState;

        public Map<String, StackableState> customStates;

        /**
         * Inner class, so each new State starts from the enclosing view state's initial state.
         */
        public State() {
            currentState = stateMachine.getInitialState();
            customStates = new HashMap<String, StackableState>();
        }

        /**
         * The state definition is shared by reference, and each custom state is copied. Every
         * custom state must be non-null, or copy() throws NullPointerException.
         */
        public StackableState copy() {
            State newState = new State();
            newState.currentState = currentState;
            Iterator<String> customStateNames = customStates.keySet()
                    .iterator();
            while (customStateNames.hasNext()) {
                String customStateName = customStateNames.next();
                StackableState stackableState = customStates
                        .get(customStateName);
                StackableState copy = stackableState.copy();
                newState.customStates.put(customStateName, copy);
            }

            return newState;
        }
    }
    
    /**
     * Return the current workflow state.
     */
    public StateDefinition getCurrentStateDefinition()
    {
        // Returns the same value as getCurrentState().
        return state.currentState;
    }
    
    public ViewState getSubViewState(Policy topPolicy)
    {
        return subViewStates.get(getSubViewStateKey(topPolicy));
    }
    
    /**
     * Content views are checked through their session's mode and top-policy widgets through their
     * own mode. Sub view states are then searched recursively.
     */
    public boolean hasEditModeOnViewOrOnChilds()
    {
        for (Map.Entry<String, View> entry : viewMap.entrySet())
        {
            if (entry.getValue() instanceof OContentView)
            {
                OContentView view = (OContentView) entry.getValue();
                
                // mode 2 is edit mode
                if (view.getContentSession().getMode() == 2)
                {
                    return true;
                }
                // Skips the widget check, which cannot match an OContentView.
                continue;
            }
            
            if (entry.getValue() instanceof OContextTopPolicyWidget)
            {
                OContextTopPolicyWidget widget = (OContextTopPolicyWidget) entry.getValue();
                
                if (widget.getMode() == 2)
                {
                    return true;
                }
            }
        }
        
        for (Map.Entry<String, ViewState> entry : subViewStates.entrySet())
        {
            if (entry.getValue().hasEditModeOnViewOrOnChilds())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Depth-first search. For each child, its own key is tested before its descendants, and
     * sibling order follows the HashMap.
     */
    public ViewState findSubViewState(ContentId cid)
    {
        Set<Map.Entry<String, ViewState>> entries = subViewStates.entrySet();
        
        for (Map.Entry<String, ViewState> entry : entries)
        {
            // Both sides are unversioned id strings, so a cid of any version matches.
            if (entry.getKey().equals(getSubViewStateKey(cid)))
            {
                return entry.getValue();
            }
            
            ViewState subViewStateRecursively = entry.getValue().findSubViewState(cid);
            
            if (subViewStateRecursively != null)
            {
                return subViewStateRecursively;
            }
        }
        
        return null;
    }

    /**
     * Pre-order traversal: each child is followed by all of its descendants.
     */
    public Collection<ViewState> getSubViewStatesRecursively() {
        Collection<ViewState> viewStates = new LinkedList<ViewState>();

        for (ViewState child : subViewStates.values()) {
            viewStates.add(child);

            Collection<ViewState> descendants = child
                    .getSubViewStatesRecursively();

            viewStates.addAll(descendants);
        }

        return viewStates;
    }
    
    /**
     * Check if the action is currently possible to perform.
     */
    public boolean isActionPossible(String action) {
        // Asks the state definition directly, unlike isActionAvailable, which uses the map cached
        // after the last successful execution.
        return getCurrentState().hasAction(action);
    }
}
