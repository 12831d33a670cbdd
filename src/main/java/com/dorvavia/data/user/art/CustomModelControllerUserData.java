/*
 * Turns one stored user record into a model. It loads the user policy for the given content id and
 * resolves each of its working-site ids through the content server into a bean holding an id and a
 * name. It then fills a user bean with the record's id, login name, first name, surname, email and
 * site list, and wraps that bean as a PojoAsModel in the context's model domain.
 */
package com.dorvavia.data.user.art;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.UserDataPolicy;
import com.dorvavia.data.AbstractCustomModelController;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.exception.CustomModelException;
import com.dorvavia.model.Model;
import com.dorvavia.model.PojoAsModel;

import java.util.ArrayList;
import java.util.List;

public class CustomModelControllerUserData extends AbstractCustomModelController
{
	@Override
	public Model getCustomModel(CustomModelContext modelContext, ContentId contentId) throws CustomModelException, CMException
	{
		PolicyCMServer cmServer = modelContext.getPolicyCMServer();
		// The cast throws a ClassCastException if the content behind this id is not a
		// UserDataPolicy.
		UserDataPolicy userDataPolicy = (UserDataPolicy) cmServer.getPolicy(contentId);
		ContentId[] workingSiteIds = userDataPolicy.getWorkingSites();
		
		List<WorkingSiteBean> workingSites = new ArrayList<WorkingSiteBean>();
		
		for (ContentId workingSiteId : workingSiteIds) {
			ContentRead content = cmServer.getContent(workingSiteId);
			

			// Sites without an external id are skipped, so the list can hold fewer entries than
			// workingSiteIds.
			if (content.getExternalId() != null) {
				WorkingSiteBean workingSite = new WorkingSiteBean();
				workingSite.setId(content.getExternalId().getExternalId());
				workingSite.setName(content.getName());
				
				workingSites.add(workingSite);
			}
		}
		
		UserDataBean userData = new UserDataBean();
		userData.setId(contentId.getContentId().getContentIdString());
		userData.setLoginName(userDataPolicy.getLoginName());
		userData.setFirstname(userDataPolicy.getFirstname());
		userData.setSurname(userDataPolicy.getSurname());
		userData.setEmailAddress(userDataPolicy.getEmailAddress());
		userData.setWorkingSites(workingSites);
		
		return new PojoAsModel(modelContext.getModelDomain(), userData);
	}
}
