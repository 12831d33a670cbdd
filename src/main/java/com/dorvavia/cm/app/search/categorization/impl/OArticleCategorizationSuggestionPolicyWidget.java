/*
 * Content editor widget that adds a localized suggest-categories submit button wired to
 * EventListenerSuggestCategorization. initSelf creates the button, the error handler and the
 * listener, then adds the button as an initialized child. localRender draws the button after the
 * parent's rendering, but only when the content session's mode is 2.
 */
package com.dorvavia.cm.app.search.categorization.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

public class OArticleCategorizationSuggestionPolicyWidget extends OComplexFieldPolicyWidget
implements Viewer, Editor {
    private static final long serialVersionUID = -6318534822986176898L;

    private OSubmitButton suggestButton;
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        suggestButton = new OSubmitButton();
        
        Localizer localizer = new Localizer();
        ServiceErrorHandler serviceErrorHandler = 
                new ServiceErrorHandler(this, localizer, "p.service.textmining.name");

        // The listener receives this widget, so the suggestion works on this widget's policy and
        // session.
        suggestButton.addSubmitListener(new EventListenerSuggestCategorization(this, serviceErrorHandler));
        
        addAndInitChild(oc, suggestButton);

        // Label and tooltip title use the same message key, formatted from the context's message
        // bundle.
        suggestButton.setLabel(
                LocaleUtil.format("cm.categorization.suggestCategories", oc.getMessageBundle()));
        suggestButton.setTitle(
                LocaleUtil.format("cm.categorization.suggestCategories", oc.getMessageBundle()));
  
    }
               
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        super.localRender(oc);

        // The null check covers rendering before initSelf has created the button.
        if (getContentSession().getMode() == 2
	        && suggestButton != null) {
            suggestButton.render(oc);
        }
    }
}
