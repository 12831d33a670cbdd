/*
 * Routes user-server lookups by content major. Each registered server reports the majors it
 * supports and is stored once per major, and a lookup by major returns that server or fails with a
 * CMException. A server must be added before its majors can be looked up.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.user.server.UserServer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A convenience for dealing with delegation to a user server.
 */
public class DelegatingUserServerHandler {
    private final static String CLASS = DelegatingUserServerHandler.class.getName();

    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Keys are boxed major numbers and values are the registered servers; a later registration for
     * the same major replaces the earlier one.
     */
    Map delegatedMajors = new HashMap();

    protected void addUserServer(MajorAwareUserServer userServer) {
        int majors[] = userServer.getSupportedMajors();
        for (int i = 0; i < majors.length; i++) {
            Integer mi = new Integer(majors[i]);
            // A duplicate major only logs a warning and the put below still overwrites, so the
            // last server added wins: if servers A and then B both support major 7, major 7
            // resolves to B.
            if (delegatedMajors.containsKey(mi))
                logger
                        .logp(
                                Level.WARNING,
                                CLASS,
                                "addUserServer",
                                "adding user server which handles majors that are already delegated. New delegator for major "
                                        + mi);
            delegatedMajors.put(mi, userServer);
        }
    }

    public UserServer getUserServer(int major) throws CMException {
        logger.entering(CLASS, "getUserServer", new Integer(major));
        UserServer us = null;
        try {
            us = (UserServer) delegatedMajors.get(new Integer(major));
            // An unregistered major gives null from the map, which becomes a CMException instead
            // of a null result.
            if (us == null) {
                throw new CMException(
                        "No user server delegate for major " + major);
            }
            return us;
        } finally {
            // Runs on both paths, so on failure the exit log records null.
            logger.exiting(CLASS, "getUserServer", us);
        }
    }
}
