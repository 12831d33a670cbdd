package com.dorvavia.jms.impl;

import com.dorvavia.jms.JMSProvider;
import com.dorvavia.pear.config.ConfigRead;

import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A JMS provider over an ActiveMQ broker at brokerUrl, configured from a ConfigRead. Its JNDI context
 * holds the connection factories ConnectionFactory, QueueConnectionFactory and TopicConnectionFactory,
 * and destinations looked up as dynamicTopics/NAME or dynamicQueues/NAME. Each "environment." setting
 * is added to the context's environment without its prefix (for example environment.trustedPackages).
 */
public class ActiveMQJMSProvider implements JMSProvider {
    private static final String ENV_PREFIX = "environment.";

    private final Hashtable<String, String> environment = new Hashtable<String, String>();

    public ActiveMQJMSProvider(ConfigRead config) {
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        environment.put(Context.PROVIDER_URL, config.getString("brokerUrl"));

        for (Iterator names = config.getNames().iterator(); names.hasNext();) {
            String name = (String) names.next();

            if (name.startsWith(ENV_PREFIX)) {
                environment.put(name.substring(ENV_PREFIX.length()), config.getString(name));
            }
        }
    }

    public Context getContext() throws NamingException {
        return new InitialContext(environment);
    }
}
