package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.app.model.HierarchyModel;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains system configuration data.
 */
public interface SystemConfig {
    int MAX_NUMBER_OF_TABS = 20;

    /** Format of date display. */
    String DEAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
 
    /** Default frequency of autosave. */
	public static final int DEFAULT_AUTOSAVE_FREQUENCY = 60;

	/** Autosave frequency if disabled. */
	public static final int DISABLED_AUTOSAVE = -1;    

	
	/**
	 * Interface fields are implicitly public static final, so this and the next field are
	 * constants even without final.
	 */
	public int DEFAULT_MAX_NUMBER_OF_TRAIL_LEVELS=3;
	
	
	public int DEFAULT_MAX_TRAIL_ENTRY_LENGTH=30;
	
	
	public String getDateTimeFormat();

	public TimeZone getTimeZone();

	public Locale getLocale();

	public Locale[] getAvailableLocales();

	public String getSkinName();

	public HierarchyModel createDefaultHierarchyModel();

	public int getMaxNumberOfTabs();
	
	public boolean showLegacyNavSearch();
	
	/**
	 * Return false if the inbox panel should be hidden
	 */
	public boolean showInbox();

	/**
	 * True if users and groups are only enabled in the root, not in subfolders.
	 */
	public boolean usersAndGroupsOnlyInRoot();
	
	/**
	 * True if the search view should be hidden from the menu.
	 */
	public boolean hideSearchFrame();
	
	/**
	 * Maximum number of levels shown in trails.
	 */
	public int getMaxNumberOfTrailLevels();
	/**
	 * Maximum length of a trail entry.
	 */
	public int getMaxTrailEntryLength();
}
