package com.dorvavia.siteengine.structure.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.search.categorization.CategoryDimensionListProvider;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.resource.Resources;
import com.dorvavia.siteengine.resource.ResourcesImpl;
import com.dorvavia.siteengine.structure.Alias;
import com.dorvavia.siteengine.structure.Site;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A site: the page at the top of a page tree, below the site root. Its main alias is the
 * "mainAlias" field; its web aliases are the components (alias to URL) and content references
 * (alias to content) of the "webAliases" group, the name of each being the path after the site; its localized strings are the components of the
 * "strings" group, in the language of the "language" field. A site is the taxonomy of its content (the
 * metadata's MetadataUtil.getTaxonomyIds): its dimensions are its content list "categoryDimensions".
 */
public class SitePolicy extends PagePolicy implements Site, CategoryDimensionListProvider {
    private static final Logger LOG = LogUtil.getLog();

    static final String WEB_ALIASES_GROUP = "webAliases";

    static final String STRINGS_GROUP = "strings";

    public ContentList getCategoryDimensions() throws CMException {
        return getContentList("categoryDimensions");
    }

    public Alias getMainAlias() throws CMException {
        String url = getValue("mainAlias");

        return url != null && url.length() > 0 ? new Alias(url) : null;
    }

    public Map getWebAliases() throws CMException {
        Map aliases = new HashMap();
        Content content = getContent();

        for (String name : content.getComponentNames(WEB_ALIASES_GROUP)) {
            aliases.put(name.startsWith("/") ? name : "/" + name, content.getComponent(WEB_ALIASES_GROUP, name));
        }

        for (String name : content.getContentReferenceNames(WEB_ALIASES_GROUP)) {
            ContentId target = content.getContentReference(WEB_ALIASES_GROUP, name);
            // the GUI's alias editor stores names with their leading slash
            aliases.put(name.startsWith("/") ? name : "/" + name, target);
        }

        return aliases;
    }

    public Resources getResources() {
        Map strings = new HashMap();
        Locale locale = null;

        try {
            Content content = getContent();

            for (String name : content.getComponentNames(STRINGS_GROUP)) {
                strings.put(name, content.getComponent(STRINGS_GROUP, name));
            }

            String language = getValue("language");

            if (language != null && language.length() > 0) {
                locale = new Locale(language);
            }
        } catch (CMException e) {
            LOG.log(Level.WARNING, "Unable to read the strings of site " + getContentId(), e);
        }

        return new ResourcesImpl(locale, strings);
    }

    private String getValue(String field) throws CMException {
        Object child = getChildPolicy(field);

        return child instanceof SingleValued ? ((SingleValued) child).getValue() : null;
    }
}
