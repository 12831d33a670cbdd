package com.dorvavia.cm.i18n;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;

import java.util.Iterator;

/**
 * Utility methods for dealing with localization. For a more low level
 * access, see {@link com.dorvavia.cm.i18n.LocalizationEngine}.
 *
 */
public class LocalizationUtil
{
    /**
     * Only static helpers; the class is never instantiated.
     */
    private LocalizationUtil()
    {
        // Private constructor.
    }

    /**
     * Connects a localized instance to the main instance and returns
     * the supplied <code>localizedInstance</code>.
     * If <code>main</code> is not the "main" instance in this
     * localization tree, the localizedInstance will not be attached
     * to the same main instance.
     *
     * @param main The main instance for this localization tree.
     * @param localizedInstance The localized instance to connect.
     *
     * @return The supplied <code>localizedInstance</code>
     */
    public static Content connectLocalizedInstance(Content main,
                                             Content localizedInstance,
                                             LocalizationVariant variant)
        throws CMException
    {
        // ensureMain runs first. It turns main into the main instance when the tree has none, and
        // throws LocalizationException when another content already holds that role. This way
        // nothing is connected to the wrong tree.
        LocalizationEngine.connectLocalizedInstance(ensureMain(main),
                                                    localizedInstance,
                                                    variant);

        return localizedInstance;
    }


    /**
     * Returns true if this localized instance is the "main" instance for this
     * localization tree.
     *
     * @param content The content to check to see if it is the main instance.
     *
     * @throws CMException Thrown if there was a problem reading the
     * localization details of this comtent.
     */
    public static boolean isMainContent(ContentRead content)
        throws CMException
    {
        // Null means the content belongs to no localization tree, so it cannot be the main
        // instance.
        ContentId mainId =
            LocalizationEngine.getMainInstanceId(content);

        // Compared with the id taken through getContentId().getContentId(), the same form
        // ensureMain reports for the main content.
        return mainId != null &&
            mainId.equals(content.getContentId().getContentId());
    }

    /**
     * Returns true if this content has an localized instance of the
     * provided locale.
     */
    public static boolean hasLocalizedInstance(ContentRead main,
                                               LocalizationVariant variant)
        throws LocalizationException, CMException
    {
        // A LocalizationException from the engine is reported as false, not thrown. It is caught
        // here, before it could escape as a CMException; other CMExceptions still propagate.
        try
        {
            return LocalizationEngine.getLocalizedInstanceId(main, variant) != null;
        }
        catch (LocalizationException ex)
        {
            return false;
        }
    }

    /**
     * Returns true if this content is a localized instance.
     */
    public static boolean isLocalizedInstance(
        ContentRead content)
      throws CMException
    {
        // A content counts as localized exactly when the engine reports a variant id for it.
        return LocalizationEngine.getLocalizationVariantId(content) != null;
    }

    /**
     * Returns true if this content is a localized instance of the
     * provided locale.
     */
    public static boolean isLocalizedInstance(ContentRead content,
                                              LocalizationType type,
                                              ReadOnlyCMServer cm)
        throws LocalizationException, CMException
    {
        String vId =
            LocalizationEngine.getLocalizationVariantId(content);

        if(vId != null)
        {
            // A null type matches any localized instance. Otherwise the variant is loaded through
            // cm to compare its type, so cm must then be non-null.
            if(type != null)
            {
                LocalizationVariant variant =
                    LocalizationUtil.getLocalizationVariant(vId, cm);
                // getLocalizationVariant throws ContentOperationFailedException if the variant id
                // has no content behind it.
                return type.equals(variant.getVariantType());
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Finds a LocalizationVariant for the provided variant id's.
     *
     * @param variantId the variant id
     * @param cm the cm for finding the content
     */
    public static LocalizationVariant getLocalizationVariant(String variantId, ReadOnlyCMServer cm)
        throws ContentOperationFailedException, CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm may not be null");
        }

        // An id the engine cannot map to content is reported by exception, never by returning
        // null.
        ContentId vContentId =
            LocalizationEngine.getLocalizationVariantContentId(variantId);
        if(vContentId != null)
        {
            ContentRead vContent = cm.getContent(vContentId);
            return LocalizationEngine.getLocalizationVariant(vContent);
        }
        else
        {
            throw new ContentOperationFailedException(
                "No variant found with id:" + variantId);
        }
    }

    /**
     * Gets the localization variant for this instance. If this is
     * main content null is returned.
     *
     * @param localizedInstance the instance to get the variant for
     * @param cm
     */
    public static LocalizationVariant
        getLocalizationVariantFromInstance(ContentRead localizedInstance,
                                           ReadOnlyCMServer cm)
        throws ContentOperationFailedException, CMException
    {
        // A null variant id gives null here instead of the exception getLocalizationVariant would
        // throw.
        String vId =
            LocalizationEngine.getLocalizationVariantId(localizedInstance);
        if(vId != null)
        {
            return getLocalizationVariant(vId, cm);
        }
        else
        {
            return null;
        }
    }

    /**
     * Finds a LocalizationType with the provided type.
     *
     * @param typeId
     * @param cm
     */
    public static LocalizationType getLocalizationType(String typeId,
                                            ReadOnlyCMServer cm)
        throws CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm may not be null");
        }

        return LocalizationEngine.getLocalizationType(typeId);
    }


    /**
     * Get all variants for this type. The returned type is a
     * <code>com.dorvavia.cm.i18n.LocalizationVariant</code>
     */
    public static Iterator findLocalizationVariants(
        LocalizationType type, ReadOnlyCMServer cm)
        throws ContentOperationFailedException, CMException
    {
        if(type == null)
        {
            throw new IllegalArgumentException("type may not be null");
        }

        if(cm == null)
        {
            throw new IllegalArgumentException("cm may not be null");
        }

        ContentId typeContentId =
            LocalizationEngine.getLocalizationTypeContentId(type.getType());

        // As in getLocalizationVariant, a type without content is an exception rather than a null
        // result.
        if(typeContentId != null)
        {
            ContentRead typeContent = cm.getContent(typeContentId);

            return LocalizationEngine.findLocalizationVariantsFromType(typeContent, cm);
        }
        else
        {
            throw new ContentOperationFailedException(
                "No type content found for:" + type);
        }
    }

    /**
     * Create an localized instance for the provided type.
     *
     * @param main The main instance, to which this localized instance will be attached.
     */
    public static Policy createLocalizedInstance(Content main,
                                                 LocalizationVariant variant,
                                                 PolicyCMServer cm)
        throws CMException
    {
        // Checked first because the variant's type selects the localization input template.
        if(variant == null)
        {
            throw new IllegalArgumentException("variant may not be null");
        }

        LocalizationType type = variant.getVariantType();

        // ensureMain must come before getMainInputTemplate, which goes through
        // LocalizationEngine.assertMain. Only the major of this id is used, so the new content is
        // created in the same major as main.
        ContentId mainId = ensureMain(main).getContentId().getContentId();

        InputTemplate mainIT =
            getMainInputTemplate(main, cm);

        // The template id is read from a parameter on the main input template named after the
        // type.
        ContentId templateId =
            getLocalizationInputTemplateId(mainIT, type);
        if(templateId == null)
        {
            throw new LocalizationException(
                "Missing localization input template for " +
                "(" + mainIT.getContentId() + ").");
        }

        // create the localized instance with the command from the provided
        // cm session
        Policy localized = cm.createContent(mainId.getMajor(), templateId);
        // connect the localized instance to the main instance
        connectLocalizedInstance(main, localized.getContent(), variant);
        // The returned policy is already connected to main under variant. The ensureMain inside
        // connectLocalizedInstance finds main already set up and only returns it.
        return localized;
    }

    /**
     * Get policy for presentation.
     */
    public static Policy getPolicyForLocalizationType(
        LocalizationType type, PolicyCMServer cm)
        throws CMException
    {
        if(type == null)
        {
            throw new IllegalArgumentException("typemay not be null");
        }

        return getPolicyForLocalizationTypeId(type.getType(), cm);
    }

    /**
     * Get policy for presentation.
     */
    public static
        Policy getPolicyForLocalizationVariant(LocalizationVariant variant,
                                               PolicyCMServer cm)
        throws CMException
    {
        if(variant == null)
        {
            throw new IllegalArgumentException("variant may not be null");
        }
        return getPolicyForLocalizationVariantId(variant.getVariantId(), cm);
    }

    /**
     * Get policy for presentation.
     */
    public static Policy getPolicyForLocalizationTypeId(String type,
                                                        PolicyCMServer cm)
        throws CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm server may not be null");
        }

        ContentId typeId = LocalizationEngine.getLocalizationTypeContentId(type);

        return cm.getPolicy(typeId);
    }

    /**
     * Get policy for presentation.
     */
    public static Policy getPolicyForLocalizationVariantId(String variantId,
                                                           PolicyCMServer cm)
        throws CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm server may not be null");
        }

        ContentId variantContentId = LocalizationEngine.getLocalizationVariantContentId(variantId);

        return cm.getPolicy(variantContentId);
    }

    /**
     * Get the id of the main instances input template.
     */
    public static ContentId getMainInputTemplateId(ContentRead main)
        throws CMException
    {
        LocalizationEngine.assertMain(main);
        return main.getInputTemplateId();
    }

    /**
     * Get the main instances input template.
     */
    public static InputTemplate getMainInputTemplate(ContentRead main,
                                                     PolicyCMServer cm)
        throws CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm may not be null");
        }

        ContentId mainInputTemplateId = getMainInputTemplateId(main);

        // A main content without an input template is an error here, not a null result.
        if (mainInputTemplateId == null)
            throw new LocalizationException("Missing input template for" +
                                            " main content (" +
                                            main.getContentId() + ").");

        // The cast assumes the id points at an InputTemplate; any other content gives
        // ClassCastException.
        return (InputTemplate)cm.getContent(mainInputTemplateId);
    }

    /**
     * Get the id of the localization input template for the provided type.
     */
    public static ContentId
        getLocalizationInputTemplateId(InputTemplate mainInputTemplate,
                                       LocalizationType type)
        throws CMException
    {
        // The result may be null when the main input template has no parameter for the type.
        // getLocalizationInputTemplate turns that case into a LocalizationException.
        if(mainInputTemplate == null)
        {
            throw new IllegalArgumentException(
                "main input template can't be null");
        }
        if(type == null)
        {
            throw new IllegalArgumentException(
                "type may not be null");
        }

        // look at the main input template to find the reference to the
        // localization input template for the provided type
        return PolicyUtil.getIdParameter(
            LocalizationEngine.getIdentifier(type), mainInputTemplate);
    }

    /**
     * Get the localization input template from the provided the main input template.
     */
    public static InputTemplate
        getLocalizationInputTemplate(InputTemplate mainInputTemplate,
                                     LocalizationType type,
                                     PolicyCMServer cm)
        throws CMException
    {
        if(cm == null)
        {
            throw new IllegalArgumentException("cm may not be null");
        }

        ContentId localizedInputTemplateId =
            getLocalizationInputTemplateId(mainInputTemplate, type);

        // A null id here means the main input template names no template for this type.
        if(localizedInputTemplateId == null)
        {
            throw new LocalizationException(
                "Missing localization input template for " +
                "(" + mainInputTemplate.getContentId() + ")."
                );
        }
        return  (InputTemplate) cm.getContent(localizedInputTemplateId);
    }

    /**
     * Calling this again on a content that is already main just returns it, so repeated calls are
     * harmless.
     */
    static Content ensureMain (Content main) throws CMException
    {
        // Makes main the main instance if it has none yet; fails if
        // another content is already the main instance.

        ContentId id =
            LocalizationEngine.getMainInstanceId(main);

        if(id == null)
        {
            // The common instance is connected to main itself right after main is created, so a
            // new tree starts with main in both roles.
            LocalizationEngine.createMainInstance(main);
            LocalizationEngine.connectCommonInstance(main, main);
        }
        else if(!id.equals(main.getContentId().getContentId()))
        {
            // Passing a localized instance instead of the main one ends here.
            throw new LocalizationException(
                "Error wrong main content supplied. " +
                "Supplied content has id:" +
                main.getContentId().getContentId() + " but " + id +
                " is the main content");
        }
        return main;
    }
}
