/*
 * Tells a content tree walk which further content ids to follow from each content list entry and
 * each named content reference. List entries yield their reference metadata id and their referred
 * content id. A content reference is followed only when the referred content's major matches the
 * one registered under the name "ReferenceMetaData", which the constructor looks up once.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentListRead;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class ContentListAndReferenceMetadataFilter implements ContentTreeFilter {
  protected static final String CLASS = ContentListAndReferenceMetadataFilter.class
      .getName();

  protected static Logger logger = Logger.getLogger(CLASS);

  int referenceMetadataMajor;

  public ContentListAndReferenceMetadataFilter(ReadOnlyCMServer server)
      throws CMException {
    // A failed lookup makes construction throw CMException, so the filter never exists without a
    // valid major.
    referenceMetadataMajor = server.getMajorByName("ReferenceMetaData");
  }

  public Iterator filterContentListEntry(ContentReference entry,
      ContentRead contentWithList, ContentListRead contentList) {
    List list = new ArrayList();

    // look for reference metadata possibly attached to the content list entry
    // and export it too

    if (entry.getReferenceMetaDataId() != null) {
      // The metadata id comes before the referred id, and null ids are skipped. An entry with
      // neither id yields an empty iterator.
      list.add(entry.getReferenceMetaDataId());
    }

    if (entry.getReferredContentId() != null) {
      list.add(entry.getReferredContentId());
    }

    return list.iterator();
  }

  public Iterator filterContentReference(String group, String name,
      ContentRead contentWithReference) {
    try {
      List contentIds = new ArrayList();

      ContentId referred = contentWithReference.getContentReference(group, name);

      // A reference to a content of any other major is not followed, so the walk takes in
      // reference metadata but not ordinary referenced contents.
      if (referred != null
          && referred.getContentId().getMajor() == referenceMetadataMajor) {
        contentIds.add(referred.getContentId());
      }

      return contentIds.iterator();
    } catch (CMException e) {
      // The interface method declares no checked exceptions, so CMException is rethrown unchecked.
      throw new CMRuntimeException(e);
    }
  }

}
