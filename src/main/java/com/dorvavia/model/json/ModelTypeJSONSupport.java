package com.dorvavia.model.json;

import com.google.gson.JsonElement;
import com.dorvavia.model.ModelType;

/**
 * Implemented by model types that provide their own JSON conversion.
 */
public interface ModelTypeJSONSupport
{
    public JsonElement toJSON(WrappedModel wm, ModelJSONContext context);

    public Object fromJSON(JsonElement jsonElement, ModelType mt, ModelJSONContext context);
}
