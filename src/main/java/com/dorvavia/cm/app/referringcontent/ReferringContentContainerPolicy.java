/*
 * Child policy that exposes the referring ids as a content list. The list is empty until
 * setIsActive(true) is called. After that, the ids set by the listing widget are held through a
 * SoftReference. If the garbage collector clears them, they are fetched again from the parent
 * ReferringContentListingPolicy, so the parent must be of that type.
 */
package com.dorvavia.cm.app.referringcontent;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListSimple;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;

@PublicApi
public class ReferringContentContainerPolicy
    extends PolicyImplBase
    implements ContentListAware
{
    private boolean isActive = false;
    private SoftReference referringContent = null;
    private ContentList emptyList = null;

    @Override
    protected void initSelf() {
        super.initSelf();

        // The reference starts with an empty array rather than null, so a first read after
        // activation with nothing set yields an empty list instead of a parent lookup.
        referringContent = new SoftReference(new ContentId[0]);
        emptyList =
            ContentListUtil.unmodifiableContentList(
                new ContentListSimple(new ArrayList(Arrays.asList(new ContentId[0]))));
    }

    @Override
    public ContentList getContentList()
        throws CMException
    {
        if (!isActive) {
            return emptyList;
        }
        ContentId[] content = (ContentId[])referringContent.get();
        if (content == null) {
            content =
                ((ReferringContentListingPolicy)getParentPolicy()).getReferringContent();
        }
        // The reference is re-wrapped on every call, so a re-fetched array is cached again for
        // later calls.
        referringContent = new SoftReference(content);

        return ContentListUtil.unmodifiableContentList(
            new ContentListSimple(new ArrayList(Arrays.asList(content))));
    }
    public void setReferringContent(ContentId[] referringContent) {
        this.referringContent = new SoftReference(referringContent);
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }
    public boolean isActive() {
        return isActive;
    }

    /**
     * This goes through getContentList, so it may trigger a fresh parent lookup when the cache was
     * cleared. It returns 0 while the container is inactive.
     */
    public int size() throws CMException {
        return getContentList().size();
    }
}
