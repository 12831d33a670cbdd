package com.dorvavia.orchid.util;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages live in the current frame state under fixed keys. Every method casts the context to
 * OrchidContextImpl, so other OrchidContext implementations fail with ClassCastException. The
 * lists are raw, hence the suppressed warnings.
 */
@SuppressWarnings("unchecked")
@PublicApi
public class MessageUtil {
    /**
     * Remove all messages and errors in the current frame state, if there is one.
     * @param oc
     */
    public static void clearMessages(OrchidContext oc) {
        // Only this method checks for a missing frame state. The add, set and get methods use it
        // unchecked, so they need a frame state to exist.
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        if (frameState != null) {
            // These keys must stay identical to the ones used by the add, set and get methods, or
            // clearing leaves messages behind.
            frameState.removeValue("infoMessages");
            frameState.removeValue("stickyInfoMessages");
            frameState.removeValue("warningMessage");
            frameState.removeValue("systemMessage");
            frameState.removeValue("errorMessages");
        }
    }

    /**
     * Add an info message to the current frame state. These messages are
     * typically small (e.g. "Item saved."). Null or empty messages are ignored.
     *
     * @param oc the current context.
     * @param message text which may explain what happen on the previous page
     * so that the user can understand what is happening now on the page where
     * the info message is shown (e.g. "Item successfully saved.").
     */
    public static void addInfoMessage(OrchidContext oc, String message) {
        // Empty strings are rejected like null, so no stored list ever holds "".
        if (message == null || message.length() == 0) {
            return;
        }

        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        // Whatever is stored under this key must be a List, or the cast fails.
        List infoMessages = (List) frameState.getValue("infoMessages");

        if (infoMessages == null) {
            infoMessages = new ArrayList<Object>();
        }

        // Info messages are not deduplicated, unlike sticky and error messages. Adding "Saved."
        // twice stores it twice.
        infoMessages.add(message);

        // The list is stored back in both cases, so a newly created list reaches the frame state.
        frameState.setValue("infoMessages", infoMessages);
    }

    /**
     * Get the info messages of the current frame state.
     *
     * @param oc the current context.
     */
    public static List getInfoMessages(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        // Returns null, not an empty list, when nothing was added since the last clear.
        return (List) frameState.getValue("infoMessages");
    }


    /**
     * Add a sticky (as opposed to "info") message to the current frame state.
     * The information is explicitly meant for the user, such as information
     * about how to interpret the page, e.g. "Edit mode". It is not added again
     * if a message with the exact same text is already there.
     *
     * @param oc the context.
     * @param message the message to be shown.
     */
    public static void addStickyInfoMessage(OrchidContext oc, String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        List stickyInfoMessages = (List) frameState.getValue("stickyInfoMessages");

        if (stickyInfoMessages == null) {
            stickyInfoMessages = new ArrayList<Object>();
        }

        // contains uses equals, so only an exact, case-sensitive match counts as already present.
        if (!stickyInfoMessages.contains(message)) {
            stickyInfoMessages.add(message);
        }
        
        frameState.setValue("stickyInfoMessages", stickyInfoMessages);
    }

    /**
     * Get the sticky bar info messages for the current frame state.
     *
     * @param oc the context.
     * @return a list of the sticky messages for the current frame state.
     */
    public static List getStickyInfoMessages(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        return (List) frameState.getValue("stickyInfoMessages");
    }
    /**
     * Sets a warning message that will be shown as a one time warning
     * (also called cycle warning). A previously set warning message is
     * overwritten. Null or empty messages are ignored.
     *
     * @param oc the context.
     * @param message the message to be shown one time.
     */
    public static void setWarningMessage(OrchidContext oc, String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        FrameStateImpl frameState = (FrameStateImpl)
        ((OrchidContextImpl) oc).getFrameState();

        // The frame state keeps a single value here, so a new warning replaces the previous one.
        // Reading it does not remove it.
        frameState.setValue("warningMessage", message);
    }

    /**
     * Gets a warning message that will be shown as a one time warning
     * (also called cycle warning).
     *
     * @param oc the context.
     * @return the warning messages, or null if it has not been set.
     */
    public static String getWarningMessage(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        return (String) frameState.getValue("warningMessage");
    }
    /**
     * Add an error message to the current frame state. These messages are
     * typically concise (e.g. "Since there was an internal error, no item was saved.").
     * It is not added again if a message with the exact same text is already there.
     *
     * @param oc the current context.
     * @param message concise text on and error that occurred in the page
     */
    public static void addErrorMessage(OrchidContext oc, String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        FrameStateImpl frameState = (FrameStateImpl)
        ((OrchidContextImpl) oc).getFrameState();

        List errorMessages = (List) frameState.getValue("errorMessages");

        if (errorMessages == null) {
            errorMessages = new ArrayList<Object>();
        }
        // Same exact-match deduplication as for sticky messages.
        if (!errorMessages.contains(message)){
            errorMessages.add(message);
        }

        frameState.setValue("errorMessages", errorMessages);
    }


    /**
     * Get the error messages of the current frame state.
     *
     * @param oc the current context.
     */
    public static List getErrorMessages(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        return (List) frameState.getValue("errorMessages");
    }



    /**
     * Sets a system message that will be shown as a one time message (also called cycle message).
     * A previously set system message is overwritten. Null or empty messages are ignored.
     *
     * @param oc the context.
     * @param message the message to be shown one time.
     */
    public static void setSystemMessage(OrchidContext oc, String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        FrameStateImpl frameState = (FrameStateImpl)
        ((OrchidContextImpl) oc).getFrameState();

        // A single value replaces any earlier system message. Only clearMessages removes it.
        frameState.setValue("systemMessage", message);
    }



    /**
     * Gets a system message that will be shown as a one time message
     * (also called cycle message).
     *
     * @param oc the context.
     * @return the system message, or null if it has not been set.
     */
    public static String getSystemMessage(OrchidContext oc) {
        FrameStateImpl frameState = (FrameStateImpl)
            ((OrchidContextImpl) oc).getFrameState();

        return (String) frameState.getValue("systemMessage");
    }
}
