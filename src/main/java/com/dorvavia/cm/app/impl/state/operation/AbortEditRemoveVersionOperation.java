package com.dorvavia.cm.app.impl.state.operation;

/**
 * Aborts editing and removes the version being edited.
 */
public class AbortEditRemoveVersionOperation extends AbortEditOperation {

    public AbortEditRemoveVersionOperation() {
        // Shares the error key with the plain abort; only the success message and version removal
        // differ.
        super("cm.msg.EditingCancelledRemovedVersion", 
            "cm.msg.ErrorWhileCancelling", true);
    }

}
