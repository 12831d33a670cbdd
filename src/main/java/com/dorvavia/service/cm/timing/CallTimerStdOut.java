/*
 * Writes each call as one semicolon-separated line to standard output instead of storing it; reset
 * and register do nothing, and stop suppresses output until start is called.
 */
package com.dorvavia.service.cm.timing;

public class CallTimerStdOut
    implements CallTimer
{
	protected boolean accepting = true;

	public void reset()
	{
	}

	public void stop()
	{
		accepting = false;
	}
	
	public void start()
	{
		accepting = true;
	}

	public void register(String className, String method)
	{		
	}

	public void logCall(String className, String method, long duration)
	{
        if(!accepting)
            return;
        
		System.out.println(className + ";" + method + ";" + duration);		
	}	
}
