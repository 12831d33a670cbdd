/*
 * Static helpers that pull plain text out of a PDF or Word file attached to a content and add it,
 * together with the file name, as unstored tokenized "text" fields. Each public method first
 * copies the whole file into memory through getInputStream and then parses it. A null file info
 * does nothing, and the public methods log failures instead of throwing them. Streams and the
 * parsed PDF are closed in finally blocks, and any error while closing is only logged.
 */
package com.dorvavia.cm.search.index.builder;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;
import org.textmining.text.extraction.WordExtractor;

@PublicApi
public class DocumentBuilderUtil {
    private static String CLASS = DocumentBuilderUtil.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Buffers the file, then hands the stream to the package-visible overload, which does the
     * parsing.
     */
    public static void populateFromPDF(ContentRead contentRead,
            Document document, ContentFileInfo contentFileInfo) {

        if (contentFileInfo == null) {
            return;
        }

        InputStream inputStream = null;

        try {
            inputStream = getInputStream(contentRead, contentFileInfo);
            populateFromPDF(document, contentFileInfo.getName(), inputStream);
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateFromPDF",
                    "Could not populate from pdf document " +
                    contentFileInfo.getName() +
                    " in content " + contentRead.getContentId(), e);
        } finally {
            // The null check covers the case where getInputStream threw before the stream was
            // assigned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "populateFromPDF",
                            "Could not close input stream", e);
                }
            }
        }
    }

    /**
     * (Package visible for easier testing, do not use!)
     */
    static void populateFromPDF(Document document, String fileName,
            InputStream pdfInputStream)
            throws IOException {
        // Stays null until parsing succeeds, so the finally block closes only a parsed document.
        // The input stream belongs to the caller, which closes it.
        PDDocument pdfDocument = null;

        try {
            PDFParser parser = new PDFParser(pdfInputStream);
            parser.parse();
            pdfDocument = parser.getPDDocument();

            PDFTextStripper stripper = new PDFTextStripper();
            // Extracts the text of the parsed PDF as a single string, which is indexed but not
            // stored.
            String text = stripper.getText(pdfDocument);
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                    text,
                    Field.Store.NO, Field.Index.TOKENIZED));

            // The file name becomes searchable text as well. Because it is added after extraction,
            // a PDF that fails to parse does not get its file name indexed either.
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                    fileName, Field.Store.NO,
                    Field.Index.TOKENIZED));
        } finally {
            if (pdfDocument != null) {
                try {
                    pdfDocument.close();
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "populateFromPDF",
                            "Could not close pdf document",
                            e);
                }
            }
        }
    }

    /**
     * The Word counterpart of the public PDF method, with the parsing done inline by
     * WordExtractor.
     */
    public static void populateFromWord(ContentRead contentRead,
            Document document, ContentFileInfo contentFileInfo) {

        if (contentFileInfo == null) {
            return;
        }

        InputStream inputStream = null;

        try {
            inputStream = getInputStream(contentRead, contentFileInfo);

            WordExtractor wordExtractor = new WordExtractor();
            String text = wordExtractor.extractText(inputStream);
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                    text,
                    Field.Store.NO, Field.Index.TOKENIZED));
            // As in the PDF path, the file name is added only if text extraction succeeded.
            String fileName = contentFileInfo.getName();
            LuceneDocumentLegacyTranslator.addToDocument(document, new Field("text",
                    fileName, Field.Store.NO,
                    Field.Index.TOKENIZED));
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "populateFromWord",
                    "Could not populate from word document " +
                    contentFileInfo.getName() +
                    " in content " + contentRead.getContentId(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "populateFromWord",
                            "Could not close input stream", e);
                }
            }
        }
    }

    /**
     * Exports the whole file into a byte array and wraps it in a stream. The file is fully held in
     * memory, and toByteArray makes a second copy, so large attachments cost memory in proportion
     * to their size.
     */
    private static InputStream getInputStream(ContentRead contentRead,
            ContentFileInfo contentFileInfo) throws IOException, CMException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        contentRead.exportFile(contentFileInfo.getPath(), os);
        InputStream is = new BufferedInputStream(new ByteArrayInputStream(os
                .toByteArray()));
        return is;
    }
}
