package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.AbstractDuplicatorPolicy;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public abstract class OAbstractDuplicatorPolicyWidget extends
		OComplexFieldPolicyWidget implements Editor, Viewer, JSWidget {
	protected static final String CLASS = OAbstractDuplicatorPolicyWidget.class
			.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * The submit button that will add a new element to this duplicator. This
	 * will be shared for all duplicated elements.
	 * <p>
	 * 
	 * Don't use this without checking that the duplicator policy allows for
	 * adding elements.
	 */
	private OSubmitButton addElementButtonBefore;

	private OSubmitButton addElementButtonAfter;

	/**
	 * The button that toggles the visible/hidden status on content elements in
	 * the duplicator. This is shared for all elements in the duplicator.
	 * <p>
	 * 
	 * Don't use this without checking that the duplicator policy allows for
	 * changing visible/hidden status on them.
	 */
	private OSubmitButton hideButtonBefore;

	private OSubmitButton hideButtonAfter;

	/**
	 * Hidden field containing the new order of the elements after drag-n-drop,
	 * as a dot-separated list of entry indices such as "1.0.2.3".
	 */
	private OHidden itemOrder;

	/**
	 * Hidden field containing how many elements there are in this duplicator.
	 */
	private OHidden itemCount;

	/**
	 * The policy widgets for the duplicator content elements.
	 */
	private ArrayList<ODuplicatorPolicyWidget.ODuplicatorEntry> duplicatorEntries;

	/**
	 * Flag indicating that this duplicator's content elements should be shown
	 * or hidden in the UI.
	 */
	protected boolean visible;

	/**
	 * Whether or not you can hide or show elements in this duplicator.
	 */
	protected boolean hideable;

	/**
	 * ID for the next element (e.g., element that has just been added) that
	 * should be used to build the anchor ID.
	 */
	protected int nextEntryId = 0;

	/**
	 * Whether this duplicator should always be synchronized with the policy,
	 * in the sense that the widget discards all its entries and rebuilds them
	 * from the policy on every update.
	 */
	private boolean alwaysSyncWithPolicy;

	/**
	 * Set to true when the entry widgets have been rebuilt in updateSelf(). If
	 * true, a store() is performed in decodeChildren() in edit mode.
	 */
	private boolean updatedWidgets;

	/**
	 * Friendly name of this duplicator.
	 */
	private String friendlyName;

	public void initSelf(OrchidContext oc) throws OrchidException {
		AbstractDuplicatorPolicy duplicator = getAbstractDuplicatorPolicy();

		// Initialize add element component if in edit mode (mode 2) and if it
		// can actually add elements.
		if (getContentSession().getMode() == 2
				&& (duplicator.hasAddButton())) {
			addElementButtonBefore = new OSubmitButton();
			addElementButtonBefore.setLabel(LocaleUtil.format(
					getAddButtonLabel(), oc.getMessageBundle()));
			addElementButtonBefore.addSubmitListener(new AddEntryListenerFirst());
			addAndInitChild(oc, addElementButtonBefore);
			
			addElementButtonAfter = new OSubmitButton();
			addElementButtonAfter.setLabel(LocaleUtil.format(
					getAddButtonLabel(), oc.getMessageBundle()));
			addElementButtonAfter.addSubmitListener(new AddEntryListenerLast());
			addAndInitChild(oc, addElementButtonAfter);
		}

		if (getContentSession().getMode() == 2
				&& (duplicator.isHideable())) {
			hideButtonBefore = new OSubmitButton();
			hideButtonBefore
					.addSubmitListener(new ToggleVisibleListener());
			addAndInitChild(oc, hideButtonBefore);
			
			hideButtonAfter = new OSubmitButton();
			hideButtonAfter
					.addSubmitListener(new ToggleVisibleListener());
			addAndInitChild(oc, hideButtonAfter);
		}

		itemOrder = new OHidden();
		addAndInitChild(oc, itemOrder);

		itemCount = new OHidden();
		addAndInitChild(oc, itemCount);

		// setAccessibility skips null buttons. Parameter keys are built from the label, for
		// example "firstAddButtonAccessKey" and "firstAddButtonTabIndex". They default to '\0' and
		// 0.
		setAccessibility(addElementButtonBefore, "firstAddButton");
		setAccessibility(addElementButtonAfter, "lastAddButton");
		setAccessibility(hideButtonBefore, "firstHideButton");
		setAccessibility(hideButtonAfter, "lastHideButton");

		// This is read after the child widgets are created. It takes effect on the first
		// updateSelf.
		alwaysSyncWithPolicy = PolicyUtil.getParameterAsBoolean("alwaysSyncWithPolicy", false, getPolicy());
		friendlyName = PolicyUtil.getParameter("friendlyName", getPolicy());
	}

	private void setAccessibility(
			OSubmitButton button, String label) {
		if (button != null) {
			button.setAccessKey(PolicyUtil.getParameterAsChar(label
					+ "AccessKey", '\0', getPolicy()));
			button.setTabIndex(PolicyUtil.getParameterAsInt(label + "TabIndex",
					0, getPolicy()));
		}
	}

	private boolean isEditMode() {
		return getContentSession().getMode() == 2;
	}

	protected String getAddButtonLabel() {
		return "cm.field.duplicator.OneMore";
	}

	protected OSubmitButton getAddElementButtonAfter() {
		return addElementButtonAfter;
	}
	
	protected OSubmitButton getAddElementButtonBefore() {
		return addElementButtonBefore;
	}

	public void initValueFromPolicy() {
		// Initialize the visible and hideable flags from the policy.
		visible = getAbstractDuplicatorPolicy().isVisible();
		hideable = getAbstractDuplicatorPolicy().isHideable();
	}

	public void initChildPolicyWidgets(OrchidContext oc) throws CMException,
			OrchidException {
		duplicatorEntries = new ArrayList<ODuplicatorPolicyWidget.ODuplicatorEntry>();
		childPolicyWidgets = new ArrayList<OPolicyWidget>();

		// Build the entry widgets from every duplication element. Each element
		// comes with a series of child policies.
		List<DuplicatorPolicy.DuplicatorElement> duplicationElementList = getAbstractDuplicatorPolicy()
				.getDuplicatorElements();

		for (int i = 0; i < duplicationElementList.size(); i++) {
			DuplicatorPolicy.DuplicatorElement element = duplicationElementList
					.get(i);

			addDuplicatorEntry(element, i, oc);
		}

		// The before and after add buttons are always created together, so checking one is enough.
		if (addElementButtonBefore != null) {
			addElementButtonBefore.setHashOnSubmit(getEntryAnchorId(nextEntryId));
			addElementButtonAfter.setHashOnSubmit(getEntryAnchorId(nextEntryId));
		}
	}

	public void discardChildPolicyWidgets() {
		// The list itself is not cleared. initChildPolicyWidgets replaces it with a new one.
		for (ODuplicatorPolicyWidget.ODuplicatorEntry e : duplicatorEntries) {
			discardChild(e);
		}
	}

	public void updateSelf(OrchidContext oc) throws OrchidException {
		// The entries are discarded and rebuilt from the policy. The flag is set even when
		// rebuilding fails, so decodeChildren still stores.
		if (alwaysSyncWithPolicy) {
			discardChildPolicyWidgets();

			try {
				initChildPolicyWidgets(oc);
			} catch (CMException e) {
				logger.logp(Level.WARNING, CLASS, "updateSelf",
						"Unable to reinitialize the duplicator entry widgets",
						e);
			}

			updatedWidgets = true;
		}

		super.updateSelf(oc);
	}

	public Iterator<OPolicyWidget> getChildPolicyWidgets() {
		// A new list is built in display order on every call, so later changes to the entries are
		// not reflected in an iterator already returned.
		final List<OPolicyWidget> childWidgets = new ArrayList<OPolicyWidget>();

		for (int i = 0; i < duplicatorEntries.size(); i++) {
			ODuplicatorPolicyWidget.ODuplicatorEntry de = duplicatorEntries
					.get(i);
			childWidgets.addAll(de.getEntryElements());
		}

		return childWidgets.iterator();
	}

	/**
	 * This returns null, after logging a warning, when the policy is not an
	 * AbstractDuplicatorPolicy.
	 */
	protected AbstractDuplicatorPolicy getAbstractDuplicatorPolicy() {
		AbstractDuplicatorPolicy duplicator = null;
		try {
			duplicator = (AbstractDuplicatorPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getDuplicatorPolicy", "Wrong "
					+ "policy class, got " + getPolicy().getClass().getName()
					+ " expected " + AbstractDuplicatorPolicy.class.getName(),
					cce);
		}
		return duplicator;
	}

	protected String getEntryAnchorId(int index) throws OrchidException {
		return getCompoundId() + "_" + index;
	}

	protected void addDuplicatorEntry(
			DuplicatorPolicy.DuplicatorElement element, int index, OrchidContext oc)
			throws CMException, OrchidException {
		ODuplicatorPolicyWidget.ODuplicatorEntry entry = new ODuplicatorPolicyWidget.ODuplicatorEntry(this);

		// Anchor IDs come from nextEntryId and not the list index, so they stay unique across
		// adds, removes and rebuilds. nextEntryId is never reset.
		entry.setAnchorId(getEntryAnchorId(nextEntryId++));
		addAndInitChild(oc, entry);

		List<?> layouts = LayoutUtil.getLayouts(getPolicy(), getContentSession().getContextName());
		List<?> elementPolicyNames = element.getChildPolicyNames();

		// Layout definitions and child policy names are interleaved, and layout widgets are bound
		// to the whole element.
		if (layouts.size() > 0) {
			List<?> interleaved = LayoutUtil.getInterleavedLayoutsAndPolicies(
					layouts, elementPolicyNames.iterator());

			for (int i = 0; i < interleaved.size(); ++i) {
				Object obj = interleaved.get(i);

				if (obj instanceof LayoutDefinition) {
					LayoutDefinition layoutDefinition = (LayoutDefinition) interleaved
							.get(i);
					Layout layout = layoutDefinition.getLayout();

					if (layout instanceof OPolicyWidget) {
						LayoutUtil.initializeChildLayoutWidget(layout,
								layoutDefinition, this);

						// The layout widget edits the element itself, not a single child policy.
						layout.setPolicy(element);

						entry.addEntryElement((OPolicyWidget) layout,
								index, oc);
					}
				} else if (obj instanceof String) {
					String childPolicyName = (String) obj;

					Policy childPolicy = element
							.getChildPolicy(childPolicyName);

					// Every name returned by getChildPolicyNames must resolve to a child.
					// Otherwise building the entry aborts.
					if (childPolicy == null) {
						throw new CMRuntimeException("Bug in "
								+ getPolicy().getClass() + ": has no child "
								+ childPolicyName + " even though it was "
								+ "returned in " + "getChildPolicyNames()");
					}

					OPolicyWidget childWidget = ComplexWidgetUtil
							.getChildPolicyWidget(getContentSession(),
									childPolicy);

					ComplexWidgetUtil.initializeChildPolicyWidget(childWidget,
							this);

					entry.addEntryElement(childWidget, index, oc);
				}
			}
		} else {
			Iterator<?> childPolicyNames = elementPolicyNames.iterator();

			while (childPolicyNames.hasNext()) {
				String childPolicyName = (String) childPolicyNames.next();

				Policy childPolicy = element.getChildPolicy(childPolicyName);

				if (childPolicy == null) {
					throw new CMRuntimeException("Bug in "
							+ getPolicy().getClass() + ": has no child "
							+ childPolicyName + " even though it was "
							+ "returned in " + "getChildPolicyNames()");
				}

				OPolicyWidget childWidget = ComplexWidgetUtil
						.getChildPolicyWidget(getContentSession(), childPolicy);

				ComplexWidgetUtil
						.initializeChildPolicyWidget(childWidget, this);

				entry.addEntryElement(childWidget, index, oc);
			}
		}

		// This inserts at index without renaming later entries. Callers that insert in the middle
		// rename afterwards.
		duplicatorEntries.add(index, entry);
	}

	public List<ODuplicatorPolicyWidget.ODuplicatorEntry> getDuplicatorEntries() {
		return duplicatorEntries;
	}

	public void preRender(OrchidContext oc) {
		if (hideButtonBefore != null) {
			if (visible) {
				hideButtonBefore
						.setLabel(LocaleUtil.format("cm.field.duplicator.Hide",
								oc.getMessageBundle()));
				hideButtonAfter
						.setLabel(LocaleUtil.format("cm.field.duplicator.Hide",
								oc.getMessageBundle()));
			} else {
				hideButtonBefore
						.setLabel(LocaleUtil.format("cm.field.duplicator.Show",
								oc.getMessageBundle()));
				hideButtonAfter
						.setLabel(LocaleUtil.format("cm.field.duplicator.Show",
								oc.getMessageBundle()));
			}
		}

		// This is refreshed on every render so the client script sees the current number of
		// entries.
		itemCount.setValue(String.valueOf(duplicatorEntries.size()));
	}

	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		Device device = oc.getDevice();

		// Render the hide button if the widget is hideable.
		if (hideable && hideButtonBefore != null) {
			hideButtonBefore.render(oc);
		}

		// If widget is hideable but isn't shown, don't render the duplicator
		if (!hideable || visible) {
			// Render the add element button if we need one.
			if (hasBeforeToolBarExtension() || addElementButtonBefore != null) {
				device.print("<div class='fieldcontrol'>");
				renderBeforeLeftToolBarLocal(oc);
				if (addElementButtonBefore != null) {
					addElementButtonBefore.render(oc);
				}
				renderBeforRightToolBarLocal(oc);
				device.print("</div>");
			}

			device.println("<div id='tocdiv" + getCompoundId()
					+ "' class='toc'>");
			
			// Render the order value and count hidden fields.
			itemOrder.render(oc);
			itemCount.render(oc);
			
			for (int i = 0; i < duplicatorEntries.size(); i++) {
				ODuplicatorPolicyWidget.ODuplicatorEntry entry = duplicatorEntries
						.get(i);

				// Rows are draggable only in edit mode with reordering enabled. This matches the
				// first boolean that getInitParams sends to the script.
				boolean makeDraggable = getAbstractDuplicatorPolicy()
						.isReorderEnabled()
						&& isEditMode();

				// The first entry can't move up and the last can't move down.
				entry.setShowMoveUp(i != 0);
				entry.setShowMoveDown(i != duplicatorEntries.size() - 1);

				// The dragging script looks for these specific classes.
				String rowClass;

				if (i % 2 == 0) {
					if (makeDraggable) {
						rowClass = "evenedit";
					} else {
						rowClass = "even";
					}
				} else {
					if (makeDraggable) {
						rowClass = "oddedit";
					} else {
						rowClass = "odd";
					}
				}

				// The list index attribute holds the row's current position. The drag script
				// builds its order string from these indices.
				device.println("<div class='" + rowClass
						+ "' dorvavia:listindex='" + i + "'>");

				if (makeDraggable) {
					// Drag handle placed right next to the dragged entry.
					device
							.print("<table><tr class='draghandle'><td class='draghandle' valign='top'><img src='images/handle.gif' /></td><td width='100%'>");
				}

				entry.render(oc);

				if (makeDraggable) {
					device.println("</td></tr></table>");
				}

				device.println("</div>");
			}
			device.println("</div>");

			if (hasAfterToolBarExtension() || addElementButtonAfter != null) {
				try {
					// With no elements the after toolbar is not rendered, leaving only the before
					// toolbar. A CMException only skips this toolbar.
					if (getAbstractDuplicatorPolicy().getCount() > 0) {
						device.print("<div class='fieldcontrol'>");
						renderAfterLeftToolBarLocal(oc);
						if (addElementButtonAfter != null) {
							addElementButtonAfter.render(oc);
						}
						renderAfterRightToolBarLocal(oc);
						device.print("</div>");
					}
				} catch (CMException e) {
					logger.logp(Level.WARNING, CLASS, "localRender",
							"Error getting count", e);
				}
			}
		}
	}

	/**
	 * Indicates whether the before toolbar has an extension to render, in
	 * which case the toolbar is rendered even without an add button.
	 */
	protected abstract boolean hasBeforeToolBarExtension();

	protected abstract void renderBeforRightToolBarLocal(OrchidContext oc)
	throws OrchidException, IOException;

	/**
	 * Render the before toolbar. Used for extending the toolbar area on the
	 * left side of it.
	 */
	protected abstract void renderBeforeLeftToolBarLocal(OrchidContext oc)
			throws OrchidException, IOException;

	protected abstract boolean hasAfterToolBarExtension();

	protected abstract void renderAfterRightToolBarLocal(OrchidContext oc)
			throws OrchidException, IOException;

	/**
	 * Renders the extended part of the after toolbar. Used for extending the
	 * toolbar area on the left side of it.
	 */
	protected abstract void renderAfterLeftToolBarLocal(OrchidContext oc)
			throws OrchidException, IOException;

	protected void addEntry(OrchidContext oc) throws OrchidException {
		try {
			AbstractDuplicatorPolicy policy = getAbstractDuplicatorPolicy();

			int maxCount = policy.getMaxCount();
			// A maxCount of zero or less means there is no upper limit.
			if (maxCount > 0 && policy.getCount() >= maxCount) {
				displayError(oc, "cm.field.duplicator.maximum", new Object[] { ""
						+ maxCount });
				return;
			}

			// New elements are always appended after the last existing one.
			int index = policy.getCount();

			DuplicatorPolicy.DuplicatorElement element = policy.addChildren(index);

			addDuplicatorEntry(element, index, oc);
			
			if (addElementButtonBefore != null) {
				// Both buttons point the page at the anchor the next added entry will get.
				addElementButtonBefore.setHashOnSubmit(getEntryAnchorId(nextEntryId));
				addElementButtonAfter.setHashOnSubmit(getEntryAnchorId(nextEntryId));
			}
		} catch (CMException cme) {
			handleError(cme, oc);
		}
	}

	protected void removeEntry(int index, OrchidContext oc) {
		removeEntry(duplicatorEntries
				.get(index), oc);
	}

	protected void removeEntry(
			ODuplicatorPolicyWidget.ODuplicatorEntry entry, OrchidContext oc) {
		try {
			// Store out the current contents.
			store();

			AbstractDuplicatorPolicy policy = getAbstractDuplicatorPolicy();

			int minCount = policy.getMinCount();
			// A minCount of zero or less means there is no lower limit. The check uses the
			// policy's count, not the widget list.
			if (minCount > 0 && policy.getCount() <= minCount) {
				displayError(oc, "cm.field.duplicator.minimum", new Object[] { ""
						+ minCount });
				return;
			}

			// Fetch the index of the element that we're removing.
			int index = getEntryIndex(entry);
			
			getAbstractDuplicatorPolicy().removeChildren(index);
			
			// Remove the entry from the duplicator entries list.
			duplicatorEntries.remove(index);

			// Update all the names of the subsequent duplicator entries
			// widgets, and also remake the complete child widget list.
			ArrayList<OPolicyWidget> subWidgets = new ArrayList<OPolicyWidget>();

			for (int i = 0; i < duplicatorEntries.size(); i++) {
				ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry = duplicatorEntries
						.get(i);

				subWidgets.addAll(duplicatorEntry.getEntryElements());
				duplicatorEntry.renameChildPolicyWidgets(i, oc);
			}

			this.childPolicyWidgets = subWidgets;

			discardChild(entry);
		} catch (CMException cme) {
			handleError(cme, oc);
		}
	}

	protected void moveEntry(
			ODuplicatorPolicyWidget.ODuplicatorEntry entry, int relativeIndex,
			OrchidContext oc) {
		int index = getEntryIndex(entry);

		try {
			// The policy is moved first. The widget list only mirrors it when the move succeeds.
			// The target is relative to the current position, for example -1 for up and +1 for
			// down.
			getAbstractDuplicatorPolicy().moveChildren(index,
					index + relativeIndex);

			// Re-order the display-order list
			duplicatorEntries.add(index + relativeIndex, duplicatorEntries
					.remove(index));

			// Update all the names to adjust to their new position(s).
			for (int i = 0; i < duplicatorEntries.size(); i++) {
				ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry = duplicatorEntries
						.get(i);
				duplicatorEntry.renameChildPolicyWidgets(i, oc);
			}
		} catch (CMException cme) {
			handleError(cme, oc);
		}
	}

	protected void cloneEntry(
			ODuplicatorPolicyWidget.ODuplicatorEntry entry,
			OrchidContext oc) throws OrchidException {
		try {
			store();

			AbstractDuplicatorPolicy policy = getAbstractDuplicatorPolicy();

			int maxCount = policy.getMaxCount();
			if (maxCount > 0 && policy.getCount() >= maxCount) {
				displayError(oc, "cm.field.duplicator.maximum",
						new Object[] { "" + maxCount });

				return;
			}

			int index = getEntryIndex(entry);

			DuplicatorPolicy.DuplicatorElement clonedElement = policy.cloneChildren(index, -1);

			// Re-order the display-order list by moving the entry to the end,
			// so that addDuplicatorEntry can insert the new entry at its index.
			duplicatorEntries.add(duplicatorEntries.size() - 1,
					duplicatorEntries.remove(index));

			// Inserting at index shifts the entries after it up by one. With the example this
			// gives A,B',C,D,B, where B' is the widget built from the cloned element.
			addDuplicatorEntry(clonedElement, index, oc);

			// Move the last element back into position.
			int lastIndex = duplicatorEntries.size() - 1;
			ODuplicatorPolicyWidget.ODuplicatorEntry clonedEntry =
					duplicatorEntries
					.get(lastIndex);

			// This moves the source entry from the last slot back to index, and its new widget
			// moves up by one. With the example the move is from 4 by -3, giving A,B,B',C,D, and
			// moveEntry renames every entry.
			moveEntry(clonedEntry, -(lastIndex - index), oc);
		} catch (CMException cme) {
			handleError(cme, oc);
		}
	}

	private void displayError(
			OrchidContext oc, String key, Object[] arguments) {
		setError(true);
		errorMessage = LocaleUtil.format(key, arguments, oc.getLocale(), oc
				.getMessageBundle());
	}

	/**
	 * Entries are matched by identity. This returns -1 when the entry is not in the list.
	 */
	protected int getEntryIndex(
			ODuplicatorPolicyWidget.ODuplicatorEntry entry) {
		for (int i = 0; i < duplicatorEntries.size(); i++) {
			if (entry == duplicatorEntries.get(i)) {
				return i;
			}
		}

		return -1;
	}

	class AddEntryListenerLast implements WidgetEventListener {
		public void processEvent(OrchidContext oc, OrchidEvent e)
				throws OrchidException {
			addEntry(oc);
		}
	}

	class AddEntryListenerFirst implements WidgetEventListener {
		public void processEvent(OrchidContext oc, OrchidEvent e)
				throws OrchidException {
			// addEntry returns without adding when the maximum is reached or a CMException occurs.
			// The size check keeps a different entry from being moved in that case.
			int sizeBefore = duplicatorEntries.size();
			addEntry(oc);
			// Only move when an entry was actually added.
			if (duplicatorEntries.size() > sizeBefore && duplicatorEntries.size() > 1) {
				ODuplicatorPolicyWidget.ODuplicatorEntry addedEntry =
					duplicatorEntries.get(duplicatorEntries.size() - 1);
				// The new entry is appended at the end and then moved to the front. With 3
				// existing entries it is added at index 3 and moved by -3 to index 0.
				moveEntry(addedEntry, -(duplicatorEntries.size() - 1), oc);
			}
		}
	}

	protected static class RemoveEntryListener implements WidgetEventListener {
		ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry;
		OWidget origin;
		private final OAbstractDuplicatorPolicyWidget widget;

		public RemoveEntryListener(
				OAbstractDuplicatorPolicyWidget widget,
				ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry, OWidget origin) {
			this.widget = widget;
			this.duplicatorEntry = duplicatorEntry;
			this.origin = origin;
		}

		public void processEvent(OrchidContext oc, OrchidEvent e)
				throws OrchidException {
			// Only remove when correct button has been pressed
			if (e.getWidget().equals(origin)) {
				// Any pending drag-and-drop order is applied first, so the entry is removed from
				// the position the user saw. Because this clears the order field, the later
				// postDecode call does nothing.
				widget.rearrangeChildren(oc);
				widget.removeEntry(duplicatorEntry, oc);
			}
		}
	}

	protected static class MoveEntryListener implements WidgetEventListener {
		ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry;
		OWidget origin;
		int relativeIndex;
		private final OAbstractDuplicatorPolicyWidget widget;

		public MoveEntryListener(
				OAbstractDuplicatorPolicyWidget widget,
				ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry, int relativeIndex,
				OWidget origin) {
			this.widget = widget;
			this.duplicatorEntry = duplicatorEntry;
			this.origin = origin;
			this.relativeIndex = relativeIndex;
		}

		public void processEvent(OrchidContext oc, OrchidEvent e)
				throws OrchidException {
			// Only move when correct button has been pressed
			if (e.getWidget().equals(origin)) {
				widget.moveEntry(duplicatorEntry, relativeIndex, oc);
			}
		}
	}

	protected static class CloneEntryListener implements WidgetEventListener {
		ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry;
		OWidget origin;
		private final OAbstractDuplicatorPolicyWidget widget;

		public CloneEntryListener(
				OAbstractDuplicatorPolicyWidget widget,
				ODuplicatorPolicyWidget.ODuplicatorEntry duplicatorEntry, OWidget origin) {
			this.widget = widget;
			this.duplicatorEntry = duplicatorEntry;
			this.origin = origin;
		}

		public void processEvent(OrchidContext oc, OrchidEvent e)
				throws OrchidException {
			if (e.getWidget().equals(origin)) {
				widget.cloneEntry(duplicatorEntry, oc);
			}
		}
	}

	protected class ToggleVisibleListener implements WidgetEventListener {
		public void processEvent(OrchidContext oc, OrchidEvent e) {
			// Only the before hide button toggles visibility. Events from any other widget are
			// ignored.
			if (e.getWidget().equals(hideButtonBefore)) {
				visible = !visible;
			}
		}
	}

	public void decodeChildren(OrchidContext oc) throws OrchidException {
		// The children are decoded first so the rebuilt widgets' submitted values are stored. The
		// flag is reset even when store fails.
		super.decodeChildren(oc);

		if (alwaysSyncWithPolicy && updatedWidgets) {
			try {
				if (getContentSession().getMode() == 2) {
					store();
				}
			} catch (CMException e) {
				logger.logp(Level.WARNING, CLASS, "decodeSelf",
						"Unable to store messages.", e);
			}

			updatedWidgets = false;
		}
	}

	public String getFriendlyName() throws OrchidException {
		return friendlyName;
	}

	public String[] getInitParams() throws OrchidException {
		if (getAbstractDuplicatorPolicy().isReorderEnabled() && isEditMode()) {
			// The first boolean is true only in the draggable case. All other arguments match the
			// non-draggable form below.
			return new String[] {
					JSWidgetUtil.toJSString(itemOrder.getCompoundId()),
					JSWidgetUtil.toJSString(itemCount.getCompoundId()),
					JSWidgetUtil.toJSString("tocdiv" + getCompoundId()),

					String.valueOf(true),
					String.valueOf(false),
					String.valueOf(false),
					
					String.valueOf(false),
					String.valueOf(false),
					
					JSWidgetUtil.toJSString(null),
					
					JSWidgetUtil.toJSArray(null),
					JSWidgetUtil.toJSArray(null),
					"[]" };
			
		}
		return new String[] {
				JSWidgetUtil.toJSString(itemOrder.getCompoundId()),
				JSWidgetUtil.toJSString(itemCount.getCompoundId()),
				JSWidgetUtil.toJSString("tocdiv" + getCompoundId()),
				
				String.valueOf(false),
				String.valueOf(false),
				String.valueOf(false),
				
				String.valueOf(false),
				String.valueOf(false),
				
				JSWidgetUtil.toJSString(null),
				
				JSWidgetUtil.toJSArray(null),
				JSWidgetUtil.toJSArray(null),
				"[]" };

	}

	public String getInitScript() throws OrchidException {
		return JSWidgetUtil.genInitScript(this);
	}

	public String getJSWidgetClassName() throws OrchidException {
		return "JSDuplicatorListWidget";
	}

	public String[] getJSScriptDependencies() {
		return new String[] { "script/dorvavia-ui.js" };
	}

	public void postDecode(OrchidContext oc) throws OrchidException {
		rearrangeChildren(oc);
	}
	
	private void rearrangeChildren(OrchidContext oc) {
		String orderString = itemOrder.getValue();

		if (StringUtil.isEmpty(orderString)) {
			return;
		}

		// The field is cleared before validation, so a rejected order is not applied again on the
		// next call.
		itemOrder.setValue("");

		int newOrder[] = new int[duplicatorEntries.size()];
		boolean[] seen = new boolean[newOrder.length];
		int i = 0;
		StringTokenizer st = new StringTokenizer(orderString, ".");

		// Pick out the numbers from the "1.0.2.3" sort of string,
		// whereupon the information will be used to rearrange the widget.
		while (st.hasMoreTokens()) {
			String num = st.nextToken().trim();

			try {
				int order = Integer.parseInt(num);

				// This rejects more tokens than entries, out-of-range indices and repeats. Any of
				// these aborts the whole reorder, and neither the policy nor the widgets are
				// changed.
				if (i >= newOrder.length || order < 0
						|| order >= newOrder.length || seen[order]) {
					handleError(LocaleUtil.format(
							"cm.msg.CouldNotReorderContentList", oc
									.getMessageBundle()),
							new IllegalArgumentException("Invalid item order: "
									+ orderString), oc);

					return;
				}

				seen[order] = true;
				newOrder[i++] = order;
			} catch (NumberFormatException e) {
				handleError(LocaleUtil.format(
						"cm.msg.CouldNotReorderContentList", oc
								.getMessageBundle()), e, oc);

				return;
			}
		}

		// Too few tokens are also rejected. For example, "1.0" is refused for four entries.
		if (i != newOrder.length) {
			handleError(LocaleUtil.format(
					"cm.msg.CouldNotReorderContentList", oc
							.getMessageBundle()),
					new IllegalArgumentException("Invalid item order: "
							+ orderString), oc);

			return;
		}

		try {
			// The policy is reordered before the widgets, so a CMException leaves the widget list
			// in its old order.
			getAbstractDuplicatorPolicy().rearrangeChildList(newOrder);
			rearrangeChildWidgetList(newOrder, oc);
		} catch (CMException e) {
			handleError(LocaleUtil.format(
					"cm.msg.CouldNotReorderContentList", oc.getMessageBundle()),
					e, oc);
		}
	}

	private synchronized void rearrangeChildWidgetList(int[] newOrdering,
			OrchidContext oc) throws CMException {
		// Entries are read from a snapshot because set() overwrites the live list while later
		// positions still need the old entries.
		ArrayList<ODuplicatorPolicyWidget.ODuplicatorEntry> newList =
				new ArrayList<ODuplicatorPolicyWidget.ODuplicatorEntry>(duplicatorEntries);

		for (int i = 0; i < newOrdering.length; ++i) {
			ODuplicatorPolicyWidget.ODuplicatorEntry item = newList
					.get(newOrdering[i]);
			duplicatorEntries.set(i, item);
			// Each entry is renamed to its new position so that its child widget names follow the
			// display order.
			item.renameChildPolicyWidgets(i, oc);
		}
	}
}
