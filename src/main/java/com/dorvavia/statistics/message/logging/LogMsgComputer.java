package com.dorvavia.statistics.message.logging;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

/**
 * <p>
 * LogMsgComputer is the interface for all of the computer classes that provide support for
 *  additional calculated and derived fields for logging objects
 * </p>
 *
 */
@PublicApi
public interface LogMsgComputer
{

    /**
     * compute computes the actual value of a field
     */ 
    public Object compute (String fieldName, LogMsg msg) throws NoSuchFieldException;

    /**
     * setProperty is used to set initial properties for the computer
     */
	public void setProperty (String name, String value);

    /**
     * Return  computer  unique name
     */
	public String  getName  ();

	/**
	 * Return  list of  message  types that could be used with this computer
	 */
	public Iterator  getTypes ();

}
