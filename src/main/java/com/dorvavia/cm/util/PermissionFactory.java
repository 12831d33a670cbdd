package com.dorvavia.cm.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Generate a permission depending on a ContentId or major
 */
@PublicApi
public class PermissionFactory {
	/**
	 * Only static methods, so no instances.
	 */
	private PermissionFactory() {
	}

	public static String create(String suffix, ContentId contentId) {
		return create(suffix, contentId.getMajor());		
	}

	public static String create(String suffix, int major) {
		// Major first, then suffix. Example: major 12 with suffix "Read" gives "12Read".
		return Integer.toString(major) + suffix;		
	}
}
