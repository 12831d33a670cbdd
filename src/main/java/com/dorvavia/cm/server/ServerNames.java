package com.dorvavia.cm.server;

/**
 * A collection of string constants used in the server. This file contains
 * attribute groups and symbolic attribute names. Unless listed here, actual
 * attribute group and attribute names can be retrieved from the CDD file.
 * <p>
 * To name components we use the following convention, as well as the naming
 * of components in general in other interface definition languages<br>
 * -- "X_ATTRG_Y defines the component "Y", being a member of the
 * component group "X".<br>
 * -- "X_ATTR_Y" defines the attribute name "Y", being a member of the
 * attribute group "X".<br>
 * -- "X" is not abbreviated, although the keyword "attr" or "attrg" it
 * typically abbreviated to minimize the length of the name.<br>
 * -- "Y" is always abbreviated, since we typically need longer names.
 */
public interface ServerNames {

        //------------------------
        // Content attribute group
        //------------------------

        public static final String CONTENT_ATTRG_SYSTEM =              "dorvavia.Content";
        /**
         * Interface fields are implicitly public, static and final, and these are compile-time
         * constants, so classes that use them inline the values and must be rebuilt after a
         * change. This name puts ATTRG last, against the convention above, and its value extends
         * CONTENT_ATTRG_SYSTEM.
         */
        public static final String CONTENT_MIME_TYPES_ATTRG =          "dorvavia.Content.FileMimeTypes";
        public static final String CONTENT_ATTR_INPUT_TEMPLATEID =     "inputTemplateId";
        /**
         * The value ends with a dot, like IT_ATTRG_OUTPUT_TEMPLATES, which expects a suffix.
         */
        public static final String CONTENT_ATTR_OUTPUT_TEMPLATEID =    "outputTemplateId.";
        /**
         * Same value as CMD_ATTR_MAJORINFO_NAME; only the group they belong to tells them apart.
         */
        public static final String CONTENT_ATTR_NAME =                 "name";
        public static final String CONTENT_ATTR_EXCEPTION =            "exception";
    	
	public static final String CONTENT_ATTRG_DEFAULTS =		"dorvavia.defaults";
	public static final String CONTENT_ATTRG_DEFAULT_TOC =	    	"dorvavia.ContentList";
    	public static final String CONTENT_ATTRG_CONTENT_LISTS =        "dorvavia.ContentLists";
	public static final String CONTENT_ATTRG_PARENT =		"dorvavia.Parent";
	public static final String CONTENT_ATTR_INSERT_PARENTID =	"insertParentId"; // Insert parent group
	public static final String CONTENT_ATTR_SITE_PARENT =		"siteParentId";
	public static final String CONTENT_ATTR_CONTENT_LIST_MAX_SIZE =	"contentListMaxSize"; // Content list group
	public static final String CONTENT_ATTR_CONTENT_LIST_ALLOW_ADD_TO_FULL =	"contentListAllowAddToFull"; // Content list group

        //--------------------------
        // Metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_SYSTEM =                "dorvavia.ContentMetaData";
        public static final String CMD_ATTR_SECURITYPARENTID =       "securityParentId";
        public static final String CMD_ATTR_SECURITYPARENTIDISONLYDEFAULT =       "securityParentIdIsOnlyDefault";
        /**
         * "aclId" is also the value of WORKFLOW_ATTR_ACLID, which belongs to another group.
         */
        public static final String CMD_ATTR_ACLID =                  "aclId";
        public static final String CMD_ATTR_CREATED =                "created";
        /**
         * Same value as CMD_NAME_VERINFO_CREATEDBY, which belongs to the version info component.
         */
        public static final String CMD_ATTR_CREATEDBY =              "createdBy";
        public static final String CMD_ATTR_EDITIONID =              "editionId";
        public static final String CMD_ATTR_WORKFLOWID =             "workflowId";
        public static final String CMD_ATTR_ISPUBLISHED =            "isPublished";
        public static final String CMD_ATTR_WORKFLOWIDTOINHERIT =    "workflowIdToInherit";
        public static final String CMD_ATTR_UNVERSIONED =            "unversioned";
        public static final String CMD_ATTR_MAXVERSIONS =            "maxversions";
        public static final String CMD_ATTR_MAX_AGE =                "maxAge"; 
        
        public static final String CMD_ATTRG_MAJORNAME =             "dorvavia.MajorName";
        
        public static final String CMD_ATTRG_MAJORINFO =             "dorvavia.MajorInfo";
        public static final String CMD_ATTR_MAJORINFO_ID =           "id";
        public static final String CMD_ATTR_MAJORINFO_NAME =         "name";

	public static final String CMD_ATTRG_MAJORWRAPPER =          "dorvavia.MajorWrapper";
        

        //--------------------------
        // Version info component in
        // the metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_VERINFO =               "dorvavia.VerInfo";

        /**
         * "version" is also the value of the tag, branch and lock version names; each belongs to
         * its own group.
         */
        public static final String CMD_NAME_VERINFO_ID =             "version";
	public static final String CMD_NAME_VERINFO_CREATEDONBRANCH = "createdOnBranch";

        public static final String CMD_NAME_VERINFO_PREVVER =        "previousVersion";
        public static final String CMD_NAME_VERINFO_REFVER =         "contentRefsVersion";
        public static final String CMD_NAME_VERINFO_COMPVER =        "componentsVersion";
        public static final String CMD_NAME_VERINFO_FILESVER =        "filesVersion";
        public static final String CMD_NAME_VERINFO_COMMITTED =      "committed";
        public static final String CMD_NAME_VERINFO_APPROVED =      "workflowApproved";
        public static final String CMD_NAME_VERINFO_CREATEDBY =      "createdBy";
        public static final String CMD_NAME_VERINFO_COMMITTEDBY =    "committedBy";
        public static final String CMD_NAME_VERINFO_APPROVEDBY =    "approvedBy";

        //--------------------------
        // Tag info component in
        // the metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_TAGINFO =               "dorvavia.TagInfo";

        public static final String CMD_NAME_TAGINFO_ID =             "tagId";
        public static final String CMD_NAME_TAGINFO_NAME =           "tagName";
        public static final String CMD_NAME_TAGINFO_VER =            "version";

        //--------------------------
        // Branch info component in
        // the metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_BRANCHINFO =               "dorvavia.BranchInfo";

        /**
         * These three share their values with the TAGINFO names above; only the group
         * CMD_ATTRG_BRANCHINFO tells them apart.
         */
        public static final String CMD_NAME_BRANCHINFO_ID =             "tagId";
        public static final String CMD_NAME_BRANCHINFO_NAME =           "tagName";
        public static final String CMD_NAME_BRANCHINFO_VER =            "version";
        public static final String CMD_NAME_BRANCHINFO_LATESTVER =     "latestVersion";
        public static final String CMD_NAME_BRANCHINFO_LATESTCOMMITTEDVER =     "latestCommittedVersion";

        //--------------------------
        // Lock info component in
        // the metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_LOCKINFO =              "dorvavia.LockInfo";
        /**
         * This attribute name reads like the group name CMD_ATTRG_LOCKINFO but is a different
         * string.
         */
        public static final String CMD_ATTR_LOCKINFO =               "lockInfo";

        public static final String CMD_NAME_LOCKINFO_USREID =        "userId";
        public static final String CMD_NAME_LOCKINFO_SESSIONKEY =    "sessionKey";
	public static final String CMD_NAME_LOCKINFO_SECSESSIONKEY = "secureSessionKey";
        public static final String CMD_NAME_LOCKINFO_VER =           "version";
        public static final String CMD_NAME_LOCKINFO_TIMEOUT =       "timeout";

        //--------------------------
        // ExtId component in
        // the metadata attribute group
        //--------------------------
        
        public static final String CMD_ATTRG_EXTERNALID =            "dorvavia.ExtId";
        public static final String CMD_ATTR_EXTERNALID =              "extId";

	//--------------------------
        // TimeState in
        // the metadata attribute group
        //--------------------------

        public static final String CMD_ATTRG_TIME_STATE_GROUP =       "dorvavia.TimeState";
        public static final String CMD_ATTR_TIME_STATE_ON =           "onTime";
        public static final String CMD_ATTR_TIME_STATE_OFF =          "offTime";

	//--------------------------
        // Department info 
        // 
        //--------------------------

        
        public static final String DEPARTMENT_ATTRG_SYSTEM =          "dorvavia.Department";
        public static final String DEPARTMENT_ATTR_TOC =              "toc";

        //--------------------------
        // Workflow attribute group
        //--------------------------

        public static final String WORKFLOW_ATTRG_SYSTEM =            "dorvavia.Workflow";
	public static final String WORKFLOW_ATTRG_STATE =             "dorvavia.WorkflowState";
	public static final String WORKFLOW_ATTRG_STATE_CHG_VER =     "dorvavia.WorkflowChgVer";
        public static final String WORKFLOW_ATTR_ACLID =              "aclId";
        public static final String WORKFLOW_ATTR_TYPEID =             "typeId";
        public static final String WORKFLOW_ATTR_EDITIONNO =          "editionNo"; 
	/**
	 * Starts with a capital letter, unlike the other attribute names here.
	 */
	public static final String WORKFLOW_ATTR_STATE =              "State";

	/**
	 * Neither of these two names follows the X_ATTRG_Y convention described above.
	 */
	public static final String DEFAULT_WORKFLOW_GROUP =           "dorvavia.MajorWorkflow";
	public static final String DEFAULT_WORKFLOW_COMPONENT =       "defaultWorkflowHandlerClass";

        public static final String WORKFLOWTYPE_ATTRG_SYSTEM =        "dorvavia.WorkflowType";
	public static final String WORKFLOWTYPE_ATTR_HANDLER_CLASS_NAME = "handlerClassName";
       
        //--------------------------
        // Table of content attribute group
        //--------------------------

        public static final String TOC_ATTRG_SYSTEM =                 "dorvavia.Toc";

        //--------------------------
        // Reference metadata attribute group
        //--------------------------

        public static final String REFERENCE_ATTRG_SYSTEM =          "dorvavia.ReferenceMetaData";
        public static final String REFERENCE_ATTR_REFERRED_CONTENT_ID =  "referredId";
        
        //--------------------------
        // Table elements
        //--------------------------
        public static final String TE_ATTRG_SYSTEM =                 "dorvavia.ReferenceMetaData";
        /**
         * Both TE values equal the REFERENCE values above, so the two sections address the same
         * group and attribute.
         */
        public static final String TE_ATTR_REFERRED_CONTENT_ID =         "referredId";


        //--------------------------
        // Input template attribute group
        //--------------------------

        public static final String IT_ATTRG_SYSTEM =                 "dorvavia.InputTemplate";
        /**
         * The editor, viewer and layout names end with a dot, like the output template group that
         * expects a suffix.
         */
        public static final String IT_ATTR_EDITOR =                 "editor.";
        public static final String IT_ATTR_POLICY =                 "policy";
        public static final String IT_ATTR_VIEWER =                 "viewer.";
        public static final String IT_ATTR_LAYOUT =                 "layout.";
        /**
         * The value extends IT_ATTRG_SYSTEM with ".Subtemplates".
         */
        public static final String IT_ATTRG_SUBTEMPLATES =            "dorvavia.InputTemplate.Subtemplates";

        // the following group expects a suffix
        public static final String IT_ATTRG_OUTPUT_TEMPLATES =        "dorvavia.InputTemplate.OutputTemplates.";
	public static final String IT_ATTRG_CONTENT_LISTS =	      "dorvavia.InputTemplate.ContentLists";
    	public static final String IT_ATTRG_OUTPUT_TEMPLATE_MODES =     "dorvavia.InputTemplate.OutputTemplateModes";

	//--------------------------
        // Output template attribute group
        //--------------------------

	public static final String OT_ATTRG_SYSTEM =                 "dorvavia.OutputTemplate";

	//--------------------------
        // Major Config attribute group
        //--------------------------

	public static final String MAJORCONFIG_ATTRG_SYSTEM =                 "dorvavia.MajorConfig";
	/**
	 * Although this is an attribute name, its value carries the "dorvavia." prefix used by group
	 * names.
	 */
	public static final String MAJORCONFIG_ATTR_CREATEWITHMINOR =         "dorvavia.CreateWithMinor";

	
	//--------------------------
        // LDAP application configuration attribute group
        //--------------------------

	public static final String MAJORCONFIG_ATTRG_LDAP =	"dorvavia.ldap";
	/**
	 * The group this attribute belongs to is declared above as MAJORCONFIG_ATTRG_LDAP, not under
	 * an LDAP prefix.
	 */
	public static final String LDAP_ATTR_USER_IT =		"ldapUserInputTemplate";
	
	//--------------------------
	// UserData permissions
	//--------------------------

	public static final String USERDATA_ATTRG_PERMISSIONS =		"permissions";

	//--------------------------
	
	public final static int IGNORE_TAG = -1;

}
