package com.dorvavia.cm.xml.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilder;

/**
 * Utility methods for importing documents. 
 */
public class DocumentImporterUtil {
	   
    private static Logger logger = 
	Logger.getLogger(DocumentImporterUtil.class.getName());

    /**
     * Imports the XML files contained in a jar file.
     */
    public static void importXML(JarFile input, DocumentImporter docImp, 
				   DocumentBuilder docBuilder)
	throws UnsupportedOperationException, FileNotFoundException, Exception {
	// No import history: every listed and scanned entry is imported.
	importXML(input, docImp, docBuilder, null);
    }


    /**
     * Imports the XML files contained in a jar file.
     *
     * @param importHistory List of IDs and MD5 checksums for previously 
     *        imported files. If this list contains an entry for the same 
     *        xml as in the imported file, and the checksum is the same, the 
     *        file will not be re-imported. If no such entry is present, the
     *        imported file will alway be imported, and its MD5 checksum will
     *        be added to this list.
     *        If this list is null, the imported files will be imported with
     *        no guarantee for reimporting.
     */
    public static void importXML(JarFile input, DocumentImporter docImp, 
				   DocumentBuilder docBuilder,
				   ImportedFiles importHistory)
	throws Exception, UnsupportedOperationException, 
	       FileNotFoundException {
	// With a history, unchanged entries are skipped by default.
	importXML(input, docImp, docBuilder, importHistory, true);
    }

    /**
     * Imports the XML files contained in a jar file.
     *
     * @param importHistory List of IDs and MD5 checksums for previously 
     *        imported files. If this list contains an entry for the same 
     *        xml as in the imported file, and the checksum is the same, the 
     *        file will not be re-imported. If no such entry is present, the
     *        imported file will alway be imported, and its MD5 checksum will
     *        be added to this list.
     *        If this list is null, the imported files will be imported with
     *        no guarantee for reimporting.
     *        
     * @param skipImported
     *            Whether entries that the importHistory reports as already imported
     *            and unchanged are skipped instead of re-imported
     */
	public static void importXML(JarFile input, DocumentImporter docImp, 
			   DocumentBuilder docBuilder,
			   ImportedFiles importHistory, boolean skipImported) throws Exception, UnsupportedOperationException, FileNotFoundException
	{
		String jarFileName;
		Set<String> imported = new HashSet<String>();
	
		jarFileName = input.getName();
		Attributes attrs = null;
	
		Manifest manifest = input.getManifest();
	
		if (manifest != null)
		{
			attrs = manifest.getMainAttributes();
		}
	
		if (attrs != null)
		{
			int importNo = 0;
			while (true) {
			// Numbering starts at 0 and stops at the first gap: with ImportJar-0, ImportJar-1 and
			// ImportJar-3 only the first two are imported.
			String jarFile = attrs.getValue("ImportJar-" + importNo);      
			if (jarFile == null) {
				// no more imported Jars
				break;
			}
	
			// Nested jar paths are resolved against the directory holding this jar, not the
			// working directory.
			File f = new File(jarFileName);
			File basePath = f.getParentFile();
	
			File fileToImport = new File(basePath, jarFile);
	
			if (!fileToImport.exists()) {
				throw new FileNotFoundException("Could not find file for ImportJar-" + importNo + " entry: " + 
								fileToImport.getAbsolutePath());
			}
	
			logger.info("Importing file " + fileToImport);
			// Only the dispatching importer can pass skipImported on; other importers import
			// nested jars without history.
			if(docImp instanceof DispatchingDocumentImporter)
			{
				((DispatchingDocumentImporter)docImp).importXML(new JarFile(fileToImport), skipImported);
			}
			else
			{
				docImp.importXML(new JarFile(fileToImport));
			}
	
			importNo++;
			}
		}
	
		if (attrs != null) {
			int docNo = 0;
			while (true) {
			String entryName = attrs.getValue("Document-" + docNo);
			if (entryName == null) {
				// no more listed documents
				break;
			}

			String md5 = attrs.getValue("Document-" + docNo + "-md5");
			// Skips only when all hold: the entry has an md5 attribute, a history exists, skipping
			// is on, and the stored checksum equals the manifest one.
			if(md5 != null && importHistory != null
					&& skipImported && !importHistory.hasChanged(entryName, md5))
			{
				logger.fine(String.format("'%s already imported in an earlier import, skipping file.", entryName));
				imported.add(entryName);
				docNo += 1;
				continue;
			}
	
			// The set keeps an entry from being imported twice when it is both listed in the
			// manifest and found again by the scan below.
			if (!imported.contains(entryName)) {
				logger.info("Importing '" + entryName + "'.");
				ZipEntry entry = input.getEntry(entryName);
				if (entry == null) {
				throw new FileNotFoundException("'" + entryName + "'" +
								" was named in Manifest but " + 
								"not present in jar file'" +
								jarFileName + "'.");
				}
	
				importZipEntryFromJar(entry, input, docImp, docBuilder);
				imported.add(entryName);

				// Recorded only after the entry imported without error, so a failed entry is tried
				// again on the next run.
				if(md5 != null && importHistory != null)
				{
					importHistory.imported(entryName, md5);
				}
			} else {
				logger.fine("'" + entryName + "', already imported from jar '" + jarFileName + "', skipping file.");
			}
	
			docNo += 1;
			}
		}
	
		// import all other xml
		if (attrs == null || 
			(attrs != null && !"false".equals(
				attrs.getValue("Document-other")))) {
			// for each entry
	
	
			Enumeration<JarEntry> entries = input.entries();    
			while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
	
			// Case-sensitive match: "A.XML" is not imported.
			if (entry.getName().endsWith(".xml")) {
				if (!imported.contains(entry.getName())) {
				logger.info("Importing '" + entry.getName() + "'.");
				try {
					importZipEntryFromJar(entry, input, docImp, docBuilder);
				} catch (UnsupportedOperationException e) {
					// The format error is logged with the entry and jar name and still propagates,
					// so the remaining entries are not imported.
					logger.warning("Unrecognized xml format in '" + entry.getName() + "' from jar file '" + jarFileName + "', skipping file.");
					throw (UnsupportedOperationException) e.fillInStackTrace();

				}
				imported.add(entry.getName());
				} else {
				logger.fine("'" + entry.getName() + "'," + 
					" already imported from '" + 
					jarFileName + "', skipping file.");
				}
			} else {
				logger.fine("'" + entry.getName() + "' in  '" + jarFileName + "' does end end with '.xml', skipping file.");
			}     
			}
		}
	}

    private static void importZipEntryFromJar(ZipEntry entry, JarFile input, 
	    DocumentImporter docImp, DocumentBuilder docBuilder) throws Exception {

	String name = entry.getName();
	// "content/a.xml" gives dir "content"; "a.xml" at the jar root gives null.
	int i = name.lastIndexOf('/');
	String dir;
	if(i == -1)
	    dir = null;
	else
	    dir = name.substring(0, i);
	docImp.importXML(docBuilder.parse(input.getInputStream(entry)), input, dir);
    }
    
    /**
     * Returns null unless the manifest has Document-ImportId. A null history means nothing is
     * skipped or recorded.
     */
    public static ImportedFiles getImported(PolicyCMServer cmServer, JarFile input) throws IOException, CMException {
        Manifest manifest = input.getManifest();

        if (manifest == null) {
            return null;
        }

        Attributes attrs = manifest.getMainAttributes();
        
        if (attrs == null) {
            return null;
        }
        
        String id = attrs.getValue("Document-ImportId");
        
        if (id == null) {
            return null;
        }
        
        return new ImportedFiles(cmServer, id);
    }
}
