package com.dorvavia.cm.util;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *    Definitions of various constants used be the CM.
 */
@PublicApi
public abstract class SystemNames {
	// meta datas
	/** the attribute group in the metadata */
	public static final String ATTRG_SYSTEM = "dorvavia.Client";
	/** attribute group for metadata */
	public static final String ATTRG_CMUSER = "CMUser";
	/** attribute group in the metadata */	
	public static final String ATTRG_UI = "dorvavia.UI";
	/** the name of the attribute group for policy params. */
	public static final String ATTRG_POLICY_PARAM = "parameter";	

	/**
	 * The values are the names that get looked up, so renaming a constant leaves them unchanged,
	 * but changing a value changes the name used.
	 */
	public static final String EXCLUDE_GLOBAL_TEMPLATES = "excludeGlobalTemplates";
	public static final String ATTR_LABEL = "label";	
	public static final String INCLUDE_TEMPLATES = "includeTemplates";
	public static final String EXCLUDE_TEMPLATES = "excludeTemplates";	
	/**
	 * Names a TOC entry setting; like the template include and exclude names above, it is only a
	 * key, with no behaviour here.
	 */
	public static final String TE_INVISIBLE = "tocEntryInvisible";

	// TOC and other UI stuff
	/** This is the toc which is the starting point for TOCTraversers on default. */
	public static final String SYSTEM_CONTENT       = "systemContent";
	/** This will be the default home department on the StartMenu */
	public static final String HOME_DEPARTMENT      = "homeDepartment";
	/** This is the Toc for all content that affects presentation. Typically
   * tempalte content ... */
	public static final String PRESENTATION_TYPES_TOC = "presentationTypesToc";
	/** In some TOC entries this is how to get the icon url. */
	public static final String ICON                 = "icon";
	/**
	 * Key for the skin name, used alongside the other UI keys above.
	 */
	public static final String SKIN_NAME            = "skinName";
	/**
	 * Key for the locale, used alongside the other UI keys above.
	 */
	public static final String LOCALE               = "locale";

	// configuration stuff
	/** This is the default Icon url. */
	public static final String TEMPLATE_ICON        = "templateIcon";
	/** Should this template appear in the create news dialog and the toc. */
	public static final String INSERTABLE           = "insertable";
	/** The TOC entry that content instance of template should be 
   * inserted in directly. */
	public static final String DEFAULT_INSERT_TARGET= "defaultInsertTarget";
	/** should user be asked about insert target before content
   * is created? */	
	public static final String ASK_INSERT_TARGET= "askInsertTarget";

	// reference metadata
	/** should the user be asked whether to insert the reference with reference metadata?*/
	public static final String ASK_INSERT_WITH_REFMETADATA= "askInsertWithReferenceMetaData";
	/** should the reference of this template be inserted with reference metatdata?*/
	public static final String INSERT_WITH_REFMETADATA= "insertWithReferenceMetaDataEntry";	
	/** the metadata reference used when inserting this content instance 
   * as reference */
	public static final String DEFAULT_REFERENCE_METADATA_TEMPLATE= "defaultReferenceMetaDataTemplate";
	/** the metadata reference used when inserting referenced for this instance */
	public static final String ASK_METADATA_TEMPLATE= "askReferenceMetaDataTemplate";

	// ordering stuff
	/** do we ask the user where to place this entry in the list after insert? */
	public static final String ASK_CONTENT_LIST_POSITION = "askContentListPosition";
	/** where do we default to place this entry in the list after insert? */
	public static final String DEFAULT_CONTENT_LIST_POSITION
	                                                     = "defaultContentListPosition";	
	/** do we ask the user the content list name we insert in? */
	public static final String ASK_INSERTION_CONTENT_LIST_NAME
	                                                     = "askInsertionContentListName";
	/** the content list name we default to insert in */
	public static final String DEFAULT_INSERTION_CONTENT_LIST_NAME
	                                                     = "defaultInsertionContentListName";	
	// version stuff
	/** version to insert with */
	public static final String INSERT_WITH_VERSION = "insertWithVersion";
	/** which version of the content to insert? (used when inserting by ref.). */
	public static final String ASK_INSERT_WITH_VERSION = "askInsertWithVersion";	

	/** A parameter in the input template used when creating content, specifying 
	    the major of the category content that should be the content's parent */
	public static final String TEMPLATE_CATEGORY_MAJOR = "categoryMajor";	

	/** A parameter in the input template indicating the name of the parameter whose value 
	 * should be the title of the content created by the input template.
	 * 
	 * If this parameter is not specified the template will not set an initial value for the title.
	 */
	public static final String TITLE_OF_NEW_CONTENT_PARAMETER = "titleOfNewContent";
	
	/**
	 * The external id of the properties input template that should be used to edit content. 
	 */
	public static final String PROPERTIES_INPUT_TEMPLATE = "propertiesTemplate"; 
	
	/**
	 * Is this principal a normal user.
	 */
	public static final String IS_CMUSER = "isCMUser"; 

	/**
	 * Does this widget handle its content list entry
	 */
	public static final String CONTENT_LIST_ENTRY_WIDGET = "contentListEntryWidget";

	/**
	 * Taken from ProductVersion.CODE_STRING, so it always matches that value rather than being set
	 * here.
	 */
	public static final String RELEASE_NAME = ProductVersion.CODE_STRING;

	/**
	 * Lets the release name be printed from the command line.
	 */
	public static void main (String[] args) {
		System.out.println("RELEASE: " +  RELEASE_NAME);
	}
}
