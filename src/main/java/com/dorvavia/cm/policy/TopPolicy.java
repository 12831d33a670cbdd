package com.dorvavia.cm.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface identifying the top policy in a group of policies.
 * The only use of this interface is to mark in the policies that are known
 * to be the top policy when traversing the parent policies in the tree.
 * It is possible to traverse the policies upwards in a tree structure by
 * using the method {@link Policy#getParentPolicy()}. The traversal stops
 * when a policy that has no parent is found. However, sometimes the iteration should stop
 * earlier if some specific policy is found, i.e. the one marked with this
 * interface.
 */
@PublicApi
public interface TopPolicy
{
}
