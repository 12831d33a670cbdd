/*
 * StandardObjectFactory that creates a new UnifiedArticleBean on each call, returned as
 * UnifiedContent.
 */
package com.dorvavia.content.integration;

import com.dorvavia.unified.content.UnifiedContent;
import com.dorvavia.unified.content.impl.UnifiedArticleBean;

public class StandardArticleObjectFactory implements StandardObjectFactory {

    @Override
    public UnifiedContent createStandardObject() {
        return new UnifiedArticleBean();
    }

}
