/*
 * Presents a Properties object holding image metadata as a Map, passing every Map call straight to
 * it. It also converts to and from the Properties text format, with createFromString reading what
 * convertToString writes.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.common.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageMetadata implements Map {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * The one-argument constructor keeps the caller's Properties object itself, so changes made
     * through either one are seen by both.
     */
    private Properties imageMetadataMap;

    public ImageMetadata(Properties imageMetadata) {
        this.imageMetadataMap = imageMetadata;
    }

    public ImageMetadata() {
        this.imageMetadataMap = new Properties();
    }

    public void clear() {
        imageMetadataMap.clear();
    }

    public boolean containsKey(Object key) {
        return imageMetadataMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return imageMetadataMap.containsValue(value);
    }

    public Set entrySet() {
        return imageMetadataMap.entrySet();
    }

    public boolean equals(Object other) {
        return imageMetadataMap.equals(other);
    }

    public Object get(Object key) {
        return imageMetadataMap.get(key);
    }

    public int hashCode() {
        return imageMetadataMap.hashCode();
    }

    public boolean isEmpty() {
        return imageMetadataMap.isEmpty();
    }

    public Set keySet() {
        return imageMetadataMap.keySet();
    }

    @SuppressWarnings("unchecked")
    public Object put(Object key, Object value) {
        return imageMetadataMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void putAll(Map map) {
        imageMetadataMap.putAll(map);
    }

    public Object remove(Object key) {
        return imageMetadataMap.remove(key);
    }

    public int size() {
        return imageMetadataMap.size();
    }

    public Collection values() {
        return imageMetadataMap.values();
    }

    public String convertToString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // store always writes a date comment line, so two conversions of equal metadata can
            // give different strings. ISO-8859-1 matches the charset store uses for its output.
            imageMetadataMap.store(out, null);
            return out.toString("ISO-8859-1");
        } catch (IOException e) {
            // A ByteArrayOutputStream is not expected to throw, so IOException is turned into an
            // unchecked error.
            throw new RuntimeException("Broken jvm detected");
        }
    }

    public static ImageMetadata createFromString(String metadataString) {

        ImageMetadata imageMetadata = new ImageMetadata();

        Properties properties = new Properties();

        try {
            // Encoded as ISO-8859-1 because load(InputStream) reads that charset. A null string
            // throws NullPointerException here.
            InputStream inputStream =
                new ByteArrayInputStream(metadataString.getBytes("ISO-8859-1"));
            
            properties.load(inputStream);
            
            imageMetadata.putAll(properties);
        } 
        catch (IOException e) {
            // On a load failure, putAll is skipped and an empty ImageMetadata is returned.
            LOG.log(Level.WARNING, "Unable to load properties.", e);
        }

        return imageMetadata;
    }

    /**
     * Returns the live Properties, not a copy.
     */
    protected Properties getProperties() {
        return imageMetadataMap;    
    }

}
