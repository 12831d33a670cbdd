/*
 * Holds the group and name keys that the state classes pass to getComponent and setComponent. All
 * four state kinds share one component group and are told apart only by component name, so each
 * name must stay distinct.
 */
package com.dorvavia.cm.client.filter.state.impl;

/**
 * Names and component group names used to access the state specific components in
 * <code>Content</code> objects.
 */
public class StateComponents {

    public static final String DELETED_STATE_COMPONENT_NAME = "state";

    public static final String DELETED_STATE_COMPONENT_GROUP = "p.Content.state";

    public static final String MODERATION_STATE_COMPONENT_NAME = "moderationState";

    public static final String MODERATION_STATE_COMPONENT_GROUP = "p.Content.state";

    public static final String ONLINE_STATE_COMPONENT_NAME = "onlineState";

    public static final String ONLINE_STATE_COMPONENT_GROUP = "p.Content.state";

    public static final String PENDING_STATE_COMPONENT_NAME = "pendingState";

    public static final String PENDING_STATE_COMPONENT_GROUP = "p.Content.state";
}
