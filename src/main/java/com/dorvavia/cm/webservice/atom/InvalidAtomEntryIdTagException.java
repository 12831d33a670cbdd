/*
 * Checked exception thrown when an Atom entry's id tag is missing or cannot be parsed.
 */
package com.dorvavia.cm.webservice.atom;

public class InvalidAtomEntryIdTagException extends Exception {

    public InvalidAtomEntryIdTagException(String message) {
        super(message);
    }
}
