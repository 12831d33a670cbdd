/*
 * A checked exception carrying only a message; it adds no fields or behaviour.
 */
package com.dorvavia.cm.webservice;

public class AtomInvalidTagDomainException extends Exception {
    private static final long serialVersionUID = 1298676855907697326L;

    public AtomInvalidTagDomainException(String string) {
        super(string);
    }

}
