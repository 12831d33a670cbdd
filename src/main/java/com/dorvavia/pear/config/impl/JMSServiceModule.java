/*
 * Defaults both clientId and subscriptionId to the module name in lower case.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class JMSServiceModule
    extends AbstractModule
{
    public static final String CLIENT_ID = "clientId";
    public static final String SUBSCRIPTION_ID = "subscriptionId";

	public JMSServiceModule( ConfigRead defaultConfigRead )
	{
		super( defaultConfigRead );
	}

	@Override
	protected void initialize()
	{
		// This is computed once during initialize; for example, a module named OrderFeed gives
		// orderfeed for both keys, which share one ComputedValue instance.
		String defVal = getName().toLowerCase();
		
		ComputedValue defComp = new ComputedValue( defVal );
		
		setComputed( CLIENT_ID, defComp );
		setComputed( SUBSCRIPTION_ID, defComp );
	}
}
