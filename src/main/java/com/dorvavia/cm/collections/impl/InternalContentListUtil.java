package com.dorvavia.cm.collections.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InternalContentListUtil {

	public static List<Integer> getSortedContentListEntryNames(
			ContentRead content, String contentReferenceGroupName)
			throws CMException {
		String[] contentReferenceNames = content
				.getContentReferenceNames(contentReferenceGroupName);

		ArrayList<Integer> sortedListEntryNames = new ArrayList<Integer>(
				contentReferenceNames.length);

		for (int i = 0; i < contentReferenceNames.length; i++) {
			try {
				// Names that do not parse as integers are skipped silently, so the result can be
				// shorter than the group.
				sortedListEntryNames.add(new Integer(contentReferenceNames[i]));
			}
			catch (NumberFormatException e) {
				// Thrown if content reference group contains an entry whose
				// name is not a number. Can't be used for content list
				continue;
			}
		}

		// The sort is numeric, not textual. For example, names "10", "9" and "1" come out as 1, 9,
		// 10.
		Collections.sort(sortedListEntryNames);

		return sortedListEntryNames;
	}

}
