/*
 * Article kind of content: it passes the container, transfer and writability unchanged to
 * ContentImpl, and its only change is to supply an ArticlePolicy as the default policy.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.policy.ArticlePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

public class ArticleImpl extends ContentImpl implements Article
{
    public ArticleImpl(ClientContentContainer cmServer,
            ContentTransfer contentTransfer, boolean isWritable)
    {
        super(cmServer, contentTransfer, isWritable);
    }

    @Override
    public Policy createDefaultPolicyInstance()
    {
        return new ArticlePolicy();
    }
}
