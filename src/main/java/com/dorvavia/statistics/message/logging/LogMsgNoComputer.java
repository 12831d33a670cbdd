/*
 * Narrows LogMsg to messages whose fields can be read without computers, through
 * getUncomputedField.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface LogMsgNoComputer extends LogMsg
{
	public final static long serialVersionUID = 3974533979648762678L;
	
	public Object getUncomputedField (String name) throws NoSuchFieldException;
}
