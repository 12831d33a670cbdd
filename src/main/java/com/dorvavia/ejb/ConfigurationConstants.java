/*
 * Pairs each configuration setting's property key (the NAME____ fields, under the cm., user. and
 * db. prefixes) with its default value (the DEFAULT_ fields), and collects every pair into the
 * shared DEFAULT_PROPERTIES table as strings. The table is filled once, when the class
 * initializes. The fields are public, static and not final, so assigning a DEFAULT_ field later
 * changes the field but not the text already stored in DEFAULT_PROPERTIES. Code that reads
 * settings from DEFAULT_PROPERTIES gets text and must parse it back to long, int or boolean.
 */
package com.dorvavia.ejb;

import java.util.Properties;

public class ConfigurationConstants
{
    /**
     * Computed in int arithmetic as 3,600,000 and then widened to long; the product fits in an
     * int, so nothing overflows. Read as milliseconds, it is one hour.
     */
    public static long DEFAULT_CMD_LOCK_TIMEOUT = 60 * 60 * 1000;

    /**
     * Property key under which DEFAULT_PROPERTIES stores the timeout above; each DEFAULT_ field
     * below is followed by its matching NAME____ key in the same way.
     */
    public static String NAME____CMD_LOCK_TIMEOUT = "cm.cmdLockTimeout";

    public static boolean DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR = false;

    public static String NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR = "cm.allowContentCreationWithExplicitMinor";

    public static boolean DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION = false;

    public static String NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION = "cm.allowContentCreationWithExplicitVersion";

    public static int DEFAULT_DEPARTMENT_MAJOR = 2;

    public static String NAME____DEPARTMENT_MAJOR = "cm.departmentMajor";

    public static boolean DEFAULT_WRITE_COMPONENTS_IN_BATCH = true;

    public static String NAME____WRITE_COMPONENTS_IN_BATCH = "cm.writeComponentsInBatch";

    public static boolean DEFAULT_EVENT_SENDING_DELIVERY_MODE_PERSISTENT = false;

    public static String NAME____EVENT_SENDING_DELIVERY_MODE_PERSISTENT = "cm.eventSendingDeliveryModePersistent";

    /**
     * Evaluates to 43,200; counted in seconds, that is twelve hours.
     */
    public static int DEFAULT_SESSION_KEY_EXPIRE_TIME = 60 * 60 * 12;

    public static String NAME____SESSION_KEY_EXPIRE_TIME = "user.sessionKeyExpireTime";

    public static int DEFAULT_NUMBER_OF_PARALLEL_LOGINS_ALLOWED = 32;

    public static String NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED = "user.numberOfParallelLoginsAllowed";

    public static boolean DEFAULT_BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL = false;

    public static String NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL = "user.blockLoginWhenTooManyParallel";

    public static boolean DEFAULT_EXTERNAL_AUTHENTICATION = false;

    public static String NAME____EXTERNAL_AUTHENTICATION = "user.externalAuthentication";

    public static int DEFAULT_MINIMUM_PASSWORD_LENGTH = 4;

    public static String NAME____MINIMUM_PASSWORD_LENGTH = "user.minimumPasswordLength";

    public static boolean DEFAULT_AUTOCONVERT_PASSWORDS = false;

    public static String NAME____AUTOCONVERT_PASSWORDS = "user.autoconvertPasswords";

    public static String DEFAULT_FORBIDDEN_LOGIN_NAME_PREFIXES = "";

    public static String NAME____FORBIDDEN_LOGIN_NAME_PREFIXES = "user.forbiddenLoginNamePrefixes";

    public static String DEFAULT_PASSWORD_SCHEME = "{OLDSHA}";

    public static String NAME____PASSWORD_SCHEME = "user.passwordScheme";

    /**
     * Default for the setting keyed cm.defaultMaxVersions, hence the doubled DEFAULT in the field
     * name; it is separate from the batch size of 100 that follows.
     */
    public static int DEFAULT_DEFAULT_MAX_VERSIONS = 32;

    public static String NAME____DEFAULT_MAX_VERSIONS = "cm.defaultMaxVersions";

    public static int DEFAULT_MAX_VERSIONS_BATCH_SIZE = 100;

    public static String NAME____MAX_VERSIONS_BATCH_SIZE = "cm.maxVersionsBatchSize";

    public static boolean DEFAULT_CALL_EJB_STORE_AFTER_NEW_VERSION = false;

    public static String NAME____CALL_EJB_STORE_AFTER_NEW_VERSION = "user.callEJBStoreAfterNewVersion";

    public static boolean DEFAULT_USE_BATCHES_ON_CONTENT_META_DATA = true;

    public static String NAME____USE_BATCHES_ON_CONTENT_META_DATA = "cm.useBatchesOnContentMetaData";

    public static String DEFAULT_FILE_DATA_LAYER_ROOT_DIR = "content";

    public static String NAME____FILE_DATA_LAYER_ROOT_DIR = "cm.fileDataLayerRootDir";

    public static boolean DEFAULT_USE_BLOBS_FOR_FILE_STORAGE = true;

    public static String NAME____USE_BLOBS_FOR_FILE_STORAGE = "cm.useBlobsForFileStorage";

    public static boolean DEFAULT_BYPASS_LOCK_ASSERT = false;

    public static String NAME____BYPASS_LOCK_ASSERT = "cm.bypassLockAssert";

    public static boolean DEFAULT_NO_SUCH_ENTITY_FAIL_FAST = false;

    public static String NAME____NO_SUCH_ENTITY_FAIL_FAST = "cm.noSuchEntityFailFast";

    public static boolean DEFAULT_USE_UTF8_COLUMNS = false;

    public static String NAME____USE_UTF8_COLUMNS = "cm.useUTF8Columns";

    public static boolean DEFAULT_AUTO_INSTALL_DB = false;
    
    /**
     * Unlike the other keys, this one uses the db. prefix rather than cm. or user.
     */
    public static String NAME____AUTO_INSTALL_DB = "db.autoInstall";

    /**
     * Anonymous Properties subclass whose instance initializer (the nested braces) runs once
     * during class initialization. Static fields initialize in textual order, so this declaration
     * must stay after all DEFAULT_ fields; placed above them, setProperty would read their unset
     * zero, false or null values. This one shared object is mutable, so a setProperty call on it
     * anywhere changes the defaults seen by every reader.
     */
    public static Properties DEFAULT_PROPERTIES = new Properties() {
        {
            {
                // Each value goes in as String.valueOf text, so booleans become "true" or "false"
                // and numbers become decimal digits; this entry stores "3600000".
                setProperty(NAME____CMD_LOCK_TIMEOUT, String
                        .valueOf(DEFAULT_CMD_LOCK_TIMEOUT));

                setProperty(NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR,
                        String
                                .valueOf(DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_MINOR));

                // Each setProperty call replaces any earlier value under the same key, so every
                // key here must be distinct for all defaults to survive; the keys in this class
                // are all different.
                setProperty(
                        NAME____ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION,
                        String
                                .valueOf(DEFAULT_ALLOW_CONTENT_CREATION_WITH_EXPLICIT_VERSION));

                setProperty(NAME____DEPARTMENT_MAJOR, String
                        .valueOf(DEFAULT_DEPARTMENT_MAJOR));

                setProperty(NAME____WRITE_COMPONENTS_IN_BATCH, String
                        .valueOf(DEFAULT_WRITE_COMPONENTS_IN_BATCH));

                setProperty(NAME____EVENT_SENDING_DELIVERY_MODE_PERSISTENT,
                        String
                                .valueOf(DEFAULT_EVENT_SENDING_DELIVERY_MODE_PERSISTENT));

                // Stores "43200", the int product computed above.
                setProperty(NAME____SESSION_KEY_EXPIRE_TIME, String
                        .valueOf(DEFAULT_SESSION_KEY_EXPIRE_TIME));

                setProperty(NAME____NUMBER_OF_PARALLEL_LOGINS_ALLOWED, String
                        .valueOf(DEFAULT_NUMBER_OF_PARALLEL_LOGINS_ALLOWED));

                setProperty(NAME____BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL, String
                        .valueOf(DEFAULT_BLOCK_LOGIN_WHEN_TOO_MANY_PARALLEL));

                setProperty(NAME____EXTERNAL_AUTHENTICATION, String
                        .valueOf(DEFAULT_EXTERNAL_AUTHENTICATION));

                setProperty(NAME____MINIMUM_PASSWORD_LENGTH, String
                        .valueOf(DEFAULT_MINIMUM_PASSWORD_LENGTH));

                setProperty(NAME____AUTOCONVERT_PASSWORDS, String
                        .valueOf(DEFAULT_AUTOCONVERT_PASSWORDS));

                setProperty(NAME____FORBIDDEN_LOGIN_NAME_PREFIXES, String
                        .valueOf(DEFAULT_FORBIDDEN_LOGIN_NAME_PREFIXES));

                setProperty(NAME____PASSWORD_SCHEME, String
                        .valueOf(DEFAULT_PASSWORD_SCHEME));

                setProperty(NAME____DEFAULT_MAX_VERSIONS, String
                        .valueOf(DEFAULT_DEFAULT_MAX_VERSIONS));

                setProperty(NAME____MAX_VERSIONS_BATCH_SIZE, String
                        .valueOf(DEFAULT_MAX_VERSIONS_BATCH_SIZE));

                setProperty(NAME____CALL_EJB_STORE_AFTER_NEW_VERSION, String
                        .valueOf(DEFAULT_CALL_EJB_STORE_AFTER_NEW_VERSION));

                setProperty(NAME____USE_BATCHES_ON_CONTENT_META_DATA, String
                        .valueOf(DEFAULT_USE_BATCHES_ON_CONTENT_META_DATA));

                setProperty(NAME____FILE_DATA_LAYER_ROOT_DIR, String
                        .valueOf(DEFAULT_FILE_DATA_LAYER_ROOT_DIR));

                setProperty(NAME____USE_BLOBS_FOR_FILE_STORAGE, String
                        .valueOf(DEFAULT_USE_BLOBS_FOR_FILE_STORAGE));
                
                setProperty(NAME____BYPASS_LOCK_ASSERT, String
                        .valueOf(DEFAULT_BYPASS_LOCK_ASSERT));

                setProperty(NAME____NO_SUCH_ENTITY_FAIL_FAST, String
                        .valueOf(DEFAULT_NO_SUCH_ENTITY_FAIL_FAST));

                setProperty(NAME____USE_UTF8_COLUMNS, String
                        .valueOf(DEFAULT_USE_UTF8_COLUMNS));

                // Last entry: a new setting needs its DEFAULT_ and NAME____ pair plus a
                // setProperty line here, or DEFAULT_PROPERTIES will not contain it.
                setProperty(NAME____AUTO_INSTALL_DB, String
                        .valueOf(DEFAULT_AUTO_INSTALL_DB));
            }
        }
    };
}
