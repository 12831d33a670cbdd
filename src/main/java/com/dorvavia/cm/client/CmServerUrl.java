package com.dorvavia.cm.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Specifies the URL to access CM Server from the standalone client.
 *
 * The URL value of a {@link CmServerUrl} object can be read by invoking
 * {@link #getUrl()} and changed by invoking {@link #setUrl(String)}.
 */
@PublicApi
public class CmServerUrl
{
    /**
     * The URL used by the no-argument constructor.
     */
    public static final String DEFAULT_URL = "http://localhost:9099/";
    
    private String url;

    /**
     * Creates a CmServerUrl with the default URL: {@value #DEFAULT_URL}.
     */
    public CmServerUrl()
    {        
        this(DEFAULT_URL);
    }
    
    /**
     * Creates a CmServerUrl with the provided URL.
     * 
     * @param url the URL to initialize this CmServerUrl with.
     * @throws IllegalArgumentException if {@code url} is {@code null}.
     */
    public CmServerUrl(String url) throws IllegalArgumentException
    {
        setUrl(url);
    }

    /**
     * Copy constructor. Creates a new CmServerUrl with the same value
     * as another one.
     * 
     * @param cmServerUrl a {@link CmServerUrl} to copy the value from.
     * @throws NullPointerException if {@code cmServerUrl} is {@code null}.
     */
    public CmServerUrl(CmServerUrl cmServerUrl) throws NullPointerException
    {
        // Reads the field of the other instance directly, so a null argument throws
        // NullPointerException.
        this(cmServerUrl.url);
    }    
    
    /**
     * Returns the URL to access CM server.
     * 
     * @return the URL to access CM server.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the URL to access CM server.
     * 
     * @param theUrl a {@link String} representation of an URL.
     * @throws IllegalArgumentException if {@code theUrl} is {@code null}.
     */
    public void setUrl(String theUrl) throws IllegalArgumentException
    {
        // Null is rejected, so url is never null once constructed.
        ConfigUtil.checkNotNullParam(theUrl, "url");

        this.url = theUrl;
    }    
    
    /**
     * Returns a textual representation of a parameter, 
     * convenient for debugging purposes.
     * 
     * @return a textual representation of a parameter.
     */
    @Override
    public String toString()
    {
        return new StringBuilder().
                append("<url='").append(url).append('\'').
                append('>').toString();
    }

}
