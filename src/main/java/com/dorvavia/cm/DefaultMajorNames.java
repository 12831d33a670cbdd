package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Well known types supported in the default dorvavia distribution.
 *
 */

@PublicApi
public final class DefaultMajorNames {
	/**
	 * Base type from which all other meta data type handle classes inherits how
	 * to read and write common data and access control.
	 */
	public static final String CONTENTMETADATA = "ContentMetaData";
	/** A content file that describes the content management configuration file. */
	public static final String MAJORCONFIG = "MajorConfig";
	/** Type of article content files. */
	public static final String ARTICLE = "Article";
	/** Type of department content files. */
	public static final String DEPARTMENT = "Department";
   
    /**
     * Like every constant here, these are compile-time String constants, so their values are
     * copied into calling classes and a change reaches those classes only after they are
     * recompiled.
     */
    public static final String WORKFLOW = "Workflow";
    /**
     * This is a separate name, not an alias of WORKFLOW as TOCENTRY is of REFERENCEMETADATA.
     */
    public static final String WORKFLOWTYPE = "WorkflowType";
   
	/** Type of table of contents meta data content files. */
	public static final String TOC = "Toc";
	
	/** Type of tables of contents meta data used when publishing. */ 
	public static final String PUBLISHTOC = "PublishToc";
	 
	/**
	 * Type that describes the layout of each element in the table of contents.
	 * E.g. what type of layout element to use.
	 */
	public static final String REFERENCEMETADATA = "ReferenceMetaData";
	/** Old name of REFERENCEMETADATA. */
	public static final String TOCENTRY = REFERENCEMETADATA;
	/**
	 * Content files that describe the input templates that is used to locate
	 * the data inside a content.
	 */
	public static final String INPUTTEMPLATE = "InputTemplate";
	/**
	 * Content files that describe the output templates that may be used when
	 * listing content files.
	 */
	public static final String OUTPUTTEMPLATE = "OutputTemplate";
	/** Type of application configuration content files. */
	public static final String APPCONFIG = "AppConfig";
	/**
	 * Type of user data content files. Note, this is not the type of user
	 * themselves. The user data is additional data about the users in the
	 * system.
	 */
	public static final String USERDATA = "UserData";
	public static final String COMMUNITY = "Community";
	/**
	 * Layout element content file type. Contains layout information.
	 */
	public static final String LAYOUTELEMENT = "LayoutElement";
	/**
	 * Content type that does not have a specific type.
	 */
	public static final String CONTENT = "Content";
	/**
	 * The content type that is stored in the disk files storage.
	 */
	public static final String DISKFILESTORAGE = "DiskFileStorage";
	/**
	 * Content type of adapted content wrappers.
	 */
	public static final String ADAPTEDCONTENTWRAPPER = "AdaptedContentWrapper";
}
