/*
 * Builds a content client that reaches its server over EJB. An EjbEnvironment, taken from
 * connection properties or a setter, becomes a JNDI InitialContext in doInit. initRemoteRepository
 * and initRemoteUserService hand that context to their remote clients and wrap each client in a
 * proxy. doConnect uses the same context for a version check, marks the client connected and
 * refreshes the content cache. Reads and writes of the environment and the context lock the
 * state-change mutex.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.impl.DbStats;
import com.dorvavia.cm.client.impl.DbStatsControl;
import com.dorvavia.cm.client.impl.DbStatsControlMBean;
import com.dorvavia.cm.client.impl.DbStatsMBean;
import com.dorvavia.cm.client.impl.RetryingEjbContentRepository;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.ejb.cm.CMService;
import com.dorvavia.ejb.user.UserSecurityHandler;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ProxyServiceControlledRemoteApi;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.user.server.impl.EjbUserService;

import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class EjbCmClientImpl extends CmClientImplBase {
	private static final Logger LOG = LogUtil.getLog();

	/**
	 * Non-null during all states except STATE_NEW.
	 */
	private Context _ejbContext;

	/**
	 * Starts as an empty EjbEnvironment, so doInit has an object to log and read even if
	 * setEjbEnvironment was never called.
	 */
	private EjbEnvironment _ejbEnvironment = new EjbEnvironment();

	private UserSecurityHandler _userSecurityProxy;

	private EjbUserService _ejbUserService;

	/**
	 * Set by initRemoteRepository and read by initDbStatsMBean after super.doInit, so DbStats gets
	 * null unless the repository was built by then.
	 */
	private CMService _cmService;

	public EjbCmClientImpl(String moduleName, String componentName) {
		super(moduleName, componentName);
	}

	@Override
	public void readConnectionProperties(
			ConnectionProperties connectionProperties)
			throws IllegalApplicationStateException,
			ConnectionPropertiesConfigurationException {
		super.readConnectionProperties(connectionProperties);

		// The bean is looked up under the module name with key "ejbEnvironment". When it is
		// absent, the current environment is kept rather than cleared.
		EjbEnvironment ejbEnvironment = connectionProperties
				.getBean(getModuleName(), "ejbEnvironment",
						EjbEnvironment.class);

		if (null != ejbEnvironment) {
			setEjbEnvironment(ejbEnvironment);
		}
	}

	@Override
	protected void doInit() throws InitFailedException {
		LOG.info(getComponentName() + ", ejbEnvironment: providerUrl="
				+ _ejbEnvironment.getProviderUrl() + ", initialContextFactory="
				+ _ejbEnvironment.getInitialContextFactory()
				+ ", securityPrincipal=" + _ejbEnvironment.getSecurityPrincipal());

		try {
			// Maps the four environment values onto the standard JNDI keys for provider URL,
			// context factory, principal and credentials.
			Properties env = new Properties();
			env.put(Context.PROVIDER_URL, _ejbEnvironment.getProviderUrl());
			env.put(Context.INITIAL_CONTEXT_FACTORY, _ejbEnvironment
					.getInitialContextFactory());
			env.put(Context.SECURITY_PRINCIPAL, _ejbEnvironment
					.getSecurityPrincipal());
			env.put(Context.SECURITY_CREDENTIALS, _ejbEnvironment
					.getSecurityCredentials());

			_ejbContext = new InitialContext(env);
		} catch (NamingException e) {
			throw new InitFailedException(getComponentName()
					+ " failed to create InitialContext for EJB lookup", e);
		}

		// Registers the environment object itself as a managed config bean, so it is this live
		// field that gets exposed, not a copy.
		addManagedConfigBeans(new Object[] { _ejbEnvironment });

		// _ejbContext is set before this call, because the remote repository and user service that
		// the base class builds pass it to their remote clients.
		super.doInit();

		initDbStatsMBean();
	}

	private void initDbStatsMBean() {
		DbStats dbStats = new DbStats(_cmService, this);
		// The control bean wraps the same DbStats instance, so actions on it act on the statistics
		// the first bean reports.
		DbStatsControl dbStatsControl = new DbStatsControl(dbStats);

		addManagedBean(new StandardDescriptiveManagedBean(DbStatsMBean.class,
				dbStats, DetailLevel.INFO, "DbStats", "DbStats"));

		addManagedBean(new StandardDescriptiveManagedBean(
				DbStatsControlMBean.class, dbStatsControl, DetailLevel.INFO,
				"DbStats", "DbStatsControl"));
	}

	@Override
	protected ContentRepository initRemoteRepository() {
		CMServiceRemoteClient cmServiceRemoteClient = new CMServiceRemoteClient(this,
				_ejbContext, getCompoundName());

		try {
			// The remote client is passed twice, along with this client and a name ending in
			// "_cmService". ServiceNotAvailableException.class is handed to the proxy factory as
			// an exception type.
			_cmService = (CMService) ProxyServiceControlledRemoteApi.create(
					CMService.class, cmServiceRemoteClient,
					cmServiceRemoteClient, this, getCompoundName()
							+ "_cmService",
					ServiceNotAvailableException.class);
		} catch (NoSuchMethodException e) {
			throw new InitFailedException(getComponentName()
					+ " failed to create service proxy for remote CMService", e);
		}

		// Callers get the retrying wrapper, never the raw proxy.
		ContentRepository contentRepository = new RetryingEjbContentRepository(
				_cmService);

		return contentRepository;
	}

	/**
	 * Returns a full copy of the EJB client environment. You may choose to
	 * change the returned environment without affecting this instance.
	 */
	public EjbEnvironment getEjbEnvironment() {
		// Returns a copy made under the mutex, so the caller can change it without touching this
		// client.
		synchronized (getStateChangeMutex()) {
			return new EjbEnvironment(_ejbEnvironment);
		}
	}

	public Context getEjbContext() {
		synchronized (getStateChangeMutex()) {
			return _ejbContext;
		}
	}

	/**
	 * Sets the EJB environment. The given environment is copied into this
	 * client. The configuration object from which the parameter is retrieved
	 * can thus be discarded or modified without effecting this client.
	 * 
	 * @param ejbEnvironment
	 *            A specification of the EJB environment. A copy of the values
	 *            in this object is made.
	 */
	public void setEjbEnvironment(EjbEnvironment ejbEnvironment)
			throws IllegalApplicationStateException, IllegalArgumentException {
		// The null check runs before the lock is taken, so a null argument fails without entering
		// the synchronized block.
		ConfigUtil.checkNotNullParam(ejbEnvironment, "ejbEnvironment");

		synchronized (getStateChangeMutex()) {
			// Checked under the same mutex that guards state changes, so the environment can't be
			// swapped while the state moves away from new.
			ensureStateNew("ejbEnvironment");

			_ejbEnvironment = new EjbEnvironment(ejbEnvironment);

			// Logs the principal but leaves the credentials out.
			LOG.config("ejbEnvironment = 'providerUrl="
					+ ejbEnvironment.getProviderUrl() + ", initialContextFactory="
					+ ejbEnvironment.getInitialContextFactory()
					+ ", securityPrincipal=" + ejbEnvironment.getSecurityPrincipal() + "'");
		}
	}

	@Override
	protected UserService initRemoteUserService() {
		UserServiceRemoteClient userServiceRemoteClient = new UserServiceRemoteClient(
				this, _ejbContext, getCompoundName());

		try {
			// Same proxy pattern as the CM service, with the name suffix "_userSecurity".
			_userSecurityProxy = (UserSecurityHandler) ProxyServiceControlledRemoteApi
					.create(UserSecurityHandler.class,
							userServiceRemoteClient, userServiceRemoteClient,
							this, getCompoundName() + "_userSecurity",
							ServiceNotAvailableException.class);
		} catch (NoSuchMethodException e) {
			throw new InitFailedException(getCompoundName()
					+ " failed to create proxy service for remote UserSecurityHandler", e);
		}

		_ejbUserService = new EjbUserService(_userSecurityProxy);

		return _ejbUserService;
	}

	@Override
	protected void doConnect() throws Exception {
		// Stays null unless the version check or a later step reports the service unavailable.
		ServiceNotAvailableException notAvailable = null;

		try {
			InstallationManagementServiceRemoteClient installationManagementServiceRemoteClient = new InstallationManagementServiceRemoteClient(
					_ejbContext, getCompoundName());

			// Checks reachability and client and server versions through the installation
			// management service before the client is marked connected.
			checkConnectionAndClientVersion(installationManagementServiceRemoteClient);

			setConnected();

			// Refreshes the content cache right after connecting, passing HEARTBEATER.
			_contentCachingRepository.forceCacheUpdate(HEARTBEATER);

			if (_initialized) {
				_cmServer.warmContentCacheWithMajorConfig();
			}
		} catch (ServiceNotAvailableException e) {
			// An unavailable server is not rethrown. Control falls through to the block below, so
			// major info is still initialized.
			notAvailable = e;
		} catch (Throwable e) {
			// For any other failure, major info is tried first if not yet initialized. The
			// original error is rethrown when that succeeds, and the major-info error when it
			// fails.
			if (!_initialized) {
				try {
					initMajorInfo();
				} catch (CMSServiceUnavailableException e1) {
					if (notAvailable != null) {
						Throwable cause = e1;

						// Walks to the deepest cause so that notAvailable can be attached at the
						// end of the chain.
						while (cause.getCause() != null) {
							cause = cause.getCause();
						}

						try {
							// initCause throws IllegalStateException if the cause was already set;
							// that case is ignored and the chain stays as it is.
							cause.initCause(notAvailable);
						} catch (IllegalStateException ignoreMe) {
						}
					}

					throw e1;
				}
			}

			throw e;
		}

		// Major info is initialized even when the server was not available.
		if (!_initialized) {
			try {
				initMajorInfo();
			} catch (CMSServiceUnavailableException e) {
				if (notAvailable != null) {
					Throwable cause = e;

					// For example, if e wraps X and X has no cause, X gets notAvailable as its
					// cause, and the final trace shows both failures.
					while (cause.getCause() != null) {
						cause = cause.getCause();
					}

					try {
						cause.initCause(notAvailable);
					} catch (IllegalStateException ignoreMe) {
					}
				}

				throw e;
			}
		}
	}

	@Override
	public UserService getUserService() {
		// Returns the EjbUserService built by initRemoteUserService, which is null before that
		// runs.
		return _ejbUserService;
	}
}
