/*
 * Management bean view of service control: status as a code and as text, the four state
 * transitions, and a description.
 */
package com.dorvavia.management;

public interface ServiceControlMBean
{
    public abstract int getStatusCode();

    public abstract String getStatusString();

    public abstract int connect();

    public abstract int disconnect();

    public abstract int startServing();

    public abstract int stopServing();

    public abstract String getDescription();

}
