/*
 * Shows a single button whose click asks the child policy named "leftOvers" of this widget's
 * policy to clean up its leftovers, then repaints this widget through an Ajax response. initSelf
 * creates the button, a click trigger on it, and a listener registered for the button, and
 * isAjaxTopWidget marks the widget as an Ajax top widget.
 */
package com.dorvavia.siteengine.field.leftovers;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.util.LocaleUtil;

public class OLeftOversPolicyWidget extends OTopPolicyWidget
   implements Viewer, Editor {

   private OButton button;

   private OAjaxTrigger triggerOnClick;

   public void initSelf(OrchidContext oc) throws OrchidException {
      button = new OButton();
      button.setLabel(LocaleUtil.format("cm.widget.LeftOver.CleanUp", oc
            .getMessageBundle()));
      addAndInitChild(oc, button);

      // The trigger sends the button's click to the server, and the listener below reacts only to
      // a ClickEvent.
      triggerOnClick = new OAjaxTriggerOnEvent(button, JsEventTriggerType.CLICK);
      addAndInitChild(oc, triggerOnClick);

      // ajax listener that will push to repaint a part of this widget on the
      // client when above trigger is called
      StandardAjaxEventListener onClickListener = new StandardAjaxEventListener() {
         @Override
         public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
            /* define when the listener is called */
            return (e instanceof ClickEvent);
         }

         @Override
         public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
            throws OrchidException {

            try {
               // The child policy is looked up anew on each click instead of being held in a
               // field.
               LeftOversContainerPolicy leftOverPolicy = (LeftOversContainerPolicy) getPolicy()
                     .getChildPolicy("leftOvers");

               leftOverPolicy.cleanUpLeftOvers();
            } catch (CMException e) {
            }

            return null;
         }
      };

      // Registering this widget as a render widget makes the Ajax response repaint the whole
      // widget after the cleanup.
      onClickListener.addRenderWidget(this);
      getTree().registerAjaxEventListener(button, onClickListener);
   }

   public boolean isAjaxTopWidget() {
      return true;
   }
   
}
