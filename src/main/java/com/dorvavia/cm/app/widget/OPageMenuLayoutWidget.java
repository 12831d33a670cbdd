/*
 * Shows child page layouts as tabs of a menu. initSelf reads the CSS classes, pane class and ajax
 * flag from layout parameters, creates the tabbed pane handler and gives its menu a
 * PageMenuRenderer. addAndInitChildPolicyWidget then wraps each layout child in an
 * OPolicyWidgetPane and adds it to the handler, so initSelf has to run first. The active tab's key
 * is kept in the content session under "activePage:" plus this widget's name; activating a pane
 * writes it there, and postInit reads it back.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.widget.ODorvaviaTabbedPaneHandler;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OPaneMenu;
import com.dorvavia.orchid.widget.OStatefulPane;
import com.dorvavia.orchid.widget.OTabbedPaneHandler;
import com.dorvavia.orchid.widget.OTriggerLink;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A page menu layout, presents a menu with a menu entry for each child page
 * layout. Each menu entry is represented by a tab. Only page layouts are
 * allowed as direct children.
 * 
 * Optional layout parameters:
 * 
 * <table>
 * <tr>
 * <td>ajax</td>
 * <td>false</td>
 * <td>If set to true the panes are switched using ajax.</td>
 * </tr>
 * <tr>
 * <td>paneClass</td>
 * <td>(no default)</td>
 * <td>CSS-class to attach to the page menu content.</td>
 * </tr>
 * <tr>
 * <td>menuClass</td>
 * <td>tabbedMenu</td>
 * <td>CSS-class to attach to the menu.</td>
 * </tr>
 * <tr>
 * <td>selectedMenuClass</td>
 * <td>selected</td>
 * <td>CSS-class to attach to a selected menu entry.</td>
 * </tr>
 * <tr>
 * <td>unselectedMenuClass</td>
 * <td>unselected</td>
 * <td>CSS-class to attach to an unselected menu entry.</td>
 * </tr>
 * </table>
 * 
 * Each child page layout can have the following optional parameters.
 * <table>
 * <tr>
 * <td>menuAccessKey</td>
 * <td>(none)</td>
 * <td>The access key to use for the menu entry for this child page layout</td>
 * </tr>
 * <tr>
 * <td>menuTooltip</td>
 * <td>(none)</td>
 * <td>The title attribute that will be shown as a tooltip when hovering the
 * menu entry</td>
 * </tr>
 * <tr>
 * <td>lazyInit</td>
 * <td>false</td>
 * <td>Delay initiation of the nested layout until it's selected.</td>
 * </tr>
 * </table>
 */
@PublicApi
public class OPageMenuLayoutWidget extends OLayoutWidget {
    /**
     * Holds every tab pane and its menu; created in initSelf and used by the other methods and the
     * renderer.
     */
    private ODorvaviaTabbedPaneHandler _paneHandler;
    private String menuClass;
    private String selectedMenuClass;
    private String unselectedMenuClass;
    private boolean ajax;

    public void initSelf(OrchidContext oc) throws OrchidException {
        // Each lookup passes through the layout definition and the policy and falls back to the
        // given default, for example "tabbedMenu" when menuClass is not set.
        menuClass = LayoutUtil.getLayoutParameter("menuClass", "tabbedMenu", getLayoutDefinition(), getPolicy());
        selectedMenuClass = LayoutUtil.getLayoutParameter("selectedMenuClass", "selected", getLayoutDefinition(), getPolicy());
        unselectedMenuClass = LayoutUtil.getLayoutParameter("unselectedMenuClass", "unselected", getLayoutDefinition(), getPolicy());
        // paneClass has no default, so null here means no stylesheet class is set on the panes.
        String paneClass = LayoutUtil.getLayoutParameter("paneClass", getLayoutDefinition(), getPolicy());
        ajax = LayoutUtil.getLayoutParameterAsBoolean("ajax", false, getLayoutDefinition(), getPolicy());
        if (ajax) {
            // With ajax on, the handler gets an OAjaxPaneSwitcher; otherwise it uses its
            // no-argument constructor.
            _paneHandler = new ODorvaviaTabbedPaneHandler(new OTabbedPaneHandler.OAjaxPaneSwitcher());
        } else {
            _paneHandler = new ODorvaviaTabbedPaneHandler();
        }
        addAndInitChild(oc, _paneHandler);
        // Replaces the menu's renderer so the tabs come out as the list markup built in
        // PageMenuRenderer.
        _paneHandler.getPaneMenu().setRenderer(new PageMenuRenderer());
        if (paneClass != null) {
            _paneHandler.setPaneStylesheetClass(paneClass);
        }
    }

    public void postInit(OrchidContext oc) {
        try {
            ContentSession contentSession = getContentSession();
            // A session value "opentab" takes priority: a matching pane's key is stored as the
            // active page, and restoreActivePage then activates it. An unknown key is ignored, and
            // any page stored earlier is restored instead.
            String initActivatePaneKey = (String) contentSession.getValue((Object) "opentab");
            if (null != initActivatePaneKey) {
                OPane pane = _paneHandler.getPane(initActivatePaneKey);
                if (null != pane) {
                    storeActivePage(oc, pane.getKey(oc));
                }
            }
            restoreActivePage(oc);
        } catch (Exception e) {
            logger.logp(Level.INFO, CLASS, "postInit",
                    "Could not restore activate page for " + getName());
        }
    }

    public void addAndInitChildPolicyWidget(OrchidContext oc, OPolicyWidget widget) throws CMException,
            OrchidException {
        // Children that are not layout widgets are logged and dropped; they are added neither as a
        // pane nor to childPolicyWidgets.
        if (!(widget instanceof OLayoutWidget)) {
            logger.logp(Level.SEVERE, CLASS, "addAndInitChildPolicyWidget",
                    "Could not add " + widget.getName() + ", only page layouts are " + "allowed as direct children of a page menu");
            return;
        }
        String accessKeyString = LayoutUtil.getLayoutParameter("menuAccessKey", null, ((OLayoutWidget) widget).getLayoutDefinition(), widget.getPolicy());
        // 0 stands for no access key; only the first character of the parameter is used, so "abc"
        // gives 'a'.
        char accessKey = 0;
        if (accessKeyString != null) {
            accessKey = accessKeyString.charAt(0);
        }
        String title = LayoutUtil.getLayoutParameter("menuTooltip", null, ((OLayoutWidget) widget).getLayoutDefinition(), widget.getPolicy());
        OStatefulPane pane = new OPolicyWidgetPane(widget, LocaleUtil.format(title, oc.getMessageBundle()), accessKey);
        boolean lazyInit = LayoutUtil.getLayoutParameterAsBoolean("lazyInit", false, ((OLayoutWidget) widget).getLayoutDefinition(), widget.getPolicy());
        // With lazyInit set, initiate is not called here, so the pane's child layout is not set up
        // when it is added.
        if (!lazyInit) {
            pane.initiate(oc);
        }
        _paneHandler.addPane(oc, pane);
        // The child is recorded in the inherited childPolicyWidgets as well as added as a pane.
        childPolicyWidgets.add(widget);
    }

    private void restoreActivePage(OrchidContext oc) throws OrchidException {
        // The session key depends on this widget's name, so for a widget named "main" it reads
        // "activePage:main".
        String active = (String) getContentSession().getValue((Object) ("activePage:" + getName()));
        if (active != null) {
            activatePage(oc, active);
        }
    }

    private void storeActivePageIfInitialized(OrchidContext oc, String paneKey) {
        // Pane activations made before this widget reports itself initialized are not written to
        // the session.
        if (isInitialized()) {
            storeActivePage(oc, paneKey);
        }
    }

    private void storeActivePage(OrchidContext oc, String paneKey) {
        getContentSession().setValue((Object) ("activePage:" + getName()), (Object) paneKey);
    }

    public void activatePage(OrchidContext oc, String name) throws OrchidException {
        // A name that matches no pane is ignored.
        OPane pane = _paneHandler.getPane(name);
        if (pane != null) {
            _paneHandler.activatePane(oc, pane);
        }
    }

    /**
     * Wraps a child layout as a tab. The localized label becomes the tab text, and the widget name
     * becomes the key used for lookups and for the session value. createChild hands back the
     * existing widget instead of building a new one.
     */
    private class OPolicyWidgetPane extends OStatefulPane {
        OPolicyWidget policyWidget;
        String name;
        String key;
        String title;
        char accessKey;

        OPolicyWidgetPane(OPolicyWidget policyWidget, String title, char accessKey) {
            this.policyWidget = policyWidget;
            this.name = ((OAbstractPolicyWidget) policyWidget).getLocalizedLabel();
            this.key = policyWidget.getName();
            this.title = title;
            this.accessKey = accessKey;
        }

        public String getName(OrchidContext oc) {
            return name;
        }

        public String getKey(OrchidContext oc) {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public char getAccessKey() {
            return accessKey;
        }

        public OWidget createChild(OrchidContext oc) {
            return policyWidget;
        }

        public void activate(OrchidContext oc) throws OrchidException {
            super.activate(oc);
            // The default activation runs first, then the key is recorded so a later restore
            // reopens this tab.
            storeActivePageIfInitialized(oc, getKey(oc));
        }
    }

    /**
     * Writes the menu as a div holding a ul of li entries, one per pane key in iterator order,
     * each holding that pane's chooser link.
     */
    private class PageMenuRenderer implements Renderer {
        public void render(OrchidContext oc, OWidget widget) throws OrchidException, IOException {
            OPaneMenu paneMenu = (OPaneMenu) widget;
            Device device = oc.getDevice();
            Iterator<?> paneKeyIter = paneMenu.getPaneKeyIterator();
            String activePaneKey = paneMenu.getActivePaneKey();
            // With no panes, neither the wrapper markup nor the menu's scripts are written.
            boolean hasTabs = paneKeyIter.hasNext();
            if (hasTabs) {
                device.println("<div class='" + menuClass + "' id='" + paneMenu.getCompoundId() + "'>");
                device.println("<ul>");
            }
            while (paneKeyIter.hasNext()) {
                String paneKey = (String) paneKeyIter.next();
                // The cast holds because addAndInitChildPolicyWidget only adds OPolicyWidgetPane
                // instances.
                OPolicyWidgetPane pane = (OPolicyWidgetPane) _paneHandler.getPane(paneKey);
                // May be null, which the checks below allow for.
                OWidget child = pane.getChild();
                OTriggerLink chooser = paneMenu.getPaneChooser(paneKey);
                chooser.setAccessKey(pane.getAccessKey());
                chooser.setTitle(pane.getTitle());
                // The active tab's chooser is disabled and all other choosers are enabled.
                if (paneKey.equals(activePaneKey)) {
                    chooser.setEnabled(false);
                } else {
                    chooser.setEnabled(true);
                }
                // Classes are chosen in this order: the active tab gets selectedMenuClass; an
                // inactive OPageLayoutWidget with a page error gets 'error' in place of
                // unselectedMenuClass; every other inactive tab gets unselectedMenuClass.
                if (paneKey.equals(activePaneKey)) {
                    device.print("<li");
                    if (selectedMenuClass != null) {
                        device.print(" class='" + selectedMenuClass + "'");
                    }
                    device.print(">");
                    chooser.render(oc);
                    device.print("</li>");
                } else {
                    if (child != null && child instanceof OPageLayoutWidget) {
                        if (((OPageLayoutWidget) child).isErrorOnPage()) {
                            device.print("<li class='error'>");
                            chooser.render(oc);
                            device.print("</li>");
                        } else {
                            device.print("<li");
                            if (unselectedMenuClass != null) {
                                device.print(" class='" + unselectedMenuClass + "'");
                            }
                            device.print(">");
                            chooser.render(oc);
                            device.print("</li>");
                        }
                    } else {
                        device.print("<li");
                        if (unselectedMenuClass != null) {
                            device.print(" class='" + unselectedMenuClass + "'");
                        }
                        device.print(">");
                        chooser.render(oc);
                        device.print("</li>");
                    }
                }
            }
            if (hasTabs) {
                device.println("</ul>");
                device.println("</div>");
                // After the list is closed, only those children of the pane menu that are
                // OJavaScript widgets are rendered.
                Iterator<?> it = paneMenu.getChildren();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof OJavaScript) {
                        ((OJavaScript) next).render(oc);
                    }
                }
            }
        }
    }

}
