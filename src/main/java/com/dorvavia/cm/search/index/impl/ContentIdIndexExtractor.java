/*
 * Command-line tool that reads every live document of a Lucene index directory and writes the
 * content ids as text files of at most 10000 lines each. When a date is given, it keeps only
 * documents whose stored index time is later than that date. main checks the arguments and hands
 * off to extractContentIdsFromIndex, which collects the ids and then calls createIdFile once per
 * chunk. readContentIds reads such a file back into ContentId objects, so the written and read
 * formats match: one id string per line.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

/**
 * Extracting content ids from a lucene index.
 */
public class ContentIdIndexExtractor {
    public static void main(String[] arg) throws Exception {
        if (arg.length < 2) {
            System.out.println("Missing arguments: indexDir and/or outDir");
            System.out
                    .println("Arguments:  path-to-index-directory path-to-output-directory [oldest-index-date]");
            System.out
                    .println("Date format for oldest-index-date: yyyyMMddHHmmss");
            System.exit(1);
        }

        File indexDir = new File(arg[0]);
        // Both directories must already exist; nothing is created, and the tool exits with status
        // 1 otherwise.
        if (!indexDir.exists() || !indexDir.isDirectory()) {
            System.out.println("" + indexDir
                    + " can not be used as index directory");
            System.exit(1);
        }

        File outDir = new File(arg[1]);
        if (!outDir.exists() || !outDir.isDirectory()) {
            System.out
                    .println("" + outDir + " can not be used as out directory");
            System.exit(1);
        }

        // A null date means every document is extracted. It stays null when no third argument is
        // given, and also when the argument fails to parse, in which case a message is printed and
        // extraction still runs unfiltered.
        Date oldestIndexDate = null;
        if (arg.length >= 3) {
            String oldestIndexDateStr = arg[2];
            if (oldestIndexDateStr != null) {
                ThreadLocalDateFormat dateFormatter = TimeUtil
                        .getDateFormatUTC("yyyyMMddHHmmss");
                try {
                    oldestIndexDate = dateFormatter
                            .parse(oldestIndexDateStr);
                } catch (Exception e) {
                    System.out.println("Could not parse oldest-index-date "
                            + oldestIndexDateStr);
                    System.out
                            .println("Date format for oldest-index-date: yyyyMMddHHmmss");
                    
                }
            }
        }

        extractContentIdsFromIndex(indexDir, outDir, oldestIndexDate);
    }

    public static void extractContentIdsFromIndex(File indexDir,
            File outDir, Date oldestIndexDate) throws Exception {
        
        System.out.println("Start of content id extraction from " + indexDir);
        System.out.println("Files will be saved in " + outDir);
        if (oldestIndexDate == null) {
            System.out.println("No date filtering will be done");
        } else {
            System.out
                    .println("Only documents for content indexed after "
                            + oldestIndexDate + " will be extracted");
        }
        
        IndexReader reader = IndexReader.open(indexDir);
        List idList = new ArrayList();
        
        int numDocs = reader.numDocs();
       
        // Loops up to maxDoc rather than numDocs because document numbers run up to maxDoc and
        // include deleted slots, which isDeleted skips.
        for (int i = 0; i < reader.maxDoc(); i++) {
            if (reader.isDeleted(i)) {
                continue;
            }
            Document doc;
            // A failure while reading one document, its date or its id is printed and that
            // document is skipped, so one bad document does not stop the extraction.
            try {
                doc = reader.document(i);
                Date indexDate = getIndexDate(doc);
                // Only dates strictly after the cutoff are kept; a document indexed exactly at the
                // cutoff is left out.
                if (oldestIndexDate == null
                        || indexDate.after(oldestIndexDate)) {
                    ContentId id = RemoteLuceneSearchUtil.getContentId(doc);
                    if (id != null) {
                        idList.add(id);
                    }
                }
            } catch (Exception e) {
                System.out
                        .println("Could not extract id from document " + i
                                + ", skipping. Exception cause is '"
                                + e.getMessage() + "'. ");
            }
        }
        reader.close();
        // Write the ids in files of at most 10000 ids each
        int start = 0;
        // Each pass covers start inclusive to stop exclusive, and the file is named after both
        // bounds: 25000 ids give ids0-10000.txt, ids10000-20000.txt and ids20000-25000.txt.
        // Because this is a do-while, an empty list still produces one empty file, ids0-0.txt.
        do {
            int stop = Math.min(start + 10000, idList.size());
            List subList = idList.subList(start, stop);
            File outFile = new File(outDir, "ids" + start + "-" + stop
                    + ".txt");
            // A failed chunk is reported and the loop moves on, so later chunks are still written.
            try {
                createIdFile(subList, outFile);
            } catch (Exception e) {
                System.out.println("Could not create file " + outFile
                        + ", skipping.");
                e.printStackTrace();
            }
            start = stop;
        } while (start < idList.size());
    }

    /**
     * Creates or overwrites outFile and writes one id string per line, skipping null entries in
     * the list.
     */
    public static void createIdFile(List idList, File outFile)
            throws IOException {
        System.out.println("Creating id file " + outFile);
        FileOutputStream fos = new FileOutputStream(outFile);
        PrintWriter pw = new PrintWriter(fos);
        Iterator iter = idList.iterator();
        while (iter.hasNext()) {
            ContentId id = (ContentId) iter.next();
            if (id != null) {
                pw.println(id.getContentIdString());
            }
        }
        // Closing the PrintWriter flushes its buffered text to the stream; the file content is
        // only complete after this.
        pw.close();
        fos.close();
    }
    
    /**
     * Reads until end of stream and passes each line to ContentIdFactory, adding the results in
     * file order.
     */
    public static List readContentIds(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String readLine = reader.readLine();
        List idList = new ArrayList();
        while (readLine != null) {
            ContentId id = ContentIdFactory.createContentId(readLine);
            idList.add(id);
            readLine = reader.readLine();
        }
        return idList;
    }
    
    
    /**
     * Returns null when the document has no indextime field or when its value cannot be decoded
     * with Lucene's DateField; a parse failure is only printed.
     */
    public static Date getIndexDate(Document doc) {
        Date indexDate = null;
        String indexTimeStr = doc.get("indextime");
        if (indexTimeStr != null) {
            try {
                indexDate = DateField.stringToDate(indexTimeStr);
            } catch (Exception e) {
                System.out.println("Could not parse index time: "
                        + indexTimeStr);
            }
        }
        return indexDate;
    }

}
