package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.app.widget.OLayoutWidget;
import com.dorvavia.cm.app.widget.OPageLayoutWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;

import java.io.IOException;
import java.util.Iterator;

/**
 * POM widget that group page widgets and renders them in such a way that
 * activation of a menu item causes the content of the page to be displayed.
 * All the contents are rendered but hidden until the page is activated, and
 * it can be configured so that an activated item can subsequently be
 * "de-activated". This is done using JavaScript.
 * 
 * The widget accepts a customizable set of construction parameters:
 * 
 * <ul>
 * <li>menuClass: the css class to apply to the menu definition.</li>
 * <li>selectedMenuClass: the css class applied to the menu header if the menu
 * pane is currently visible</li>
 * <li>unselectedMenuClass: the css class applied to the menu header if the menu
 * pane is currently not visible</li>
 * <li>paneClass: the css class applied to the actual display pane</li>
 * <li>layoutClass: the css class applied to the widget as a whole</li>
 * <li>menuItemDelimiter: a delimiter to be added between menu items</li>
 * <li>toggleMenuItemPossible: boolean indicating if menu header items are
 * allowed to switch state by clicking on them or not</li>
 * <li>showFirstTabAtInit: boolean indicating if the widget should show the
 * first tab when initializing</li>
 * </ul>
 * 
 * The default values for these parameters are given in the code.
 */
public class OInlinePageMenuLayoutWidget extends OLayoutWidget implements
        JSWidget {
	private String menuClass;

	private String selectedMenuClass;

	private String unselectedMenuClass;

	private String paneClass;

	private String layoutClass;

	private String menuItemDelimiter;

	private boolean showFirstTabAtInit;

	private boolean toggleMenuItemsPossible;

	private OJavaScript initJSWidget;

	private OHidden currentlyShowing;

	public void initSelf(final OrchidContext oc) throws OrchidException {
		initJSWidget = new OJavaScript();

		// The init script is not fixed here. updateSelf replaces it on every update with one built
		// from getInitParams.
		initJSWidget.setIsDeferred(true);
		addAndInitChild(oc, initJSWidget);

		// Holds the name of the visible page. Its compound id is passed to the script as init
		// param 1, and its value decides which pane renders as visible.
		currentlyShowing = new OHidden();
		addAndInitChild(oc, currentlyShowing);

		LayoutDefinition layoutDef = getLayoutDefinition();

		menuClass = LayoutUtil.getLayoutParameter("menuClass", "tabbedMenu",
		        layoutDef, getPolicy());
		selectedMenuClass = LayoutUtil.getLayoutParameter(
		        "selectedMenuClass", "selected", layoutDef, getPolicy());
		unselectedMenuClass = LayoutUtil.getLayoutParameter(
		        "unselectedMenuClass", "unselected", layoutDef, getPolicy());
		paneClass = LayoutUtil.getLayoutParameter("paneClass",
		        "tabbedPaneBox", layoutDef, getPolicy());
		layoutClass = LayoutUtil.getLayoutParameter("layoutClass",
		        "inlinePageMenuLayout", layoutDef, getPolicy());
		toggleMenuItemsPossible = LayoutUtil.getLayoutParameterAsBoolean(
		        "toggleMenuItemPossible", false, layoutDef, getPolicy());
		showFirstTabAtInit = LayoutUtil.getLayoutParameterAsBoolean(
		        "showFirstTabAtInit", true, layoutDef, getPolicy());
		menuItemDelimiter = LayoutUtil.getLayoutParameter(
		        "menuItemDelimiter", "", layoutDef, getPolicy());
	}

	/**
	 * The script is rebuilt on each update so it carries the current child names and the hidden
	 * field's id.
	 */
	public void updateSelf(final OrchidContext oc) throws OrchidException {
		initJSWidget.setScript(getInitScript());
	}

	@Override
	public void postInit(final OrchidContext oc) {
		// The first child is chosen even if it is not an OPageLayoutWidget. In that case no pane
		// matches and every page starts hidden.
		if (showFirstTabAtInit) {
			Iterator<OPolicyWidget> children = getChildPolicyWidgets();
			if (children.hasNext()) {
				OPolicyWidget child = children.next();
				currentlyShowing.setValue(child.getName());
			}
		}
	}

	public void localRender(final OrchidContext oc)
	        throws OrchidException, IOException {

		// A hidden layout renders nothing, not even the hidden field or the init script.
		if (isHidden())
			return;

		Device device = oc.getDevice();

		initJSWidget.render(oc);

		currentlyShowing.render(oc);

		device.println("<div class='" + layoutClass + "'>");

		// render menu
		device.println("<div class='" + menuClass + "'>");

		device.println("<ul>");

		Iterator<OPolicyWidget> children = getChildPolicyWidgets();

		// When this is null or names no page, every page renders as unselected and hidden.
		String currentlySelectedPage = currentlyShowing.getValue();

		String delimiter = "";

		while (children.hasNext()) {
			OPolicyWidget child = children.next();

			// The delimiter is empty before the first item and menuItemDelimiter afterwards. With
			// "|" and three items, "", "|" and "|" are printed, each on its own line.
			device.println(delimiter);

			if (child instanceof OPageLayoutWidget) {
				String name = child.getName();
				String label = ((OAbstractPolicyWidget) child)
				        .getLocalizedLabel();

				boolean isActive = ObjectUtil.equals(currentlySelectedPage,
				        name);

				// The menu item id uses "menu$" + name and the page pane id uses "page$" + name,
				// so the two share the child name. The class joins the path-derived class, which
				// ends in a space, with the selected or unselected class.
				device
				        .print("<li id='"
				                + WidgetUtil.getElementId(this, "menu$"
				                        + child.getName())
				                + "' class='"
				                + getCssClassFromName(child.getName())
				                + (isActive ? selectedMenuClass
				                        : unselectedMenuClass) + "'>");

				// The link calls the client-side widget found by compound id. It uses togglePage
				// when toggling is configured and activatePage otherwise.
				device.print("<a href='javascript:Jasmine.findWidgetById(\""
				        + getCompoundId()
				        + "\")."
				        + (toggleMenuItemsPossible ? "togglePage"
				                : "activatePage") + "(\"" + name
				        + "\");' >" + label + "</a> ");

				device.print("</li>");
			} else {
				// A child that is not a page widget is rendered inline as a plain menu item and
				// gets no pane below.
				device.print("<li>");
				child.render(oc);
				device.print("</li>");
			}

			delimiter = menuItemDelimiter;
		}

		device.println("</ul>");

		device.println("<div></div>");

		device.println("</div>");

		// render pages. A page is rendered whether it is visible or not.

		children = getChildPolicyWidgets();

		// Every page is rendered and inactive ones get display:none, so switching pages needs no
		// server round trip.
		while (children.hasNext()) {
			OPolicyWidget child = children.next();

			if (child instanceof OPageLayoutWidget) {
				String name = child.getName();

				boolean isActive = ObjectUtil.equals(currentlySelectedPage,
				        name);

				device.print("<div id='"
				        + WidgetUtil.getElementId(this, "page$"
				                + child.getName()) + "'");

				if (paneClass != null) {
					device.print(" class='" + paneClass + "'");
				}

				device.print(" style='display: "
				        + (isActive ? "block" : "none") + "'");

				device.println(">");
				child.render(oc);
				device.println("</div>");
			}

		}

		device.println("</div>");
	}

	public String getJSWidgetClassName() throws OrchidException {
		return "JSInlinePageMenuLayoutWidget";
	}

	public String getFriendlyName() throws OrchidException {
		return getName();
	}

	/**
	 * The order of the parameters must match what JSInlinePageMenuLayoutWidget expects. Index 2 is
	 * a JS array literal of every child name, pages or not. Children "a" and "b" give [a, b], with
	 * each name quoted by toJSString.
	 */
	public String[] getInitParams() throws OrchidException {
		// compoundId, currentPageFieldId, [childNames..], selectedClass,
		// unselectedClass

		String[] initParams = new String[5];

		initParams[0] = JSWidgetUtil.toJSString(getCompoundId());

		// name of field that holds the current page

		initParams[1] = JSWidgetUtil.toJSString(currentlyShowing
		        .getCompoundId());

		// the names of the child widgets

		Iterator<OPolicyWidget> children = getChildPolicyWidgets();

		initParams[2] = "[";
		while (children.hasNext()) {
			OPolicyWidget child = children.next();
			initParams[2] += JSWidgetUtil.toJSString(child.getName());

			if (children.hasNext()) {
				initParams[2] += ", ";
			}

		}

		initParams[2] += "]";

		// selected and unselected class names for group names

		initParams[3] = JSWidgetUtil.toJSString(selectedMenuClass);
		initParams[4] = JSWidgetUtil.toJSString(unselectedMenuClass);

		return initParams;
	}

	public String getInitScript() throws OrchidException {
		return JSWidgetUtil.genInitScript(this);
	}

	public String[] getJSScriptDependencies() {
		// This widget declares no extra script dependencies.
		return null;
	}

	/**
	 * This method converts a potentially hierarchical name to a CSS class.
	 * Hierarchical names are separated by the "/" character, which is
	 * replaced with "_". A "_p_" prefix is prepended.
	 * 
	 * @param name
	 *            the hierarchical template definition name to use to build the
	 *            CSS class
	 * 
	 * @return the css class to use instead of the hierarchical name
	 */
	private String getCssClassFromName(String name) {
		// A null or empty name gives "". "news/sport" becomes "_p_news_sport ", and the trailing
		// space separates it from the selected or unselected class appended after it.
		if (StringUtil.isEmpty(name)) {
			return "";
		} else {
			return "_p_" + name.replace('/', '_') + " ";
		}
	}
}
