package com.dorvavia.jms.impl;

import javax.jms.Message;

/**
 * Decides what happens when a listener fails on a received message. begin is called before the
 * listener, then commit if it succeeded or abort if it threw.
 */
public interface ExceptionHandler {

    Holder begin(Message message);

    void commit(Holder holder);

    /**
     * @return true if the failure is handled (the message is given up), false to rethrow the
     *         listener's exception
     */
    boolean abort(Holder holder);

    /**
     * What a handler keeps about one reception, from begin to commit or abort.
     */
    class Holder {
    }
}
