/*
 * Collects every content reachable from given roots into an insertion-ordered set and can write a
 * collected set as an XML batch. collectContentTree visits a content's default list, each named
 * list and each named content reference, and asks the ContentTreeFilter which ids to follow,
 * recursing into each. exportContents writes every content twice: first through an empty exporter,
 * then through the caller's exporter. The static depth counter is shared by all instances and only
 * sets the indentation of the progress lines printed to standard output.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.ContentListReadIterator;
import com.dorvavia.cm.xml.util.export.ContentExporter;
import com.dorvavia.cm.xml.util.export.EmptyContentExporter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentTreeBuilder {
  /**
   * The logger is named after ContentTreeExporter, so this class's log records appear under that
   * class's name.
   */
  protected static final String CLASS = ContentTreeExporter.class.getName();

  protected static final Logger logger = Logger.getLogger(CLASS);

  static int depth = 0;
  ReadOnlyCMServer server;

  int referenceMetadataMajor;

  ContentExporter emptyExporter;

  ContentTreeFilter filter;

  /**
   * The default filter follows list entries, their reference metadata and references to
   * reference-metadata contents; setFilter replaces it.
   */
  public ContentTreeBuilder(ReadOnlyCMServer server) throws Exception {
    this.server = server;
    emptyExporter = new EmptyContentExporter(server);
    filter = new ContentListAndReferenceMetadataFilter(server);
  }

  public void setFilter(ContentTreeFilter filter) {
    this.filter = filter;
  }

  /**
   * A LinkedHashSet keeps ids in first-visit order, parents before their children.
   */
  public Set collectContentTree(ContentRead root) throws CMException {
    return collectContentTree(root.getContentId().getContentId(),
        new LinkedHashSet());
  }

  public Set collectContentTree(Iterator contentIds, Set collection)
      throws CMException {
    while (contentIds.hasNext()) {
      collectContentTree((ContentId) contentIds.next(), collection);
    }

    return collection;
  }

  public Set collectContentList(ContentRead content,
      ContentListRead children, Set collection) throws CMException {
    Iterator iter = new ContentListReadIterator(children);

    while (iter.hasNext()) {
      ContentReference contentReference = (ContentReference) iter.next();

      Iterator filtered = filter.filterContentListEntry(contentReference,
          content, children);

      collectContentTree(filtered, collection);
    }

    return collection;
  }

  /**
   * Cycles terminate because each id is added to the set before its children are visited and is
   * skipped once present. depth is restored in the finally block on every return or exception.
   */
  public Set collectContentTree(ContentId contentId, Set collection)
      throws CMException {
    depth++;

    try {

      // Prints depth + 1 spaces, so the root, at depth 1, is indented by two.
      for (int i = 0; i <= depth; i++) {
        System.out.print(" ");
      }

      System.out.println("Examining " + contentId);

      // Null ids handed back by a filter are skipped after being printed.
      if (contentId == null) {
        return collection;
      }

      if (collection.contains(contentId)) {
        return collection;
      }

      ContentRead content = server.getContent(contentId);

      collection.add(contentId);

      // The default content list is walked before the named lists.
      collectContentList(content, content.getContentList(), collection);

      String[] contentListNames = content.getAvailableContentListNames();

      for (int i = 0; i < contentListNames.length; i++) {
        collectContentList(content, content
            .getContentList(contentListNames[i]), collection);
      }

      String[] contentReferenceGroupnames = content
          .getContentReferenceGroupNames();

      for (int i = 0; i < contentReferenceGroupnames.length; i++) {
        String group = contentReferenceGroupnames[i];

        String[] contentReferenceNames = content
            .getContentReferenceNames(group);

        for (int j = 0; j < contentReferenceNames.length; j++) {
          String name = contentReferenceNames[j];

          Iterator filtered = filter.filterContentReference(group, name,
              content);

          collectContentTree(filtered, collection);

        }
      }

      return collection;
    } finally {
      depth--;
    }
  }

  public void exportContents(Collection contentCollection,
      ReadOnlyCMServer server, Document doc, ContentExporter exporter)
      throws Exception {
    // Appending to doc only works when it has no document element yet, so a document can take one
    // batch.
    Element batch = doc.createElementNS(
        "http://www.dorvavia.com/dorvavia/cm/xmlio", "batch");
    doc.appendChild(batch);

    Iterator contents = contentCollection.iterator();

    // The first pass gives each content an element from the empty exporter before any full export.
    // Both passes fetch each content again from the server.
    while (contents.hasNext()) {
      emptyExporter.exportContent(batch, server.getContent((ContentId) contents
          .next()));
    }

    contents = contentCollection.iterator();

    while (contents.hasNext()) {
      ContentId contentId = (ContentId) contents.next();
      logger.logp(Level.INFO, CLASS, "exportContents", "Exporting content", contentId);
      exporter.exportContent(batch, server.getContent(contentId));
    }
  }
}
