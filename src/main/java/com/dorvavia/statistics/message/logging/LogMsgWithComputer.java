/*
 * Extends LogMsg with named LogMsgComputer objects that derive field values; they are set as a
 * whole map, one name at a time, or into a map the caller supplies.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;

@PublicApi
public interface LogMsgWithComputer extends LogMsg {
	public final static long serialVersionUID = 2801187632643641368L;
	public void setComputer (HashMap computers, String name, LogMsgComputer computer);
    public void setComputers (HashMap computers);
    public void setComputer (String name, LogMsgComputer computer);
    public LogMsgComputer getComputer (String name);
}
