package com.dorvavia.cm.app.formbuilder.submit;

import java.util.List;

/**
 * Returning false means the form was not submitted. Implementations may also append to errors to
 * explain why.
 */
public interface SubmitAction {
    /**
     * A submit action collects data to process. Data can be stored in the
     * dataStorage list. The current list of errors for the form are passed as
     * the errors parameter. More errors can be added to this list if any errors
     * occur.
     * 
     * @param dataStorage
     * @param errors
     * @return <code>true</code> if the form could be submitted.
     *         <code>false</code> if not.
     */
    public boolean submit(List dataStorage, List errors);
}
