/*
 * Builds the AtomPub service document for the current content and writes it as
 * application/atomsvc+xml. The factory turns the content and request into a ServiceDocument model.
 * XmlDocumentFactory converts that model into a DOM Document, and DocumentWriter serialises the
 * DOM to the response writer.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.atompublishing.ServiceDocument;
import com.dorvavia.cm.webservice.atompublishing.ServiceDocumentFromContentFactory;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.cm.webservice.xml.DocumentWriter;
import com.dorvavia.cm.webservice.xml.atom.XmlDocumentFactory;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Output the AtomPub Service Document based on the current content
 *
 */
public class ContentActionGetServiceDocumentForPage implements ContentAction {

	private final ServiceDocumentFromContentFactory serviceDocumentFromContentFactory;
	private final XmlDocumentFactory xmlDocumentFactory;
	private final DocumentWriter documentWriter;

	public ContentActionGetServiceDocumentForPage(ServiceDocumentFromContentFactory serviceDocumentFromContentFactory, XmlDocumentFactory xmlDocumentFactory, DocumentWriter documentWriter) {
		this.serviceDocumentFromContentFactory = serviceDocumentFromContentFactory;
		this.xmlDocumentFactory = xmlDocumentFactory;
		this.documentWriter = documentWriter;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		// The request is handed to the factory along with the content, so the document can reflect
		// how this request was addressed.
		ServiceDocument serviceDocument = serviceDocumentFromContentFactory.createServiceDocument(content, request);
		// The content type is set before getWriter is called; under the servlet API, a charset
		// given later would no longer change the writer's encoding.
		response.setContentType("application/atomsvc+xml");
		Document xmlDocument = xmlDocumentFactory.createXmlDocument(serviceDocument);
		PrintWriter writer = response.getWriter();
		documentWriter.writeNode(xmlDocument, writer);
	}

}
