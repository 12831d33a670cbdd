/*
 * Keeps a Metadata object as a JSON string in the content's "value" component and reads it back
 * with Gson. When nothing is stored, it takes a default from the model path named by the
 * "defaultModelPath" parameter, or else an empty Metadata. getValue renders the current metadata
 * as pretty-printed JSON, and setValue parses a string and hands it to setMetadata, which writes
 * compact JSON. CMException from the component store is rethrown as CMRuntimeException.
 */
package com.dorvavia.metadata.policy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvavia.cm.app.policy.DefaultValueUtil;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class MetadataAwarePolicy extends ContentPolicy implements MetadataAware,
		SingleValued, ModelTypeDescription {
	public Metadata getMetadata() {
		try {
			String json = getComponent("value");
			
			// A stored component takes precedence, so once anything has been written the model
			// default is no longer consulted.
			if(json != null) {
				Metadata metadata = new Gson().fromJson(json, Metadata.class);
				return metadata;
			}

			String modelPath = PolicyUtil.getParameter("defaultModelPath", null, this);
			if(modelPath != null) {
				Object valueFromModel = DefaultValueUtil.getValueFromModel(this, modelPath);
				// The model may yield a Metadata directly, a Model wrapping a bean (cast to
				// Metadata), or null (empty Metadata); any other type is rejected.
				if(valueFromModel instanceof Metadata) {
					return (Metadata) valueFromModel;
				} else if(valueFromModel instanceof Model) {
					Model model = (Model) valueFromModel;
					return (Metadata) ModelPathUtil.getBean(model);
				} else if(valueFromModel == null) {
					return new Metadata();
				} else {
					throw new ClassCastException("Can't use " + valueFromModel + " as default metadata for " + getContentId());
				}
			}
			
			return new Metadata();
		} catch (CMException e) {
			throw new CMRuntimeException("Could not read 'value' component", e);
		}
	}

	public String getValue() throws CMException {
		return new GsonBuilder().setPrettyPrinting().create().toJson(getMetadata());
	}

	public void setValue(String aValue) throws CMException {
		// The string is compared with the pretty-printed form, so compact JSON for the same data
		// differs textually and goes on to setMetadata, where the object comparison decides
		// whether anything is written.
		if (!ObjectUtil.equals(aValue, getValue())) {
			setMetadata(new Gson().fromJson(aValue, Metadata.class));
		}
	}
	
	public void setMetadata(Metadata metadata) {
		// Writing only when the object differs from the current one, default included, avoids
		// storing a value equal to what the model already supplies.
		if(!ObjectUtil.equals(metadata, getMetadata())) {
			try {
				setComponent("value", new Gson().toJson(metadata));
			} catch (CMException e) {
				throw new CMRuntimeException("Could not write 'value' component", e);
			}
		}
	}

}
