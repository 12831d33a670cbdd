/*
 * CallListener whose enter and leave do nothing; ThrottleParameters uses it by default.
 */
package com.dorvavia.service.cm.throttle;

import java.lang.reflect.Method;

public class NoCallListener implements CallListener
{
    public void leave(Method method, Object[] arguments)
    {
    }

    public void enter(Method method, Object[] arguments)
    {
    }
}
