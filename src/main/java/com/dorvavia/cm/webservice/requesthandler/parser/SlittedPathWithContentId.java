/*
 * Value object for a path broken into content id type, content id and remaining path, along with
 * the path it came from. Equality and hashing cover all four fields.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class SlittedPathWithContentId {
	private final String contentIdType;
	private final String pathContentId;
	private final String remainingPath;
	/**
	 * Kept so callers can still see the unsplit input. It also takes part in equals and hashCode.
	 */
	private final String originalPath;
	
	public SlittedPathWithContentId(String contentIdType, String contentId, String remainingPath, String originalPath) {
		this.contentIdType = contentIdType;
		this.pathContentId = contentId;
		this.remainingPath = remainingPath;
		this.originalPath = originalPath;
	}
	
	public String getContentIdType() {
		return contentIdType;
	}
	
	public String getContentId() {
		return pathContentId;
	}

	public String getRemainingPath() {
		return remainingPath;
	}
	
	public String getOriginalPath() {
		return originalPath;
	}

	@Override
	public int hashCode() {
		// Combines the four fields in a fixed order with the multiplier 31, treating null as 0, so
		// objects equal under equals hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((pathContentId == null) ? 0 : pathContentId.hashCode());
		result = prime * result
				+ ((contentIdType == null) ? 0 : contentIdType.hashCode());
		result = prime * result
				+ ((originalPath == null) ? 0 : originalPath.hashCode());
		result = prime * result
				+ ((remainingPath == null) ? 0 : remainingPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses an exact class match rather than instanceof, so a subclass instance never equals a
		// plain one.
		if (getClass() != obj.getClass())
			return false;
		SlittedPathWithContentId other = (SlittedPathWithContentId) obj;
		// Each field is compared null-safely: two nulls match, and one null against a value does
		// not.
		if (pathContentId == null) {
			if (other.pathContentId != null)
				return false;
		} else if (!pathContentId.equals(other.pathContentId))
			return false;
		if (contentIdType == null) {
			if (other.contentIdType != null)
				return false;
		} else if (!contentIdType.equals(other.contentIdType))
			return false;
		if (originalPath == null) {
			if (other.originalPath != null)
				return false;
		} else if (!originalPath.equals(other.originalPath))
			return false;
		if (remainingPath == null) {
			if (other.remainingPath != null)
				return false;
		} else if (!remainingPath.equals(other.remainingPath))
			return false;
		return true;
	}
}
