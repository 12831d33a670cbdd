package com.dorvavia.jms;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Gives access to a JMS provider: the JNDI context in which its connection factories and
 * destinations are looked up.
 */
public interface JMSProvider {

    Context getContext() throws NamingException;
}
