package com.dorvavia.cm.app;

/**
 * Keys of values stored in a content session.
 */
public class ContentSessionConstants {
    /**
     * Keys into ContentSession values. The string is what gets stored, so changing one makes code
     * that still uses the old literal miss the entry.
     */
    public static final String PRE_LOCKED_INSERT_TARGET_ID = "preLockedInsertTargetId";
    
    /* Used to keep track of the default subject of any insert of this empty content from a dialog/tab/chooser. 
     * */
    public static final String INSERTION_SUBJECT = "insertSubject";
    /* Used to keep track of the default target of any insert of this empty content from a dialog/tab/chooser. 
     * */
    public static final String INSERTION_TARGET = "insertTarget";
    /* Used together with INSERTION_TARGET. Determines whether to insert a versioned or unversioned version of
     * the INSERTION_TARGET item.
     * */
    public static final String INSERTION_TARGET_VERSIONED = "insertionTargetVersioned";
    
    /* Used to keep track of the key in a composite template of where INSERTION_TARGET resides.  
     * */
    public static final String INSERTION_CONTENT_LIST_NAME = "insertionContentListName";
    
    /* Alters behavior when there's a INSERTION_TARGET.
     * 
     * If this is set to true then the content which will receive the ref metadata can be either the 
     * INSERTION_TARGET or a child to the INSERTION_TARGET. This also means that if the INSERT_POSITION is 
     * set then this value must be considered as well.
     * 
     * If this is set to false then the content which will receive the ref metadata can be either the 
     * INSERTION_TARGET or a sibling (same content list) to the INSERTION_TARGET.
     * */
    public static final String INSERT_TARGET_AS_SECURITY_PARENT = "insertTargetAsSecurityParent";
    /* Decide where a new item should be added in a list.
     */
    public static final String INSERT_POSITION = "insertPosition";
    /**
     * Read together with INSERT_VERSIONED and REFMETADATA_TEMPLATE, per their comments below.
     */
    public static final String INSERT_WITH_REFMETADATA = "insertWithReferenceMetaData";
    public static final String UNCOMMITTED_INSERT_ITEM = "uncommittedInsertItem";
    /* supposed to be used in conjunction with INSERT_WITH_REFMETADATA set to true where INSERTION_TARGET points 
     * to a versioned item
     * */
    public static final String INSERT_VERSIONED = "insertVersioned";
    
    /* InputTemplate for deciding which metadataref the newly inserted item will have. Can also be used to
     * determine (together with the SECURITY_PARENT value) the context in which the metadata ref content
     * will become part.
     */
    public static final String REFMETADATA_TEMPLATE = "refMetaDataTemplate";
    /* 
     * used as security parent to be able to use standard content hole filling 
     */
    public static final String SECURITY_PARENT = "securityParent";
    /**
     * Declared Object, unlike most keys here. Passing it to setValue, getValue or removeValue
     * therefore selects the Object-keyed overloads of ContentSession, not the String-keyed ones.
     */
    public static final Object USER_PASSWORD = "password";
    /**
     * Declared Object like USER_PASSWORD, with the same overload effect.
     */
    public static final Object USER_LOGIN_NAME = "loginName";
    /**
     * User home department id.
     */
    public static final String USER_CM_USER_HOME_DEPARTMENT_ID = "homeDepartmentId";

    // May contain a content id in its string form which prompted an update:
    public static final String CONTENT_ID_UPDATE = "contentIdUpdate";
    // May contain a code which tells us which GuiAction is currently executing:
    public static final String UPDATE_GUI_ACTION = "updateGuiAction";
    // May contain a inputTemplateId to use for presentational input.
    public static final String PRESENTATIONAL_INPUT_TEMPLATE_ID = "presentationalInputTemplateId";
    // May contain a widget path when a widget from a specific level should be shown. 
    public static final String SHOW_WIDGET_PATH = "widgetPath";
    // Counterparts of the insert keys, for removal.
    public static final String UNSERT_POSITION = "unsertPosition";
    public static final String UNSERT_CONTENT_LIST_NAME = "unsertContentListName";
    public static final String UNSERT_CONTENT_LIST_POLICY_NAME = "unsertContentListPolicyName";
    // Use this when opening a specific tab on initialization of a new ContentWindow
    public static final String OPEN_TAB_AT_INIT = "opentab";
    /* A boolean to let an abort be done without any errormessage.
     * */
    public static final String SILENT_ABORT = "silentAbort";

    /**
     * This property, when set to true, indicates that a version was saved during
     * the Content Session and must be protected from being removed by automatic
     * cleanup tools (such as auto-save version removal).
     */
    public static final String VERSION_AUTOSAVED = "versionAutoSaved";
 }
