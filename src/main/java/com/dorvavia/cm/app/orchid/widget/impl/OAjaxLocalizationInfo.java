/*
 * Shows a content's localization details in a popup when the user clicks any page element whose
 * action is the localization popup action. initSelf builds two OLocalizationInfo widgets: one is
 * shown by a JS popup on the current page, and the other lives in a separately created frame state
 * and is shown through an iframe popup that points at that frame's URL. Both are driven by
 * listeners that, on an ajax event, copy the clicked content id and the CM server into their
 * widget and mark it for update. releaseSelf removes the page listener and discards the frame
 * state created in initSelf.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.orchid.ajax.CMAjaxEventListener;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.OLocalizationInfo;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventTriggerControllerFactory;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.renderer.JSPopupIFrameRenderer;
import com.dorvavia.orchid.ajax.renderer.JSPopupRenderer;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.orchid.session.impl.FrameStateImpl;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.orchid.widget.impl.OBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows localization info for a content in a popup when an element carrying
 * the localization popup action is clicked.
 */
public class OAjaxLocalizationInfo extends OWidgetBase {
    private final static Logger LOG = LogUtil.getLog();

    /**
     * The click filter, both listeners and the frame state all use this one action name, so clicks
     * and events are matched by this string.
     */
    public static final String ACTION_LOCALIZATION_POPUP = "localizationPopup";

    private OLocalizationInfo localizationInfo;

    private OLocalizationInfo localizationInfoInIFrame;

    private OAjaxTrigger localizedIconImageClick;

    private OIFrameHolder.OFrameWidgetHolder iFrameTopWidget;

    private FrameStateImpl frameState;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        localizationInfo = new OLocalizationInfo();
        addAndInitChild(oc, localizationInfo);

        // Add trigger to widget on click
        OBody body = (OBody) getTree().getWidget("body");
        // The trigger sits on the whole body rather than on each icon, so clicks anywhere reach it
        // and the controller below filters them.
        localizedIconImageClick = new OAjaxTriggerOnEvent(body, JsEventTriggerType.CLICK);
        AjaxEventTriggerControllerFactory triggerController = new RequiredActionController(ACTION_LOCALIZATION_POPUP);
        localizedIconImageClick.setTriggerControllerFactory(triggerController);
        addAndInitChild(oc, localizedIconImageClick);

        // This listener fills the in-page widget, and the JSPopupRenderer opens it where the user
        // clicked.
        CMAjaxEventListener contentIdListener = new CMAjaxLocalizationPopupListener(localizationInfo);

        JSPopupRenderer renderer = new JSPopupRenderer();
        renderer.setPopupAtClickPosition(true);
        contentIdListener.addRenderWidget(localizationInfo, renderer);

        getTree().registerAjaxEventListener(body, contentIdListener);

        localizationInfoInIFrame = new OLocalizationInfo();

        // The framed page has its own tree and script widget. It therefore needs its own copy of
        // the three encoded event functions that OActionPreparator adds to the outer page.
        OIFrameHolder.OFrameWidgetHolder iFrameTopWidget = new OIFrameHolder.OFrameWidgetHolder() {
            @Override
            public void initSelf(OrchidContext oc) throws OrchidException {
                super.initSelf(oc);

                // Setup the page's javascript object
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
            }
        };
        iFrameTopWidget.setWidget(localizationInfoInIFrame);

        CMAjaxEventListener contentIdListener2 = new CMAjaxLocalizationPopupListener(localizationInfoInIFrame);

        // A frame state with its own widget tree is created around the holder. Its URL becomes the
        // iframe source, so the framed content is served from that state.
        frameState = (FrameStateImpl) WidgetUtil.createFrameState(oc, ACTION_LOCALIZATION_POPUP, iFrameTopWidget);
        String frameUrl = WidgetUtil.getOpenFrameStateURL(oc, frameState);

        JSPopupIFrameRenderer iframeRenderer = new JSPopupIFrameRenderer();
        iframeRenderer.setSrc(frameUrl);

        contentIdListener2.addRenderWidget(localizationInfoInIFrame, iframeRenderer);

        // The second listener is registered on the framed tree's body, so events raised inside the
        // iframe update the framed widget.
        frameState.getTree().registerAjaxEventListener("body", contentIdListener2);
    }

    @Override
    public void releaseSelf() {
        // Unregistration errors are logged rather than thrown, so the frame state below is still
        // discarded.
        try {
            OrchidTree theTree = getTree();
            if (theTree != null) {
                getTree().unregisterAjaxEventListener("body");
            }
        } catch (OrchidException e) {
            LOG.log(Level.WARNING, "Error while unregistering ajax event listener!", e);
        }
        // Clearing the references after discarding keeps a released widget from holding on to the
        // frame state and its framed widgets.
        WidgetUtil.discardFrameState(frameState);
        frameState = null;
        iFrameTopWidget = null;
        localizationInfoInIFrame = null;
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        localizedIconImageClick.render(oc);
    }

    /**
     * Supplies the client-side check that decides whether a body click fires the ajax trigger. For
     * example, with "localizationPopup" it returns function(e) { return 'localizationPopup' ==
     * getActionFromTargetElement(e.event()); }, so only clicks on elements carrying that action
     * reach the server.
     */
    public class RequiredActionController implements AjaxEventTriggerControllerFactory

    {
        private String requiredAction;

        public RequiredActionController(String requiredAction) {
            this.requiredAction = requiredAction;
        }

        @Override
        public String getCheckTriggerFunction() {
            return
                    "function(e) { " +
                            "return '" + requiredAction + "' == getActionFromTargetElement(e.event()); " +
                            "}";
        }

    }

    private class CMAjaxLocalizationPopupListener extends CMAjaxEventListener {
        OLocalizationInfo myLocalizationInfo;

        public CMAjaxLocalizationPopupListener(OLocalizationInfo localizationInfo) {
            super(ACTION_LOCALIZATION_POPUP);
            myLocalizationInfo = localizationInfo;

        }

        @Override
        public JSCallback processEvent(OrchidContext oc, AjaxEvent event) throws OrchidException
        {
            // When no content id comes from the event, the widget is left unchanged.
            ContentId contentId = getContentId(event);

            if (contentId != null) {
                myLocalizationInfo.setCMServer(DorvaviaApplication.getApplication(oc).getCMServer());
                myLocalizationInfo.setContentId(contentId);
                // The server and the id are set before the update flag, so the widget has what it
                // needs when it is next rendered. The method returns no JavaScript callback.
                myLocalizationInfo.setUpdateNeeded(true);
            }

            return null;
        }
    }

}
