package com.dorvavia.service.cm.timing;

/**
 * Flags read by the timing proxies on every call. Counting alone logs calls with no duration.
 */
public interface TimingControlMBean
{
    /** Is timing? */
    public boolean isTiming();

    /** Start/Stop timing requests */
    public void setTiming(boolean timing);

    /** Is counting? */
    public boolean isCounting();

    /** Start/Stop counting requests */
    public void setCounting(boolean counting);
}
