/*
 * Reads the stored description of a configuration content type without changing it. Simple getters
 * return single components of the meta and meta.j2ee groups, either as raw text or, for type
 * references, as ExternalContentId values built from that text. getConfigNames and getConfigInfo
 * work as a pair: the first gathers the setting names found in the config, computed, abstract,
 * optional and help groups, and the second merges one name's entries across those groups into a
 * ConfigInfo.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This is the policy for the meta data of a config content type. This type
 * describes the configuration of the system. The only thing that the methods
 * in this policy do is to read the values in the content.
 */
public class ConfigTypePolicy extends ChildlessPolicyImplBase {
    /**
     * Group names; config, optional and help each hold one component per setting, keyed by the
     * setting name that getConfigInfo is given.
     */
    public static final String CONFIG = "config";

    public static final String HELP = "help";

    public static final String OPTIONAL = "optional";

    /**
     * Group holding the type's descriptive metadata, read by most single-value getters below.
     */
    public static final String META = "meta";

    /**
     * Group read by the getJ2ee methods.
     */
    public static final String METAJ2EE = "meta.j2ee";

    public static final String METASTATUS = "meta.status";

    public static final String POLOPOLYCONFIG = "dorvavia.config";

    /**
     * Component names within the meta group.
     */
    public static final String VERSION = "version";

    public static final String REVISION = "revision";

    public static final String DATE = "date";

    public static final String DESCRIPTION = "description";

    public static final String PACKAGE = "package";

    public static final String CONFIG_PRIO = "configPrio";

    public static final String COMPUTED_ORDER = "computedOrder";

    public static final String CONFIG_TYPE = "configType";

    public static final String CONFIG_PARENT = "configParent";

    public static final String CLIENT_TYPE = "clientType";

    public static final String SERVER_TYPE = "serverType";

    public static final String SERVER_NAMING_TYPE = "serverNamingType";

    public static final String DEPENDS_ON = "dependsOnTypes";

    public static final String ADD_DEPENDS = "addDependsOnTypes";

    public static final String IS_CLIENT = "isClient";

    public static final String IS_EXTERNAL = "isExternal";

    public static final String IS_SINGLETON = "isSingleton";

    public static final String IS_UNSHARABLE = "isUnsharable";

    public static final String CLASSPATH = "classpath";

    /**
     * Component names within the meta.j2ee group.
     */
    public static final String MODULE = "module";

    public static final String EAR_NAME = "earName";

    public static final String WAR_NAME = "warName";

    public static final String EJB_JAR = "ejbJar";

    public String getVersion() throws CMException {
        return getContentUnwrapped().getComponent(META, VERSION);
    }

    public String getRevision() throws CMException {
        return getContentUnwrapped().getComponent(META, REVISION);
    }

    public String getDate() throws CMException {
        return getContentUnwrapped().getComponent(META, DATE);
    }

    public String getDescription() throws CMException {
        return getContentUnwrapped().getComponent(META, DESCRIPTION);
    }

    public String getPackage() throws CMException {
        return getContentUnwrapped().getComponent(META, PACKAGE);
    }

    /**
     * Priority and computed order come back as text; no numeric parsing happens here.
     */
    public String getConfigPrio() throws CMException {
        return getContentUnwrapped().getComponent(META, CONFIG_PRIO);
    }

    public String getComputedOrder() throws CMException {
        return getContentUnwrapped().getComponent(META, COMPUTED_ORDER);
    }

    public String getConfigTypeName() throws CMException {
        return getContentUnwrapped().getComponent(META, CONFIG_TYPE);
    }

    /**
     * Returns the stored flag text as is, not a boolean; the same holds for the other is getters
     * below.
     */
    public String getIsClient() throws CMException {
        return getContentUnwrapped().getComponent(META, IS_CLIENT);
    }

    public String getIsExternal() throws CMException {
        return getContentUnwrapped().getComponent(META, IS_EXTERNAL);
    }

    public String getIsSingleton() throws CMException {
        return getContentUnwrapped().getComponent(META, IS_SINGLETON);
    }

    public String getIsUnsharable() throws CMException {
        return getContentUnwrapped().getComponent(META, IS_UNSHARABLE);
    }

    /**
     * An absent component yields null rather than an id; a present one is wrapped as is, with no
     * trimming.
     */
    public ExternalContentId getParentType() throws CMException {
        String value = getContentUnwrapped().getComponent(META, CONFIG_PARENT);
        return (value != null ? new ExternalContentId(value) : null);
    }

    public ExternalContentId getClientType() throws CMException {
        String value = getContentUnwrapped().getComponent(META, CLIENT_TYPE);
        return (value != null ? new ExternalContentId(value) : null);
    }

    public ExternalContentId getServerType() throws CMException {
        String value = getContentUnwrapped().getComponent(META, SERVER_TYPE);
        return (value != null ? new ExternalContentId(value) : null);
    }

    /**
     * Reads a comma separated list of type ids; see stringToExternalIds for the splitting and the
     * null case.
     */
    public ExternalContentId[] getDependentTypes() throws CMException {
        String value = getContentUnwrapped().getComponent(META, DEPENDS_ON);
        return stringToExternalIds(value);
    }

    /**
     * Same format as getDependentTypes, but read from the addDependsOnTypes component.
     */
    public ExternalContentId[] getAddedDependentTypes() throws CMException {
        String value = getContentUnwrapped().getComponent(META, ADD_DEPENDS);
        return stringToExternalIds(value);
    }

    public String getClasspath() throws CMException {
        return getContentUnwrapped().getComponent(META, CLASSPATH);
    }

    public String getJ2eeModule() throws CMException {
        return getContentUnwrapped().getComponent(METAJ2EE, MODULE);
    }

    public String getJ2eeEar() throws CMException {
        return getContentUnwrapped().getComponent(METAJ2EE, EAR_NAME);
    }

    public String getJ2eeWar() throws CMException {
        return getContentUnwrapped().getComponent(METAJ2EE, WAR_NAME);
    }

    public String getJ2eeEjbJar() throws CMException {
        return getContentUnwrapped().getComponent(METAJ2EE, EJB_JAR);
    }

    public String[] getConfigNames() throws CMException {

        // Collects the sorted, distinct component names of all config groups.
        String[] groups = { CONFIG, "computed", "abstract", OPTIONAL, HELP };

        // TreeSet drops names that appear in several groups and sorts by natural String order, so
        // for example Zeta comes before alpha because uppercase letters sort first.
        Set<String> names = new TreeSet<String>();

        for (int i = 0; i < groups.length; i++) {
            // Each group is queried separately, so a setting present in only one group, for
            // example just in help, is still listed.
            String[] tmpNames = getContentUnwrapped().getComponentNames(groups[i]);
            for (int j = 0; j < tmpNames.length; j++) {
                names.add(tmpNames[j]);
            }
        }

        return names.toArray(new String[] {});
    }

    /**
     * Builds the description of one setting by looking the name up in all five groups; a group
     * lacking it just contributes null.
     */
    public ConfigInfo getConfigInfo(String name) throws CMException {
        ContentRead content = getContentUnwrapped();
        String configVal = content.getComponent(CONFIG, name);
        String computedVal = content.getComponent("computed", name);
        String abstractVal = content.getComponent("abstract", name);
        String optionalVal = content.getComponent(OPTIONAL, name);
        String helpVal = content.getComponent(HELP, name);

        boolean isAbstract = false;
        boolean isComputed = false;
        boolean isOptional = false;
        String value = null;

        // The checks run from lowest to highest precedence, so later ones overwrite value: config
        // beats computed beats abstract. For example, with abstract=a, computed=c and config=x,
        // value ends as x while isAbstract and isComputed both stay true, because config presence
        // does not reset the flags.
        if (abstractVal != null) {
            isAbstract = true;
            value = abstractVal;
        }
        if (computedVal != null) {
            isComputed = true;
            value = computedVal;
        }
        if (configVal != null) {
            value = configVal;
        }
        // Boolean's String constructor yields true only for true ignoring case, so yes or 1 count
        // as not optional; a missing entry also means not optional.
        if (optionalVal != null) {
            isOptional = new Boolean(optionalVal).booleanValue();
        }

        return new ConfigInfo(name, value, isComputed, isAbstract, isOptional, helpVal);
    }

    /**
     * Immutable snapshot of one setting; being an inner, non-static class, each instance holds a
     * reference to the policy that created it and needs one to be constructed.
     */
    public class ConfigInfo {
        public ConfigInfo(String name, String defaultValue, boolean isComputed,
                boolean isAbstract, boolean isOptional, String help) {
            this.name = name;
            // The value chosen by the precedence in getConfigInfo; null when the name is in none
            // of config, computed or abstract.
            this.defaultValue = defaultValue;
            this.isComputed = isComputed;
            this.isAbstract = isAbstract;
            this.isOptional = isOptional;
            this.help = help;
        }

        final public String name;

        final public String defaultValue;

        final public boolean isComputed;

        final public boolean isAbstract;

        final public boolean isOptional;

        final public String help;
    }

    /**
     * Splits on commas and trims each piece, so "a, b" gives ids a and b; null input gives null
     * rather than an empty array, while an empty string gives an empty array because
     * StringTokenizer skips empty tokens, as in "a,,b" giving two ids.
     */
    protected ExternalContentId[] stringToExternalIds(String string) {
        ExternalContentId[] retVal = null;
        if (string != null) {
            StringTokenizer tokenizer = new StringTokenizer(string, ",");
            Collection<ExternalContentId> ids = new ArrayList<ExternalContentId>();
            while (tokenizer.hasMoreTokens()) {
                ids.add(new ExternalContentId(tokenizer.nextToken().trim()));
            }
            retVal = ids.toArray(new ExternalContentId[] {});
        }
        return retVal;
    }
}
