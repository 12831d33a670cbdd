/*
 * Renders a toolbar with a grid button and a list button, and turns clicks on them into
 * view-select events. Each click is first passed to the listeners registered through
 * addCustomEventListenter. The clicked button is then marked active, and this widget and any added
 * render widgets are re-rendered. The grid button starts out active.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.gui.orchid.widget.impl.OToolBar;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.CustomEventListener;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.JSUtils;
import com.dorvavia.orchid.widget.ONode;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OSearchResultViewSelectWidget extends OWidgetBase {
   private static final long  serialVersionUID = 1L;
   private OToolBar toolbar;
   /**
    * Created in the constructor, so listeners can be added before or after initSelf. They are
    * called in the order they were added.
    */
   private List<CustomEventListener> listeners;
   private StandardAjaxEventListener viewSelectEventListener;
   private ONode gridSelectLink;
   private ONode listSelectLink;
   
   public OSearchResultViewSelectWidget() {
      listeners = new ArrayList<CustomEventListener>();
   }

   @Override
   public void initSelf(OrchidContext oc) throws OrchidException {
      super.initSelf(oc);
      
      toolbar = new OToolBar();
      addAndInitChild(oc, toolbar);

      ViewSelectEvent gridEvent = new ViewSelectEventGrid();
      // The event script is HTML-escaped because it goes into the onclick attribute. No lifecycle
      // hook is attached.
      String onClickGrid = CharConv.CC.toHTML(JSUtils.createEventTriggerScript(this, gridEvent, null));
      gridSelectLink = new ONode("a");
      gridSelectLink.addClass("active");
      gridSelectLink.addClass("gridViewButton");
      gridSelectLink.html("<span></span>");
      gridSelectLink.attr("onclick", onClickGrid);
      toolbar.addAndInitChild(oc, gridSelectLink);

      ViewSelectEvent listEvent = new ViewSelectEventList();
      String onClickList = CharConv.CC.toHTML(JSUtils.createEventTriggerScript(this, listEvent, null));
      listSelectLink = new ONode("a");
      listSelectLink.html("<span></span>");
      listSelectLink.addClass("listViewButton");
      listSelectLink.attr("onclick", onClickList);
      toolbar.addAndInitChild(oc, listSelectLink);
              
      this.viewSelectEventListener = new StandardAjaxEventListener() {
         public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException {
            ViewSelectEvent viewSelectEvent = (ViewSelectEvent)e;
            // Custom listeners see the event before the button classes change.
            for(CustomEventListener listener : listeners) {
               listener.processEvent(oc, viewSelectEvent);
            }
                        
            // Only the two subclasses move the active class. A plain ViewSelectEvent still reaches
            // the listeners but leaves both buttons unchanged.
            if(viewSelectEvent instanceof ViewSelectEventGrid) {
               gridSelectLink.addClass("active");
               listSelectLink.removeClass("active");
            } else if (viewSelectEvent instanceof ViewSelectEventList) {
               listSelectLink.addClass("active");
               gridSelectLink.removeClass("active");               
            }
            
            return null;
         }         
               
         public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
            return e instanceof ViewSelectEvent;
         }
      };
      
      this.viewSelectEventListener.addRenderWidget(this);
      
      getTree().registerAjaxEventListener(this, viewSelectEventListener);      
   }

   /**
    * Only usable after initSelf, because the listener is created there. Widgets added here are
    * re-rendered after each view change.
    */
   public void addRenderWidget(OWidget widget) {
      this.viewSelectEventListener.addRenderWidget(widget);
   }
   
   @Override
   public void localRender(OrchidContext oc) throws IOException, OrchidException {
      Device device = oc.getDevice();
      
      device.println("<div class='nav'>");
      toolbar.render(oc);      
      device.println("</div>");      
   }
   
   void addCustomEventListenter(CustomEventListener listener) {
      listeners.add(listener);      
   }
   
   @Override
   public boolean isAjaxTopWidget() {
      return true;
   }
}
