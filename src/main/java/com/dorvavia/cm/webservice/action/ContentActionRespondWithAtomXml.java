/*
 * Writes an Atom entry for the content as application/atom+xml in UTF-8. On each request, the
 * AtomEntryFromContentFactory and the held Transformer are wrapped in a new
 * ContentResponseFactoryAtomEntry. ContentResponseCreator builds a ContentResponse from that
 * factory, the content and the request. The response is then written to the servlet writer.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.ContentResponse;
import com.dorvavia.cm.webservice.ContentResponseCreator;
import com.dorvavia.cm.webservice.ContentResponseFactory;
import com.dorvavia.cm.webservice.ContentResponseFactoryAtomEntry;
import com.dorvavia.cm.webservice.atom.AtomEntryFromContentFactory;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

/**
 * Writes AtomEntry xml for the specified content.
 *
 */
public class ContentActionRespondWithAtomXml implements ContentAction {
	/**
	 * One Transformer instance is held by this action and handed to every factory it creates.
	 */
	private final Transformer _transformer;
	private final ContentResponseCreator _contentResponseCreator;
    private AtomEntryFromContentFactory atomEntryFromContentFactory;

	public ContentActionRespondWithAtomXml(Transformer transformer,
			ContentResponseCreator contentResponseCreator, AtomEntryFromContentFactory atomEntryFromContentFactoryImpl) {
		_transformer = transformer;
		_contentResponseCreator = contentResponseCreator;
		this.atomEntryFromContentFactory = atomEntryFromContentFactoryImpl;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		ContentResponseFactory factory = new ContentResponseFactoryAtomEntry(atomEntryFromContentFactory, _transformer);
		// The content type with its charset is set before getWriter is called, so the writer
		// encodes the entry as UTF-8.
		response.setContentType("application/atom+xml;charset=UTF-8");
		ContentResponse contentResponse = _contentResponseCreator.createContentResponse(factory, content, request);
		contentResponse.write(response.getWriter());
	}
}
