/*
 * Holds the definition of one state-machine action: its name, kind, priority, the conditions that
 * govern availability and triggering, a prepare operation and the transitions it can take. Display
 * text is resolved through ActionNames, so a definition built without a label falls back to a
 * bundle key derived from its name. Messages, icon path, alert text and the manual-trigger flag
 * are set after construction, while the name, kind and priority are fixed once built.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.KindOfAction;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines an action for a state machine. An action has an action
 * label, some action specific conditions, a prepare operation and one or more
 * transitions.
 */
public class ActionDefinition {
    public enum SavePriorities {
        saveAndInsert,
        saveAndFastInsert,
        saveAndClose,
        saveAndView,
        saveAndEdit,
        saveAndStay,

        saveTemporary, 
    }

    public enum CancelPriorities {
        abortAndClose,
        abortAndView,

        cancelAndClose,
        cancelAndView,
    }

    private String actionLabel;

    private String name;

    private String iconPath;

    private String alertMessage;

    private Condition availableCondition;

    private Condition triggerCondition;

    private Operation prepareOperation;

    private List<TransitionDefinition> transitions;

    private String successMessage;

    private String noValidTransitionsMessage;

    /**
     * Starts true; only setManualTrigger changes it.
     */
    private boolean manualTrigger = true;
    
    private final KindOfAction kindOfAction;

    private final int actionPriority;

    /**
     * Wraps the single transition in a new list, so getTransitions never returns null for objects
     * built here; a null transition still becomes one null element, and hasTransitions then
     * reports true.
     */
    public ActionDefinition(String name, KindOfAction kindOfAction, int actionPriority, String actionLabel,
                            Condition availableCondition,
                            Condition triggerCondition, Operation prepareOperation, TransitionDefinition transition) {
        this.kindOfAction = kindOfAction;
        this.actionPriority = actionPriority;
        this.actionLabel = actionLabel;
        this.name = name;
        this.availableCondition = availableCondition;
        this.triggerCondition = triggerCondition;
        this.prepareOperation = prepareOperation;
        this.transitions = new ArrayList<TransitionDefinition>();
        this.transitions.add(transition);
    }

    /**
     * Stores the given list itself rather than a copy, so later changes by the caller show up in
     * getTransitions; a null list is accepted and makes hasTransitions return false.
     */
    public ActionDefinition(String name, KindOfAction kindOfAction, int actionPriority, String actionLabel,
                            Condition availableCondition,
                            Condition triggerCondition, Operation prepareOperation, List<TransitionDefinition> transitions) {
        this.kindOfAction = kindOfAction;
        this.actionPriority = actionPriority;
        this.actionLabel = actionLabel;
        this.name = name;
        this.availableCondition = availableCondition;
        this.triggerCondition = triggerCondition;
        this.prepareOperation = prepareOperation;
        this.transitions = transitions;
    }

    /**
     * Returns the explicit label whenever one was given, even an empty string. Otherwise it
     * derives a bundle key from the name: name "save" gives "cm.action.SaveAndStay", while a name
     * with no mapping, such as "editNew", comes back unchanged.
     */
    public String getActionLabel() {
        if (this.actionLabel == null) {
            return ActionNames.getBundleKey(this.name);
        } else {
            return actionLabel;
        }
    }

    /**
     * Not stored: it is computed from the name on each call, and it is null for names that
     * ActionNames has no title for, such as "view".
     */
    public String getActionTitleKey() {
        return ActionNames.getBundleTitle(this.name);
    }

    public String getName() {
        return this.name;
    }

    public Condition getAvailableCondition() {
        return this.availableCondition;
    }

    public Condition getTriggerCondition() {
        return this.triggerCondition;
    }

    public Operation getPrepareOperation() {
        return this.prepareOperation;
    }

    public List<TransitionDefinition> getTransitions() {
        return this.transitions;
    }

    /**
     * Guards against both a null list, which the list constructor allows, and an empty one.
     */
    public boolean hasTransitions() {
        return this.transitions != null && !this.transitions.isEmpty();
    }

    public void setSuccessMessage(String string) {
        this.successMessage = string;
    }

    public String getSuccessMessage() {
        return this.successMessage;
    }

    public void setNoValidTransitionsMessage(String string) {
        this.noValidTransitionsMessage = string;
    }

    public String getNoValidTransitionsMessage() {
        return this.noValidTransitionsMessage;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public String getAlertMessage() {
        return (this.alertMessage);
    }

    public boolean isManualTrigger() {
        return manualTrigger;
    }
    
    public void setManualTrigger(boolean manualTrigger) {
        this.manualTrigger = manualTrigger;
    }

    public KindOfAction getKindOfAction() {
        return kindOfAction;
    }

    public int getActionPriority()
    {
        return actionPriority;
    }

    /**
     * Gives, for example, "<Action: save>"; only the name is shown.
     */
    @Override
    public String toString()
    {
        return "<Action: " +
            getName() +
            ">";
    }
}
