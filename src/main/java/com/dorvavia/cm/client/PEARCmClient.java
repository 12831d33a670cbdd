/*
 * Builds a CM client and a user factory from config and connection properties, registers the
 * client with an application and exposes both, plus a module container, through provider
 * interfaces. The constructor picks an HTTP client when the connection properties hold a cm
 * httpEnvironment bean, and otherwise builds the class named in config. It then applies content
 * filters, bean settings and connection properties before adding the client to the application.
 * AsContainedModule presents the client as a module, and ListeningPEARModuleContainer follows the
 * client's requested status. Fields are assigned once in the constructor, and the container is
 * created last because it reads them.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.PEARConnectionProperties;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.ConfigReadBeanUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.impl.PEARModuleContainer;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ManagedBeanProvider;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleControl;
import com.dorvavia.service.management.api.ModuleControlProvider;
import com.dorvavia.service.management.api.UnmanagedModuleContainerProvider;
import com.dorvavia.service.management.standard.ServiceControlAsModuleControl;
import com.dorvavia.user.server.jsp.UserFactory;
import com.dorvavia.user.server.jsp.UserFactoryProvider;
import com.dorvavia.user.server.jsp.UserFactorySettings;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Provides a CM client and a user factory, configured from config.
 */
public class PEARCmClient implements CmClientProvider, UserFactoryProvider,
		UncachedContentRepositoryProvider, UnmanagedModuleContainerProvider {
	protected final CmClientBase _cmClient;
	protected final UserFactory _userFactory;
	protected final ModuleContainer _moduleContainer;
 
	@Deprecated
	public PEARCmClient(ConfigRead config,
			PEARConnectionProperties connectionProperties)
			throws ConnectionPropertiesConfigurationException,
			IllegalApplicationStateException, IOException, Exception {
		// Uses the new-style application from ApplicationFactory and turns off validation of all
		// parameters.
		this(config, connectionProperties.getConnectionProperties(),
				ApplicationFactory.getNewStyleApplication(), false);
	}
	
	/**
	 * Creates the client and adds it to the application.
	 * 
	 * @param validateAllParams passed on to the config reader when the bean
	 * configuration is applied.
	 * @param connectionProperties read by the created client.
	 */
	PEARCmClient(ConfigRead config,
		    ConnectionProperties connectionProperties,
		    Application application,
		    boolean validateAllParams)
			throws Exception {

		// The client class named by "cmClientClassName" is loaded and initialized through the
		// context class loader. It needs a public (String, String) constructor; when it is created (no
		// httpEnvironment in the connection properties) it must be an EjbCmClient, or the cast fails.
		Class<?> cmClientClass = Class.forName(config
				.getString("cmClientClassName"), true, Thread.currentThread()
				.getContextClassLoader());
		// The constructor is looked up even when the HTTP branch is taken, so a missing (String,
		// String) constructor fails in both cases.
		Constructor<?> constructor = cmClientClass.getConstructor(String.class,
				String.class);
		// Module name is "cm"; the component name comes from the "name" config key. Connection
		// properties naming the hub's httpEnvironment give its HTTP clients instead.
		_cmClient = connectionProperties.getBean("cm", "httpEnvironment", HttpEnvironment.class) != null
				? HttpCmClientHelper.createAndAddToApplication(application, connectionProperties)
				: (EjbCmClient) constructor.newInstance("cm", config
				.getString("name"));

		// The client is fully configured, with filters, then bean settings, then connection
		// properties, before it is added to the application.
		applyContentFilters(config);
		applyBeanConfig(config, validateAllParams);
		applyConnectionProperties(connectionProperties);
		application.addApplicationComponent(_cmClient);
		// read by all the clients (the HTTP ones too) when the application is initialized
		application.setConnectionProperties(connectionProperties);

		// User factory settings come from the "UserFactory" config bean, with full parameter
		// validation off.
		UserFactorySettings userFactorySettings =
		    (UserFactorySettings) ConfigReadBeanUtil.configureApplicationComponentBean("UserFactory",
                                                                 UserFactorySettings.class,
                                                                 config,
                                                                 false);
		_userFactory = new UserFactory(userFactorySettings, _cmClient);
		// This must follow the assignments of _cmClient and _userFactory. Building
		// AsContainedModule reads _cmClient.getServiceControl() at once, and its managed beans
		// read _userFactory.
		_moduleContainer = new ListeningPEARModuleContainer(config);
	}

	public CmClient getCmClient() {
		return _cmClient;
	}

	public Object getUserFactory() {
		return _userFactory;
	}

	/**
	 * Presents the CM client as a module with no children. Init and destroy do nothing, the name
	 * is the client's component name, and the only managed bean is the user factory's bean.
	 */
	class AsContainedModule implements ContainedModule, ModuleControlProvider, ManagedBeanProvider {
		final ModuleControl _moduleControl = new ServiceControlAsModuleControl(
				_cmClient.getServiceControl(), false);

		public void initModule(ModuleContainer moduleContainer) throws Exception {
		}

		public void destroyModule(ModuleContainer moduleContainer) throws Exception {
		}

		public ContainedModule[] getChildren() {
			return null;
		}

		public String getName() {
			return _cmClient.getComponentName();
		}

		public ModuleControl getModuleControl() {
			return _moduleControl;
		}

		public DescriptiveManagedBean[] getManagedBeans() {
			return new DescriptiveManagedBean[] { _userFactory.getUserFactoryBean() };
		}

	}

	class ListeningPEARModuleContainer extends PEARModuleContainer implements
			StatusChangeListener {
		public ListeningPEARModuleContainer(ConfigRead config) 
				throws Exception {
			super(config, new AsContainedModule());

			// From here on, every requested status change on the client's service control is
			// passed to this container through statusChange.
			_cmClient.getServiceControl().addRequestedStatusChangeListener(this);
		}

		/**
		 * The container's requested status is set to the same status code the client control
		 * reported.
		 */
		public void statusChange(int statusCode) {
			setRequestedStatus(statusCode);
		}
	}

	public ModuleContainer getModuleContainer() {
		return _moduleContainer;
	}

	public void stop() {
		UserFactory.resetInstance(_userFactory);
	}

	/**
	 * The config is applied to a CmClientBean wrapper, so only its four settings setters can reach
	 * the client.
	 */
	private void applyBeanConfig(ConfigRead config, boolean validateAllParams) {
		ConfigReadBeanUtil.configureApplicationComponent(
				new CmClientBean(_cmClient), 
				config, validateAllParams);
	}

	private void applyConnectionProperties(ConnectionProperties properties)
			throws ConnectionPropertiesConfigurationException,
			IllegalApplicationStateException {
		_cmClient.readConnectionProperties(properties);
	}

	private void applyContentFilters(ConfigRead config)
			throws IllegalApplicationStateException {
		_cmClient.setContentFilterSettings(createContentFilterSettings(config));
	}

	/**
	 * Reads the three filter class name lists and the default version from the "ContentFilter."
	 * keys. It is static, so it needs no client.
	 */
	static ContentFilterSettings createContentFilterSettings(ConfigRead config) {
		String defaultVersion = config
				.getString("ContentFilter.defaultVersion");
		ContentFilterSettings filterSettings = new ContentFilterSettings();
		filterSettings.setContentReferenceFilterClassNames(config
				.getList("ContentFilter.contentReferenceFilters"));
		filterSettings.setContentAndMetaDataFilterClassNames(config
				.getList("ContentFilter.contentAndMetaDataFilters"));
		filterSettings.setContentFilterClassNames(config
				.getList("ContentFilter.contentFilters"));
		filterSettings.setDefaultVersion(defaultVersion);

		return filterSettings;
	}

	/**
	 * Each setter forwards one settings object to the matching set...Settings method on the
	 * client, and any IllegalApplicationStateException that method throws passes through.
	 */
	public static class CmClientBean {
		protected final CmClientBase _cmClient;

		public CmClientBean(CmClientBase cmClient) {
			_cmClient = cmClient;
		}

		public void setTimer(TimerSettings settings)
				throws IllegalApplicationStateException {
			_cmClient.setTimerSettings(settings);
		}

		public void setDiskCache(DiskCacheSettings settings)
				throws IllegalApplicationStateException {
			_cmClient.setDiskCacheSettings(settings);
		}

		public void setContentCache(ContentCacheSettings settings)
				throws IllegalApplicationStateException {
			_cmClient.setContentCacheSettings(settings);
		}

		public void setAuthenticationAuthorization(
				AuthenticationAuthorizationCacheSettings settings)
				throws IllegalApplicationStateException {
			_cmClient.setAuthenticationAuthorizationCacheSettings(settings);
		}
	}

	CmClientBase getCmClientImpl() {
		return _cmClient;
	}

	public ContentRepository getUncachedContentRepository() {
		return _cmClient.getUncachedContentRepository();
	}
}
