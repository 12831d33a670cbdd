/*
 * Filters named content references during a deep copy export before they reach the exporter given
 * to setContentReferenceExporter, which must be set first. A reference is skipped if the CopyTree
 * marks it removed. Otherwise it is exported when its tree link points to a deep-copyable node,
 * when references are allowed by the settings, or when the settings' filter says the referred
 * content is always kept. Entry and exit are logged at the java.util.logging trace levels.
 */
package com.dorvavia.cm.xml.util.export.deepcopy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.CopyTreeNodeLink;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.app.deepcopy.impl.CopyTree;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.export.ContentReferenceExporter;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class DeepCopyContentReferenceExporter implements
    ContentReferenceExporter {
  private static final String CLASS = DeepCopyContentReferenceExporter.class
      .getName();
  protected static final Logger LOG = LogUtil.getLog();

  DeepCopySettings settings;
  PolicyCMServer cmServer;

  ContentReferenceExporter underlyingExporter;

  CopyTree tree;

  public DeepCopyContentReferenceExporter(PolicyCMServer cmServer,
      DeepCopySettings settings, CopyTree tree) {
    this.cmServer = cmServer;
    this.settings = settings;
    this.tree = tree;
  }

  public void setContentReferenceExporter(ContentReferenceExporter exporter) {
    underlyingExporter = exporter;
  }

  public final void exportContentReference(Element contentElement,
      String contentReferenceGroup, String contentReferenceName,
      ContentRead content) {
    LOG.entering(CLASS, "exportContentReference", new Object[] {
        contentReferenceGroup, contentReferenceName, content.getContentId() });

    CopyTreeNode node = tree.getTreeNodeForContent(content.getContentId()
        .getContentId());

    // Returning here bypasses the exiting() call below, so skipped references leave no exit
    // record.
    if (node.isRemoved(contentReferenceGroup, contentReferenceName)) {
      LOG.finer("Skipping reference");
      return;
    }

    CopyTreeNodeLink link = node.getChildNodeLink(contentReferenceGroup,
        contentReferenceName);

    // Evaluation short-circuits: shouldKeepReference, which reads the reference from the
    // repository and asks the filter, runs only when the link test fails.
    if (isValidLink(link)
        || shouldKeepReference(contentReferenceGroup, contentReferenceName,
            content)) {
      underlyingExporter.exportContentReference(contentElement,
          contentReferenceGroup, contentReferenceName, content);
    } else {
      LOG.finer("Not exporting (link=" + link
          + ", refs allowed: " + settings.getAllowContentReferences());
    }
    
    LOG.exiting(CLASS, "exportContentReference");
  }

  /**
   * A failure to read the reference counts as "do not keep": it is logged as a warning and the
   * reference is not exported, instead of aborting the export.
   */
  private boolean shouldKeepReference(String group, String name,
      ContentRead content) {
    try {
      ContentId referredId = content.getContentReference(group, name);

      return settings.getFilter().isAlwaysKeepReference(cmServer, referredId);
    } catch (CMException e) {
      LOG.warning("Couldn't get content reference <" + group + ", " + name
          + ">, skipping");
      return false;
    }

  }

  /**
   * A null link is never valid, even when content references are allowed; such references survive
   * only through shouldKeepReference.
   */
  private boolean isValidLink(CopyTreeNodeLink link) {
    return (link != null && (link.getNode().isDeepCopyable() || settings
        .getAllowContentReferences()));
  }
}
