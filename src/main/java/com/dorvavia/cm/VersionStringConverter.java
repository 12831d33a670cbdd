package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class VersionStringConverter {
	enum SymbolicVersion {
		UNDEFINED(-2, "UNDEFINEDD");

		private final int _version;
		private final String _name;

		private SymbolicVersion(int version, String name) {
			this._version = version;
			this._name = name;
		}

		public int getVersion() {
			return _version;
		}

		public String getName() {
			return _name;
		}
	}

	/**
	 * Both directions use this constant, so the name versionString gives for UNDEFINED_VERSION
	 * parses back to the same number in versionStringToVersion.
	 */
	private static final String UNDEFINED = "UNDEFINEDD";

	/**
	 * Returns a symbolic version name for the supplied version number. For
	 * instance will positive numbers be returned as their string value,
	 * VersionedContentId.UNVERSIONED_VERSION will be returned as the string
	 * "UNVERSIONED".
	 */
	public static String versionString(int version) {
		// Versions with no symbolic name, including positive numbers and tag versions such as
		// -1001, fall to the default and come out as plain digits.
		String versionStr = null;
		switch (version) {
		case VersionedContentId.NEW_VERSION:
			versionStr = "NEW";
			break;

		case VersionedContentId.NO_EXISTING_VERSION:
			versionStr = "NONE";
			break;

		case VersionedContentId.LATEST_VERSION:
			versionStr = "LATEST";
			break;

		case VersionedContentId.LATEST_COMMITTED_VERSION:
			versionStr = "LATEST-COMMITTED";
			break;

		case VersionedContentId.UNVERSIONED_VERSION:
			versionStr = "UNVERSIONED";
			break;

		case VersionedContentId.UNDEFINED_VERSION:
			versionStr = UNDEFINED;
			break;

		case VersionedContentId.META_DATA_VERSION:
			versionStr = "META";
			break;

		case VersionedContentId.DELETED_VERSION:
			versionStr = "DELETED";
			break;

		default:
			versionStr = String.valueOf(version);
		}

		return versionStr;
	}

	/**
	 * Converts a string to a symbolic version name to the corresponding version
	 * number. For instance will the string "UNVERSIONED" be returned as
	 * VersionedContentId.UNVERSIONED_VERSION.
	 * 
	 * @throws IllegalArgumentException
	 *             If the string isn't recognized as a symbolic version name.
	 */
	static int versionStringToVersion(String versionString) {
		int version;

		// Matching ignores case, so "latest" and "LATEST" both give LATEST_VERSION. A null string
		// throws NullPointerException here.
		if (versionString.equalsIgnoreCase("NONE")) {
			version = VersionedContentId.NO_EXISTING_VERSION;
		} else if (versionString.equalsIgnoreCase("LATEST-COMMITTED")) {
			version = VersionedContentId.LATEST_COMMITTED_VERSION;
		} else if (versionString.equalsIgnoreCase("META")) {
			version = VersionedContentId.META_DATA_VERSION;
		} else if (versionString.equalsIgnoreCase("NEW")) {
			version = VersionedContentId.NEW_VERSION;
		} else if (versionString.equalsIgnoreCase("LATEST")) {
			version = VersionedContentId.LATEST_VERSION;
		} else if (versionString.equalsIgnoreCase("UNVERSIONED")) {
			version = VersionedContentId.UNVERSIONED_VERSION;
		} else if (versionString.equalsIgnoreCase(UNDEFINED)
				|| versionString.equalsIgnoreCase("UNDEFINED")) {
			version = VersionedContentId.UNDEFINED_VERSION;
		} else if (versionString.equalsIgnoreCase("DELETED")) {
			version = VersionedContentId.DELETED_VERSION;
		} else {
			// Numeric strings are not accepted, so "3" throws here even though versionString(3)
			// produces it.
			throw new IllegalArgumentException("Unparsable version string "
					+ versionString);
		}

		return version;
	}
}
