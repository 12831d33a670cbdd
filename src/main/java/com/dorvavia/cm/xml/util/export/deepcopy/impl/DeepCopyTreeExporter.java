/*
 * Writes the contents of a CopyTree as an XML import batch, optionally with attached files written
 * into a jar. createContentsExporter assembles two exporter chains around one contents exporter:
 * content lists pass through DeepCopyContentListEntryExporter and content references through
 * DeepCopyContentReferenceExporter, and each forwards accepted items to a default exporter. Both
 * public export methods wrap that chain in a DefaultContentExporter with the clear flag set. They
 * then hand the versioned ids of deep-copyable nodes to the ContentTreeExporter. addInsertion can
 * afterwards add an element that inserts one entry into a content list.
 */
package com.dorvavia.cm.xml.util.export.deepcopy.impl;

import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.app.deepcopy.impl.CopyTree;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.ContentXMLUtil;
import com.dorvavia.cm.xml.util.export.ContentExporter;
import com.dorvavia.cm.xml.util.export.ContentExporterFactory;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentContentsExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentListEntryExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentListExporter;
import com.dorvavia.cm.xml.util.export.DefaultContentReferenceExporter;
import com.dorvavia.cm.xml.util.export.JarFileExporter;
import com.dorvavia.cm.xml.util.export.tree.ContentTreeExporter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.UserServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeepCopyTreeExporter {
  protected static Logger LOG = LogUtil.getLog();

  PolicyCMServer cmServer;

  UserServer userServer;

  ContentIdExporter contentIdExporter;

  ContentTreeExporter treeExporter;

  public DeepCopyTreeExporter(PolicyCMServer cmServer, UserServer userServer,
      ContentIdExporter contentIdExporter) {
    this.cmServer = cmServer;
    this.userServer = userServer;
    this.contentIdExporter = contentIdExporter;

    // With updateIfExists false, the initialization section built by ContentTreeExporter drops the
    // "clear" attribute that setClearFlag(true) puts on each content element, and marks it
    // updateIfExists="false".
    this.treeExporter = new ContentTreeExporter();

    // Existing contents in the target repository are neither updated nor
    // cleared by the initialization section.
    treeExporter.setUpdateIfExists(false);
  }

  /**
   * A replacement exporter keeps its own updateIfExists setting; the false set in the constructor
   * applies only to the default instance.
   */
  void setTreeExporter(ContentTreeExporter exporter) {
    this.treeExporter = exporter;
  }

  /**
   * A fresh chain is built on every call and is bound to the given copyTree and settings, so the
   * deep-copy filters always consult the tree being exported.
   */
  DefaultContentContentsExporter createContentsExporter(
      PolicyCMServer cmServer, CopyTree copyTree, DeepCopySettings settings) {
    ContentExporterFactory exporterFactory = ContentExporterFactory
        .getInstanceFor(cmServer, userServer);

    DefaultContentContentsExporter exporter = exporterFactory
        .createNewExporter(contentIdExporter);

    /*
     * Create and plug in the chain of exporters.
     */
    DefaultContentListExporter contentListExporter = new DefaultContentListExporter(
        cmServer, userServer);
    DefaultContentListEntryExporter contentListEntryExporter = new DefaultContentListEntryExporter(
        cmServer, userServer);
    DeepCopyContentListEntryExporter dcContentListEntryExporter = new DeepCopyContentListEntryExporter(
        cmServer, settings, copyTree);

    contentListEntryExporter.setContentIdExporter(contentIdExporter);
    // The default entry exporter reuses the same contents exporter for entry metadata, so metadata
    // passes through the same deep-copy reference and list filters.
    contentListEntryExporter.setMetadataExporter(exporter);
    dcContentListEntryExporter.setEntryExporter(contentListEntryExporter);
    // Order of delegation: the list exporter calls the deep-copy filter, which calls the default
    // entry exporter only for entries the tree accepts.
    contentListExporter.setEntryExporter(dcContentListEntryExporter);

    exporter.setContentListExporter(contentListExporter);

    DefaultContentReferenceExporter contentReferenceExporter = new DefaultContentReferenceExporter(
        cmServer);
    DeepCopyContentReferenceExporter dcContentReferenceExporter = new DeepCopyContentReferenceExporter(
        cmServer, settings, copyTree);

    contentReferenceExporter.setContentIdExporter(contentIdExporter);
    dcContentReferenceExporter
        .setContentReferenceExporter(contentReferenceExporter);

    // References go to the deep-copy filter rather than to the default exporter directly, so
    // removed or non-copyable references are dropped.
    exporter.setContentReferenceExporter(dcContentReferenceExporter);

    return exporter;
  }

  public void exportCopyTree(Document doc, CopyTree copyTree,
      DeepCopySettings settings) throws CMException {
    DefaultContentContentsExporter exporter = createContentsExporter(cmServer,
        copyTree, settings);

    DefaultContentExporter contentExporter = new DefaultContentExporter(
        cmServer, userServer);

    contentExporter.setContentsExporter(exporter);
    contentExporter.setClearFlag(true);

    exportCopyTree(contentExporter, doc, copyTree, settings);
  }

  public void exportCopyTreeToJar(Document doc, JarOutputStream jarStream,
      CopyTree copyTree, DeepCopySettings settings) throws CMException {
    DefaultContentContentsExporter exporter = createContentsExporter(cmServer,
        copyTree, settings);

    // The jar variant differs from exportCopyTree only in this file exporter, which writes
    // attached files into jarStream.
    exporter.setFileExporter(new JarFileExporter(jarStream));

    DefaultContentExporter contentExporter = new DefaultContentExporter(
        cmServer, userServer);

    contentExporter.setContentsExporter(exporter);
    contentExporter.setClearFlag(true);

    exportCopyTree(contentExporter, doc, copyTree, settings);
  }

  /**
   * Only deep-copyable nodes are exported, and their versioned ids are used. The map's iteration
   * order does not matter because ContentTreeExporter reorders the ids so that security parents
   * come first.
   */
  void exportCopyTree(ContentExporter exporter, Document doc,
      CopyTree copyTree, DeepCopySettings settings) throws CMException {
    Iterator nodes = copyTree.getReferenceMap().values().iterator();
    ArrayList contentIdsToExport = new ArrayList();

    while (nodes.hasNext()) {
      CopyTreeNode node = (CopyTreeNode) nodes.next();

      if (node.isDeepCopyable()) {
        contentIdsToExport.add(node.getVersionedContentId());
      }
    }

    // The tree exporter appends a new batch element to doc, so doc must not already have a
    // document element.
    treeExporter.exportContents(contentIdsToExport, cmServer, doc, exporter);
  }

  /**
   * Appends a content element for insertTarget, with all other metadata left null, holding a
   * content list named contentList. That list has one "modify" entry for contentToInsert at
   * position 0.
   */
  public void addInsertion(Element rootElement, String insertTarget,
      String contentList, String contentToInsert) {
    ContentXMLUtil util = new ContentXMLUtil();
    rootElement.getOwnerDocument();

    Element contentElement = util.appendNewContentElement(rootElement, null,
        insertTarget, null, null);
    Element contentListElement = util.appendNewContentListElement(
        contentElement, contentList, null);

    util.appendNewContentListEntryElement(contentListElement, contentToInsert,
        0, false, "modify");
  }
}
