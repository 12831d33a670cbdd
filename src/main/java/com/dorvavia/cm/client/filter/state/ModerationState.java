/*
 * Stores a content item's moderation state as a short code in a state component and maps it back
 * to the State enum. getState reads the code and resolves it through the enum's lookup table.
 * isPublicVisible and isPending both derive their answers from getState, so its default and any
 * unknown code flow through to them.
 */
package com.dorvavia.cm.client.filter.state;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.impl.StateComponents;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@PublicApi
public class ModerationState {

    /**
     * Returned when content is null or has no moderation component, so content with no moderation
     * state reads as both public visible and pending.
     */
    private static final State DEFAULT_STATE = State.PUBLIC_PENDING;

    public enum State {

        /**
         * Content is accepted, i.e. public visible and not pending public
         * visibility.
         */
        ACCEPTED("acpt"),

        /**
         * Content is public visible and pending moderation.
         */
        PUBLIC_PENDING("pubp"),

        /**
         * Content is not public visible and pending public visibility.
         */
        NON_PUBLIC_PENDING("nopp"),

        /**
         * Content is not public visible and not pending public visibility.
         */
        REJECTED("rjct");

        private final String name;

        public String getName() {
            return name;
        }

        /**
         * Built from each constant's short code, so fromName("rjct") gives REJECTED; a code not in
         * the table gives null.
         */
        private static final Map<String, State> lookup;

        static {
            lookup = new HashMap<String, State>();
            for (State s : EnumSet.allOf(State.class)) {
                lookup.put(s.getName(), s);
            }

        }

        public static State fromName(String name) {
            return lookup.get(name);
        }

        private State(String name) {
            this.name = name;
        }

    }

    /**
     * Retrieves moderation state from a <code>ContentRead</code> object.
     */
    public State getState(ContentRead content) throws CMException {

        if (null == content) {
            return DEFAULT_STATE;
        }

        String component =
                content.getComponent(
                        StateComponents.MODERATION_STATE_COMPONENT_GROUP,
                        StateComponents.MODERATION_STATE_COMPONENT_NAME);

        if (null == component) {
            return DEFAULT_STATE;
        }

        // An unrecognized stored code yields null here, which makes isPublicVisible and isPending
        // both return false.
        return State.fromName(component);

    }

    /**
     * state must not be null, since its code is read before writing.
     */
    public void setState(Content content, State state) throws CMException {
        content.setComponent(
                StateComponents.MODERATION_STATE_COMPONENT_GROUP,
                StateComponents.MODERATION_STATE_COMPONENT_NAME,
                state.getName());
    }

    public boolean isPublicVisible(ContentRead content) throws CMException {
        State state = getState(content);
        // Because of the default, content lacking a state counts as visible; REJECTED and
        // NON_PUBLIC_PENDING do not.
        return state == State.ACCEPTED || state == State.PUBLIC_PENDING;
    }

    public boolean isPending(ContentRead content) throws CMException {
        State state = getState(content);
        return state == State.PUBLIC_PENDING || state == State.NON_PUBLIC_PENDING;
    }

}
