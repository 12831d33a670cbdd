/*
 * Splits a path twice with PathSplitter to separate a content id type segment, a content id
 * segment and the rest, keeping the original path too.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class PathWithContentIdSplitter {

	private final PathSplitter pathSplitter;

	public PathWithContentIdSplitter(PathSplitter pathSplitter) {
		this.pathSplitter = pathSplitter;
	}
	
	public SlittedPathWithContentId split(String path) {
		String[] shallowSplittedPath = pathSplitter.splitPath(path);

		// The leftover from the first split starts with '/', so "/t/id/rest" yields type "t", id
		// "id" and remaining "/rest". Missing segments become empty strings.
		String[] splittedPath = pathSplitter.splitPath(shallowSplittedPath[1]);

		return new SlittedPathWithContentId(shallowSplittedPath[0], splittedPath[0], splittedPath[1], path);
	}
}
