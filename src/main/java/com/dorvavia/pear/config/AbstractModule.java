package com.dorvavia.pear.config;

import com.dorvavia.cm.ContentId;
import com.dorvavia.pear.config.impl.ConfigHandler;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.pear.config.impl.ConfigWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;

/**
 * Base class for configurable modules. A module reads its defaults from
 * property groups (config, optional, meta, computed, abstract, files, help,
 * prompt), depends on instances of other module types and is referred to by
 * the modules depending on it.
 **/

@PublicApi
public class AbstractModule implements Cloneable {
	private static String CLASS = AbstractModule.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	/* Property-groups */
	public static final String BOOT_GROUP = "dorvavia.config";
	public static final String CONFIG_GROUP ="config";
	public static final String OPTIONAL_GROUP = "optional";
	public static final String META_GROUP = "meta";
	public static final String COMPUTED_GROUP = "computed";
	protected static final String ABSTRACT_GROUP = "abstract";
	protected static final String FILES_GROUP = "files";
	protected static final String HELP_GROUP = "help";
	protected static final String PROMPT_GROUP = "prompt";
	public static final String INSTANCE_NAME = "name";

	/* Config access */
	/** version of module */
	protected static final String MODULE_VERSION = "version";
	protected static final String MODULE_DATE = "date";
	protected static final String MODULE_REVISION = "revision";
	/** instance type specification */
	protected static final String DEPENDSON_TYPES ="dependsOnTypes";
	/** list of instance types that are appended to the dependsOnTypes */
	protected static final String ADD_DEPENDSON ="addDependsOnTypes";
	/** list of the configs sub-types */
	protected static final String SUB_TYPES ="subTypes";
	/** type of instances */
	public static final String CONFIG_TYPE="configType";
	/** parent type of instances */
	public static final String CONFIG_PARENT="configParent";
	/** package override */
	public static final String CONFIG_PACKAGE="package";
	/** instances config prio */
	protected static final String CONFIG_PRIO="configPrio";
	/** order of properties for this instance */
	protected static final String CONFIG_ORDER="configOrder";
	/** order of computed values for this instance */
	protected static final String COMPUTED_ORDER="computedOrder";
	/** unsharable instance prop */
	protected static final String IS_UNSHARABLE="isUnsharable";

	/** Type of client created for this server or null if no client */
	protected static final String CLIENT_TYPE="clientType";
	/** Is an external module */
	protected static final String IS_EXTERNAL="isExternal";
	/** Is a singleton-module */
	protected static final String IS_SINGLETON="isSingleton";
	/** Signifies that this module is a client */
	protected static final String IS_CLIENT="isClient";
	/** Server_type specifier */
	protected static final String SERVER_TYPE="serverType";
	/** server naming type specifier */
	protected static final String SRV_NAMING_TYPE="serverNamingType";
	/** If true, computeProperties() has been run */
	protected static final String IS_DONE="isDone";

	/**
	 * the classpath-prop of the META-group
	 *
	 * @see AbstractModule#getClasspath()
	 */
	protected static final String META_CLASSPATH="classpath";
	/** instances may have a basic config list, this specifies those props */
	protected static final String BASIC_CONFIG="basicConfig";
	/** list of sub config names whose defaults are copied into the config */
	protected static final String SUB_CONFIGS="subConfigs";
	/** J2EE earName */
	public static final String J2EE_EARNAME="j2ee.earName";
	/** type of J2EE module */
	public static final String J2EE_MODULE="j2ee.module";
	/** name of EJB Jar */
	public static final String J2EE_EJBJAR="j2ee.ejbJar";
	/** J2EE warName */
	public static final String J2EE_WARNAME="j2ee.warName";

	public static final String CLIENT_ID = "clientId";

	/** dummy prop to tag a subConfig set */
	protected static final String DUMMY="__dummy";

	/** config handler this module belongs to */
	protected ConfigHandler configHandler;

	/** Config values for this instance, is a reference to defaultConfig
	 * for static values (abstract objects), but is separate for all instances */
	protected ConfigWrite config;
	/** The default values for this instance */
	protected ConfigRead defaultConfig;
	/** shortcut to meta config prop */
	protected ConfigRead metaConfig;
	/** shortcut to computed config prop */
	protected ConfigRead computedConfig;
	/** shortcut to optional config prop */
	protected ConfigRead optionalConfig;
	/** shortcut to help config prop */
	protected ConfigRead helpConfig;
	/** shortcut to prompt config prop */
	protected ConfigRead promptConfig;
	/** ContentId for this instance */
	protected ContentId contentId;

	/** ContentId for the matching client if this module supports that */
	protected ContentId clientContentId;

	/** type name of instances */
	protected String type;
	/** List of types we depend on, basically our dependants */
	protected List dependsOnTypes;
	/** Map of types we depend optional (+ * ?) on, basically our dependants */
	protected Map dependsOnTypesOptional;
	/** List of the configs sub-types */
	private List subTypes;
	/** instances we depend on */
	protected Map dependents;
	/** Required instances we depend on */
	protected Map requiredDependents;
	/** instances depending on us */
	protected Set referrers;
	/** map of ComputedValue objects and names */
	protected Map computed;
	/** order of the computed values */
	protected List computedOrder;
	/** Is an abstract module type? */
	protected boolean isAbstract;
	/** changed set since last save? */
	protected boolean changedState;
	/** has been configured and dependants attached? */
	protected boolean isReady;
	/** set when we cannot write on this instance */
	protected boolean isReadOnly;

	public AbstractModule(ConfigRead defaultConfig) {
		this.defaultConfig = defaultConfig;

		metaConfig = getDefaultsConfig(META_GROUP);
		computedConfig = getDefaultsConfig(COMPUTED_GROUP);
		optionalConfig = getDefaultsConfig(OPTIONAL_GROUP);

		// Through getDefaults(), this list already includes the addDependsOnTypes entries.
		// Optional entries keep their '*', '?' or '+' suffix.
		dependsOnTypes = metaConfig.getList(DEPENDSON_TYPES);
		isAbstract = defaultConfig.hasSubConfig(ABSTRACT_GROUP);
		// Only concrete types get the instance maps from reset(). Abstract types read subTypes
		// instead and leave dependents, referrers and computed unset.
		if (isAbstract()) {
			subTypes = metaConfig.getList(SUB_TYPES);
		} else {
			subTypes = Collections.EMPTY_LIST;
			reset();
		}
	}

	/**
	 * Resets instance specific variables
	 */
	protected void reset() {
		dependents = new HashMap();
		requiredDependents = new HashMap();
		referrers = new HashSet();

		computed = new HashMap();
		computedOrder = new ArrayList();
	}

	/**
	 * Make a copy of this module (resets it..). Abstract modules are not
	 * copied, the module itself is returned.
	 *
	 * @return a reset shallow-copy
	 */
	@Override
	public Object clone() {
		// Abstract modules are returned as-is, so every user shares the one object.
		AbstractModule copy = this;
		if( !isAbstract() ) {
			try {
				copy = (AbstractModule) super.clone();
			} catch( CloneNotSupportedException e ) {
				// Cannot happen while the class implements Cloneable; an Error is used because
				// there is no recovery.
				throw new Error("Bug in code, an uncloneable module used: "+
						getClass().getName());
			}
			// The shallow copy shares config and the default shortcuts with the original, but it
			// gets fresh dependents, referrers and computed maps.
			copy.reset(); // resets specific stuff
		}

		return(copy);
	}

	/** instances may be read-only */
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean isReadOnly() {
		return(isReadOnly);
	}

	/**
	 * Config prio for this instance, 99 unless set in the meta config.
	 */
	public int getConfigPrio() {
		// 99 when configPrio is absent.
		int order = 99;
		if( metaConfig.isSet(CONFIG_PRIO) ) {
			order = metaConfig.getInt(CONFIG_PRIO);
		}
		return(order);
	}

	public boolean isAbstract() {
		return(isAbstract);
	}

	public boolean isSingleton() {
		return(metaConfig.getBoolean(IS_SINGLETON));
	}

	public boolean isExternal() {
		return(metaConfig.getBoolean(IS_EXTERNAL));
	}

	public boolean isServer(AbstractModule referrer) {
		// With no clientType set, the lookup gives null and this is false.
		return(referrer.getType().equals(metaConfig.getString(CLIENT_TYPE, false)));
	}

	public boolean isClient() {
		return(metaConfig.getBoolean(IS_CLIENT));
	}

	/** returns true if this module is a j2ee artifact: e.g. WAR or EJB */
	public boolean isJ2EEModule() {
		return(metaConfig.isSet(J2EE_MODULE));
	}

	/** returns the string identifying a j2ee module type: e.g. EJBJAR or WAR */
	public String getJ2EEModuleType() {
		return(metaConfig.getString(J2EE_MODULE));
	}

	/** the instances name */
	public String getName() {
		return(config.getString(INSTANCE_NAME));
	}

	/**
	 * Returns ContentId of this instance
	 * @return ContentId for instance
	 */
	public ContentId getContentId() {
		return(contentId);
	}

	/** returns client content-id if module has a client-type or the contentId */
	public ContentId getClientContentId() {
		return(clientContentId);
	}

	/** sets the client content-id */
	public void setClientContentId( ContentId clientContentId ) {
		this.clientContentId=clientContentId;
	}

	/**
	 * Returns type of Server on this host or null if not set.
	 */
	public String getServerType() {
		return(metaConfig.getString(SERVER_TYPE, false));
	}

	/** Returns the config type which is also the TemplateModule type */
	public String getType() {
		return(metaConfig.getString(CONFIG_TYPE));
	}

	/**
	 * Returns parent type or null if no parent.
	 */
	public String getParentType() {
		return(metaConfig.getString(CONFIG_PARENT, false));
	}

	/**
	 * Returns complete list of classpath for this instance including any
	 * dependent instances
	 *
	 * @return list of classpath this module acts upon.
	 */
	public List getClasspath() {
		// Own entries come first, then each dependent's entries depth-first, skipping duplicates.
		// The recursion assumes the dependency graph has no cycle.
		List classPath = metaConfig.getList(META_CLASSPATH);

		Iterator deps = dependents.values().iterator();
		while (deps.hasNext()) {
			AbstractModule m = (AbstractModule) deps.next();
			List depCP = m.getClasspath();

			for( int i=0; i<depCP.size(); i++ ) {
				if( !classPath.contains(depCP.get(i)) )
					classPath.add(depCP.get(i));
			}
		}
		return(classPath);
	}

	/**
	 * Returns specified meta property and throws a ConfigReadException if missing
	 *
	 * @param name property name
	 * @return value
	 */
	public String getMetaProperty(String name) {
		return getMetaProperty(name, true);
	}

	/**
	 * Returns specified meta property
	 *
	 * @param name name of prop
	 * @param mandatory if true, the prop must exist in defaults
	 * @return value of prop
	 */
	public String getMetaProperty(String name, boolean mandatory) {
		return(metaConfig.getString(name, mandatory));
	}

	// ----- Methods Related to Module-types, Module/Dependants and Module Referrers

	/** The list of subtypes to this type */
	public List getSubTypes() {
		return(subTypes);
	}

	/**
	* Returns list of instance types this module is dependent on
	*/
	public List getDependsOnTypes() {
		return(dependsOnTypes);
	}

	/**
	 * Inject given module into this module's optional slot or the required
	 * slot matching its type or one of its parent types, if none is found an
	 * exception is thrown since the injected module doesn't belong to a
	 * dependsOnType.
	 *
	 * @param depModule instance who's type conforms to one of our dependants
	 * @throws BuildException if the supplied module is not of the types in our dependantList
	 */
	public void injectInto(AbstractModule depModule) {
		// The optional slots are tried first. The failure exception covers both an unmatched type
		// and a '?' slot that is already filled, and either case falls back to the required types.
		try {
			setOptionalDependent(depModule);
		} catch( SetOptionalDependentFailedException e ) {
			// not an optional dependent, try the required ones
			String reqType=findRequiredType(depModule);
			// When no required type matches either, the optional-slot failure is rethrown, so the
			// message names the undeclared type.
			if( reqType==null )
				throw(e);
			else {
				depModule.addReferrer(this);
				// This replaces any dependent already under that key. requiredDependents keeps its
				// old entry, and the old module keeps this module among its referrers.
				dependents.put(reqType, depModule);

				// finally attach instances
				configHandler.connectInjectedDependent(this, reqType, depModule);
			}
		}
	}

	/** inject a module into our optional space
	 * @throws BuildException if trying to inject when types does not match or all optionals are set
	 */
	public void setOptionalDependent(AbstractModule depModule) throws BuildException {
		// optional types are suffixed with '*', '?' or '+'
		String type = findOptionalType(depModule);
		// Each entry is {suffix character, Integer count} as built by
		// initDependsOnTypesOptional(), which must have run, i.e. initialize() must have been
		// called.
		Object[] typeInfo = (Object[]) dependsOnTypesOptional.get(type);
		char typeType = ((Character)typeInfo[0]).charValue();
		int typeCnt = ((Integer)typeInfo[1]).intValue();
		// if charType == '?' then the type can only have one instance
		if( typeCnt>0 && typeType=='?' )
			throw new SetOptionalDependentFailedException(
				"Trying to set more than one dependent of type '"+type+
				"' in '"+getName()+"'");
		// The count is updated inside the shared array, so the put below stores the same array
		// again.
		typeInfo[1] = new Integer(++typeCnt);
		dependsOnTypesOptional.put(type, typeInfo);
		// The first dependent of an optional type is stored under the plain type and later ones
		// get a numbered key, e.g. the third "cache" is stored as "cache_2".
		if( typeCnt>1 )
			type = type+"_"+(typeCnt-1);
			// This and the two steps below run for every optional dependent; only the key renaming
			// above depends on the count.
			dependents.put(type, depModule);

			depModule.addReferrer(this);

			// finally attach instances
			configHandler.connectInjectedDependent(this, type, depModule);
	}

	/** check that optionals marked with '+' are set at least once */
	public void checkOptionalDepends() {
		// Only '+' types demand at least one dependent; '*' and '?' may stay at zero. This is
		// meaningful only after all injections are done.
		Iterator optTypes = dependsOnTypesOptional.keySet().iterator();
		while( optTypes.hasNext() ) {
			String type = (String)optTypes.next();
			Object[] typeInfo = (Object[]) dependsOnTypesOptional.get(type);
			if( ((Character)typeInfo[0]).charValue()=='+' && ((Integer)typeInfo[1]).intValue()==0) {
				throw new BuildException( "Instance '"+getName()+"' needs "+
						"at least one reference to a '" + type + "'");
			}
		}
	}

	/**
	 * Find the optional type name to a module
	 */
	private String findOptionalType(AbstractModule depModule)  throws BuildException{
		// At each level the module's own type is checked, then its server type, then the walk
		// moves to the parent template. The returned name is the key that matched, which may be a
		// parent's or a server type.
		String type = null;
		boolean found=false;
		String parentType = null;
		Set depTypesOptional = dependsOnTypesOptional.keySet();
		AbstractModule currModule = depModule;
		do {
			type = currModule.getType();
			found = depTypesOptional.contains(type);
			if( !found ) {
				type = currModule.getServerType();
				found = type!=null && depTypesOptional.contains(type);
			}
			parentType = currModule.getParentType();
			if( !found && parentType != null ) {
				// instance may be a extension, try parent also
				currModule = configHandler.getTemplate(parentType);
			}
		} while(!found && parentType!=null );
		if( !found ) {
			// Uses the private exception type so that injectInto() can tell this failure apart and
			// fall back to required types.
			throw new SetOptionalDependentFailedException( "Trying to set undeclared dependent of type '" +
							depModule.getType()+"' in '"+getName()+"'");
		}
		return type;
	}

	/**
	 * Find the required type name to a module, or null if none matches
	 */
	private String findRequiredType(AbstractModule depModule)  throws BuildException{
		String type = null;
		boolean found=false;
		String parentType = null;
		// Only types already attached through setDependent() are candidates here. Unlike the
		// optional search, a miss returns null.
		Set depTypes = requiredDependents.keySet();
		AbstractModule currModule = depModule;
		do {
			type = currModule.getType();
			found = depTypes.contains(type);
			if( !found ) {
				type = currModule.getServerType();
				found = type!=null && depTypes.contains(type);
			}
			parentType = currModule.getParentType();
			if( !found && parentType != null ) {
				// instance may be a extension, try parent also
				currModule = configHandler.getTemplate(parentType);
			}
		} while(!found && parentType!=null );
		if( !found ) {
			type = null;
		}
		return type;
	}

	/**
	 * Sets dependent instances for this module, note that a instance cannot
	 * have two different dependants of the same type.
	 *
	 * @throws BuildException if attaching the dependent fails
	 */
	public void setDependent(String depType, AbstractModule depModule) throws BuildException {
		// The same key goes into both maps. Any previous dependent of this type is replaced, but
		// it keeps this module among its referrers.
		dependents.put(depType, depModule);
		requiredDependents.put(depType, depModule);

		depModule.addReferrer(this);

		// finally finish by attaching instances
		configHandler.connectDependent(this, depType, depModule);
	}

	/**
	 * Returns the instance depended by this instance
	 * that matches this type.
	 *
	 * @param depType needs to match a dependsOnTypes entry
	 * @return instance
	 */
	public AbstractModule getDependent(String depType) {
		return((AbstractModule) dependents.get(depType));
	}

	/**
	 * Returns the Name/InstanceType of the instance depended by this module-instance
	 * that has this depName.
	 *
	 * @param depName needs to match any dependant instance name
	 * @return instances type
	 */
	public String getTypeOfDependent(String depName) {
		// The first match in HashMap order wins, so with duplicate names the returned key is
		// unspecified.
		Iterator entries = dependents.entrySet().iterator();
		String type=null;
		while( type==null && entries.hasNext() ) {
			Map.Entry entry = (Map.Entry)entries.next();
			AbstractModule dep = (AbstractModule)entry.getValue();
			if( depName.equals(dep.getName()) )
				type = (String)entry.getKey();
		}
		return(type);

	}

	/**
	 * Instances may have more than one instance depending on it, if so these are stored.<br>
	 *
	 * @param referrer
	 */
	public void addReferrer(AbstractModule referrer) {
		referrers.add(referrer);
	}

	/**
	 * Returns the modules depending on this module
	 */
	public Set getReferrers() {
		return(referrers);
	}

	/**
	 * Sets a compute method for a property. Note that it is added last in
	 * the computed queue
	 *
	 * @param name
	 * @param value value of calculation.
	 */
	public void setComputed( String name, ComputedValue value) {
		// Calling this again for the same name adds the name to computedOrder a second time.
		computed.put(name, value);
		computedOrder.add(name);
	}

	/**
	* Get a calculated propertyValue
	*
	* @see AbstractModule#setComputed(String,ComputedValue)
	*/
	public ComputedValue getComputed( String name )  {
		return((ComputedValue)computed.get( name ));
	}


	/**
	 * This method returns all config instance properties
	 * that needs to be set before this module can be written.<br>
	 * This is also the list of names that should be shown and configured
	 * in the installer when setting up this instance.<br>
	 * Description of properties may be given in the getHelp(String) method.<br>
	 * Note that computed values are not part of the property list.
	 *
	 * @see AbstractModule#computeProperties()
	 * @see AbstractModule#getHelp(String)
	 * @return list of property names.
	 */
	public List getPropNames() {
		// getAllNames() also returns sub config names
		List names= config.getAllNames();

		// don't prompt for files nor computed values
		if( names.size()>0 ) {
			// File and computed names are never prompted for.
			names.removeAll(computedConfig.getNames());
			names.removeAll(getDefaults(FILES_GROUP).keySet());
		}

		// have an optional config-order that is first on list in the order it's defined
		List configOrder = new ArrayList();
		// configOrder names come first and the rest keep their order: configOrder "port, host"
		// with names [host, user, port] gives [port, host, user].
		configOrder.addAll(metaConfig.getList(CONFIG_ORDER));
		names.removeAll(configOrder);
		configOrder.addAll(names);
		return(configOrder);
	}

	/**
	 * This method returns all config instance properties
	 * that are set.<br>
	 *
	 * @return list of property names.
	 */
	public List getAllPropNames() {
		return(config.getAllNames());
	}

	/**
	 * Some instances may not be shared among instances
	 *
	 * @return true if this instance cannot be shared with other instances
	 */
	public boolean isUnsharable() {
		return(metaConfig.getBoolean(IS_UNSHARABLE));
	}

	/**
	 * Sets the config handler this module belongs to
	 *
	 * @param configHandler
	 */
	public void setConfigHandler(ConfigHandler configHandler) {
		this.configHandler = configHandler;
	}

	/**
	 * Called first and only once after the creation of an instance,
	 * assigns the defaultConfig object to determine static properties.
	 *
	 * @param config
	 * @param contentId content id of the instance
	 */
	public void initialize(ConfigWrite config, ContentId contentId) {
		this.config = config;
		this.contentId = contentId;
		// The map is created per instance, because clone() is shallow and reset() does not replace
		// this map.
		dependsOnTypesOptional = new HashMap();

		/* Set defaults and prepare for configuration workflow */
		config.setDefault(defaultConfig);
		// The client id defaults to this instance's own id until computeClientProperties() sets a
		// client's id.
		setClientContentId(contentId);

		/* call subclass method to initialize stuff */
		initialize();

		/* make quick access map of optional types */
		initDependsOnTypesOptional();
	}

	/**
	 * This is the subclassed method for init of instances
	 */
	protected void initialize() {
		// The base version always throws, so only subclasses that override initialize() can be
		// initialized.
		throw new IllegalArgumentException("Trying to initialize abstract type: "+
		                                   getType()+" in "+getName());
	}

	/**
	 * Configures this instance: resolves the dependencies, sets the
	 * properties interactively or automatically and then computes the
	 * computed properties.
	 *
	 * @return the types of the dependencies
	 * @throws BuildException
	 */
	public List configure() throws BuildException {
		// Dependencies are resolved before properties, and computed values are produced last.
		List dependTypes = resolveDependencies();

		if( configHandler.isInteractive() ) {
			getPropertiesInteractive();
		} else {
			doAutoConfigure();
		}
		computeProperties();

		return(dependTypes);
	}

	/** initialize a map of optional types: token and how many are set */
	protected void initDependsOnTypesOptional() {
		List dependsOnTypes = getDependsOnTypes();
		Iterator iterator = dependsOnTypes.iterator();

		while( iterator.hasNext() ) {
			String type = (String)iterator.next();
			// Only the last character is taken as the suffix: "cache*" becomes key "cache" with
			// {'*', 0}.
			boolean isOptional = type.endsWith("*") ||
			                     type.endsWith("?") ||
			                     type.endsWith("+");
			if( isOptional ) {
				Character c = new Character(type.charAt(type.length()-1));
				type = type.substring(0,type.length()-1);
				dependsOnTypesOptional.put(type, new Object[]{c,new Integer(0)});
			}
		}
	}

	/**
	 * Resolves the required dependencies in interactive or non-interactive mode.
	 */
	protected List resolveDependencies() throws BuildException {
		List dependTypes = new ArrayList();

		List dependsOnTypes = getDependsOnTypes();
		for( int i=0; !configHandler.goBack && i<dependsOnTypes.size(); i++ ) {
			String type = (String)dependsOnTypes.get(i);

			// Optional types are never resolved here; they are filled only through injection.
			boolean isOptional = type.endsWith("*") || type.endsWith("?") || type.endsWith("+");
			if( isOptional )
				continue;

			dependTypes.add(type);
			if( configHandler.isInteractive() ) {
				AbstractModule dependent = getDependent(type);
				// Suggested instance name is "<type>_<name>" in lower case, e.g. type "Db" in
				// "Web" gives "db_web".
				String name = getName().toLowerCase();
				name = type.toLowerCase() + "_" + name;
				configHandler.println("A "+getType()+" is dependent on a "+type);
				String depName = null;
				if( dependent!=null ) {
					depName = dependent.getName();
					configHandler.println(getName()+" is currently attached to "+depName);
				}
				dependent = configHandler.chooseModuleInstance(
				   this, "Please choose "+ type +
				   " to use", type, name, depName );
				// A null choice means "<" was entered.
				if( dependent!=null ) {
					boolean doConfigure = true;
					if( dependent.isDone() ) {
						doConfigure = false; // Do not configure this one again
					}
					if( doConfigure ) {
						List subDepends = dependent.configure();
						dependTypes.addAll(subDepends);
					}
					setDependent(type, dependent);
				} else { // choice->"<"
					if( i==0 ) { // going back past first allows abort
						configHandler.goBack=true;
					}
					// compensate for the ++ in loop iterator
					i=i-2;
				}

			} else {
				// non-interactive
				AbstractModule dependent = getDependent(type);
				ContentId depId = null;
				if( dependent!=null )
					depId = dependent.getContentId();

				dependent = configHandler.createDependent(
				    getContentId(),getType(), depId,type );

				List subDepends = null;
				// A dependent that is not ready is configured first, recursively. A ready one
				// contributes only its declared dependsOnTypes, not those of its subtree.
				if( !dependent.isReady() ) {
					subDepends = dependent.configure();
				} else {
					subDepends = dependent.getDependsOnTypes();
				}
				dependTypes.addAll(subDepends);
				setDependent(type, dependent);
			}
		}

		return(dependTypes);
	}

	/** interactive instances */
	protected void getPropertiesInteractive() throws BuildException {
		List props = getPropNames();
		configHandler.println("");
		if( props.size()>0 )
			configHandler.println("Configuring "+getName()+" :");

		// The loop stops as soon as goBack is set. On i==0 that happens before the index goes
		// negative. Otherwise i-2 plus the loop's ++ re-asks the previous property.
		for( int i=0; !configHandler.goBack && i <props.size(); i++ ) {
			String name = (String)props.get(i);
			String value = getPropertyInteractive( name );
			if( value==null ) { // choice-> "<"
				if( i==0 ) { // going back past first allows abort
					configHandler.goBack=true;
				}
				// compensate for the ++ in loop iterator
				i=i-2;
			} else
				setProperty(name, value);
		}
	}

	/** non-interactive instances */
	protected void doAutoConfigure() throws BuildException {
		List props = getPropNames();
		// "(auto)" marks instances whose name is not among the handler's configured instances.
		boolean autoCreated = !configHandler.getConfigInstances().keySet().contains(getName());
        configHandler.println("Configuring module "+getName()+
    		(autoCreated?" (auto)":"")+" of type "+getType());

		// Loop the propNames and check for values: note that this doesn't
		// use getProperty() with a depType to avoid getting values from dependencies
		List optionals = optionalConfig.getAllNames();
		for( int i=0; i <props.size(); i++ ) {
			String name = (String)props.get(i);
			String value = getPropertyOrComputed( name );
			if( value==null ) {
				// A missing value is accepted only for names in the optional group.
				if( !optionals.contains(name) )
					throw new BuildException("Property '"+name+
						"' in "+getName()+" must have a value.");
			} else
				setProperty(name, value);
		}
	}

	/**
	 * Useful helper method when you wish to configure parts of this
	 * instance using the prompt/help given by the property.<br>
	 * Entering "?" prints out the help for that property.
	 *
	 * @param name name of property to be set
	 *
	 * @return the value to set the given property to, or null if "<" was entered.
	 * @throws BuildException
	 */
	public String getPropertyInteractive(String name) throws BuildException {
		String value = null;
		while (value == null) { // Ask the question if we don't have a value
			value = getPropertyOrComputed(name);
			boolean nonInteractive = false;
			int detailLevel = configHandler.getDetailLevel();
			// Above detail level 0, only basicConfig names are actually prompted; the others take
			// the offered value.
			if( detailLevel>0 ) {
				// if detail>0 then non-basic configs are not prompted for
				nonInteractive=!metaConfig.getList(BASIC_CONFIG).contains(name);
			}
			value = configHandler.promptLine(getPrompt( name ), value,
				                             nonInteractive);

			// "<" is returned as null before any validation.
			if( "<".equals(value) ) {
				return(null);
			}

			// missing or invalid values and "?" show the help and ask again
			if( value==null ||
				!validValue(name, value) ||
				"?".equals(value) ) {
				value = null;
				configHandler.println(getHelp(name));
			}
		}
		return(value);
	}

	/** helper method that tries first the configHandler's value for this type, then this instance's config and then the computed value */
	protected String getPropertyOrComputed(String name) {
		String type = getType();
		// Precedence: the handler's value for this type and content id, then this config including
		// defaults, then a registered ComputedValue.
		String value = configHandler.getProperty( type, getContentId(), name );
		if( value==null )
			value = getProperty(name, false);
		if( value==null ) {
			ComputedValue comp = getComputed(name);
			if( comp!=null ) {
				value = comp.getValue();
			}
		}
		return(value);
	}

	/**
	 * Add port-prefix to support multiple modules of the same type on the same host
	 */
	protected String addPortPrefix( String name, String value ) {
		return(configHandler.addPortPrefix( name, value ));
	}

	//----------- Computation of module specific properties -------------

	/**
	 * computes property after the required values have been assigned.
	 * Computation allows values that refer to other assigned values to be static.
	 */
	public void computeProperties() throws BuildException {
		// try to use the order as defined in file at first, rest can be anything
		List computedNames = computedConfig.getNames();
		// The configured computedOrder comes first, and the remaining computed names follow in
		// group order.
		List computedOrder = metaConfig.getList(COMPUTED_ORDER);
		computedNames.removeAll(computedOrder);
		computedOrder.addAll(computedNames);
		Iterator names=computedOrder.iterator();
		while( names.hasNext() ) {
			String name = (String)names.next();
			String value = computeProperty( name );
			setProperty(name, value);
		}

		// Check that all abstract values are set
		Set abstractNames = getDefaults(ABSTRACT_GROUP).keySet();
		abstractNames.removeAll(config.getNames());
		// Every abstract name must be set in the instance config. A lone DUMMY is tolerated
		// because it only tags the group: abstract {__dummy, port} with port set passes.
		if( abstractNames.size()>0 && (abstractNames.size()>1 || !abstractNames.contains(DUMMY)) ) {
			throw new IllegalStateException("Abstract values missing: "+abstractNames+
			                ", in "+getName());
		}

		// Runs after computed values and the abstract check, since the client is configured with
		// this module as its dependent.
		computeClientProperties();

		// This assigns all subConfig values as defaults (if missing)
		List subConfigs = metaConfig.getList(SUB_CONFIGS);
		// The boot and meta groups are always copied after any listed sub configs.
		subConfigs.add(BOOT_GROUP); // Adds subConfigs from dorvavia.config even if not specified in metaGroup
		subConfigs.add(META_GROUP);
		Iterator subs = subConfigs.iterator();
		while( subs.hasNext() ) {
			String subName = (String)subs.next();
			ConfigRead subConfig = getDefaultsConfig(subName);
			Iterator propNames = subConfig.getNames().iterator();
			ConfigWrite subWrite = (ConfigWrite)config.getSubConfig(subName);
			while( propNames.hasNext() ) {
				String name = (String)propNames.next();
				String value = subConfig.getString(name, false);
				// Null defaults are skipped, and read-only instances write nothing.
				if( value!=null && !isReadOnly )
					subWrite.putString(name, value);
			}
		}

		putDefaultResources();
		// If this instance has changed during the configuring process then
		// notify all referrers that we might need reconfiguration
		if( changedState ) {
			Iterator referrers = this.referrers.iterator();
			while( referrers.hasNext() ) {
				AbstractModule referrer = (AbstractModule)referrers.next();
				// Only referrers that have already computed are recomputed. That run may in turn
				// notify their own referrers.
				if( referrer.isDone() )
					referrer.computeProperties();
			}
		}
		changedState=false;
		// Also sets isReady, and clears changedState after the referrers have been notified.
		setDone(true);
	}

	/**
	 * Compute property indicated by name
	 */
	public String computeProperty( String name ) {
		ComputedValue computer = getComputed(name);
		// Precedence here differs from getPropertyOrComputed(): handler value, then ComputedValue,
		// then the computed-group default, and only then the mandatory config value.
		String value = configHandler.getProperty(getType(), getContentId(), name);
		if( value==null ) {
			if( computer!=null )
				value = computer.getValue();
			else
				value = computedConfig.getString(name, false);
		}
		if( value==null )
			value=getProperty(name);
		if( value==null ) {
			throw( new IllegalStateException( "Computed value '"+name+
					"' in '"+getName()+"' is not set" ));
		}
		return(value);
	}

	/**
	 * Controls whether to install a client (if client-type is set)
	 */
	protected void computeClientProperties() throws BuildException {
		String clientType = metaConfig.getString(CLIENT_TYPE, false);
		if( clientType!=null ) {
			// create client temporary
			AbstractModule clientModule = configHandler.newModuleInstance(clientType, getName()+"Client");

			// refer to my in-template type name
			clientModule.setDependent( getType(), this );
			clientModule.configure();

			// update my clientId
			setClientContentId( clientModule.getContentId() );
		}
	}

	/**
	 * Put any (default) resources that are statically assignable, called
	 * at end of properties block.
	 */
	protected void putDefaultResources() {
		// Importing all files now
		ConfigRead defaultConfig=this.defaultConfig;
		// The default chain is walked from most specific to most general. A resource present in
		// config is left alone, so the first file found for a name wins.
		while(defaultConfig!=null) {
			if( defaultConfig.hasSubConfig(FILES_GROUP) ) {
				ConfigRead files = defaultConfig.getSubConfig(FILES_GROUP);
				List names = files.getNames();
				for( int i=0; i<names.size(); i++ ) {
					String name = (String)names.get(i);
					String path = files.getString(name);
					try {
						try {
							config.getResource(name);
						} catch (ConfigReadException e) {
							config.putResource(name, path, files.getResource(name));
						}
					} catch (IOException e) {
						// IOException is wrapped so that callers only deal with BuildException.
						throw new BuildException("Error importing files in "+
							getType()+", reason: "+e.getMessage());
					}
				}
			}
			defaultConfig=defaultConfig.getDefault();
		}
	}

	/**
	 * Returns specified defaults as config
	 */
	protected ConfigRead getDefaultsConfig( String subConfigName ) {
		return( new ConfigReadMap( getDefaults(subConfigName) ));
	}

	/**
	 * Returns specified defaults in a map, walking the chain of default
	 * configs. Note that the first occurrence of a property sets its value.
	 */
	protected Map getDefaults( String subConfigName ) {
		// The walk starts at the most specific defaults, so for ordinary properties the first
		// value found wins and parents only fill gaps.
		HashMap defaultValues = new HashMap();
		ConfigRead defaultConfig=this.defaultConfig;
		while(defaultConfig!=null) {
			if( defaultConfig.hasSubConfig(subConfigName) ) {
				// Found a defaults block, now merge with what's there
				ConfigRead config = defaultConfig.getSubConfig(subConfigName);
				List names = config.getNames();
				for( int i=0; i<names.size(); i++ ) {
					String name = (String)names.get(i);
					if( !defaultValues.keySet().contains(name)) {
						defaultValues.put(name, config.getString(name, false));
					}
					// Certain defaults "addDependsOnTypes" and "computedOrder" might be specified
					// in several templates and the result should be the sum thereof.
					// these need compounds
					else
						if( name.equals(ADD_DEPENDSON) ||
						    name.equals(COMPUTED_ORDER) ||
						    name.equals(CONFIG_ORDER) ||
						    name.equals(BASIC_CONFIG)||
						    name.equals(META_CLASSPATH)) {
							// Listed properties accumulate along the chain, with the more general
							// value first: child configOrder "port" over parent "host" gives
							// "host, port".
							String list = config.getString(name, false)+", "+
								(String)defaultValues.get(name);
							defaultValues.put( name, list );
						}
				}
			}
			defaultConfig=defaultConfig.getDefault();
		}

		// Add defaults for complex values
		// addDependsOnTypes needs to add to the dependsOnTypes
		if( defaultValues.keySet().contains(ADD_DEPENDSON) ) {
			String dependsOnTypes = (String)defaultValues.get(DEPENDSON_TYPES);
			if( dependsOnTypes!=null && dependsOnTypes.trim().length()>0 )
				dependsOnTypes=dependsOnTypes+", ";
			else
				dependsOnTypes = "";
			dependsOnTypes+=(String)defaultValues.get(ADD_DEPENDSON);
			defaultValues.put(DEPENDSON_TYPES, dependsOnTypes);
		}

		return(defaultValues);
	}


	//------------- Config value maintenance operations ----------------


	/** Specifies if all computeProperties() have been run */
	public boolean isDone() {
		// Read from the instance's meta group, so it persists with the config, unlike isReady.
		return(config.getSubConfig(META_GROUP).getBoolean(IS_DONE));
	}

	/** specifies if instance has been configured */
	public boolean isReady() {
		return(isReady);
	}

	/** sets as done automatically when running computeProperties(), if set to false
	 * the state is marked as changed
	 *
	 * @see AbstractModule#computeProperties()
	 */
	public void setDone(boolean done) {
		// Read-only instances keep their stored flag, but the in-memory state below still changes.
		if( !isReadOnly ) {
			ConfigWrite metaWrite = (ConfigWrite)config.getSubConfig(META_GROUP);
			metaWrite.putString(IS_DONE, String.valueOf(done));
			// The type is stored in the instance's own meta group, where getConfigType(ConfigRead)
			// reads it.
			if( !done )
				metaWrite.putString(CONFIG_TYPE, metaConfig.getString(CONFIG_TYPE));
		}
		changedState=!done;
		this.isReady=done;
	}

	public boolean changedState() {
		return(changedState);
	}

	/**
	* Helper to set a property and record whether its value changed */
	public void setProperty( String name, String value ) {
		String oldVal = config.putString(name, value);
		// Value must be non-null. The flag is only ever set here, so an earlier change is kept
		// until computeProperties() has notified the referrers.
		changedState = changedState || !value.equals(oldVal);
	}

	/** retrieve a mandatory property from config, see ConfigRead.getString(String,boolean) */
	public String getProperty( String name ) {
		return getProperty( name, true );
	}
	/** retrieve a possibly mandatory property */
	public String getProperty( String name, boolean mandatory ) {
		String value = null;
		try {
			// Before initialize() there is no config, so reads fall back to the defaults.
			if( config!=null )
				value = config.getString(name, mandatory);
			else
				value = defaultConfig.getString(name, mandatory);
		} catch (ConfigReadException e) {
			// Rethrown with the instance name added to the message.
			throw new ConfigReadException( e.getMessage()+" in instance '"
					+ getName()+"'");
		}
		return( value );
	}

	/** same get property but with depType */
	public String getProperty( String depType, String name ) {
		return getProperty( depType, name, true );
	}

	/**
	 * same get property but with depType, supports multiple subtypes
	 * of a type as AbstractTypeB.AbstraktTypeC, might return
	 * null if mandatory is false and no values found.
	 */
	public String getProperty( String depType, String name, boolean mandatory ) {
		String value = null;
		if( depType==null )
			value = getProperty(name, mandatory);
		else {
			String subDepType=null;
			// "a.b.c" looks up dependent "a" and asks it for "b.c". With no dot, subDepType stays
			// null and the dependent reads its own property. A leading dot is not split
			// (dotIdx>0).
			int dotIdx = depType.indexOf('.');
			if( dotIdx>0 ) {
				subDepType = depType.substring(dotIdx+1);
				depType = depType.substring(0, dotIdx);
			}
			AbstractModule dependent= getDependent(depType);
			if( dependent!=null ) {
				value = dependent.getProperty( subDepType, name, mandatory );
			} else {
				logger.logp(Level.CONFIG, CLASS, "getProperty", "Couldn't find dependent "+depType+
				 " to get property "+name+" from" );
				// A missing dependent is only logged when mandatory is false, and the method then
				// returns null.
				if( mandatory )
					throw new IllegalArgumentException("No such dependent "+
					    depType+" in "+getName() +" of type "+
					    getType()+"  (available: "+dependents.keySet()+
					    "). Was trying to get property "+
					    name+".");
			}
		}
		return(value);

	}

	//----------------------------------------------------------
	// ----------------- Assorted utility methods -------------
	//----------------------------------------------------------
	public String getLocalHost() {
		String localhost = null;
		try {
			// Returns null when the local host cannot be resolved.
			InetAddress addr = InetAddress.getLocalHost();
			localhost = addr.getHostName();
		} catch (UnknownHostException e) {
		}
		return (localhost);
	}

	public String getLocalDomain() {
		String domainName = getLocalHost();
		// "a.b.c" gives domain "b.c" and host "a". A name with no dot is returned whole by both
		// methods.
		int i = domainName.indexOf(".");
		if (i > 0) {
			domainName = domainName.substring(i + 1);
		}
		return (domainName);
	}

	public String getHostName() {
		String hostName = getLocalHost();
		int i = hostName.indexOf(".");
		if (i > 0) {
			hostName = hostName.substring(0, i);
		}
		return (hostName);
	}

	protected boolean validValue(String name, String value) {
		boolean ok = false;
		String[] legals = getLegals(name);
		if (legals != null) {
			for (int i = 0; i < legals.length; i++) {
				// Compared ignoring case. A null legal list accepts any value.
				if (legals[i].equalsIgnoreCase(value)) {
					ok = true;
					break;
				}
			}
		} else {
			ok = true;
		}
		return (ok);
	}

	protected String[] getLegals(String name) {
		return (null); // No legal list by default
	}

	protected String getHelp(String name) {
		String help = getHelpConfig().getString(name, false);
		if( help==null )
			help="No help available for '"+name+"' in module "+getType()+".";
		return(help);
	}

	protected ConfigRead getHelpConfig() {
		// Built lazily on first use and cached.
		if( helpConfig==null )
			helpConfig=getDefaultsConfig(HELP_GROUP);
		return(helpConfig);
	}

	protected String getPrompt(String name) {
		String prompt=getPromptConfig().getString(name, false);
		if( prompt==null )
			prompt=name;
		return(prompt);
	}

	protected ConfigRead getPromptConfig() {
		if( promptConfig==null )
			promptConfig=getDefaultsConfig(PROMPT_GROUP);
		return(promptConfig);
	}

	/** Static method to retrieve the type of a given config */
	public static String getConfigType(ConfigRead config) {
		ConfigRead metaConfig = config.getSubConfig(META_GROUP);
		return(metaConfig.getString(CONFIG_TYPE));
	}


	//---------------------- Classes used by AbstractModule ------------------

	/**
	 * Basic class to provide an object to set into the computedMap.
	 */
	public class ComputedValue {
		protected String value;

		public ComputedValue() {
			this( null );
		}

		public ComputedValue( String value ) {
			this.value=value;
		}

		/** return value of this */
		protected String getValue() {
			return(value);
		}
	}

	/**
	 * Class used to check some property values of a module in our dependsOnTypes
	 */
	protected class ComputedPropHasValue extends ComputedValue {

		protected String depType;
		protected String property;
		/**
		 * Hides ComputedValue.value: this is the expected value, not the result.
		 */
		protected String value;
		protected boolean not;

		public ComputedPropHasValue(String depType, String property, String value) {
			this(depType, property, value, false );
		}

		public ComputedPropHasValue( String property, String value) {
			this(null, property, value);
		}

		public ComputedPropHasValue( String property, String value, boolean not ) {
			this(null, property, value, not);
		}

		public ComputedPropHasValue(String depType, String property, String value, boolean not) {
			super( null );
			this.depType = depType;
			this.property = property;
			this.value = value;
			this.not = not;
		}
		/** if not this==getProperty(depType, property) else !this==getProperty(depType, property)*/
		@Override
		protected String getValue() {
			String pVal = null;
			// Uses the enclosing module's mandatory getProperty(), with depType null meaning this
			// module itself.
			pVal = getProperty( depType, property );
			// Gives "true" or "false". For expected "yes" against "YES", this is "true", or
			// "false" when not is set.
			return String.valueOf( not ^ value.equalsIgnoreCase( pVal ) );
		}
	}

	//------------------------------- Sub-methods ------------------------------
	public static class BasicModule extends AbstractModule {
		public BasicModule(ConfigRead defaultConfig) {
			super(defaultConfig);
		}

		/**
		 * A no-op override so that plain modules can be initialized.
		 */
		@Override
		protected void initialize() {}
	}

	/** exception thrown inside setOptionalDependent when detects that we should try to inject instead */
	private static class SetOptionalDependentFailedException extends BuildException {

		/**
		 * Subclasses BuildException, so if it escapes injectInto() callers see an ordinary
		 * BuildException.
		 */
		public SetOptionalDependentFailedException(String message) {
			super(message);
		}
	}
}
