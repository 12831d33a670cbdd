package com.dorvavia.util.impl;

import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;

/**
 * Helper class that retrieves the correct version of the Document class
 * and adds the proper Field to it.
 */
public class LuceneDocumentLegacyTranslator {
    private static Method addMethod = null;
    private static boolean lucene191 = false;
    
    private static final Logger LOG = LogUtil.getLog();
    
    static {
        // Fieldable is tried first, and Field only if that lookup failed. Either failure is logged
        // here, never rethrown.
        Class fieldClass = null;
        try {
            try {
                fieldClass = Class.forName("org.apache.lucene.document.Fieldable");
                // look up Document.add(Fieldable)
                setAddMethodForClass(fieldClass);
                LOG.log(Level.INFO, "Lucene 2.3.1 Fieldable found, using document.add(Fieldable).");
                lucene191 = false;
            } catch (ClassNotFoundException e) {
                // if Fieldable is not found, we should try Field below.
            } catch (NoSuchMethodException e) {
                // if add method of Fieldable is not found, we should try Field below.
            }
            if (addMethod == null) {
                fieldClass = Class.forName("org.apache.lucene.document.Field");
                // look up Document.add(Field)
                setAddMethodForClass(fieldClass);
                LOG.log(Level.INFO, "Lucene 1.9.1 Field found, using document.add(Field).");
                lucene191 = true;
            }
        } catch (NoSuchMethodException e) {
            // This should not happen since Document.add(...) should be present.
            LOG.log(Level.SEVERE, "document.add(...) method not found on lucene Document class.", e);
        } catch (ClassNotFoundException e) {
            // This should not happen since one Field class should be present.
            LOG.log(Level.SEVERE, "No lucene jar found in classpath.", e);
        }
    }

    private static void setAddMethodForClass(Class fieldClass) throws NoSuchMethodException {
        // getMethod needs an exact parameter type match, so the declared add signature decides
        // which class works.
        addMethod = Document.class.getMethod("add", new Class[] { fieldClass });
    }

    /**
     * field must be an instance of the class found at load time. Failures inside add are logged,
     * and the field is then not added.
     */
    public static void addToDocument(Document document, Object field) {
        try {
            addMethod.invoke(document, new Object[] { field });
        } catch (IllegalAccessException e) {
            LOG.log(Level.WARNING, "Error while adding field to document: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            LOG.log(Level.WARNING, "Error while adding field to document: " + e.getMessage(), e);
        }
    }

    public static boolean isLucene191() {
        return lucene191;
    }
    
}
