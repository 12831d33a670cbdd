package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.xml.util.export.ContentExporter;
import com.dorvavia.cm.xml.util.export.ExportFailureException;
import com.dorvavia.util.impl.XPathEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes contents into a new batch in security-parent-first order, then puts an initialization
 * batch in front of them.
 */
public class ContentTreeExporter {
  protected static final String CLASS = ContentTreeExporter.class.getName();

  protected static final Logger logger = Logger.getLogger(CLASS);
  
  /**
   * When this is set to <code>false</code>, the contents in the initialization
   * section lose their "clear" attribute and get "updateIfExists" set to false.
   */
  boolean _updateIfExists = true;
  
  /**
   * Read only when the initialization section is built, so it must be set before exportContents.
   */
  public void setUpdateIfExists(boolean newValue) {
    _updateIfExists = newValue;
  }
  
  
  public void exportContents(Collection contentCollection,
      ReadOnlyCMServer server, Document doc, ContentExporter exporter) {

    try {
      Element batch = doc.createElementNS(
          "http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");
  
      doc.appendChild(batch);
  
      Iterator contents = sortSecurityTreeRootFirst(contentCollection, server).iterator();
  
      while (contents.hasNext()) {
        ContentId contentId = (ContentId) contents.next();
        logger.logp(Level.FINE, CLASS, "exportContents", String.format("Exporting content: %s", contentId != null ? contentId.getContentIdString() : null));
        exporter.exportContent(batch, server.getContent(contentId));
      }
  
      // Built after the main contents, because it copies from the content elements already
      // exported.
      createInitializationSection(batch);
    }
    catch (CMException e) {
      throw new ExportFailureException("Couldn't export", e);
    } catch (JaxenException e) {
      throw new ExportFailureException("Couldn't export", e);
    }
  }
  

  /**
   * Each direct cmio:content child gets a shallow copy, which keeps the attributes and drops the
   * children. Only contentid, input-template and security-parent go under new metadata. Every
   * exported content must carry all three elements, or cloning them fails.
   */
  public void createInitializationSection(Element batch) throws JaxenException {    
    SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext();
    namespaceContext.addNamespace("cmio", "http://www.dorvavia.com/dorvavia/cm/xmlio");
    XPathEvaluator xpath = new XPathEvaluator(namespaceContext);
    List nodeList = xpath.selectNodes("cmio:content", batch);

    Iterator contentElements = nodeList.iterator();
    Document doc = batch.getOwnerDocument();
    Element initializationBatch = doc.createElementNS(
        "http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");

    while (contentElements.hasNext()) {
      Element contentElement = (Element) contentElements.next();
      Element contentId = (Element) xpath.selectSingleNode(
          "cmio:metadata/cmio:contentid", contentElement);
      Element inputTemplate = (Element) xpath.selectSingleNode(
          "cmio:metadata/cmio:input-template", contentElement);
      Element securityParent = (Element) xpath.selectSingleNode(
          "cmio:metadata/cmio:security-parent", contentElement);

      Element initializeContentElement = (Element) contentElement
          .cloneNode(false);
      Element metadataElement = doc.createElementNS(
          "http://www.dorvavia.com/dorvavia/cm/xmlio", "metadata");
      initializeContentElement.appendChild(metadataElement);
      metadataElement.appendChild(contentId.cloneNode(true));
      metadataElement.appendChild(inputTemplate.cloneNode(true));
      metadataElement.appendChild(securityParent.cloneNode(true));
      initializationBatch.appendChild(initializeContentElement);
      
      if (!_updateIfExists) {
        initializeContentElement.removeAttribute("clear");
        initializeContentElement.setAttribute("updateIfExists", "false");
      }
    }

    // The initialization batch goes first. For an empty batch, getFirstChild is null and
    // insertBefore appends.
    batch.insertBefore(initializationBatch, batch.getFirstChild());
  }

  /**
   * Sort the contentIds so that security parents come first.
   */
  protected List sortSecurityTreeRootFirst(final Collection contentCollection, ReadOnlyCMServer server) throws CMException {
    // First collect all the unversioned contentIds - those will do for the sort
    // - and initialize a Map from them, so that we can pick and remove content ids
    Map unhandledContentIds = new HashMap();
    // Also we will need a Set of ids that currently being processed in order to detect circular security trees
    HashSet inProcess = new HashSet();
    // Finally we need a List in which we will put sorted version ids
    ArrayList sortedIds = new ArrayList();
    
    // Keyed by unversioned id, so a later version of the same content replaces an earlier one.
    // Given two versions of one content, only the last in the collection is exported, and only
    // once.
    Iterator iterator = contentCollection.iterator();

    while (iterator.hasNext()) {
      ContentId contentId = (ContentId) iterator.next();
      unhandledContentIds.put(contentId.getContentId(), contentId);
    }

    iterator = contentCollection.iterator();
    // Walks in collection order. For security parent B of A with collection [A, B], the result is
    // [B, A]. A parent outside the collection is skipped, together with its own parents.
    while (iterator.hasNext()) {
      ContentId contentId = (ContentId) iterator.next();
      process(contentId.getContentId(), unhandledContentIds, inProcess, sortedIds, server);
    }
    
    return sortedIds;

  }

  /**
   * Locate security parent for contentId and process it first (if found), otherwise just add.
   * Tree traversal method.
   */
  private void process(ContentId unversionedId, Map unhandledContentIds, Set inProcess,
      List sortedIds, ReadOnlyCMServer server) throws CMException {

    // Remove the contentId from the map of unhandled ones.
    ContentId cid = (ContentId) unhandledContentIds.remove(unversionedId);

    // A null result means the id was already emitted, is not in the collection, or is on the
    // current chain; only the last case is an error.
    if (cid != null) {
      // Mark the contentId as in process
      inProcess.add(unversionedId);
      
      ContentRead content = server.getContent(cid);
      
      // First all parents!
      ContentId securityParentId = content.getSecurityParentId();
      if (securityParentId != null) {
        process(securityParentId.getContentId(), unhandledContentIds, inProcess, sortedIds, server);
      }
      
      // Then me
      sortedIds.add(cid);
      
      // Unmark the currently processed id
      inProcess.remove(unversionedId);
    }
    else if (inProcess.contains(unversionedId)) {
      // inProcess holds the current chain, which contains the cycle. This unchecked exception is
      // not turned into an ExportFailureException.
      throw new IllegalStateException("Circular dependency among " + inProcess);
    }
    // else the contentId has been processed already. Great, no work. 
  }
}
