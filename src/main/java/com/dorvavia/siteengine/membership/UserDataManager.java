package com.dorvavia.siteengine.membership;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

/**
 * {@link UserDataManager} is an interface used to manage different services belonging to
 * a user. Each user may have different instances of each service. Each service has a
 * bean associated with it.
 *
 * <h3>Usage terms</h3>
 *
 * <p>The following terms are used in the {@link UserDataManager}.
 * <ul>
 * <li><strong>Service definition</strong> The definition of a service, see
 * {@link ServiceDefinitionPolicy}.</li>
 * <li><strong>Service instance</strong> A service instance is identified by a
 * {@link ServiceId}. Note that this corresponds to a service reference in the
 * user data content of each {@link UserId}.</li>
 * <li><strong>Root content</strong> The user data content for a {@link UserId}, that is
 * the content with external id "UserData-" followed by the principal id of the user.</li>
 * <li><strong>Instance bean</strong> The bean (a POJO) of a service instance.</li>
 * </ul>
 * </p>
 */

@PublicApi
public interface UserDataManager {
	
	/**
	 * State of a service. This is used both for the service definition and the
	 * service instance to indicate if it is enabled or not.
	 */
	public enum ServiceState {
		/**
		 * The names are stored as strings in user data and read back with valueOf. Renaming a
		 * constant makes stored states unreadable.
		 */
		ENABLED, DISABLED;
	}
	
	/**
	 * An identifer for a service.
	 */
	public static class ServiceId {
		/**
		 * Joins the definition id and instance id into the canonical id, which is also the
		 * reference name in the user data content.
		 */
		static final String ID_DELIMITER = "-";
		
		private final String _serviceDefinitionId;
		private final String _serviceInstanceId;
		
		/**
		 * Creates a new ServiceId.
		 * @param serviceDefinitionId The id of the corresponding service definition.
		 * @param serviceInstanceId The id of the service instance.
		 */
		public ServiceId(String serviceDefinitionId, String serviceInstanceId) {
			// Null and empty ids are rejected. A single character is accepted.
			if(serviceDefinitionId == null || serviceInstanceId == null)
				throw new IllegalArgumentException("ServiceId constructor arguments may not be null.");
			if(serviceDefinitionId.length() < 1)
				throw new IllegalArgumentException("Service definition id has to be more than one char.");
			// The definition id may not contain the delimiter, so the first '-' in a canonical id
			// always marks where the instance id starts.
			if(serviceDefinitionId.indexOf(ID_DELIMITER) != -1)
				throw new IllegalArgumentException("Service definition id can not contain '-'.");
			if(serviceInstanceId.length() < 1)
				throw new IllegalArgumentException("Service instance id has to be more than one char.");
			_serviceDefinitionId = serviceDefinitionId;
			_serviceInstanceId = serviceInstanceId;
		}
		
		/**
		 * Returns the service definition id for this service.
		 * @return The service definition id for this service.
		 */
		public String getServiceDefinitionId() {
			return _serviceDefinitionId;
		}
		
		/**
		 * Returns the service instance id for this service.
		 * @return The service instance id for this service.
		 */
		public String getServiceInstanceId() {
			return _serviceInstanceId;
		}
		
		/**
		 * Returns the canonical id for this ServiceId.
		 * @return The canonical id for this ServiceId.
		 */
		public String getCanonicalIdString() {
			// For example, definition "news" and instance "42" give "news-42".
			return _serviceDefinitionId + ID_DELIMITER + _serviceInstanceId;
		}
		
		@Override
		public String toString() {
			return getCanonicalIdString();
		}
		
		@Override
		public boolean equals(Object object) {
			if (this == object)
				return true;
			if (object == null || getClass() != object.getClass())
				return false;
			ServiceId serviceId = (ServiceId) object;
			// Both fields are non-null because the constructor checks them, so no null checks are
			// needed here.
			return serviceId.getServiceDefinitionId().equals(_serviceDefinitionId) && serviceId.getServiceInstanceId().equals(_serviceInstanceId);
		}
		
		@Override
		public int hashCode() {
			// hash + 31 * hash equals 32 * hash. For ids with hash codes a and b, the result is 32
			// * (224 + a) + b. Both fields are used, so the result stays consistent with equals.
			int hash = 7;
			hash = hash + 31 * hash + _serviceDefinitionId.hashCode();
			hash = hash + 31 * hash + _serviceInstanceId.hashCode();
			return hash;
		}
	}
	
	/**
	 * A {@link ServiceId} and a {@link ServiceState} giving
	 * information about one service in an {@link UserDataManager}.
	 */
	public static class ServiceInfo {
		private final ServiceId _serviceId;
		private final ServiceState _serviceState;
		
		/**
		 * No null checks are made here, unlike ServiceId.
		 */
		public ServiceInfo(ServiceId serviceId, ServiceState serviceState) {
			_serviceId = serviceId;
			_serviceState = serviceState;
		}
		
		public ServiceId getServiceId() {
			return _serviceId;
		}
		
		public ServiceState getServiceState() {
			return _serviceState;
		}
	}

	/**
	 * Get the serviceBean if it already exists, or create a new bean instance for its service definition.
	 *
	 * @param userId The user owning the bean.
	 * @param serviceId The id of the service.
	 * @return A POJO.
	 * @throws UserDataOperationFailedException If the bean couldn't be retrieved or created.
	 */
	Object getOrCreateServiceBean(UserId userId, ServiceId serviceId) throws UserDataOperationFailedException;
	
	/**
	 * Try to commit the bean to the CM server.

	 * @param userId The user owning the bean.
	 * @param serviceId The id of the service owning the bean.
	 * @param bean The bean to commit.
	 *
	 * @throws UserDataConcurrentModificationException If the user data has been modified by another client.
	 * @throws UserDataOperationFailedException If another error occurred.
	 */
	void commitServiceBean(UserId userId, ServiceId serviceId,
                           Object bean) throws UserDataConcurrentModificationException, UserDataOperationFailedException;
	
	/**
	 * Get an array of {@link ServiceInfo} for a user. Services whose service definition
	 * is disabled are reported as {@link ServiceState#DISABLED}.
	 *
	 * @param userId The user owning the beans.
	 * @return An array of ServiceInfo for the specified user.
	 * @exception UserDataOperationFailedException In case of trouble.
	 */
	ServiceInfo[] getServiceInfos(UserId userId)
		throws UserDataOperationFailedException;
	
	/**
	 * Get the state of a service definition / service instance combination. If a service definition
	 * is disabled the state of the service instance is irrelevant.
	 *
	 * @param userId The user owning the beans.
	 * @param serviceId The id of the service instance owning the bean.
	 * @return The state of the service definition / service instance combination.
	 * @throws UserDataOperationFailedException In case of trouble.
	 */
	ServiceState getServiceState(UserId userId,
                                 ServiceId serviceId) throws UserDataOperationFailedException;
	
}
