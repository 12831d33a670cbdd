/*
 * Extends the top model view with push, pop and local-model assignment, which TopModelImpl
 * implements by delegation.
 */
package com.dorvavia.siteengine.scope;

import com.dorvavia.model.ModelWrite;
import com.dorvavia.siteengine.model.TopModel;

public interface TopModelInternal extends TopModel
{
    void push();
    void pop();
    void setLocal(ModelWrite localModel);
}
