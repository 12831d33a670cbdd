/*
 * Declares reading a checkbox's checked state; CheckboxPolicy resolves empty values from defaults.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface CheckboxModelTypeDescription
{
    boolean getChecked()
        throws CMException;

}
