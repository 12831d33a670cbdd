/*
 * Holds the connection, session and destination that one consumer or producer works over, all
 * obtained through its JMSServiceImpl. start() takes the service's cached JNDI context, opens a
 * connection through the overridable getConnection, creates a session on it and looks up the
 * destination. stop() closes the session before the connection and clears all three fields, so the
 * channel can be started again.
 */
package com.dorvavia.jms.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A connection, session and destination of a JMS service, shared base of consumers and
 * producers. start() connects, stop() disconnects.
 */
public class ChannelImpl {
    private static final String CLASS = ChannelImpl.class.getName(); //NOPMD
    private static final Logger logger = Logger.getLogger(CLASS); //NOPMD

    protected final JMSServiceImpl service;
    protected Connection connection;
    protected Session session;
    protected Destination destination;
    protected String clientId;

    public ChannelImpl(JMSServiceImpl service) {
        this.service = service;
    }

    public void start() throws JMSException {
        try {
            Context ctx = service.getContext();
            // The connection has to exist before the session, because the session is created on
            // it. Going through getConnection lets a subclass supply a different kind of
            // connection.
            connection = getConnection(ctx);
            session = service.createSession(connection);
            destination = service.getDestination(ctx);
        } catch (NamingException e) {
            // The naming failure is turned into a JMSException, keeping it as both linked
            // exception and cause, so callers handle one exception type. Fields already set before
            // the failure stay set until stop().
            JMSException jmse = new JMSException("Could not look up JMS objects: " + e);
            jmse.setLinkedException(e);
            jmse.initCause(e);
            throw jmse;
        }
    }

    public void stop() throws JMSException {
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
                // A failed session close is only logged, so that the connection below is still
                // closed.
                logger.logp(Level.FINE, CLASS, "stop", "Could not close session", e);
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (JMSException e) {
                logger.logp(Level.FINE, CLASS, "stop", "Could not close connection", e);
            }
        }

        // The fields are cleared even when closing failed, so a later start() opens fresh objects.
        session = null;
        connection = null;
        destination = null;
    }

    public Session getSession() {
        return session;
    }

    public String getClientId() {
        return clientId;
    }

    protected Connection getConnection(Context ctx) throws JMSException, NamingException {
        return service.getConnection(ctx);
    }
}
