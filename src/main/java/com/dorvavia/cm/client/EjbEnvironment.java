package com.dorvavia.cm.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Configuration data for connecting to <i>EJB and HttpAccess</i> to reach the <i>Dorvavia Content Manager</i>.
 */
@PublicApi
public class EjbEnvironment
{    
    /**
     * Default provider URL.
     */
    public static final String DEFAULT_PROVIDER_URL = 
        "jnp://localhost:1099";
    
    /**
     * Default initial context factory.
     */
    public static final String DEFAULT_INITIAL_CONTEXT_FACTORY = 
        "org.jboss.naming.NamingContextFactory";
    
    /**
     * Default security principal.
     */
    public static final String DEFAULT_SECURITY_PRINCIPAL = 
        "";
    
    /**
     * Default security credentials.
     */
    public static final String DEFAULT_SECURITY_CREDENTIALS = 
        "";
    
    /**
     * All four fields are non-null after construction, because every constructor goes through the
     * checking setters.
     */
    private String providerUrl;
    
    private String initialContextFactory;
    
    private String securityPrincipal;
    
    private String securityCredentials;
    
    /**
     * Create a EJB configuration with default values.
     */
    public EjbEnvironment()
    {
        // Delegates to the four-argument constructor so the defaults pass the same null checks as
        // values from callers.
        this(DEFAULT_PROVIDER_URL, DEFAULT_INITIAL_CONTEXT_FACTORY,
            DEFAULT_SECURITY_PRINCIPAL, DEFAULT_SECURITY_CREDENTIALS);
    }
    
    /**
     * Create a EbjEnvironment instance with specific values and default
     * security principal and credentials.
     * @param providerUrl EJB provider url.
     * @param initialContextFactory EBJ initial context factory.
     */
    public EjbEnvironment(String providerUrl, String initialContextFactory)
        throws IllegalArgumentException
    {
        this(providerUrl, initialContextFactory,
            DEFAULT_SECURITY_PRINCIPAL, DEFAULT_SECURITY_CREDENTIALS);
    }
    
    /**
     * Create a EbjEnvironment instance with specific values.
     * @param providerUrl EJB provider url.
     * @param initialContextFactory EBJ initial context factory.
     * @param securityPrincipal Ejb security principal.
     * @param securityCredentials Ejb security credentials.
     */
    public EjbEnvironment(String providerUrl, String initialContextFactory,
        String securityPrincipal, String securityCredentials)
        throws IllegalArgumentException
    {
        // Each setter rejects null with IllegalArgumentException, so a null argument makes the
        // whole construction fail.
        setProviderUrl(providerUrl);
        setInitialContextFactory(initialContextFactory);
        setSecurityPrincipal(securityPrincipal);
        setSecurityCredentials(securityCredentials);
    }

    /**
     * Reads the source's fields directly, so a null source throws NullPointerException. The copy
     * shares the String values, which cannot change.
     */
    public EjbEnvironment(EjbEnvironment ejbEnvironment)
        throws NullPointerException
    {
        this(ejbEnvironment.providerUrl, ejbEnvironment.initialContextFactory,
            ejbEnvironment.securityPrincipal, ejbEnvironment.securityCredentials);
    }

    /**
     * Provider url, an opaque string to be provided to <i>EJB</i> libraries.
     */
    public String getProviderUrl()
    {
        return providerUrl;
    }
    
    /**
     * @see #getProviderUrl
     */
    public void setProviderUrl(String providerUrl)
        throws IllegalArgumentException
    {
        // Only null is rejected; an empty string is accepted and stored as given.
        ConfigUtil.checkNotNullParam(providerUrl, "providerUrl");
        
        this.providerUrl = providerUrl;
    }
    
    /**
     * Initial context factory fully qualified class name, an opaque
     * string to be provided to <i>EJB</i> libraries.
     * <p>
     * For <i>Jboss</i> use {@code org.jboss.naming.NamingContextFactory}. 
     */
    public String getInitialContextFactory()
    {
        return initialContextFactory;
    }

    /**
     * @see #getInitialContextFactory
     */
    public void setInitialContextFactory(String initialContextFactory)
        throws IllegalArgumentException 
    {
        ConfigUtil.checkNotNullParam(initialContextFactory, "initialContextFactory");
        
        this.initialContextFactory = initialContextFactory;
    }
    
    /**
     * Security principal, an opaque string to be provided to
     * <i>EJB</i> libraries.
     * <p>
     * Leave empty for default securityPrincipal.
     */
    public String getSecurityPrincipal()
    {
        return securityPrincipal;
    }
    
    /**
     * @see #getSecurityPrincipal
     */
    public void setSecurityPrincipal(String securityPrincipal)
        throws IllegalArgumentException
    {
        // Empty is allowed and is the default; only null is rejected.
        ConfigUtil.checkNotNullParam(securityPrincipal, "securityPrincipal");
        
        this.securityPrincipal = securityPrincipal;
    }

    /**
     * Security credentials, an opaque string accepted by <i>EJB</i>
     * libraries.
     * <p>
     * Leave empty for default securityCredentials.
     */
    public String getSecurityCredentials()
    {
        return securityCredentials;
    }
    
    /**
     * @see #getSecurityCredentials
     */
    public void setSecurityCredentials(String securityCredentials)
        throws IllegalArgumentException
    {
        ConfigUtil.checkNotNullParam(securityCredentials, "securityCredentials");
        this.securityCredentials = securityCredentials;
    }

    @Override 
    public String toString()
    {
        return new StringBuilder()
                .append("<providerUrl='").append(providerUrl).append('\'')
                .append(", initialContextFactory='").append(initialContextFactory).append('\'')
                .append(", securityPrincipal='").append(securityPrincipal).append('\'')
                .append(", securityCredentials='").append(securityCredentials).append('\'')
                .append('>')
                .toString();
    }
}
