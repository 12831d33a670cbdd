/*
 * Reads a content item's content list from its storage group and returns the content ids it holds,
 * in list order, as a list model in the context's domain.
 */
package com.dorvavia.data.controller.onecms;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.collections.ContentIdList;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.CustomModelController;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelListBase;

import java.util.Arrays;
import java.util.List;

public class TemplateListController implements CustomModelController
{

    @Override
    public Model getCustomModel(CustomModelContext context, ContentId object)
        throws CustomModelException, CMException {
        Content content = (Content)context.getPolicyCMServer().getContent(object);

        ContentIdList templateIdList = new ContentIdList(content, content.getContentList().getContentListStorageGroup());

        // Arrays.asList gives a fixed-size list over the array, and an empty content list yields
        // an empty list model.
        List<ContentId> list = Arrays.asList(templateIdList.toArray(new ContentId[0]));

        return new ModelListBase(context.getModelDomain(), list);
    }
}
