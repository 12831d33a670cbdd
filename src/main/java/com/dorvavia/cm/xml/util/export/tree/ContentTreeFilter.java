/*
 * Lets a content tree walk choose which content ids to follow from one content list entry or one
 * named content reference.
 */
package com.dorvavia.cm.xml.util.export.tree;

import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;

import java.util.Iterator;

public interface ContentTreeFilter {
  public Iterator filterContentListEntry(ContentReference entry,
      ContentRead contentWithList, ContentListRead contentList);

  public Iterator filterContentReference(String group, String name,
      ContentRead contentWithReference);
}
