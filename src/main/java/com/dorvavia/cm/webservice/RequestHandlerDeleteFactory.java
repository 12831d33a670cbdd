/*
 * Wires the delete-request handler from the shared dependencies. A positional list action and an
 * all-occurrences list action each get their own content validator. Together with an
 * ActionResourceNotFound content action and a ContentActionDoNothing, they are passed to
 * RequestHandlerListFactory.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.servlet.impl.ConditionalRequestValidator;
import com.dorvavia.cm.servlet.impl.ConditionalRequestValidatorImpl;
import com.dorvavia.cm.servlet.impl.ContentRequestValidator;
import com.dorvavia.cm.servlet.impl.ContentRequestValidatorIfMatchHeaderNotAllowedImpl;
import com.dorvavia.cm.servlet.impl.ContentRequestValidatorImpl;
import com.dorvavia.cm.webservice.action.ActionResourceNotFound;
import com.dorvavia.cm.webservice.action.ContentActionDoNothing;
import com.dorvavia.cm.webservice.action.ListActionUnpublish;
import com.dorvavia.cm.webservice.action.ListWithPositionActionUnpublishContent;
import com.dorvavia.cm.webservice.publish.ContentListOccurrenceRemover;
import com.dorvavia.cm.webservice.requesthandler.Action;
import com.dorvavia.cm.webservice.requesthandler.ListAction;
import com.dorvavia.cm.webservice.requesthandler.ListWithPositionAction;
import com.dorvavia.cm.webservice.requesthandler.RequestHandler;

public class RequestHandlerDeleteFactory implements RequestHandlerFactory {

	private final Dependencies dep;

	public RequestHandlerDeleteFactory(Dependencies dep) {
		this.dep = dep;
	}

	@Override
	public RequestHandler createHandler() {
		RequestHandlerListFactory requestHandlerListFactory =
		    new RequestHandlerListFactory();

		ConditionalRequestValidator conditionalRequestValidator =
				new ConditionalRequestValidatorImpl();

		// The positional action's validator wraps a conditional-request validator, whereas the
		// all-occurrences action gets ContentRequestValidatorIfMatchHeaderNotAllowedImpl instead.
		ContentRequestValidator contentRequestValidator =
			new ContentRequestValidatorImpl(conditionalRequestValidator);

		ListWithPositionAction unpublishContentAtPositionAction =
			new ListWithPositionActionUnpublishContent(
					dep.cmServer, contentRequestValidator);

		ContentRequestValidator contentRequestValidatorNothingValid =
				new ContentRequestValidatorIfMatchHeaderNotAllowedImpl();

		// This action takes the external-id-resolving id parser from the dependencies and a new
		// ContentListOccurrenceRemover.
		ListAction unpublishAllOccurrencesListAction =
			new ListActionUnpublish(
				new ContentListOccurrenceRemover(),
				dep.contentIdParserResolveExternalIds,
				contentRequestValidatorNothingValid);

		Action deleteContentAction = new ActionResourceNotFound();

		// Each call builds fresh validators and actions, so no handler shares them with another.
		return requestHandlerListFactory.createListRequestHandler(dep,
		    unpublishContentAtPositionAction,
		    unpublishAllOccurrencesListAction,
		    deleteContentAction,
		    new ContentActionDoNothing());
	}
}
