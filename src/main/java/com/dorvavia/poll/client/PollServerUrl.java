package com.dorvavia.poll.client;

import com.dorvavia.statistics.thinclient.ServerUrl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PollServerUrl
    extends ServerUrl
    implements Cloneable
{
    /**
     * Used by the no-argument constructor: port 8609 on the local host.
     */
    private static final String DEFAULT_URL = "tcp://localhost:8609";

    public PollServerUrl()
    {
        this(DEFAULT_URL);
    }

    /**
     * Construct a ServerUrl with the provided url.
     * 
     * @param url
     *            The url to construct from.
     * @throws IllegalArgumentException
     *             If the url string was <code>null</code> or otherwise not
     *             correctly formated.
     */
    public PollServerUrl(String url)
        throws IllegalArgumentException
    {
        super(url);
    }

    /**
     * Returns a copy of this server url.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        // Made public so callers can copy a URL. The copy comes from ServerUrl's clone.
        return super.clone();
    }    
}
