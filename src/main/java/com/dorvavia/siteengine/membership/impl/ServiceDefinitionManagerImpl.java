/*
 * Resolves service definitions through the CM client: each id becomes the external content id
 * "siteengine.ServiceDefinition." plus the id, and that policy supplies both the class name and
 * the enabled flag. getServiceDefinitionClass loads the named class with the current thread's
 * context class loader. newDataBeanInstance and ensuredModelTypeRegistered build on it; the latter
 * adds a model type to the POJO manager's model domain only when none is registered under the
 * class name. A policy that cannot be found surfaces as ClassNotFoundException in the class-based
 * methods, while isServiceEnabled answers false.
 */
package com.dorvavia.siteengine.membership.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDefinitionManagerImpl implements ServiceDefinitionManager {
	private static final Logger LOG = LogUtil.getLog();

	private final CmClient cmClient;

	public ServiceDefinitionManagerImpl(CmClient cmClient) {
		this.cmClient = cmClient;
	}

	public void ensuredModelTypeRegistered(String serviceDefinitionId)
			throws CMException, ClassNotFoundException {
		ModelDomain modelDomain = cmClient.getPojoManager()
				.getModelDomain();

		String serviceDefinitionClassName = getServiceDefinitionClassName(serviceDefinitionId);

		// A null name means the policy lookup failed with a CMException that was only logged, so
		// the failure is reported here as ClassNotFoundException instead.
		if (serviceDefinitionClassName == null) {
			throw new ClassNotFoundException(
					"Failed to find service definition class name for external id: "
							+ serviceDefinitionId);
		}

		// The class is loaded before the model type check, so a name that cannot be loaded throws
		// even when a model type already exists; this call repeats the policy lookup done above.
		Class serviceDefinitionClass = getServiceDefinitionClass(serviceDefinitionId);

		ModelType modelType = modelDomain
				.getModelType(serviceDefinitionClassName);

		// The existing-type check is keyed on the class name, so calling this again for the same
		// id adds nothing.
		if (null == modelType) {
			ModelType type = new ModelTypeBean(modelDomain, null,
					serviceDefinitionClass, true);
			modelDomain.addModelType(type);
		}
	}

	public Object newDataBeanInstance(String serviceDefinitionId)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, CMException {
		// Uses the no-argument constructor of the loaded class; its exceptions pass straight to
		// the caller.
		return getServiceDefinitionClass(serviceDefinitionId).newInstance();
	}

	public boolean isServiceEnabled(String serviceDefinitionId) {
		ExternalContentId serviceDefinitionExternalId = new ExternalContentId(
				"siteengine.ServiceDefinition." + serviceDefinitionId);

		try {
			com.dorvavia.siteengine.membership.ServiceDefinitionPolicy serviceDefinitionPolicy = (com.dorvavia.siteengine.membership.ServiceDefinitionPolicy) cmClient
					.getPolicyCMServer().getPolicy(
							serviceDefinitionExternalId);

			return serviceDefinitionPolicy.isServiceEnabled();
		} catch (CMException e) {
			LOG.log(Level.WARNING,
					"Failed to find service definition with external id: "
							+ serviceDefinitionId);

			// If this policy can't be found it's not setup and therefore can't
			// be enabled.
			return false;
		}
	}

	
	public Class getServiceDefinitionClass(String serviceDefinitionId) throws CMException,
			ClassNotFoundException {
		String serviceDefinitionClassName = getServiceDefinitionClassName(serviceDefinitionId);
		
		if (serviceDefinitionClassName == null) {
			throw new ClassNotFoundException(
					"Failed to find service definition class name for external id: "
							+ serviceDefinitionId);
		}

		return Class.forName(serviceDefinitionClassName, true, Thread.currentThread().getContextClassLoader());
	}

	@SuppressWarnings("deprecation")
	private String getServiceDefinitionClassName(String serviceDefinitionId) {
		ExternalContentId serviceDefinitionClassId = new ExternalContentId(
				"siteengine.ServiceDefinition."
						+ serviceDefinitionId);

		String serviceClassName = null;
		
		try
		{
			com.dorvavia.siteengine.membership.ServiceDefinitionPolicy serviceDefinitionPolicy = (com.dorvavia.siteengine.membership.ServiceDefinitionPolicy) cmClient.getPolicyCMServer()
	        .getPolicy(serviceDefinitionClassId);
			serviceClassName = serviceDefinitionPolicy.getServiceClass();
		}
		catch (CMException e)
		{
			LOG.log(Level.WARNING,
					"Failed to find service definition with external id: "
							+ serviceDefinitionId);
		}

		return serviceClassName;
	}
}
