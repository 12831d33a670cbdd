package com.dorvavia.cm.i18n;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.cm.collections.ReadOnlyContentIdMap;

import java.util.Iterator;
import java.util.Map;

/**
 * The LocalizationEngine class provides various utility methods for working
 * with content localization. It is implemented as utility methods against the
 * data model. To start localizing a content use
 * {@link #createMainInstance(Content)} utility method to 'mark' the Content as
 * a main instance.
 * 
 * To connect and disconnect instances to the localizing unit use the
 * {@link #connectLocalizedInstance(Content, Content, LocalizationVariant)},
 * {@link #connectCommonInstance(Content, Content)},
 * {@link #disconnectLocalizedInstance(Content, Content, LocalizationVariant)}
 * and {@link #disconnectCommonInstance(Content, Content)} utility methods.
 * 
 * To retrieve the instances localized by a main Content you can use the
 * {@link #getLocalizedInstanceId(ContentRead, LocalizationVariant)} and
 * {@link #getCommonInstanceId(ContentRead)} utility methods. To retrieve a
 * content's variant id use {@link #getLocalizationVariantId(ContentRead)}.
 * 
 * To retrieve and create LocalizationVariant from component content ids use the
 * {@link #getLocalizationVariant(ContentRead)} and
 * {@link #getLocalizationVariantContentId(String)} utility methods.
 */
public class LocalizationEngine
{
    /**
     * Group holding the main and common references and the variant and type components. Per-type
     * variant references go into groups derived from it by getIdentifier.
     */
    public static final String GROUP_LOCALIZATION = "dorvavia.localization";

    public static final String REFERENCE_MAIN = "main";

    public static final String REFERENCE_COMMON = "common";

    public static final String COMPONENT_VARIANT = "variant";

    public static final String COMPONENT_TYPE = "type";

    // prevent instance creation - static methods only
    private LocalizationEngine()
    {
    }

    /**
     * Returns the ContentId of the main content that the supplied localized
     * content belongs to.
     * 
     * @param content
     *            a localized content
     * @return the id of the main content that the localized content belongs to
     *         or <code>null</code> if the content doesn't belong to a localized
     *         unit.
     * @throws CMException
     *             if the localized content's main instance id can not be
     *             resolved for some reason.
     */
    public static ContentId getMainInstanceId(ContentRead content)
            throws CMException
    {
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        }
        // Null when the content has no main reference and so belongs to no unit. A main instance
        // refers to itself here; see createMainInstance.
        return content.getContentReference(GROUP_LOCALIZATION, REFERENCE_MAIN);
    }

    /**
     * Returns the ContentId of the common instance connected to the supplied
     * main instance.
     * 
     * @param main
     *            the main instance
     * @return the id of the common instance or <code>null</code> if the main
     *         instance has no common instance attached.
     * @throws CMException
     *             if the common instance ContentId can not be resolved.
     * @throws LocalizationException
     *             if the supplied Content was not connected to the top level
     *             Content of a locale unit.
     */
    public static ContentId getCommonInstanceId(ContentRead main)
            throws LocalizationException, CMException
    {
        // Throws LocalizationException unless the main reference of main points to main itself.
        assertMain(main);
        return main
                .getContentReference(GROUP_LOCALIZATION, REFERENCE_COMMON);
    }

    /**
     * Returns the ContentId of the localized instance localized by the supplied
     * main content. This is done by using the localized instance connected to
     * the supplied LocalizationVariant.
     * 
     * @param main
     *            the main instance
     * @param variant
     *            the translation variant that the localized instance must
     *            belong to.
     * @return the id of the localized instance for the supplied variant or
     *         <code>null</code> if the main instance has no localized instance
     *         connected for the supplied variant.
     * @throws CMException
     *             if the localized instance ContentId can not be resolved.
     * @throws LocalizationException
     *             if the supplied main instance is not the main one.
     */
    public static ContentId getLocalizedInstanceId(ContentRead main,
            LocalizationVariant variant) throws LocalizationException,
            CMException
    {
        if (variant == null) {
            throw new IllegalArgumentException("variant may not be null");
        }

        assertMain(main);

        // Looked up in the group for the variant's type, under the variant id. For example, type
        // "language" and variant id "en" read group "dorvavia.localization.language", name "en".
        return main.getContentReference(getIdentifier(variant
                .getVariantType()), variant.getVariantId());
    }

    /**
     * Returns a Map of all the localized instance ContentIds connected to the
     * supplied main instance for the supplied LocalizationType. The key in the
     * map is the LocalizationVariantId used to relate the localized instance to
     * the supplied main instance.
     * 
     * @param main
     *            the main instance to retrieve localized instance id's from.
     * @param type
     *            the LocalizationType to retrieve localized instance id's from.
     * @return a Map of String LocalizationVariantId keys with ContentId values
     *         for all localized instances in that LocalizationType and
     *         connected to the supplied main instance.
     * @throws CMException
     *             if the constructing the variant ContentId Map fails.
     * @throws LocalizationException
     *             if the supplied main instance is not the main one.
     */
    public static Map getLocalizedInstanceIds(ContentRead main,
            LocalizationType type) throws LocalizationException, CMException
    {
        if (type == null) {
            throw new IllegalArgumentException("variant may not be null");
        }

        assertMain(main);
        // Per the contract above, the keys are the variant ids under which
        // connectLocalizedInstance stored references in this type group.
        return new ReadOnlyContentIdMap(main, getIdentifier(type));
    }

    /**
     * Returns a LocalizationType from a LocalizationType content instance.
     * 
     * @param localizationType
     *            the content instance to create LocalizationType from.
     * @return a new LocalizationType instance based on the supplied
     *         LocalizationType content instance.
     * @throws CMException
     *             if the LocalizationType instance could not be created from
     *             the supplied LocalizationType content instance.
     * @throws LocalizationException
     *             if the supplied content instance was not a LocalizationType
     *             content instance
     */
    public static LocalizationType getLocalizationType(
            ContentRead localizationType) throws LocalizationException,
            CMException
    {
        if (localizationType == null) {
            throw new IllegalArgumentException(
                    "localizationType may not be null");
        }
        // Throws LocalizationException if the content has no type component in the localization
        // group.
        return new LocalizationTypeContent(localizationType);
    }

    /**
     * Returns a LocalizationType from a String representation of the
     * LocalizationType.
     * 
     * @param localizationType
     *            the string identifier of LocalizationType to create.
     * @return a new LocalizationType instance based on the supplied
     *         LocalizationType identifier.
     * @throws CMException
     *             if the LocalizationType instance could not be created from
     *             the supplied LocalizationType identifier.
     * @throws LocalizationException
     *             if the supplied String represenation did not be a
     *             LocalizationType
     */
    public static LocalizationType getLocalizationType(String localizationType)
            throws LocalizationException, CMException
    {
        if (localizationType == null) {
            throw new IllegalArgumentException(
                    "localizationType may not be null");
        }

        // The type string is used as given. No check is made that content for this type exists.
        return new LocalizationTypeSimple(localizationType);
    }

    /**
     * Returns a ContentId from a String representation of the LocalizationType.
     * 
     * @param type
     *            the string identifier of LocalizationType to create a
     *            ContentId from.
     * @return a new ContentId instance based on the supplied LocalizationType
     *         identifier.
     * @throws CMException
     *             if the LocalizationType instance could not be created from
     *             the supplied LocalizationType identifier.
     * @throws LocalizationException
     *             if the supplied String represenation did not be a
     *             LocalizationType
     */
    public static ContentId getLocalizationTypeContentId(String type)
            throws LocalizationException, CMException
    {
        if (type == null) {
            throw new IllegalArgumentException("type may not be null");
        }

        // For example, type "language" gives external id "dorvavia.localization.language", the
        // same string used as the reference group for that type.
        return new ExternalContentId(getIdentifier(type));
    }

    /**
     * Returns a LocalizationVariant from a LocalizationVariant content
     * instance.
     * 
     * @param localizationVariant
     *            the content instance to create LocalizationVariant from.
     * @return a new LocalizationVariant instance based on the supplied
     *         LocalizationVariant content instance.
     * @throws CMException
     *             if the LocalizationVariant instance could not be created from
     *             the supplied LocalizationVariant content instance.
     * @throws LocalizationException
     *             if the supplied content instance was not a
     *             LocalizationVariant content instance.
     */
    public static LocalizationVariant getLocalizationVariant(
            ContentRead localizationVariant) throws LocalizationException,
            CMException
    {
        if (localizationVariant == null) {
            throw new IllegalArgumentException(
                    "localizationVariant may not be null");
        }
        // Fails with LocalizationException when the content lacks a type component or an external
        // id.
        return new LocalizationVariantContent(localizationVariant);
    }

    /**
     * Returns a ContentId instance from a String representation of a
     * LocalizationVariant.
     * 
     * @param variantId
     *            the String representation of a LocalizationVariant.
     * @return a new ContentId instance based on the String representation of a
     *         LocalizationVariant.
     * @throws CMException
     *             if the ContentId instance could not be created from the
     *             supplied String representation.
     */
    public static ContentId getLocalizationVariantContentId(
            String variantId) throws CMException
    {
        if (variantId == null) {
            throw new IllegalArgumentException("variantId may not be null");
        }

        // The variant id is itself the external id, which matches how LocalizationVariantContent
        // reads its id back from the external id.
        return new ExternalContentId(variantId);
    }

    /**
     * Return the id of the localization variant used when connecting a
     * localized instance to the main instance.
     * 
     * @param localizedInstance
     *            the localized content instance to get variant id from.
     * @return the ID of the localization variant used to create a connection to
     *         the main instance.
     * @throws CMException
     *             if the localization variant id could not be resolved.
     */
    public static String getLocalizationVariantId(ContentRead localizedInstance)
            throws CMException
    {
        if (localizedInstance == null) {
            throw new IllegalArgumentException(
                    "localizedInstance may not be null");
        }

        // Written by connectLocalizedInstance. disconnectLocalizedInstance does not clear it, so
        // it can remain after the connection is gone.
        return localizedInstance.getComponent(GROUP_LOCALIZATION,
                COMPONENT_VARIANT);
    }

    /**
     * Returns an Iterator of all the LocalizationVariant instances that is
     * localizations of the supplied LocalizationType content.
     * 
     * @param localizationType
     *            the LocalizationType content to retrieve variants from.
     * @param cm
     *            the CMServer interface to properly resolve the variant
     *            content's from.
     * @return an Iterator of all LocalizationVariant's for the supplied
     *         LocalizationType content.
     * @throws LocalizationException
     *             if the supplied content was not a LocalizationType.
     * @throws CMException
     *             if the supplied content instance didn't carry valid
     *             LocalizationType information,
     */
    public static Iterator<LocalizationVariant> findLocalizationVariantsFromType(
            final ContentRead localizationType, final ReadOnlyCMServer cm)
            throws LocalizationException, CMException
    {
        if (localizationType == null) {
            throw new IllegalArgumentException(
                    "localizationType may not be null");
        }

        if (cm == null) {
            throw new IllegalArgumentException("cm may not be null");
        }

        // validates that the content carries a localization type
        new LocalizationTypeContent(localizationType);

        // The variants are the entries of the type content's content list. Each is resolved
        // through cm only when next() is called.
        return new Iterator<LocalizationVariant>() {

            // The content list is fetched once, when the iterator is created.
            private ContentListReadIterator iterator = new ContentListReadIterator(
                    localizationType.getContentList());

            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public LocalizationVariant next()
            {
                try {
                    ContentReference ref = iterator.next();
                    ContentRead c = cm.getContent(ref.getReferredContentId());
                    return new LocalizationVariantContent(c);
                } catch (CMException cme) {
                    // Iterator.next() cannot throw checked exceptions, so read failures surface as
                    // CMRuntimeException with the cause attached.
                    throw new CMRuntimeException(
                            "Error reading localization variants from type ("
                                    + localizationType.getContentId() + " ).",
                            cme);
                }
            }

            public void remove()
            {
                // Removal is delegated to the content list iterator.
                iterator.remove();
            }
        };
    }

    /**
     * Utility method to create a main localized instance. The main instance
     * will be the supplied Content instance.
     * 
     * @param content
     *            the new main localized content instance.
     * @throws CMException
     *             if no main content are resolved from the supplied Content.
     */
    public static void createMainInstance(Content content) throws CMException
    {
        if (content == null) {
            throw new IllegalArgumentException("content may not be null");
        }

        // The main reference points at the content itself. assertMain treats exactly this
        // self-reference as the mark of a main instance.
        ContentId mainId = content.getContentId().getContentId();

        content.setContentReference(GROUP_LOCALIZATION, REFERENCE_MAIN, mainId);
    }

    /**
     * Connect a localized content instance to the main instance.
     * 
     * @param main
     *            the main instance starting the localization unit.
     * @param localizedInstance
     *            the localized content instance to be added to the localization
     *            unit.
     * @param variant
     *            the translation variant of the localized content instance.
     * @throws LocalizationException
     *             if the supplied main content instance is not the main one.
     * @throws CMException
     *             if an error occurred during the connection.
     */
    public static void connectLocalizedInstance(Content main,
            Content localizedInstance, LocalizationVariant variant)
            throws LocalizationException, CMException
    {
        // Checked first, so a non-main instance fails before the other arguments are examined.
        ContentId mainId = assertMain(main);

        if (localizedInstance == null) {
            throw new IllegalArgumentException(
                    "localizedInstance may not be null");
        }

        if (variant == null) {
            throw new IllegalArgumentException("variant may not be null");
        }

        ContentId localizedId = localizedInstance.getContentId()
                .getContentId();
        String variantId = variant.getVariantId();

        // Main records the localized instance in its type group, under the variant id.
        main
                .setContentReference(getIdentifier(variant.getVariantType()),
                        variantId, localizedId);

        // The localized instance takes main as its security parent.
        localizedInstance.setSecurityParentId(mainId);

        // The back reference and the variant id let getMainInstanceId and getLocalizationVariantId
        // resolve the unit from the localized side.
        localizedInstance.setContentReference(GROUP_LOCALIZATION,
                REFERENCE_MAIN, mainId);
        localizedInstance.setComponent(GROUP_LOCALIZATION, COMPONENT_VARIANT,
                variantId);
    }

    /**
     * Connect a common content instance to the main instance.
     * 
     * @param main
     *            the main instance starting the localization unit.
     * @param commonInstance
     *            the common content instance to be added to the localization
     *            unit.
     * @throws LocalizationException
     *             if the supplied main content instance is not the main one.
     * @throws CMException
     *             if an error occurred during the connection.
     */
    public static void connectCommonInstance(Content main,
            Content commonInstance) throws LocalizationException, CMException
    {
        ContentId mainId = assertMain(main);

        if (commonInstance == null) {
            throw new IllegalArgumentException("commonInstance may not be null");
        }

        ContentId commonId = commonInstance.getContentId().getContentId();

        main.setContentReference(GROUP_LOCALIZATION, REFERENCE_COMMON, commonId);

        // Main may act as its own common instance and is then not made its own security parent.
        // Versions are ignored, so a versioned id of main still counts as main.
        if (!commonId.equalsIgnoreVersion(mainId)) {
            commonInstance.setSecurityParentId(mainId);
        }

        commonInstance.setContentReference(GROUP_LOCALIZATION, REFERENCE_MAIN,
                mainId);
    }

    /**
     * Disconnects a localized instance from the main instance and it's
     * localization unit.
     * 
     * @param main
     *            the main instance connected to the localized instance.
     * @param localizedInstance
     *            the localized content instance to disconnect from the main
     *            instance and the unit.
     * @param variant
     *            the translation variant of that instance in the unit.
     * @throws LocalizationException
     *             if the supplied main content instance is not the main one.
     * @throws CMException
     *             if an error occurred during the disconnection.
     */
    public static void disconnectLocalizedInstance(Content main,
            Content localizedInstance, LocalizationVariant variant)
            throws LocalizationException, CMException
    {
        ContentId mainId = assertMain(main);

        // Rejects content whose main reference is missing or points to another main.
        assertConnectedToMain(mainId, localizedInstance,
                "localizedInstance");

        if (variant == null) {
            throw new IllegalArgumentException("variant may not be null");
        }

        // Only the two references are cleared. The variant component and the security parent set
        // on connect stay on the localized instance.
        main.setContentReference(getIdentifier(variant.getVariantType()),
                variant.getVariantId(), null);

        localizedInstance.setContentReference(GROUP_LOCALIZATION,
                REFERENCE_MAIN, null);
    }

    /**
     * Disconnects a common instance from the main instance and it's
     * localization unit.
     * 
     * @param main
     *            the main instance connected to the localized instance.
     * @param commonInstance
     *            the common content instance to disconnect from the main
     *            instance and the unit.
     * @throws LocalizationException
     *             if the supplied main content instance is not the main one.
     * @throws CMException
     *             if an error occurred during the disconnection.
     */
    public static void disconnectCommonInstance(Content main,
            Content commonInstance) throws LocalizationException, CMException
    {
        ContentId mainId = assertMain(main);

        assertConnectedToMain(mainId, commonInstance, "commonInstance");

        // The security parent set on connect is left unchanged.
        main.setContentReference(GROUP_LOCALIZATION, REFERENCE_COMMON, null);

        // Main acting as its own common instance keeps its main reference.
        if (!commonInstance.getContentId().getContentId().equalsIgnoreVersion(mainId)) {
            commonInstance.setContentReference(GROUP_LOCALIZATION, REFERENCE_MAIN,
                    null);
        }
    }

    // ---------------------------------------------------------------------
    // - HELPER METHODS
    // ---------------------------------------------------------------------

    /**
     * Asserts that the supplied Content is connected or part of the localized
     * unit pointed to by the supplied main ContentId.
     * 
     * @param mainId
     *            the supposed main ContentId for the supplied Content.
     * @param content
     *            the Content to check.
     * @throws LocalizationException
     *             if the supplied Content is not part of the supposed (i.e. the
     *             supplied) main Content.
     * @throws CMException
     *             if an error occurred during the assertion.
     */
    static void assertConnectedToMain(ContentId mainId, ContentRead content,
            String contentTypeName) throws LocalizationException,
            CMException
    {
        if (content == null) {
            throw new IllegalArgumentException(contentTypeName
                    + " may not be null");
        }

        // A missing main reference gives null, which never equals mainId, so unconnected content
        // fails here too.
        if (!mainId.equals(getMainInstanceId(content))) {
            ContentId lId = content.getContentId().getContentId();
            throw new LocalizationException(contentTypeName + " " + lId
                    + " does not refer to the supplied main " + mainId);
        }
    }

    /**
     * Asserts that the supplied Content is the main instance of a localized
     * unit.
     * 
     * @param content
     *            the Content to assert.
     * @return the ContentId of the main instance of the localized unit.
     * @throws LocalizationException
     *             if the supplied Content is not the main instance of a
     *             localized unit.
     * @throws CMException
     *             if snything goes wrong during this assertion.
     */
    static ContentId assertMain(ContentRead content) throws CMException
    {
        if (content == null) {
            throw new IllegalArgumentException("main content may not be null");
        }

        // There are two failure cases. No main reference means the content is in no unit. A main
        // reference to another id means it is a localized or common instance of that unit.
        ContentId mainId = getMainInstanceId(content);
        ContentId mainIdCandidate = content.getContentId().getContentId();

        if (mainId == null) {
            throw new LocalizationException(mainIdCandidate
                    + " is not part of a localizaion.");
        }

        if (!mainId.equals(mainIdCandidate)) {
            throw new LocalizationException(mainIdCandidate
                    + " is not the main localized content." + " " + mainId
                    + " is the main content.");
        }

        return mainId;
    }

    /**
     * The group name for a type is derived from its type string alone.
     */
    static String getIdentifier(LocalizationType type)
    {
        return getIdentifier(type.getType());
    }

    static String getIdentifier(String type)
    {
        // For example, "language" gives "dorvavia.localization.language".
        return GROUP_LOCALIZATION + "." + type;
    }

    // ---------------------------------------------------------------------
    // - INNER CLASSES
    // ---------------------------------------------------------------------
    private static class LocalizationVariantContent implements LocalizationVariant
    {
        private final String _id;

        private final String _name;

        private final LocalizationType _type;

        /**
         * The type is read from the variant content's own type component and the id from its
         * external id, so a variant content needs both.
         */
        private LocalizationVariantContent(ContentRead content)
                throws LocalizationException, CMException
        {
            _type = new LocalizationTypeContent(content);

            try {
                // A missing external id surfaces as NullPointerException and is reported as
                // LocalizationException.
                _id = content.getExternalId().getExternalId();
            } catch (NullPointerException npe) {
                throw new LocalizationException(
                        "Localization variant has no string (external) id: "
                                + content.getContentId());
            }

            _name = content.getName();
        }

        public String getVariantId()
        {
            return _id;
        }

        public String getVariantName()
        {
            return _name;
        }

        public LocalizationType getVariantType()
        {
            return _type;
        }

        public int hashCode()
        {
            return _id.hashCode();
        }

        public boolean equals(Object o)
        {
            // Equal to any LocalizationVariant with the same id, whatever its name, type or class.
            // The hash comparison rejects unequal ids early.
            return (o instanceof LocalizationVariant)
                     &&
                    hashCode() == o.hashCode()
                     &&
                    _id.equals(((LocalizationVariant) o)
                            .getVariantId());
        }
    }

    /**
     * A type identified by its string alone. Equality and hash follow that string.
     */
    private static class LocalizationTypeSimple implements LocalizationType
    {
        private final String _type;

        private LocalizationTypeSimple(String type)
                throws LocalizationException, CMException
        {
            _type = type;
            // Reached when content has no type component. getLocalizationType(String) rejects null
            // with its own check before getting here.
            if (_type == null) {
                throw new LocalizationException("Invalid type (null)");
            }
        }

        public String getType()
        {
            return _type;
        }

        public int hashCode()
        {
            return _type.hashCode();
        }

        public boolean equals(Object o)
        {
            // Compares by getType(), so it also equals other LocalizationType implementations,
            // including LocalizationTypeContent.
            return (o instanceof LocalizationType)
                     &&
                    hashCode() == o.hashCode()
                     &&
                    _type
                            .equals(((LocalizationType) o).getType());
        }
    }

    /**
     * Differs from the simple type only in reading the string from the content's type component.
     * Equality is still by that string.
     */
    private static class LocalizationTypeContent extends
            LocalizationTypeSimple implements LocalizationType
    {
        private LocalizationTypeContent(ContentRead content)
                throws LocalizationException, CMException
        {
            super(content.getComponent(GROUP_LOCALIZATION,
                    COMPONENT_TYPE));
        }
    }
}
