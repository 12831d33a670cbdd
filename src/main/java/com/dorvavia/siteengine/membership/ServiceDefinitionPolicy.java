/*
 * Reads three child policies of a content policy as typed values: two strings and one boolean.
 * Each getter casts its child policy and reads it. If that throws a CMException, the getter logs a
 * warning and returns null or false.
 */
package com.dorvavia.siteengine.membership;

import com.dorvavia.cm.app.policy.BooleanValuePolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;

@PublicApi
public class ServiceDefinitionPolicy extends ContentPolicy {
	
	public static final String SERVICE_DEFINITION_DOMAIN_NAME = "siteengine.ServiceDefinition.";
	
	public String getServiceName() {
		try {
			// A child of another policy type throws ClassCastException, which this method does not
			// catch.
			return ((SingleValuePolicy) getChildPolicy("serviceName")).getValue();
		} catch(CMException e) {
			logger.log(Level.WARNING, "Failed to retrieve serviceName property.", e);
		}
		return null;
	}
	
	public String getServiceClass() {
		try {
			return ((SingleValuePolicy) getChildPolicy("serviceClass")).getValue();
		} catch(CMException e) {
			logger.log(Level.WARNING, "Failed to retrieve serviceClass property.", e);
		}
		return null;
	}
	
	public boolean isServiceEnabled() {
		try {
			return ((BooleanValuePolicy) getChildPolicy("serviceEnabled")).getBooleanValue();
		} catch(CMException e) {
			logger.log(Level.WARNING, "Failed to retrieve serviceEnabled property.", e);
		}
		// A failed lookup reads the same as a stored false, so callers cannot tell the two apart.
		return false;
	}
}
