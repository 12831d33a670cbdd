/*
 * Lets a piece of state copy itself so that it can be pushed onto a stack.
 */
package com.dorvavia.cm.app.impl;

public interface StackableState {
    StackableState copy();
}
