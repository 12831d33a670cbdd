/*
 * A tree widget that changes through ajax events rather than posted form values. initSelf makes
 * sure the renderer is an AjaxTreeRenderer and registers one expand listener and one select
 * listener. Each listener's processEvent stores the incoming event in _event and updates the tree
 * model. The same listener's render then uses that stored event to redraw either the affected
 * node's subtree or the whole tree, so processEvent must run before render on a listener. Posted
 * values and tree event listeners are rejected.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventListener;
import com.dorvavia.orchid.ajax.AjaxUtil;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.impl.AjaxDevice;
import com.dorvavia.orchid.ajax.renderer.JSRemoveSwapInnerHtmlRenderer;
import com.dorvavia.orchid.ajax.renderer.JSSwapInnerHtmlRenderer;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.render.AjaxTreeRenderer;

import java.io.IOException;
import java.util.Arrays;

public class OAjaxTree extends OTree implements HasJSDependencies {
	/**
	 * Limit handed to toggleSelected whenever a node's selection is changed.
	 */
	private int _maxSelections;

	public OAjaxTree(int maxSelections) {
		_maxSelections = maxSelections;
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		// A missing renderer gets an AjaxTreeRenderer by default. Any other renderer type is
		// rejected below, because subtree rendering casts the renderer to AjaxTreeRenderer to call
		// renderSubTree.
		if (getRenderer(oc) == null) {
			setRenderer(new AjaxTreeRenderer());
		}

		if (!(getRenderer(oc) instanceof AjaxTreeRenderer)) {
			throw new OrchidException(
					"OAjaxTree needs an AjaxTreeRenderer to work. It now has a "
							+ getRenderer(oc).getClass().getName() + ".");
		}

		// Both listeners are bound to this tree, and each one's triggeredBy selects the single
		// event type it handles.
		getTree().registerAjaxEventListener(this, new ExpandAjaxListener());
		getTree().registerAjaxEventListener(this, new SelectAjaxListener());

		super.initSelf(oc);
	}
	
	/**
	 * The empty body means this widget sets up no tree modification handler listener at this step.
	 */
	@Override
	void initTreeModificationHandlerListener() {		
	}

	/**
	 * False means listeners redraw only the affected subtree. The select listener can still force
	 * a whole-tree redraw on its own.
	 */
	protected boolean renderWholeTree() {
		return false;
	}

	public boolean isAjaxTopWidget() {
		return true;
	}

	public String[] getJSScriptDependencies() {
		return new String[] { "script/dorvavia-ui.js" };
	}

	public void addTreeListener(OrchidEventListener listener) {
		throw new UnsupportedOperationException(
				"An OAjaxTree can't have tree event listeners.");
	}

	/**
	 * Any non-empty posted value throws. Null, an empty array, or entries that are all empty
	 * return false.
	 */
	public boolean checkValues(OrchidContext oc, String[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (!StringUtil.isEmpty(values[i])) {
					throw new UnsupportedOperationException("An OAjaxTree is not expeced to receive posted values, got: " + Arrays.asList(values) + " of length " + values.length + ".");
				}
			}
		}

		return false;		
	}

	/**
	 * Shared base for the listeners. _event holds the last processed event, which render and
	 * getEntry read, so it is null until processEvent has run.
	 */
	public abstract class AjaxListenerBase<T extends AjaxTreeEvent> implements
			AjaxEventListener {
		protected T _event;

		public void render(OrchidContext oc) throws OrchidException, IOException {
			render(oc, renderWholeTree());
		}

		protected void render(OrchidContext oc, boolean renderWholeTree) throws OrchidException, IOException {
			AjaxDevice device = (AjaxDevice) oc.getDevice();

			// Renders only while the device has no widget device for this tree yet, so repeated
			// render calls emit the tree at most once.
			if (!device.isWidgetDeviceAlreadyCreated(OAjaxTree.this)) {
				// Whole-tree mode swaps the inner HTML of the tree's placeholder and renders the
				// complete widget.
				if (renderWholeTree) {
					device.createWidgetDevice(OAjaxTree.this,
							new JSSwapInnerHtmlRenderer(),
							AjaxUtil.getPlaceHolderId(OAjaxTree.this));
					OAjaxTree.this.render(oc);
				} else {
					// Subtree mode looks up the entry from the event's node id and targets that
					// id. It passes nodeId + "_sub" to the remove-swap renderer; for example, node
					// "t1_7" passes "t1_7_sub".
					TreeEntry entry = getEntry(getTreeModel(), _event.getNodeId());

					device
							.createWidgetDevice(
									OAjaxTree.this,
									new JSRemoveSwapInnerHtmlRenderer(
											new String[] { _event.getNodeId()
													+ "_sub" }), _event
											.getNodeId());

					((AjaxTreeRenderer) getRenderer(oc)).renderSubTree(oc,
							entry);
				}
			}
		}

		public void decode(OrchidContext oc) throws OrchidException {
			OAjaxTree.this.decode(oc);
		}

		public void update(OrchidContext oc) throws OrchidException {
			OAjaxTree.this.update(oc);
		}

		/**
		 * Removes the tree's compound id plus "_" from the client node id to get the model key.
		 * For example, compound id "t1" and node id "t1_7" give "7". replace removes every
		 * occurrence, not only a leading one.
		 */
		protected TreeEntry getEntry(TreeModel model, String nodeId)
				throws OrchidException {
			return model.getEntry(nodeId.replace(getCompoundId() + "_", ""));
		}

		protected TreeModel getTreeModel() {
			return (TreeModel) getModel();
		}
	}

	/**
	 * Changes selection only when the requested state differs from the model's. It also remembers
	 * whether that change may have affected nodes higher in the tree.
	 */
	public class SelectAjaxListener extends AjaxListenerBase<SelectEvent> {
		private boolean _selectMayHaveAffectedNodesAbove;

		public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
				throws OrchidException {
			_event = (SelectEvent) event;
			// Reset on every event so that an earlier toggle's result does not force a whole-tree
			// render now.
			_selectMayHaveAffectedNodesAbove = false;

			TreeModel treeModel = getTreeModel();

			TreeEntry entry = getEntry(treeModel, _event.getNodeId());

			if (_event.isShouldBeSelected() != treeModel.isSelected(entry)) {
				// The boolean returned here decides whether render redraws the whole tree or just
				// the subtree.
				_selectMayHaveAffectedNodesAbove = treeModel.toggleSelected(
						entry, _maxSelections, true);
			}

			return null;
		}

		public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
			return e instanceof SelectEvent;
		}

		/**
		 * A possible change above the node forces a whole-tree render, since swapping only the
		 * subtree would leave ancestors showing their old state.
		 */
		public void render(OrchidContext oc) throws OrchidException, IOException {
			render(oc, _selectMayHaveAffectedNodesAbove
					|| renderWholeTree());
		}
	}

	/**
	 * Expands or contracts the node named by the event. Rendering uses the inherited choice
	 * between subtree and whole tree.
	 */
	public class ExpandAjaxListener extends AjaxListenerBase<ExpandEvent> {
		public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
				throws OrchidException {
			_event = (ExpandEvent) event;
			TreeModel treeModel = getTreeModel();

			TreeEntry entry = getEntry(treeModel, _event.getNodeId());

			if (_event.isShouldBeExpanded()) {
				treeModel.expandEntry(entry);
			} else {
				treeModel.contractEntry(entry);
			}

			return null;
		}

		public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
			return e instanceof ExpandEvent;
		}
	}
}
