/*
 * Describes which parts of a content transfer a request asks for (content info, version info,
 * content data), packed as bits in one int. The getters read bit values 1, 2 and 4 of that int.
 * The constructors and the static convertToInt hand the three booleans to StdCMSObjectBroker for
 * packing. Writing also goes through the broker, while reading and the class-version check happen
 * here.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdContentTransferFilter implements ContentTransferFilter,
    Externalizable {
  static final long serialVersionUID = -1L;

  /**
   * Shared ready-made filters for the common combinations: ALL asks for every part and NOTHING for
   * none.
   */
  public static final StdContentTransferFilter ALL_FILTER =
      new StdContentTransferFilter(true, true, true);

  public static final StdContentTransferFilter INFO_FILTER =
      new StdContentTransferFilter(true, false, false);

  public static final StdContentTransferFilter VERSION_FILTER =
      new StdContentTransferFilter(false, true, false);

  public static final StdContentTransferFilter DATA_FILTER =
      new StdContentTransferFilter(false, false, true);

  public static final StdContentTransferFilter NOTHING_FILTER =
      new StdContentTransferFilter(false, false, false);

  /**
   * Packed flags, read by the getters below as 1 for content info, 2 for version info and 4 for
   * content data.
   */
  protected int _inclusionFlags;

  /** Constructor to make serialization framework happy */
  public StdContentTransferFilter() {
  }

  /**
   * Builds a filter straight from a stream by reading the class version and then the flags; a
   * version mismatch throws IOException.
   */
  public StdContentTransferFilter(DataInput in) throws IOException {
    readExternal(in);
  }

  public StdContentTransferFilter(boolean includeContentInfo,
      boolean includeVersionInfo, boolean includeContentData) {
    _inclusionFlags = convertToInt(includeContentInfo, includeVersionInfo,
        includeContentData);
  }

  public StdContentTransferFilter(ContentTransferFilter ctf) {
    this(ctf.getIncludeContentInfo(), 
        ctf.getIncludeVersionInfo(), 
        ctf.getIncludeContentData());
  }

  public boolean getIncludeContentInfo() {
    return (_inclusionFlags & 1) > 0;
  }

  public boolean getIncludeVersionInfo() {
    return (_inclusionFlags & 2) > 0;
  }

  public boolean getIncludeContentData() {
    return (_inclusionFlags & 4) > 0;
  }

  /**
   * True when each part this filter asks for is non-null in the transfer, and parts not asked for
   * are not checked. With INFO_FILTER, a transfer holding only version info fails, while
   * NOTHING_FILTER accepts any transfer.
   */
  public boolean containsRequestedInformation(ContentTransfer t) {
    return  (!getIncludeContentInfo() || t.getContentInfo() != null) &&
        (!getIncludeVersionInfo() || t.getVersionInfo() != null) &&
        (!getIncludeContentData() || t.getContentData() != null);
  }

  /**
   * Combines as a union, not an intersection: a part is included if either filter includes it. For
   * example, INFO_FILTER.and(DATA_FILTER) asks for content info and data but not version info. A
   * new filter is returned and neither input changes.
   */
  public ContentTransferFilter and(ContentTransferFilter filter) {
    return new StdContentTransferFilter(
        getIncludeContentInfo() || filter.getIncludeContentInfo(),
        getIncludeVersionInfo() || filter.getIncludeVersionInfo(),
        getIncludeContentData() || filter.getIncludeContentData());
  }

  @Override
  public int hashCode() {
    return _inclusionFlags;
  }

  @Override
  public boolean equals(Object other) {
    // Two Std filters compare on the packed int alone. Any other ContentTransferFilter must also
    // report a hashCode equal to this packed value and match all three getters.
    if (other instanceof ContentTransferFilter) {
      if (other instanceof StdContentTransferFilter) {
          return _inclusionFlags == ((StdContentTransferFilter)other)._inclusionFlags;
      } else {
          ContentTransferFilter oFilter = (ContentTransferFilter)other;
          return hashCode() == oFilter.hashCode() &&
                  getIncludeContentInfo() == oFilter.getIncludeContentInfo() && 
                  getIncludeVersionInfo() == oFilter.getIncludeVersionInfo() && 
                  getIncludeContentData() == oFilter.getIncludeContentData();
      }
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    return "ContentTransferFilter(INCLUDE_CONTENT_INFO:" +
        getIncludeContentInfo() + ",INCLUDE_VERSION_INFO:" +
        getIncludeVersionInfo() + ",INCLUDE_CONTENT_DATA:" +
        getIncludeContentData() + ")";

  }

  public void writeExternal(ObjectOutput out) throws IOException {
    writeExternal(out, this);
  }

  public void readExternal(ObjectInput in) throws IOException {
    readExternal((DataInput)in);
  }

  /**
   * Reads the class version first and rejects anything but the broker's expected id, so data in
   * another layout fails fast instead of being taken as flags.
   */
  public void readExternal(DataInput in) throws IOException {
    int classVersion = in.readInt();

    if (classVersion != StdCMSObjectBroker.CONTENTTRANSFERFILTER_CLASS_VERSION_ID) {
      throw new IOException("Invalid class version expected:" +
          StdCMSObjectBroker.CONTENTTRANSFERFILTER_CLASS_VERSION_ID + " got:" +
          classVersion);
    }

    _inclusionFlags = in.readInt();
  }

  public static void writeExternal(ObjectOutput out, ContentTransferFilter filter)
    throws IOException {
    writeExternalData(out, filter);
  }

  /**
   * The broker's output must match the layout readExternal expects: a class version int, then the
   * flags int.
   */
  public static void writeExternalData(DataOutput out,
      ContentTransferFilter filter) throws IOException {
    StdCMSObjectBroker.writeContentTransferFilter(out, false, filter);
  }

  public static int convertToInt(boolean includeContentInfo,
      boolean includeVersionInfo, boolean includeContentData) {
    return StdCMSObjectBroker.convertContentTransferFlagsToInt(includeContentInfo,
        includeVersionInfo, includeContentData);
  }
}
