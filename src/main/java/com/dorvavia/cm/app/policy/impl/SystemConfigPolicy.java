/*
 * Reads and writes client settings as components of the "dorvavia.Client" group on the unwrapped
 * content, and serves most of them from fields filled in initSelf. Setters write straight to the
 * content and do not touch the cached fields, so getters such as getLocale or getMaxNumberOfTabs
 * keep returning the old value until initSelf runs again. getSkinName, getAvailableLocales and
 * getAvailableOptions read live on each call instead. The default hierarchy model is built lazily,
 * once per instance, under a lock. Numeric settings fall back to fixed defaults when absent or
 * unparseable.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.model.ContentListHierarchyModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System settings stored in the "dorvavia.Client" component group. initSelf caches most of them,
 * and the plain getters return those cached values.
 */
public class SystemConfigPolicy extends DepartmentPolicy implements
                                                        SystemPolicy,
                                                        SystemConfig {

    /////// The constants
    private static String CLASS = SystemConfigPolicy.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country"; 
    
    public static final String TIME_ZONE = "timezone";

    public static final String TIME_FORMAT = "timeFormat";

    public static final String DATE_FORMAT = "dateFormat";

    public static final String DATE_TIME_FORMAT = "dateTimeFormat";

    /**
     * Name of a child policy consulted by getAvailableLocales when this policy has no "locales"
     * parameter.
     */
    public static final String SYSTEM_CONFIG_CHILD = "config";

    private static final String LOCALES_PARAMETER_NAME = "locales";

    public static final String HIERARCHY_MODEL = "hierarchyModel";

    /**
     * Max number of tabs to show
     */
    private static final String COMPONENT_MAX_NUMBER_OF_TABS =
        "maxNumberOfTabs";

    private static final String SHOW_LEGACY_NAV_SEARCH =
    	"showLegacyNavSearch";
    
    private static final String HIDE_SEARCH_FRAME = "hideSearchFrame";

    private static final String SHOW_INBOX =
    	"showInbox";
    
    private static final String USERS_AND_GROUPS_ONLY_IN_ROOT =
        	"usersAndGroupsOnlyInRoot";
    
    /**
     * Max number of trail levels to show in trail navigator
     */
    private static final String COMPONENT_MAX_NUMBER_OF_TRAIL_LEVELS =
        "maxNumberOfTrailLevels";

    /**
     * Max length in characters of trail entry.
     */
    private static final String COMPONENT_MAX_TRAIL_ENTRY_LENGTH =
        "maxTrailEntryLength";

    ///// End of constants

    private String dateTimeFormatString;

    private Locale locale;

    private TimeZone timeZone;

    /**
     * Volatile so the unlocked first check in createDefaultHierarchyModel sees a fully published
     * instance written by another thread.
     */
    private volatile HierarchyModel defaultHierarchyModel;

    /**
     * Lock object for creating the default hierarchy model, separate from the policy's own monitor
     * used by synchronized methods.
     */
    private Object mutex = new Object[0];

    private int maxNumberOfTabs; 

    private boolean showLegacyNavSearch;
    
    private boolean showInbox;
    
    private boolean usersAndGroupsOnlyInRoot;
    
    /**
     * Backed by the "hideSearchFrame" component and returned by hideSearchFrame().
     */
    private boolean hideSolrSearchFrame;

    private int maxNumberOfTrailLevels;

    private int maxTrailEntryLength;

    @Override
	public void initSelf()
    {
        // One try block covers all steps, so a failure stops the rest: if getLocaleInternal
        // throws, timeZone stays null, the three limits stay 0 and the flags stay false, not their
        // usual defaults.
        try
        {
            dateTimeFormatString = getDateTimeFormatString();

            // Only a missing component gets this pattern; an empty string is kept as is.
            if (dateTimeFormatString == null)
            {
                dateTimeFormatString = "yyyy-MM-dd HH:mm";
            }

            locale = getLocaleInternal();

            timeZone = getTimeZoneInternal();
            
            maxNumberOfTabs = getMaxNumberOfTabsInternal();
            maxNumberOfTrailLevels = getMaxNumberOfTrailLevelsInternal();
            maxTrailEntryLength = getMaxTrailEntryLengthInternal();
            
            showLegacyNavSearch = showLegacyNavSearchInternal();
            hideSolrSearchFrame = hideSolrSearchFrameInternal();

            showInbox = showInboxInternal();
            
            usersAndGroupsOnlyInRoot = usersAndGroupsOnlyInRootInternal();
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, CLASS, "initSelf",
                        "Could not initialize", e);
        }
    }

	public void setHierarchyModelClassName(String className)
        throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", HIERARCHY_MODEL,
                                           className);
    }

	public String getHierarchyModelClassName()
        throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", HIERARCHY_MODEL);
    }

    @Override
	public Locale[] getAvailableLocales()
    {
        // The parameter on this policy wins; the "config" child is asked only when it is absent,
        // and failures reaching the child are logged and treated as no value.
        String locales = PolicyUtil.getParameter(LOCALES_PARAMETER_NAME, this);

        try {
			if (locales == null) {
			    if (getChildPolicyNames().contains(SYSTEM_CONFIG_CHILD)) {
			        locales = PolicyUtil.getParameter(LOCALES_PARAMETER_NAME,
			                getChildPolicy(SYSTEM_CONFIG_CHILD));
			    }
			}
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getAvailableLocales",
                    "Could not find expected child policy 'config' while determining available locales."
					+ " This could indicate that a system input template is broken.", e);
		}
        
        // No configured list, or an empty one, gives a single-element array holding the JVM
        // default locale.
        if (locales == null || locales.length() == 0) {
            return new Locale[] { Locale.getDefault() };
        }

        List<Locale> localeList = new ArrayList<Locale>();

        // Comma-separated; StringTokenizer skips empty tokens, so "en,,sv" yields two tokens, and
        // tokens are not trimmed before parsing. Entries that parseLocale turns into null are
        // dropped, so the result can be an empty array.
        StringTokenizer st = new StringTokenizer(locales, ",");
        while (st.hasMoreTokens()) {
            String localeString = st.nextToken();
            Locale locale = LocaleUtil.parseLocale(localeString);

            if (locale != null) {
                localeList.add(locale);
            }
        }

        return localeList.toArray(new Locale[0]);
    }

	/**
	 * Collects parallel option lists from parameters named prefix + "Label_" + i and prefix +
	 * "Value_" + i for i = 0, 1, ...; with prefix "sort" it reads sortLabel_0 and sortValue_0
	 * first. Returns a two-element array: a label String[] and a value String[] of equal length.
	 */
	public Object[] getAvailableOptions(String prefix)
    {
        ArrayList<String> optionLabels = new ArrayList<String>();
        ArrayList<String> optionValues = new ArrayList<String>();

        boolean readOptions = true;
        int i = 0;
        while (readOptions) {
            String optionLabel = PolicyUtil.getParameter(prefix + "Label_" + i, this);
            String optionValue = PolicyUtil.getParameter(prefix + "Value_" + i, this);

            // Reading stops at the first index where both label and value are missing or empty; if
            // only one is missing, it is stored as null or empty so the arrays stay aligned. A
            // gap, such as index 1 empty while index 2 is set, hides every later pair.
            if (((optionLabel == null) || (optionLabel.length() == 0))
                && ((optionValue == null) || (optionValue.length() == 0)))
            {
                readOptions = false;
            } else {
                optionLabels.add(optionLabel);
                optionValues.add(optionValue);
            }
            ++i;
        }

        return new Object[] {optionLabels.toArray(new String[0]), optionValues.toArray(new String[0])};
    }
    
    public void setLocale(String localeString)
        throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", "locale", localeString);
    }

    public void setLocale(Locale locale)
        throws CMException
    {
        // Stored in Locale.toString form, for example "sv_SE".
        setLocale(locale.toString());
    }

    public String getLocaleString()
        throws CMException
    {
        String localeString = getContentUnwrapped().getComponent("dorvavia.Client", "locale");

        return localeString;
    }

    public Locale getLocaleInternal()
        throws CMException
    {
        String localeString = getLocaleString();

        // An absent component falls back to the JVM default locale; a present one is handed to
        // LocaleUtil.parseLocale as is.
        if (localeString != null) {
            return LocaleUtil.parseLocale(localeString);
        } else {
            return Locale.getDefault();
        }
    }

    private TimeZone getTimeZoneInternal() throws CMException
    {
        // use default if not set
        String timeZoneString = getTimeZoneString();
        if (timeZoneString != null) {
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a misspelt value yields
            // GMT rather than the default zone.
            return TimeZone.getTimeZone(timeZoneString);
        } else {
            return TimeZone.getDefault();
        }
    }

    public String getTimeZoneString() throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", TIME_ZONE);
    }

    public void setTimeZoneString(String s) throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", TIME_ZONE, s);
    }

    public String getDateFormatString() throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", DATE_FORMAT);
    }

    public void setDateFormatString(String s) throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", DATE_FORMAT, s);
    }

    public String getDateTimeFormatString() throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", DATE_TIME_FORMAT);
    }

    public void setDateTimeFormatString(String s) throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", DATE_TIME_FORMAT, s);
    }

    public String getTimeFormatString() throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", TIME_FORMAT);
    }

    public void setTimeFormatString(String s) throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", TIME_FORMAT, s);
    }

    public String getSkinNameInternal() throws CMException
    {
        return getContentUnwrapped().getComponent("dorvavia.Client", "skinName");
    }

    public void setSkinName(String s) throws CMException
    {
        getContentUnwrapped().setComponent("dorvavia.Client", "skinName", s);
    }

    @Override
	public String getDateTimeFormat()
    {
        return dateTimeFormatString;
    }

    @Override
	public Locale getLocale()
    {
        return locale;
    }

    @Override
	public TimeZone getTimeZone()
    {
        return timeZone;
    }

    @Override
	public HierarchyModel createDefaultHierarchyModel()
    {
        // Double-checked locking: the outer check skips the lock once the model exists, and the
        // inner one stops two threads that both passed the outer check from each creating one.
        if (defaultHierarchyModel == null) {
            synchronized (mutex) {
                if (defaultHierarchyModel == null) {
                    try {
                        String defaultHierarchyModelClassName =
                            getContentUnwrapped().getComponent(
                                "dorvavia.Client", HIERARCHY_MODEL);

                        // The class is named by the hierarchyModel component and needs an
                        // accessible no-argument constructor; a load, instantiation or cast
                        // failure is logged and falls through to the default.
                        if (defaultHierarchyModelClassName != null)
                        {
                            defaultHierarchyModel =
                                (HierarchyModel) Class
                                    .forName(defaultHierarchyModelClassName)
                                    .newInstance();
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING,
                                   "Unable to get default hierarchy model", e);
                    }

                    // Reached when no class name is set or creation failed, so the method never
                    // returns null; the model is then kept, so a later setHierarchyModelClassName
                    // does not change what this returns.
                    if (defaultHierarchyModel == null) {
                        defaultHierarchyModel = new ContentListHierarchyModel();
                    }
                }
            }
        }

        return defaultHierarchyModel;
    }

    @Override
	public String getSkinName()
    {
        // Read live on each call; only an exception gives "default", while an unset component
        // returns null.
        try {
            return getSkinNameInternal();
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getSkinName",
                        "Could not get skin name, using default", e);
            return "default";
        }
    }

    @Override
	public int getMaxNumberOfTabs() {
        return maxNumberOfTabs;
    }
    
    public int getMaxNumberOfTabsInternal() throws CMException
    {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for text like
            // "abc", so both a missing and a malformed value give 20; negative numbers such as
            // "-1" are accepted.
            return Integer.parseInt(getContentUnwrapped().getComponent(
                                                               "dorvavia.Client",
                                                               COMPONENT_MAX_NUMBER_OF_TABS));
        } catch (NumberFormatException e) {
            return 20;
        }
    }
    
    public void setMaxNumberOfTabs(int number) throws CMException
    {
        getContentUnwrapped().setComponent(
            "dorvavia.Client", COMPONENT_MAX_NUMBER_OF_TABS,
            String.valueOf(number));
    }

    @Override
	public int getMaxNumberOfTrailLevels() {
        return maxNumberOfTrailLevels;
    }

    public int getMaxNumberOfTrailLevelsInternal() throws CMException {
        try {
            return Integer.parseInt(getContentUnwrapped().getComponent(
                    "dorvavia.Client", 
                    COMPONENT_MAX_NUMBER_OF_TRAIL_LEVELS));
        } catch (NumberFormatException e) {
            // Same fallback rule as the tab count, with 3 levels as default.
            return 3;
        }
    }

    public void setMaxNumberOfTrailLevels(int number) throws CMException
    {
        getContentUnwrapped().setComponent(
            "dorvavia.Client", COMPONENT_MAX_NUMBER_OF_TRAIL_LEVELS,
            String.valueOf(number));
    }

    @Override
	public int getMaxTrailEntryLength() {
        return maxTrailEntryLength;
    }

    public int getMaxTrailEntryLengthInternal() throws CMException {
        try {
            return Integer.parseInt(getContentUnwrapped().getComponent(
                    "dorvavia.Client", 
                    COMPONENT_MAX_TRAIL_ENTRY_LENGTH));
        } catch (NumberFormatException e) {
            // Default length is 30 characters when missing or not an integer.
            return 30;
        }
    }
    
    public void setMaxTrailEntryLength(int number) throws CMException
    {
        getContentUnwrapped().setComponent(
            "dorvavia.Client", COMPONENT_MAX_TRAIL_ENTRY_LENGTH,
            String.valueOf(number));
    }

    public boolean showLegacyNavSearchInternal()
        throws CMException
    {
        // Boolean.parseBoolean is case-insensitive and gives false for null, so "TRUE" counts as
        // true and an unset component as false.
        return Boolean.parseBoolean(getContentUnwrapped().getComponent("dorvavia.Client", SHOW_LEGACY_NAV_SEARCH));
    }
    
    @Override
	public boolean showLegacyNavSearch()
    {
        return showLegacyNavSearch;
    }
    
    public boolean showInboxInternal()
        throws CMException
    {
        return Boolean.parseBoolean(getContentUnwrapped().getComponent("dorvavia.Client", SHOW_INBOX));
    }
    
    @Override
	public boolean showInbox()
    {
        return showInbox;
    }

    @Override
    public boolean usersAndGroupsOnlyInRoot() {
        return usersAndGroupsOnlyInRoot;
    }
    	
	private boolean usersAndGroupsOnlyInRootInternal()
        throws CMException
    {
        // Unlike the other flags, this comparison is case-sensitive: only exactly "true" enables
        // it, so "TRUE" reads as false.
        return "true".equals(getContentUnwrapped().getComponent("dorvavia.Client", USERS_AND_GROUPS_ONLY_IN_ROOT));
    }

    public boolean hideSolrSearchFrameInternal() throws CMException
    {
        return Boolean.parseBoolean(getContentUnwrapped().getComponent("dorvavia.Client", HIDE_SEARCH_FRAME));
    }

	@Override
	public boolean hideSearchFrame() {
		return hideSolrSearchFrame;
	}
}
