/*
 * Static helpers that collect content ids into named list attributes of a model.
 */
package com.dorvavia.siteengine.layout;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.ModelWrite;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class LayoutUtil {

    private static Logger logger = LogUtil.getLog(LayoutUtil.class);

    /**
     * Adds each entry's referred content id, in list order, to the model list named listName;
     * repeated calls keep appending.
     */
    public static void appendContentListToList(ModelWrite model, ContentList contentList, String listName) throws CMException {
        List modelList = getListByName(model, listName);

        for (int i = 0; i < contentList.size(); i++) {
            ContentReference entry = contentList.getEntry(i);
            ContentId referredContentId = entry.getReferredContentId();
            modelList.add(referredContentId);
        }
    }

    /**
     * Returns the existing attribute cast to List, or stores a new empty ArrayList under the name
     * so later calls share it.
     */
    private static List getListByName(ModelWrite model, String listName) {
        List ret = null;

        if ((ret = (List) model.getAttribute(listName)) == null) {
            ret = new ArrayList();
            model.setAttribute(listName, ret);
        }

        return ret;
    }

}
