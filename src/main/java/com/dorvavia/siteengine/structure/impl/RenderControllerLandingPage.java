/*
 * Landing-page render controller that keeps the base model population and, after rendering, clears
 * the category the page policy stored for this thread.
 */
package com.dorvavia.siteengine.structure.impl;

import com.dorvavia.model.Model;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.siteengine.dispatcher.ControllerContext;
import com.dorvavia.siteengine.model.TopModel;
import com.dorvavia.siteengine.mvc.RenderControllerBase;

public class RenderControllerLandingPage extends RenderControllerBase {
    public void populateModelBeforeCacheKey(RenderRequest request,
            TopModel m, ControllerContext context) {

        super.populateModelBeforeCacheKey(request, m, context);
    }

    @Override
    public void postRender(RenderRequest request, TopModel m) {
        Model model = m.getLocal().getModel("content");
        if ( model != null ){
            // The content model's _data attribute must be the LandingPagePolicy; clearing it stops
            // the category from carrying over to later requests on this thread.
            LandingPagePolicy landingPage = (LandingPagePolicy) model.getAttribute("_data");
            landingPage.clearCategorizationFromThreadLocal();
        }
    }


}
