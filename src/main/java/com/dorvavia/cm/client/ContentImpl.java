/*
 * Wraps an existing Content in a ContentWrapper tied to the ContentPolicy class.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.policy.ContentPolicy;

class ContentImpl extends ContentWrapper implements Content
{
    public ContentImpl(Content content, CMServer cmServer)
    {
        super(content, ContentPolicy.class);
    }
}
