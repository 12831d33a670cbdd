/*
 * Builds a preview servlet path by appending the translated form of the current content path to a
 * given prefix. The path provider supplies the list of content ids, which is copied into a
 * ContentId array for the translator. If translation fails with a CMException, the warning is
 * logged and the result is the prefix alone.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathTranslator;
import com.dorvavia.cm.policy.path.PathProvider;
import com.dorvavia.common.logging.LogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreviewServletPathFactory implements ServletPathFactory {

	private Logger LOG = LogUtil.getLog();
	private final ContentPathTranslator contentPathTranslator;
	private final PathProvider pathProvider;

	public PreviewServletPathFactory(PathProvider pathProvider,
									 ContentPathTranslator contentPathTranslator) {
		this.pathProvider = pathProvider;
		this.contentPathTranslator = contentPathTranslator;
	}

	@Override
	public String createServletPath(String previewServletUrl) {
		List contentPath = pathProvider.getPath();
		ContentId[] contentIdPath = convertToIdArray(contentPath);

		String path;

		try {
			path = contentPathTranslator.createPath(contentIdPath);
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Unable to create preview url for content",
					e);

			path = "";
		}

		return previewServletUrl + path;
	}

	private ContentId[] convertToIdArray(List contentPath) {
		// Every element of the list must be a ContentId, otherwise toArray throws an
		// ArrayStoreException.
		ContentId[] contentIdPath = new ContentId[contentPath.size()];

		contentIdPath = ((ContentId[]) contentPath
				.toArray(contentIdPath));
		return contentIdPath;
	}

}
