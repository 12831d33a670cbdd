/*
 * Empty class with no fields or methods, so it adds no behaviour.
 */
package com.dorvavia.cm.webservice.atom;

public class AtomEntryResponder {
}
