/*
 * Reads a config instance stored as content. Metadata components live in the group meta, J2EE
 * module names in meta.j2ee, configuration values in config, and typed references in meta. Each
 * getter reads from the unwrapped content on every call, with no caching. Type names stored as
 * strings are wrapped as ExternalContentId, and comma-separated lists are split by
 * stringToExternalIds. getConfigNames and getMetaRefNames return sorted names without duplicates,
 * and getConfigInfo and getMetaRefInfo wrap a single entry in the inner ConfigInfo or RefInfo
 * holder.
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
 * Provides access to a config instance with all its
 * config mappings and meta data.
 *
 */
public class ConfigInstancePolicy extends ChildlessPolicyImplBase {
    /**
     * Component group holding the configuration key/value pairs read by getConfigNames and
     * getConfigInfo.
     */
    public static final String CONFIG           = "config";
    public static final String HELP             = "help";
    public static final String OPTIONAL         = "optional";

    /**
     * Group for the metadata components and for the references read by getMetaRefNames; it is also
     * the prefix of METAJ2EE.
     */
    public static final String META             = "meta";
    /**
     * Evaluates to "meta.j2ee", the group holding module, earName, warName and ejbJar.
     */
    public static final String METAJ2EE         = META + ".j2ee";
    public static final String METASTATUS         = META + ".status";
    public static final String POLOPOLYCONFIG   = "dorvavia.config";

    /**
     * Component names inside the meta group, read by the property getters below.
     */
    public static final String VERSION      = "version";
    public static final String REVISION     = "revision";
    public static final String DATE         = "date";
    public static final String DESCRIPTION  = "description";
    public static final String PACKAGE      = "package";

    /**
     * Further names in the meta group; configType, configParent, clientType and serverType are
     * read back as external content ids.
     */
    public static final String CONFIG_PRIO          = "configPrio";
    public static final String COMPUTED_ORDER       = "computedOrder";
    public static final String CONFIG_TYPE          = "configType";
    public static final String CONFIG_PARENT        = "configParent";
    public static final String CLIENT_TYPE          = "clientType";
    public static final String SERVER_TYPE          = "serverType";
    public static final String SERVER_NAMING_TYPE   = "serverNamingType";
    /**
     * Read by getDependentTypes as a comma-separated list of external ids.
     */
    public static final String DEPENDS_ON           = "dependsOnTypes";
    public static final String ADD_DEPENDS          = "addDependsOnTypes";
    public static final String IS_CLIENT            = "isClient";
    public static final String IS_EXTERNAL          = "isExternal";
    public static final String IS_SINGLETON         = "isSingleton";
    public static final String IS_UNSHARABLE        = "isUnsharable";
    public static final String CLASSPATH            = "classpath";

    /**
     * Component names inside the meta.j2ee group rather than meta.
     */
    public static final String MODULE               = "module";
    public static final String EAR_NAME             = "earName";
    public static final String WAR_NAME             = "warName";
    public static final String EJB_JAR              = "ejbJar";

    /*------------------------------------------------------------------------
     * Properties
     *----------------------------------------------------------------------*/

    public String getVersion() throws CMException
    {
        return getContentUnwrapped().getComponent(META, VERSION);
    }

    public String getRevision() throws CMException
    {
        return getContentUnwrapped().getComponent(META, REVISION);
    }

    public String getDate() throws CMException
    {
        return getContentUnwrapped().getComponent(META, DATE);
    }

    public String getDescription() throws CMException
    {
        return getContentUnwrapped().getComponent(META, DESCRIPTION);
    }

    public String getPackage() throws CMException
    {
        return getContentUnwrapped().getComponent(META, PACKAGE);
    }

    /**
     * Priority and order come back as stored strings; no numeric parsing happens here.
     */
    public String getConfigPrio() throws CMException
    {
        return getContentUnwrapped().getComponent(META, CONFIG_PRIO);
    }

    public String getComputedOrder() throws CMException
    {
        return getContentUnwrapped().getComponent(META, COMPUTED_ORDER);
    }

    public ExternalContentId getConfigTypeName() throws CMException
    {
        String type = getContentUnwrapped().getComponent(META, CONFIG_TYPE);
        // A null component gives null instead of an ExternalContentId; any other string is wrapped
        // as it stands.
        return (type != null ? new ExternalContentId(type) : null);
    }

    /**
     * Flag values are returned as stored strings, not parsed into booleans.
     */
    public String getIsClient() throws CMException
    {
        return getContentUnwrapped().getComponent(META, IS_CLIENT);
    }

    public String getIsExternal() throws CMException
    {
        return getContentUnwrapped().getComponent(META, IS_EXTERNAL);
    }

    public String getIsSingleton() throws CMException
    {
        return getContentUnwrapped().getComponent(META, IS_SINGLETON);
    }
    
    public String getIsUnsharable() throws CMException
    {
        return getContentUnwrapped().getComponent(META, IS_UNSHARABLE);
    }

    public ExternalContentId getParentType() throws CMException
    {
        // The parent type is stored under configParent and wrapped in the same way as the other
        // type ids.
        String parent = getContentUnwrapped().getComponent(META, CONFIG_PARENT);
        return (parent != null ? new ExternalContentId(parent) : null);
    }

    public ExternalContentId getClientType() throws CMException
    {
        String type = getContentUnwrapped().getComponent(META, CLIENT_TYPE);
        return (type != null ? new ExternalContentId(type) : null);
    }

    public ExternalContentId getServerType() throws CMException
    {
        String type = getContentUnwrapped().getComponent(META, SERVER_TYPE);
        return (type != null ? new ExternalContentId(type) : null);
    }

    public ExternalContentId[] getDependentTypes() throws CMException
    {
        String types = getContentUnwrapped().getComponent(META, DEPENDS_ON);
        // When the component is null the result is null rather than an empty array.
        return stringToExternalIds(types);
    }

    public String getClasspath() throws CMException
    {
        return getContentUnwrapped().getComponent(META, CLASSPATH);
    }

    public String getJ2eeModule() throws CMException
    {
        // These four getters read from meta.j2ee, not meta.
        return getContentUnwrapped().getComponent(METAJ2EE, MODULE);
    }

    public String getJ2eeEar() throws CMException
    {
        return getContentUnwrapped().getComponent(METAJ2EE, EAR_NAME);
    }

    public String getJ2eeWar() throws CMException
    {
        return getContentUnwrapped().getComponent(METAJ2EE, WAR_NAME);
    }

    public String getJ2eeEjbJar() throws CMException
    {
        return getContentUnwrapped().getComponent(METAJ2EE, EJB_JAR);
    }

    /*------------------------------------------------------------------------
     * Config methods
     *----------------------------------------------------------------------*/

    /**
     * Returns a sorted list of the names of all configuration keys of this
     * config instance.
     */
    public String[] getConfigNames() throws CMException
    {
        // The TreeSet sorts names in natural String order and drops duplicates; for example b, a,
        // b becomes a, b.
        Set<String> names = new TreeSet<String>();
        String[] tmpNames = getContentUnwrapped().getComponentNames(CONFIG);
        for (int j = 0; j < tmpNames.length; j++)
        {
            names.add(tmpNames[j]);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Returns a ConfigInfo object which contains meta data for the given
     * configuartion key of this config instance.
     */
    public ConfigInfo getConfigInfo(String name) throws CMException
    {
        ContentRead content = getContentUnwrapped();
        // Only name and value come from the content; help is always null in the ConfigInfo built
        // here.
        String value = content.getComponent(CONFIG, name);
        String help = null;
        return new ConfigInfo(name, value, help);
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing policy; its
     * fields are final and set once in the constructor.
     */
    public class ConfigInfo
    {
        public final String name;
        public final String value;
        public final String help;

        public ConfigInfo(String name, String value, String help)
        {
            this.name = name;
            this.value = value;
            this.help = help;
        }
    }

    /*------------------------------------------------------------------------
     * Reference methods
     *----------------------------------------------------------------------*/

    public String[] getMetaRefNames() throws CMException
    {
        // Same sorting and de-duplication as getConfigNames, applied to the reference names in the
        // meta group.
        Set<String> names = new TreeSet<String>();
        String[] tmpNames = getContentUnwrapped().getContentReferenceNames(META);
        for (int j = 0; j < tmpNames.length; j++)
        {
            names.add(tmpNames[j]);
        }
        return names.toArray(new String[0]);
    }

    public RefInfo getMetaRefInfo(String name) throws CMException
    {
        // The cast requires every reference in meta to be an ExternalContentId; any other
        // ContentId type throws ClassCastException.
        ExternalContentId id = (ExternalContentId)
            getContentUnwrapped().getContentReference(META, name);
        return new RefInfo(name, id);
    }

    /**
     * Pairs a reference name with its external id; instances are built by getMetaRefInfo.
     */
    public class RefInfo
    {
        public final String name;
        public final ExternalContentId value;

        public RefInfo(String name, ExternalContentId value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /*------------------------------------------------------------------------
     * Helper methods
     *----------------------------------------------------------------------*/

    protected ExternalContentId[] stringToExternalIds(String string)
    {
        ExternalContentId[] retVal = null;
        if (string != null) {
            // StringTokenizer skips empty tokens between consecutive commas, and each token is
            // trimmed; for example "a, b ,c" gives three ids: a, b and c.
            StringTokenizer tokenizer = new StringTokenizer(string, ",");
            Collection<ExternalContentId> ids = new ArrayList<ExternalContentId>();
            while (tokenizer.hasMoreTokens())
                ids.add(new ExternalContentId(tokenizer.nextToken().trim()));
            // Input with no tokens, such as ",", yields an empty array, while null input yields
            // null.
            retVal = ids.toArray(new ExternalContentId[0]);
        }
        return retVal;
    }
}
