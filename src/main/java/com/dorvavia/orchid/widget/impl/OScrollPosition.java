/*
 * Keeps a scrollable element's scroll offset across form submissions by storing it in a hidden
 * field. On render it writes the hidden field first. It then writes a restore script, but only if
 * that field came back with a value. Last comes a script bound to the pp_onSubmit event that
 * stores the current position into the field. Both scripts address the element and the field as
 * jQuery id selectors.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;

/**
 * Remembers the scroll position of a scrollable element between page loads.<br/>
 * <br/>
 * Create this class with the id of the element whose position is to
 * be remembered, then add this widget to a page.
 */
public class OScrollPosition extends OWidgetBase {

    private OHidden scrollPos;

    private OJavaScript restoreScrollPosFunction;

    private OJavaScript storeScrollPosScript;

    /**
     * Must be the element's DOM id without '#', which both scripts add; for id "list" and a field
     * compound id "f1" the restore call becomes restoreScrollPosition('#list', '#f1').
     */
    private final String scrollableElementId;

    public OScrollPosition(String scrollableElementId) {
        this.scrollableElementId = scrollableElementId;
    }

    @Override
    public void initSelf(final OrchidContext oc) throws OrchidException {
        scrollPos = new OHidden();
        addAndInitChild(oc, scrollPos);

        restoreScrollPosFunction = new OJavaScript();
        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append(String
                .format("window.Dorvavia.await.waitForAll('pageResize', function() {window.Dorvavia.restoreScrollPosition('#%s', '#%s');});",
                        scrollableElementId, scrollPos.getCompoundId()));

        restoreScrollPosFunction.setScript(scriptBuilder.toString());

        addAndInitChild(oc, restoreScrollPosFunction);

        storeScrollPosScript = new OJavaScript();
        String storePosScript = String
                .format("\njQuery(document).bind('pp_onSubmit', \nfunction() {window.Dorvavia.storeScrollPosition('#%s', '#%s')});",
                        scrollableElementId, scrollPos.getCompoundId());
        storeScrollPosScript.setScript(storePosScript);

        addAndInitChild(oc, storeScrollPosScript);
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException,
            IOException {
        scrollPos.render(oc);

        String oldPos = scrollPos.getValue();
        // On a first load the field is null or empty, so no restore script is written.
        if (oldPos != null && oldPos.length() > 0) {
            restoreScrollPosFunction.render(oc);
        }

        storeScrollPosScript.render(oc);

    }

}
