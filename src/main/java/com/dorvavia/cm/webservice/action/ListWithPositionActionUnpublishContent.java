/*
 * Removes the entry at a given position from a content list and answers 204 No Content. Before
 * removing, it checks the request's conditions against the content that the entry refers to. An
 * IndexOutOfBoundsException becomes ResourceNotFoundException naming the list.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListWithPositionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListWithPositionActionUnpublishContent
	implements ListWithPositionAction
{
	private final ContentRequestValidator contentRequestValidator;
	private final PolicyCMServer cmServer;

	public ListWithPositionActionUnpublishContent(
		PolicyCMServer cmServer,
		ContentRequestValidator contentRequestValidator)
	{
		this.cmServer = cmServer;
		this.contentRequestValidator = contentRequestValidator;
	}

	public void perform(ContentId contentId,
			               String contentListName,
			               ContentList contentList,
			               int position,
			               String path,
			               String queryParameters,
			               HttpServletRequest request,
			               HttpServletResponse response,
			               ActionContext actionContext)
			               throws Exception
	{
        try {

            // The entry is read and validated before removal, so if validateCondition throws, the
            // list is left unchanged.
            ContentReference ref = contentList.getEntry(position);
            ContentRead content = cmServer.getContent(ref.getReferredContentId());

            contentRequestValidator.validateCondition(request, content);

            // Removal is by position, not by reference: it deletes whatever entry sits at that
            // position.
            contentList.remove(position);

            // No response body is sent
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch(IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from either getEntry or remove is reported as not
            // found.
            throw new ResourceNotFoundException("Exception removing content from content list: " + contentListName, e);
        }
	}
}
