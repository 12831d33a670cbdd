/*
 * Declares a model-type description that also reads and replaces a content's references as an
 * array of content ids.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface MultiReference extends ModelTypeDescription {

    public ContentId[] getReferences() throws CMException;

    public void setReferences(ContentId[] ids) throws CMException;
}
