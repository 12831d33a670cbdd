/*
 * Decides, during a deep copy export, whether each content list entry is written. It looks up the
 * owning content's node in the shared CopyTree and forwards accepted entries to the exporter given
 * to setEntryExporter. That setter must be called before exportContentListEntry, because accepted
 * entries go straight to it. Any CMException raised while reading the list or the tree is rethrown
 * as an unchecked ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export.deepcopy.impl;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.CopyTreeNodeLink;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.app.deepcopy.impl.CopyTree;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.collections.impl.InternalContentListUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.export.ContentListEntryExporter;
import com.dorvavia.cm.xml.util.export.ExportFailureException;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class DeepCopyContentListEntryExporter implements
    ContentListEntryExporter {
  protected static Logger LOG = LogUtil.getLog();

  DeepCopySettings settings;

  ContentListEntryExporter underlyingExporter;

  CopyTree tree;

  public DeepCopyContentListEntryExporter(PolicyCMServer server,
      DeepCopySettings settings, CopyTree tree) {
    this.settings = settings;
    this.tree = tree;
  }

  public void setEntryExporter(ContentListEntryExporter exporter) {
    underlyingExporter = exporter;
  }

  public void exportContentListEntry(Element contentListElement,
      ContentListRead contentList, ContentRead content, int position) {
    try {
      ContentReference entry = contentList.getEntry(position);
      String storageGroup = contentList.getContentListStorageGroup();
      // The tree is keyed by the getContentId() form of the content's id, the same form used for
      // every other CopyTree lookup here.
      CopyTreeNode node = tree.getTreeNodeForContent(content.getContentId()
          .getContentId());

      // The tree stores entries by name, so the name is recovered by position in the sorted entry
      // names of the list's storage group; position must be valid there too, or get throws
      // IndexOutOfBoundsException.
      String refName = InternalContentListUtil.getSortedContentListEntryNames(
          content, storageGroup).get(position).toString();

      // Removed entries produce no output at all, whatever the settings say.
      if (node.isRemoved(storageGroup, refName)) {
        // This entry has been removed from the copy tree
        return;
      }

      CopyTreeNodeLink link = node.getChildNodeLink(storageGroup, refName);

      // An entry with no child link in the tree is dropped silently.
      if (link != null) {
        CopyTreeNode referredNode = link.getNode();
        // When the entry carries reference metadata and a referred id, the test below uses the
        // referred content's node in addition to the link's node. For example, a deep-copyable
        // link node with a non-copyable referred node is exported only if content references are
        // allowed.
        if (entry.getReferenceMetaDataId() != null
            && entry.getReferredContentId() != null) {
          referredNode = tree
              .getTreeNodeForContent(entry.getReferredContentId());
        }

        if ((link.getNode().isDeepCopyable() && referredNode.isDeepCopyable())
            || settings.getAllowContentReferences()) {
          underlyingExporter.exportContentListEntry(contentListElement,
              contentList, content, position);
        }
      }
    } catch (CMException e) {
      throw new ExportFailureException("Couldn't export content list entry", e);
    }
  }
}
