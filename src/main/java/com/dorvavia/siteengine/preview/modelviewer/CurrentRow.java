/*
 * Mutable row counter starting at 1, shared across recursive calls to alternate row styling.
 */
package com.dorvavia.siteengine.preview.modelviewer;

public class CurrentRow {

    private int currentRow = 1;

    public void nextRow() {
        currentRow++;
    }

    public int getCurrrentRow() {
        return currentRow;
    }

}
