package com.dorvavia.ejb.cm.file;

/**
 * Directory paths for content files, spread so that no directory holds too many entries.
 */
public class FilePaths {
    /**
     * Appends the directories of a minor number: minor / 1000, then the minor itself; minor
     * 1234567 gives "1234/1234567" (with "/" as separator).
     */
    public static void appendPathFromMinor(StringBuffer buf, int minor, String separator) {
        buf.append(minor / 1000);
        buf.append(separator);
        buf.append(minor);
    }
}
