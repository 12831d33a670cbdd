/*
 * Two-tab widget for choosing either a user or a group. initSelf creates a tabbed pane handler and
 * adds one pane holding an OUserSelect and one holding an OGroupSelect, each titled from the
 * message bundle. Each inner widget wraps a selector plus any extra buttons, and the public add
 * and get methods only forward to them. Because the inner widgets are created in initSelf, every
 * one of those methods needs initSelf to have run first.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.util.GroupFilter;
import com.dorvavia.cm.util.UserFilter;
import com.dorvavia.gui.orchid.widget.ODorvaviaTabbedPaneHandler;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A tabbed pane, with the methods to select users or groups.
 * 
 */
public class OPrincipalSelector extends OWidgetBase {

	/**
	 * Owns both tab panes and renders them; it is the only child this widget adds directly.
	 */
	private ODorvaviaTabbedPaneHandler principalPaneHandler;

	private OUserSelect userSelect;
	private OGroupSelect groupSelect;

	public void initSelf(OrchidContext oc) throws OrchidException {
		
		// The handler is added and initialized before any pane is created, since createTabPane and
		// addPane are called on it.
		principalPaneHandler = new ODorvaviaTabbedPaneHandler();
		addAndInitChild(oc, principalPaneHandler);
		
		userSelect = new OUserSelect();
		groupSelect = new OGroupSelect();
		
		// Each selector widget is wrapped in a pane titled with a localized label and then
		// registered with the handler, users first, then groups.
		OPane pane1 = principalPaneHandler.createTabPane(LocaleUtil.format("cm.widget.Acl.users", oc.getMessageBundle()), userSelect);
		principalPaneHandler.addPane(oc, pane1);
		OPane pane2 = principalPaneHandler.createTabPane(LocaleUtil.format("cm.widget.Acl.groups", oc.getMessageBundle()), groupSelect);
		principalPaneHandler.addPane(oc, pane2);
	}

	/**
	 * Adds a button to the OUserSelect 
	 * @orchid.optional
	 * @orchid.description An initialized OButton added to the OUserSelect widget
	 */
	public void addUserSelectButton(OButton button, OrchidContext oc) throws OrchidException {
		// The button is kept by the user tab, which renders it below its selector.
		userSelect.addButton(button, oc);
	}

	/**
	 * Adds a button to the OGroupSelect
	 * @orchid.optional
	 * @orchid.description An initialized OButton added to the OGroupSelect widget
	 */
	public void addGroupSelectButton(OButton button, OrchidContext oc) throws OrchidException {
		groupSelect.addButton(button, oc);
	}

	/**
	 * Adds a UserFilter to the OUserSelect
	 * @orchid.optional
	 * @orchid.description A UserFilter added to the OUserSelect widget
	 */
	public void addUserSelectFilter(UserFilter filter) {
		// The filter is passed on to the inner user selector, which is created only in
		// OUserSelect.initSelf, so this needs that initialization to have run.
		userSelect.addUserFilter(filter);
	}

	/**
	 * Adds a GroupFilter to the OGroupSelect
	 * @orchid.optional
	 * @orchid.description A GroupFilter added to the OGroupSelect widget
	 */
	public void addGroupSelectFilter(GroupFilter filter) {
		groupSelect.addGroupFilter(filter);
	}
	
	/**
	 * @return The selected User
	 */
	public UserInfo getSelectedUser()
	{
		// Reads the current choice from the user tab's selector; the group tab's choice is
		// separate and read through getSelectedGroup.
		return userSelect.getSelectedUser();
	}

	/**
	 * @return The selected Group
	 */
	public GroupInfo getSelectedGroup() {
		return groupSelect.getSelectedGroup();
	}


	/**
	 * Writes a named anchor using this widget's compound id and then renders the tabbed panes,
	 * which in turn render the inner select widgets.
	 */
	public void localRender(OrchidContext oc) throws IOException, OrchidException
	{
		Device device = oc.getDevice();

		// Mark this place to easily scroll to it
		device.println("<a name='" + getCompoundId() + "' ></a>");
			
		principalPaneHandler.render(oc);

	}
	
	/**
	 * User tab: holds an OUserSelector and a list of extra buttons shown beneath it.
	 */
	private class OUserSelect extends OWidgetBase{
		
		private OUserSelector userSelector;
		/**
		 * Buttons are kept in insertion order so that localRender draws them in the order they
		 * were added.
		 */
		private ArrayList buttons = new ArrayList();

		public OUserSelect () {}
		
		public void initSelf(OrchidContext oc) throws OrchidException {
			userSelector = new OUserSelector();
			addAndInitChild(oc, userSelector);
		}
			
		public void addUserFilter(UserFilter filter) {
			userSelector.addUserFilter(filter);
		}
		
		/**
		 * The button is both stored for rendering and added as a child so that it is initialized
		 * with this widget's context.
		 */
		public void addButton(OButton button, OrchidContext oc) throws OrchidException {
			buttons.add(button);
			addAndInitChild(oc, button);
		}

		public UserInfo getSelectedUser() {
			return userSelector.getSelectedUser();
		}

		/**
		 * Renders the selector, then each button, with a line break after every element so they
		 * stack vertically.
		 */
		public void localRender(OrchidContext oc) 
			throws OrchidException, IOException 
		{
			Device device = oc.getDevice();
			
			userSelector.render(oc);
			device.println("<br />");
			
			for (int i = 0; i < buttons.size(); i++) {
				OButton button = (OButton) buttons.get(i);
				button.render(oc);
				device.println("<br />");
			}

		}

	}

	/**
	 * Group tab, built like OUserSelect but around an OGroupSelector and group filters.
	 */
	private class OGroupSelect extends OWidgetBase{
		
		private OGroupSelector groupSelector;
		private ArrayList buttons = new ArrayList();

		public OGroupSelect () {}
		
		public void initSelf(OrchidContext oc) throws OrchidException {
			groupSelector = new OGroupSelector();
			addAndInitChild(oc, groupSelector);
		}
			
		public void addGroupFilter(GroupFilter filter) {
			groupSelector.addGroupFilter(filter);
		}
		
		/**
		 * As in the user tab, the button is stored for ordered rendering and initialized as a
		 * child.
		 */
		public void addButton(OButton button, OrchidContext oc) throws OrchidException {
			buttons.add(button);
			addAndInitChild(oc, button);
		}

		public GroupInfo getSelectedGroup() {
			return groupSelector.getSelectedGroup();
		}

		/**
		 * Same layout as the user tab: the selector, then the buttons in insertion order, each
		 * followed by a break.
		 */
		public void localRender(OrchidContext oc) throws OrchidException, IOException 
		{
			Device device = oc.getDevice();
			groupSelector.render(oc);
			device.println("<br />");
			for (int i = 0; i < buttons.size(); i++) {
				OButton button = (OButton) buttons.get(i);
				button.render(oc);
				device.println("<br />");
			}
		}

	}

}
