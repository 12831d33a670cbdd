/*
 * Time state policy widget subclass that adds no members of its own.
 */
package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.cm.app.widget.OTimeStatePolicyWidget;

public class OPeriodicalTimeStatePolicyWidget extends OTimeStatePolicyWidget
{
}
