/*
 * Policy type with no members; all behaviour comes from PolicyImplBase.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.policy.PolicyImplBase;

public class SystemMessagesPolicy extends PolicyImplBase {
}
