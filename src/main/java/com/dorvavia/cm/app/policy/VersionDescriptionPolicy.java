package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Stores the value in the content's dorvavia.Client group, component versionDescription. This
 * bypasses the group, name, default and defaultUntilChanged handling of SingleValuePolicy.
 */
@PublicApi
public class VersionDescriptionPolicy extends SingleValuePolicy {
	@Override
	public void setValue(String version) throws CMException {
		setVersionDescription(version);
	}
	
	public void setVersionDescription(String versionDescription) throws CMException {
		getContent().setComponent("dorvavia.Client", "versionDescription", versionDescription);
	}

	@Override
	public String getValue() throws CMException {
		return getVersionDescription();
	}

	public String getVersionDescription() throws CMException {
		return getContent().getComponent("dorvavia.Client", "versionDescription");
	}
}
