/*
 * Fallback error with id 0 and a fixed placeholder message, used when no error definition is
 * available.
 */
package com.dorvavia.cm.app.formbuilder.input.validation.policy;

import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;

public class MissingErrorBundle implements FormError
{
    public int getId()
    {
        return 0;
    }

    public String getMessage()
    {
        return "$$$ Missing error description $$$";
    }

}
