/*
 * Puts onto the page, at init time, the client-side JavaScript functions that raise three kinds of
 * content events, and attaches the localization popup widget. initSelf encodes one EventData per
 * event kind with EventDataCodec and adds each resulting function to the tree's shared
 * "javascript" widget. It then creates and initializes an OAjaxLocalizationInfo child, which
 * localRender later draws, so initSelf must run before rendering.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Creates all JavaScripts that we need to use on the page.
 */
public class OActionPreparator extends OWidgetBase {
    private OAjaxLocalizationInfo ajaxLocalizationInfo;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The functions go into the tree-wide widget registered under the name "javascript", which
        // this cast requires to be an OJavaScript.
        OJavaScript script = (OJavaScript) getTree().getWidget("javascript");
        ArrayList eventDataList = new ArrayList();

        EventData ed = EventDataUtil.createContentEventData(
                "view", new ContentId(1, 1));
        eventDataList.add(ed);

        ed = EventDataUtil.createVersionedContentEventData(
                "view", new VersionedContentId(1, 1, 1));
        eventDataList.add(ed);

        ed = EventDataUtil.createContentEventData(
                "create", new ContentId(1, -1), new ContentId(
                        14, 1));
        eventDataList.add(ed);

        // Each encoded result supplies both the function name and its body, so one
        // OJavaScriptFunction is added per event kind, three in all.
        Iterator eventDataIter = eventDataList.iterator();
        while (eventDataIter.hasNext()) {
            EventData eventData = (EventData) eventDataIter.next();
            OJavaScriptFunction function = new OJavaScriptFunction();
            EventDataCodec.EncodeResult result = EventDataCodec.encodeJS(eventData);
            String jsFunctionDef = result.getJSS();
            String functionName = result.getFunctionName();
            function.setFunction(functionName, jsFunctionDef);
            script.addFunction(function);
        }

        ajaxLocalizationInfo = new OAjaxLocalizationInfo();
        addAndInitChild(oc, ajaxLocalizationInfo);
    }

    /**
     * This widget emits no markup of its own, only the localization popup's click trigger.
     */
    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        ajaxLocalizationInfo.render(oc);
    }

}
