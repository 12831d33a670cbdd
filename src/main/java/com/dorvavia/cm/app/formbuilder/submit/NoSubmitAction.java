/*
 * Submit action that stores nothing, adds no errors and always succeeds.
 */
package com.dorvavia.cm.app.formbuilder.submit;

import java.util.List;

public class NoSubmitAction implements SubmitAction {
    public boolean submit(List dataStorage, List errors)
    {
        return true;
    }
}
