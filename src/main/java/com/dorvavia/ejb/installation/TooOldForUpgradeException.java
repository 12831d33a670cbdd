/*
 * Checked exception declared by upgrade, carrying only a message.
 */
package com.dorvavia.ejb.installation;

public class TooOldForUpgradeException extends Exception {

    public TooOldForUpgradeException(String m) {
        super(m);
    }
}
