/*
 * Declares a search result entry with a readable and writable integer number.
 */
package com.dorvavia.gui.orchid.model.impl;

public interface ResultEntryData
{

    public int getNumber();
    public void setNumber(int nbr);


}
