package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.StringTokenizer;

/**
 * A factory for content ids. 
 */
@PublicApi
public class ContentIdFactory {

	/**
	 * Create a content Id from a string format that looks like
	 * maj.min or maj.min.version
	 */
	public static ContentId createContentId(String contentIdStr)
			throws IllegalArgumentException {
		try {
			String majorStr = null;
			String minorStr = null;
			String vStr = null;

			int major = ContentId.UNDEFINED_MAJOR;
			int minor = ContentId.UNDEFINED_MINOR;
			StringTokenizer idStr;

			// StringTokenizer skips empty tokens, so "1..2" parses like "1.2" and leading or
			// trailing dots are ignored. A null string throws NullPointerException here.
			idStr = new StringTokenizer(contentIdStr, ".");

			if (idStr.hasMoreTokens()) {
				majorStr = idStr.nextToken();
			}

			if (idStr.hasMoreTokens()) {
				minorStr = idStr.nextToken();
			}

			if (idStr.hasMoreTokens()) {
				vStr = idStr.nextToken();
			}

			if (majorStr == null || minorStr == null || idStr.hasMoreTokens()) {
				throw new IllegalArgumentException(contentIdStr + " is not a valid ContentId");
			}

			major = createMajor(majorStr);
			minor = createMinor(minorStr);

			if (vStr != null) {

				int version = createVersion(vStr);
				
				// Tag versions get a TagContentId; version -2 ("UNDEFINED") falls through to a
				// plain ContentId, the same as giving no version part.
				if (TagContentId.isTagVersion(version)) {
				    return new TagContentId(major, minor, TagContentId.code(version));
				} else if (version != -2) {
					return new VersionedContentId(major, minor, version);
				}
			}

			return new ContentId(major, minor);
		} catch (IllegalArgumentException e) {
			// Messages from the create helpers are kept; other failures, such as the
			// NullPointerException for a null string, are wrapped with the input as message.
			throw e;
		} catch (Exception e) {
			throw (IllegalArgumentException) new IllegalArgumentException(
					contentIdStr + " is not a valid ContentId").initCause(e);
		}
	}

	/**
	 * Converts a string to a major number constant. This will convert the names
	 * of constants that represents non-positive integers to the corresponding
	 * numeric value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string is unparsable.
	 */
	public static int createMajor(String majorString)
			throws IllegalArgumentException {
		int major;

		try {
			major = Integer.parseInt(majorString);

			// This is not a NumberFormatException, so the catch below lets it through; -1 can be
			// reached only through the word "UNDEFINED".
			if (major < 0) {
				throw new IllegalArgumentException(
						"Illegal numeric major value " + majorString);
			}
		} catch (NumberFormatException e) {
			// Words match case-insensitively, so "undefined" works too.
			if (majorString.equalsIgnoreCase("UNDEFINED")) {
				major = ContentId.UNDEFINED_MAJOR;
			} else {
				throw new IllegalArgumentException("Unparsable major string "
						+ majorString);
			}
		}

		return major;
	}

	/**
	 * Converts a string to a minor number constant. This will convert the names
	 * of constants that represents non-positive integers to the corresponding
	 * numeric value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string is unparsable.
	 */
	public static int createMinor(String minorString)
			throws IllegalArgumentException {
		int minor;

		try {
			minor = Integer.parseInt(minorString);

			// As for major, negative numbers are refused, and -1 and -2 come only from "UNDEFINED"
			// and "NEW".
			if (minor < 0) {
				throw new IllegalArgumentException(
						"Illegal numeric minor value " + minorString);
			}
		} catch (NumberFormatException e) {
			if (minorString.equalsIgnoreCase("UNDEFINED")) {
				minor = ContentId.UNDEFINED_MINOR;
			} else if (minorString.equalsIgnoreCase("NEW")) {
				minor = ContentId.NEW_MINOR;
			} else {
				throw new IllegalArgumentException("Unparsable minor string "
						+ minorString);
			}
		}

		return minor;
	}

	/**
	 * Converts a string to a version number. This will convert the names of
	 * constants that represents non-positive integers to the corresponding
	 * numeric value.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string is unparsable.
	 */
	public static int createVersion(String versionString)
			throws IllegalArgumentException {
		int version;

		try {
			version = Integer.parseInt(versionString);

			// Negative numbers pass only as tag versions, so "-7" fails while "LATEST" gives -7.
			if (version < 0 && !TagContentId.isTagVersion(version)) {
				throw new IllegalArgumentException(
						"Illegal numeric version value " + versionString);
			}
		} catch (NumberFormatException e) {
            if (versionString.equalsIgnoreCase("NONE")) {
                // These numbers match ContentId's accessors: -8 for latest committed, -7 for
                // latest, -1 for meta data, and -2 for the version a plain ContentId reports.
                version = -99;
            } else if (versionString.equalsIgnoreCase("LATEST-COMMITTED")) {
				version = -8;
			} else if (versionString.equalsIgnoreCase("META")) {
				version = -1;
			} else if (versionString.equalsIgnoreCase("NEW")) {
				version = -999;
			} else if (versionString.equalsIgnoreCase("LATEST")) {
				version = -7;
			} else if (versionString.equalsIgnoreCase("UNVERSIONED")) {
				version = -6;
			} else if (versionString.equalsIgnoreCase("UNDEFINED")) {
				version = -2;
			} else if (versionString.equalsIgnoreCase("DELETED")) {
				version = -5;
			} else if (versionString.equalsIgnoreCase("DEFAULT_STAGE")) {
				version = VersionedContentId.DEFAULT_STAGE_VERSION;
			} else {
				throw new IllegalArgumentException("Unparsable version string "
						+ versionString);
			}
		}

		return version;
	}
}
