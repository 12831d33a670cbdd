/*
 * Shows a folded placeholder, made of an expand-arrow image and an optional localized label, in
 * place of a wrapped expandable pane, and swaps in the pane once the placeholder is clicked.
 * initSelf builds the label, the image and a click trigger on this widget, then registers a
 * listener. On a ClickEvent the listener marks the pane expanded, adds and initializes it as a
 * child, and sets isExpanded. From then on localRender draws the pane instead of the placeholder.
 * Until that first click the pane only has its parent set and is not in the child list.
 */
package com.dorvavia.cm.app.search.searchwidget.impl;

import com.dorvavia.cm.app.search.searchwidget.OExpandableSearchWidgetPane;
import com.dorvavia.cm.app.search.searchwidget.OExpandableWidgetPane;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * This widget shows an image, and as soon as this image is clicked on, it is
 * replaced by the widget that the image wrapped (like OExpandableSearchWidgetPane i.e.).
 * 
 */
public class OLazyExpandableWidgetAjax extends OWidgetBase {

    /**
     * Accepts only ClickEvent, so any other AJAX event routed to this widget is ignored.
     */
    private final class StandardAjaxEventListenerExpand extends StandardAjaxEventListener {
        @Override
        public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
            return e instanceof ClickEvent;
        }
        
        @Override
        public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
                throws OrchidException {
            // The pane is marked expanded before addAndInitChild, so it is already expanded when
            // it is initialized.
            expandedWidget.setExpanded(true);
            addAndInitChild(oc, expandedWidget);
            // Flips localRender to the pane branch for the re-render of this widget, which
            // registerListener named as a render widget.
            isExpanded = true;
            
            return null;
        }
    }

    private OImage expandImage;
    private OLabel label;
    private OAjaxTrigger expandImageTrigger;
    private OExpandableWidgetPane expandedWidget;
    /**
     * Chooses between the pane and the placeholder in localRender.
     */
    private boolean isExpanded;

    /**
     * Only the parent link is set here; the pane is not initialized until the click handler runs.
     */
    public OLazyExpandableWidgetAjax(OExpandableSearchWidgetPane expander) {
        this.expandedWidget = expander;
        expander.setParent(this);
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Seeded from the pane, so a pane that starts out expanded is rendered directly without a
        // click.
        isExpanded = expandedWidget.isExpanded();
        
        String labelText = expandedWidget.getLabel();

        // The label is optional; localRender checks label for null before rendering it.
        if (labelText != null) {
            label = new OLabel();
            
            label.setText(LocaleUtil.format(labelText, oc.getMessageBundle()));
            addAndInitChild(oc, label);
        }
        
        expandImage = new OImage();
        addAndInitChild(oc, expandImage);

        expandImage.setAltText(">");
        expandImage.setSrc(
                oc.getPathHandler().getImageDirPath() + "/icons/expand_arrow_right.png");
        
        expandImage.setStyle("position: relative; vertical-align: middle");

        // The trigger fires on a click anywhere on this widget and posts this widget's form.
        expandImageTrigger = new OAjaxTriggerOnEvent(this, JsEventTriggerType.CLICK);
        expandImageTrigger.setFormPostSource(this);
        addAndInitChild(oc, expandImageTrigger);
        
        registerListener();
    }
    
    /**
     * The listener decodes and re-renders this widget itself, so the swap shows up on the AJAX
     * response.
     */
    private void registerListener() throws OrchidException {
        StandardAjaxEventListener listener = new StandardAjaxEventListenerExpand();
        listener.addDecodeWidget(this);
        listener.addRenderWidget(this);
        getTree().registerAjaxEventListener(this, listener);
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        if (isExpanded) {
            expandedWidget.render(oc);
        } else {
            // The wrapper div carries the compound id and the folded expander classes; the image
            // and label sit inside it.
            oc.getDevice().print(
                    "<div id=\"" + getCompoundId() + "\" class=\"expander expander-folded\" style=\"display:block\">");

            expandImage.render(oc);
            
            oc.getDevice().print("<span>");
            
            if (label != null) {
                label.render(oc);
            }
            
            oc.getDevice().print("</span></div>");
            
            // The trigger is written after the wrapper closes and is only rendered while folded.
            expandImageTrigger.render(oc);
        }
    }

    /**
     * Always true, so the framework treats this widget as an AJAX top widget.
     */
    @Override
    public boolean isAjaxTopWidget() {
        return true;
    }
}
