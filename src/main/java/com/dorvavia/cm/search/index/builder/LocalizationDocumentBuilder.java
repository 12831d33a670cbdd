package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.i18n.LocalizationEngine;
import com.dorvavia.cm.i18n.LocalizationType;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.i18n.LocalizationVariant;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Special document builder that makes it possible to handle i18n / translation
 * and localization of content objects.
 * 
 * For a localized (variant) instance the variant id and name are added to the
 * document, and the registered main document builders are run on the main
 * instance of the variant.
 */
public class LocalizationDocumentBuilder implements
        DocumentBuilder {
    final static String CLASS = LocalizationDocumentBuilder.class.getName();
    final static Logger logger = Logger.getLogger(CLASS);
    /**
     * Builders run on a variant's main instance in the order they were added.
     */
    private List mainBuilderList = new ArrayList();

    public LocalizationDocumentBuilder() {

    }

    /**
     * Add a document builder to the list of builders. All builders in the 
     * list will be called if a variant object is encountered 
     * @param mainDocumentBuilder the builder to add
     */
    public void addMainDocumentBuilder(DocumentBuilder mainDocumentBuilder) {
        // A null builder is accepted and skipped at run time. A builder added twice runs twice.
        mainBuilderList.add(mainDocumentBuilder);
    }

    /**
     * Only localized (variant) instances add fields. A null id or a non-variant content returns at
     * once. The main builders' return values are ignored, and this method always returns false.
     * Exceptions are logged, so fields added before the failure stay in the document.
     */
    public boolean populateDocument(IndexContext indexContext,
            Document document, Candidate candidate) {
        ContentId id = candidate.getId();
        if (id != null) {
            try {
                PolicyCMServer cmServer = indexContext.getCMServer();

                ContentRead content = cmServer.getContent(id);

                // only variant objects will run the registered document
                // builders on the main document
                if (!LocalizationUtil.isLocalizedInstance(content)) {
                    return false;
                }

                // get the variant from the object
                LocalizationVariant variant = LocalizationUtil
                        .getLocalizationVariantFromInstance(content, cmServer);

                // The id and the name share one field name, so that field can hold two values.
                String variantCodeName = getVariantFieldName(variant.getVariantType());
                String variantId = variant.getVariantId();
                String variantName = variant.getVariantName();

                // A null or empty id or name is not added.
                if (variantId != null && !variantId.equals("")) {
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field(
                            variantCodeName,
                            variantId,
                            Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
                if (variantName != null && !variantName.equals("")) {
                    LuceneDocumentLegacyTranslator.addToDocument(document, new Field(
                            variantCodeName,
                            variantName,
                            Field.Store.YES, Field.Index.UN_TOKENIZED));
                }

                // we are dealing with a variant, get the main object used
                ContentId mainContentId = LocalizationEngine.getMainInstanceId(content);
                
                // Keeps the variant candidate's trigger, so the main builders see the same trigger
                // for the main instance.
                Candidate mainCandidate = new Candidate(mainContentId, candidate.getTrigger());

                Iterator iter = mainBuilderList.iterator();
                while (iter.hasNext()) {
                    DocumentBuilder documentBuilder = (DocumentBuilder) iter.next();

                    // for each registered document builder, have it process
                    // the main object for this variant
                    logger.log(Level.FINER, "populate document from main content"
                            + ", builder:" + documentBuilder +
                                    ", (variant) candidate:" + candidate +
                                    ", main content:" + mainContentId);

                    if (documentBuilder != null) {
                        documentBuilder.populateDocument(indexContext,
                                document, mainCandidate);
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING,
                        "Could not populate document", e);
            }
        }

        return false;
    }

    /**
     * Get the variant field name to use when adding data to the Lucene document.
     * If the localization type is "cannedtext" this method
     * will return "cannedtext_variant". This field will then contain the
     * variant id and variant name for the object.
     * 
     * @param localizationType the localization type of the variant
     * @return the field name
     */
    public static String getVariantFieldName(LocalizationType localizationType) {
        // A type whose getType() is null yields "null_variant". A null localizationType throws
        // NullPointerException.
        return localizationType.getType() + "_variant";
    }
}
