package com.dorvavia.cm.app.formbuilder.field.group;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.field.FormFieldControllerImpl;
import com.dorvavia.cm.app.formbuilder.field.FormFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller that can render a group with help of Group object (Fieldset/div)
 * defined elsewhere. When rendering a group it is pushed onto a stack,
 * when ending a group it is popped off from the stack and its endTag
 * is rendered.
 */
public class GroupFieldController extends FormFieldControllerImpl {
	protected Map getModel(ContentId contentId, String mode,
            HttpServletRequest request) throws CMException {
		GroupFieldPolicy policy =  (GroupFieldPolicy) getPolicyFromRequest(request);
		Map model = super.getModel(contentId, mode, request);

		// The stack of open groups lives on the request, so a group opened by one field is closed
		// by a later field rendered in the same request.
		Stack groupsPresent = (Stack) request.getAttribute("groupsPresent");

		// An absent or empty stack leaves closeGroup null even when the policy asks to end the
		// previous group. One group is popped per field, or every open group when the policy ends
		// all groups: closeGroup then ends them all, innermost first.
		if (policy.endPreviousGroup() && groupsPresent != null && groupsPresent.size() > 0) {
			Group group = (Group) groupsPresent.pop();
			if (policy.isEndingAllGroups()) {
				final Group innermost = group;
				final StringBuffer endTags = new StringBuffer(group.getEndTag());
				while (groupsPresent.size() > 0) {
					endTags.append(((Group) groupsPresent.pop()).getEndTag());
				}
				group = new Group() {
					public String getStartTag() {
						return innermost.getStartTag();
					}

					public String getEndTag() {
						return endTags.toString();
					}
				};
			}
			model.put("closeGroup", group);
		} else {
			model.put("closeGroup", null);
		}

		// The close happens before the push, so a start field that ends the previous group
		// replaces it rather than nesting. The stack is created only when a group is actually
		// opened.
		Group newGroup = policy.createGroup();

		if (newGroup != null) {
			if (groupsPresent == null) {
				groupsPresent = new Stack();
				request.setAttribute("groupsPresent", groupsPresent);
			}
			groupsPresent.push(newGroup);
		}

		model.put("startGroup", newGroup);
		return model;
	}

    public long renderInternal(ContentId contentId, String mode, HttpServletRequest request,
                HttpServletResponse response) 
    	throws CMException, IOException, ServletException
    {
        long result = super.renderInternal(contentId, mode, request, response);
        
        return result;
    }

	protected void setDefaultParameterValues(FormParameters formParameters,
	        Policy policy) throws CMException {
	}

    /**
     * Group fields carry no input, so nothing is added to dataStorage.
     */
    public void storeFieldData(FormFieldPolicy formFieldPolicy,
	        FormParameters formParameters, List dataStorage)
	        throws CMException {
	}

}
