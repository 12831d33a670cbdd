/*
 * Read access to timing data: class names, their method names, per-method figures.
 */
package com.dorvavia.service.cm.timing;

public interface CallTimerData
{
    public String[] getClassNames();
    public String[] getMethodNames(String className);
    public MethodData getMethodData(String className, String methodName);
}
