/*
 * Concrete tree selector that shows the tree inside an iframe. initSelf first runs the base init
 * so the tree model exists. It then builds an OTree over that model, with a listener that toggles
 * selection on entry-selected events, hands the tree to the base and embeds it in an OIFrameHolder
 * sized from the base width and height and this class's relative flags. A listener given through
 * initTreeEventListener is attached only once the tree exists.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.render.impl.ContentTreeSelectRenderer;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OTree;

import java.io.IOException;

public class OContentTreeSelectWidget extends OContentTreeSelectBase {

	private OIFrameHolder treeFrame;
	
	private WidgetEventListener additionalContentTreeEventListener;
	
	private boolean widthRelative = false;

	private boolean heightRelative = false;
	
    private String iframeStyle;
    
	public void initTreeEventListener(WidgetEventListener eventListener) {
		// Only stored here; it is attached during initSelf, so it must be set before init.
		this.additionalContentTreeEventListener = eventListener;
	}
	
	public void initSelf(OrchidContext oc) throws OrchidException {
		// Must come first: getTreeModel returns null until the base has built the model.
		super.initSelf(oc);
		
		treeFrame = new OIFrameHolder();

		OTree tree = new OTree();
		tree.setRenderer(new ContentTreeSelectRenderer(false, null));
		tree.setModel(getTreeModel());
		tree.addTreeListener(new ContentTreeListener());

		setTreeWidget(tree);
		
		// The tree is placed in the holder before the holder is added as a child; the iframe is
		// configured afterwards.
		treeFrame.initFrameWidget(tree);
		addAndInitChild(oc, treeFrame);		
		
		OIFrame treeIFrame = treeFrame.getIFrame();
		// Uses this class's relative flags, not the base percent flags, so setHeightRelative and
		// setWidthRelative must be called before initSelf.
		treeIFrame.setHeight(getHeight(), heightRelative);
		treeIFrame.setWidth(getWidth(), widthRelative);
		treeIFrame.setStyle(this.iframeStyle);
		treeIFrame.setStylesheetClass("navIFrame");
		treeIFrame.setFrameBorder(false);
		
		if (additionalContentTreeEventListener != null) {
			addAdditionalTreeEventListener(additionalContentTreeEventListener);
		}
	}

	public OIFrameHolder getIFrameHolder() {
		return treeFrame;
	}
	
	private class ContentTreeListener implements WidgetEventListener {

		public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
			// The cast assumes that only tree events reach this listener.
			TreeEvent treeEvent = (TreeEvent) oe;

			// event type 2: an entry was selected
			if (treeEvent.getType() == 2) {
				String entryId = treeEvent.getEntryId();
				toggleSelect(entryId);
			}
		}
		
	}
	
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		// Renders the frame holding the tree rather than the tree itself, which the base would
		// render.
		treeFrame.render(oc);
	}
	
	/**
	 * Adds a listener for events from the tree.
	 * 
	 * @param eventListener the listener
	 */
	public void addAdditionalTreeEventListener(WidgetEventListener eventListener) {
		// Relies on the tree created in initSelf; before that, getTreeWidget returns null.
		this.getTreeWidget().addTreeListener(eventListener);
	}

	public void setWidthRelative(boolean widthRelative) {
		this.widthRelative = widthRelative;
	}
	
	public void setHeightRelative(boolean heightRelative) {
		this.heightRelative = heightRelative;
	}
	
    public void setIFrameStyle(String iframeStyle) {
        this.iframeStyle = iframeStyle;
    }	
    
}
