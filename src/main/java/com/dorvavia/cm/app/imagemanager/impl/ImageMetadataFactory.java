/*
 * Flattens a metadata-extractor Metadata tree into one ImageMetadata by walking each directory and
 * each tag within it. One bad tag never stops the walk.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.common.logging.LogUtil;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns extracted EXIF/IPTC metadata into an ImageMetadata: tag name to tag description, all directories.
 */
public class ImageMetadataFactory {

    private static final Logger LOG = LogUtil.getLog();

    public ImageMetadata assembleImageMetadata(Metadata metadata) {
        ImageMetadata imageMetadata = new ImageMetadata();

        // The library hands back raw iterators, hence the casts to Directory and Tag.
        Iterator directories = metadata.getDirectoryIterator();
        while (directories.hasNext()) {
            Directory directory = (Directory) directories.next();
            Iterator tags = directory.getTagIterator();
            while (tags.hasNext()) {
                Tag tag = (Tag) tags.next();
                try {
                    String description = tag.getDescription();
                    // Properties hold no null values, so tags without a description are left out.
                    if (description != null) {
                        imageMetadata.put(tag.getTagName(), description);
                    }
                } catch (MetadataException e) {
                    // A tag whose description cannot be read is logged at FINE and skipped, so the
                    // remaining tags of this directory and all later directories are still
                    // collected.
                    LOG.log(Level.FINE, "Skipping unreadable metadata tag " + tag.getTagName(), e);
                }
            }
        }
        // Never null, since it is created up front. It is empty when no tag has a readable,
        // non-null description.
        return imageMetadata;
    }
}
