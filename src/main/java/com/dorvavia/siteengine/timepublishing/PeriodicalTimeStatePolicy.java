/*
 * Policy subclass of PolicyImplBase that adds no members or behaviour.
 */
package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.cm.policy.PolicyImplBase;

public class PeriodicalTimeStatePolicy extends PolicyImplBase {

}
