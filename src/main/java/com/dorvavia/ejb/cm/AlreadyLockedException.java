package com.dorvavia.ejb.cm;

import com.dorvavia.cm.LockInfo;

/**
 * Thrown when lock() is called on a content that is already locked
 */
public class AlreadyLockedException
    extends LockException
{
    /**
     * A fixed serialVersionUID keeps serialized instances of this exception readable across RMI
     * when the class changes.
     */
    private static final long serialVersionUID = -4102981235956721936L;

    public AlreadyLockedException(String s) {
        super(s);
    }

    public AlreadyLockedException(String s, LockInfo li) {
        super(s, li);
    }
}
