package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.render.impl.ContentTreeSelectRenderer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OAjaxTree;
import com.dorvavia.orchid.widget.OTree;

import java.io.IOException;

public class OAjaxContentTreeSelectWidget extends OContentTreeSelectBase {

	/**
	 * This is the suffix of the scrolling div's id. initSelf and localRender must build the same
	 * id, or the renderer cannot restore that div's scroll position.
	 */
	private static final String TREEFRAME = "_treeframe";
	private ContentTreeSelectRenderer _treeRenderer;
	private String _treeframeStyling;
	private String _treeFrameClass = "treeframe";
	private boolean _shouldRenderWholeTreeOnAjaxEvent;

	/**
	 * Don't use a predefined renderer, use {@link #setExtraStyling
	 * (String)} instead.<br>
	 * <br>
	 * Sets the rendering object. The responsibility of the renderer is to
	 * interpret the tree and the itemdata of each node.
	 *
	 * @param treeRenderer
	 *            the new renderer. {@code null} is allowed.
	 */
	public void setTreeRenderer(ContentTreeSelectRenderer treeRenderer) {
		_treeRenderer = treeRenderer;
		// Choosing a renderer clears any extra styling, so setExtraStyling has to be called after
		// setTreeRenderer, not before.
		_treeframeStyling = "";
	}

	/**
	 * If a custom renderer is not used, this style is included in the skeleton
	 * of the tree.
	 */
	public void setExtraStyling(String treeframeStyling) {
		_treeframeStyling = treeframeStyling;
	}

	public void setTreeFrameClass(String treeFrameClass) {
		_treeFrameClass = treeFrameClass;
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		// This needs the tree model set up by super.initSelf. While some selected ids could not be
		// selected, ajax events re-render the whole tree.
		_shouldRenderWholeTreeOnAjaxEvent = getTreeModel().getUnsuccessfullySelectedContentIds().hasNext();

		OTree tree = new OAjaxTree(getMaxSelections()) {
			// The field is read on each call, so changes made in postRender take effect on later
			// events.
			@Override
			protected boolean renderWholeTree() {
				return _shouldRenderWholeTreeOnAjaxEvent;
			}
		};

		final String treeFrameId = getCompoundId() + TREEFRAME;

		_treeRenderer = _treeRenderer == null ? new ContentTreeSelectRenderer(true, treeFrameId) : _treeRenderer;
		_treeRenderer.restoreScrollPosition(this, treeFrameId, oc);

		tree.setRenderer(_treeRenderer);
		tree.setModel(getTreeModel());
		setTreeWidget(tree);

		addAndInitChild(oc, tree);
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		final Device device = oc.getDevice();

		// For example, height 300 not in percent and width 50 in percent give "height: 300px;
		// width: 50%;".
		device.print(String.format("<div id='%s' class='%s' style='height: %d%s; width: %d%s; %s'>",
				getCompoundId() + TREEFRAME,
				_treeFrameClass + " nodrag",
				getHeight(),
				isHeightInPercent() ? "%" : "px",
				getWidth(),
				isWithInPercent() ? "%" : "px",
				_treeframeStyling));

		super.localRender(oc);

		device.print("</div>");
	}

	@Override
	public void postRender(OrchidContext oc) throws OrchidException
	{
		// The flag only ever goes from true to false. Once every selection has succeeded, later
		// ajax events no longer re-render the whole tree.
		if(_shouldRenderWholeTreeOnAjaxEvent)
		{
			_shouldRenderWholeTreeOnAjaxEvent =  getTreeModel().getUnsuccessfullySelectedContentIds().hasNext();
		}

		super.postRender(oc);
	}
}
