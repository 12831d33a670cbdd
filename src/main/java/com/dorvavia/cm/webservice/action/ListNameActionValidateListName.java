/*
 * Looks up a named content list on a content and hands the name and list to a wrapped list action.
 * The name is first tried exactly as given. If no list has that name, the string translator maps
 * it to another name, and that name is used only when a list exists under it. Otherwise a
 * not-found exception ends the request. The action downstream always receives the name that
 * actually matched, so it never sees the untranslated input when translation was needed.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.webservice.publish.ContentListResolver;
import com.dorvavia.cm.webservice.publish.StringTranslator;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListNameActionValidateListName implements ListNameAction
{
    private final StringTranslator stringTranslator;
    private final ContentListResolver contentListResolver;
    private final ListAction listAction;

    public ListNameActionValidateListName(ListAction listAction, ContentListResolver contentListResolver, StringTranslator stringTranslator)
    {
        this.listAction = listAction;
        this.contentListResolver = contentListResolver;
        this.stringTranslator = stringTranslator;
    }

    /**
     * Returns the translated name only when the resolver confirms a list by that name. The error
     * message quotes the name as the caller sent it, not the translated one, so the client sees
     * its own input.
     */
    private String translateName(ContentRead department, String contentListName) throws ResourceNotFoundException
    {
        String translatedName = stringTranslator.translate(department, contentListName);
        boolean hasTranslatedContentList = contentListResolver.hasContentList(department, translatedName);

        if (hasTranslatedContentList)
        {
            contentListName = translatedName;
        }
        else
        {
            throw new ResourceNotFoundException("Content list with name \"" + contentListName + "\" does not exist");
        }
        return contentListName;
    }

    public void perform(ContentId contentId, Content content, String contentListName, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception
    {
        // The untranslated name is tried first, so a name that already matches is never passed to
        // the translator.
        boolean hasContentList = contentListResolver.hasContentList(content, contentListName);

        if (!hasContentList)
        {
            contentListName = translateName(content, contentListName);
        }

        // By this point the name is known to exist on the content, either directly or after
        // translation.
        ContentList contentList = contentListResolver.getContentList(content, contentListName);

        listAction.perform(contentId, content, contentListName, contentList, path, queryParameters, request, response, actionContext);
    }

}
