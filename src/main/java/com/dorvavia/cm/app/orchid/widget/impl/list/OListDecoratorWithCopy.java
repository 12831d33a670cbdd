/*
 * Wraps another OList to add a copy-to-clipboard control and a Select All checkbox above it,
 * passing every OWidget and OList call straight to the wrapped list. init creates the copy button,
 * a deferred script widget and the checkbox with its label through the delegating addAndInitChild,
 * so they become children of the wrapped list, then initializes that list and sets the script.
 * decode lets the wrapped list decode first and then gathers the content ids of its selected
 * items. render draws the copy block only when copying is enabled and the list has item widgets,
 * then the list, then the init script.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.widget.Selectable;
import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OrchidTree;
import com.dorvavia.orchid.widget.TopLevelWidget;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OListDecoratorWithCopy implements OList, JSClipboardClient,
        JSWidget, OSelectableList {

    /**
     * Receives every delegated call, including the children this decorator adds in init; its
     * compound id also identifies this decorator on the client.
     */
    private final OList list;
    
    private JSButton copyButton;

    private OJavaScript initJSWidget;

    /**
     * Read only in init when the copy button is created, so a new tooltip must be set before init
     * to reach the button.
     */
    private String copyButtonToolTip = "cm.label.CopyCheckedItems";

    /**
     * Content ids of the checked items, rebuilt by postDecode on every decode.
     */
    private List selectedContentIdList = new ArrayList();

    /**
     * One flag drives both hasJSCopy and whether render draws the copy block.
     */
    private boolean showCopyButton = true;

    private Localizer localizer = new Localizer();
    private OCheckbox selectAll;
    private OLabel selectAllLabel;

    public OListDecoratorWithCopy(OList list) {
        this.list = list;
    }

    /**
     * The null check covers a call made before init has created the script widget.
     */
    public void postInit(OrchidContext oc) throws OrchidException {
        if (initJSWidget != null) {
            initJSWidget.setScript(getInitScript());
        }
    }

	/**
	 * Returns a fresh array, empty when nothing was checked or before the first decode.
	 */
	public ContentId[] getSelectedContentIdList() {
		return (ContentId[]) selectedContentIdList.toArray(new ContentId[0]);
	}

	/**
	 * Clears first so ids from an earlier request do not linger, then keeps only items that
	 * implement Selectable, are selected and have a non-null id; for example three selected items,
	 * one of them with a null id, give two ids.
	 */
	public void postDecode(OrchidContext oc) throws OrchidException {
        selectedContentIdList.clear();

        Iterator it = getListItemWidgets().iterator();

        while (it.hasNext()) {
            OWidget item = (OWidget) it.next();

            if (item instanceof Selectable) {
                if (((Selectable) item).isSelected()) {
                    ContentId selectedId = ((Selectable) item).getContentId();

                    if (selectedId != null) {
                        selectedContentIdList.add(selectedId);
                    }
                }
            }
        }
    }
    
    public void setShowCopyButton(boolean show)
    {
        this.showCopyButton = show;
    }
    
    public boolean isShowCopyButton() {
        return showCopyButton;
    }

    /**
     * Client-side copy support follows the same flag that hides the copy block in render.
     */
    public boolean hasJSCopy() throws OrchidException {
        return showCopyButton;
    }

    public String getCopyButtonTooltip() {
        return copyButtonToolTip;
    }

    /**
     * Paste is never offered, matching the null paste tooltip and null paste button widget below.
     */
    public boolean hasJSPaste() throws OrchidException {
        return false;
    }

	public void setCopyButtonToolTip(String copyButtonToolTip) {
		this.copyButtonToolTip = copyButtonToolTip;
	}
	
	public String getPasteButtonTooltip() {
		return null;
	}
	
    public String[] getJSScriptDependencies() {
        return null; // no dependencies
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    /**
     * The only parameter is the compound id, which delegates to the wrapped list, quoted as a
     * JavaScript string.
     */
    public String[] getInitParams() throws OrchidException {
        return new String[]{
                JSWidgetUtil.toJSString(getCompoundId())
        };
    }

    public String getJSWidgetClassName() throws OrchidException {
        return "JSContentSequenceTable";
    }

    public String getFriendlyName() throws OrchidException {
        return null;
    }

    public JSButton getCopyButtonWidget() {
        return copyButton;
    }

    public JSButton getPasteButtonWidget() {
        return null;
    }


    /**
     * The copy button takes the tooltip current at this moment, and setFieldWidget ties it back to
     * this decorator as its clipboard client; every new widget reaches the wrapped list through
     * the delegating addAndInitChild before list.init runs.
     */
    public void init(OrchidContext oc) throws OrchidException {

    	copyButton = JSWidgetUtil.createCopyButton(oc, getCopyButtonTooltip());
    	copyButton.setFieldWidget(this);
    	
    	addAndInitChild(oc, copyButton);

        initJSWidget = new OJavaScript();
        initJSWidget.setIsDeferred(true);
        addAndInitChild(oc, initJSWidget);

        // Create a "Select All" checkbox
        selectAll = new OCheckbox();
        addAndInitChild(oc, selectAll);

        selectAllLabel = new OLabel();
        addAndInitChild(oc, selectAllLabel);
        selectAllLabel.setText(LocaleUtil.format("cm.label.SelectAll", oc.getMessageBundle()));

        // The click handler looks up the client-side widget by this list's compound id and frame
        // name and passes the checkbox's own checked state to setAllCheckboxes.
        selectAll.setOnClick("Jasmine.findWidgetById(\"" + getCompoundId() + "\", \"" + WidgetUtil.getFrameName(this) + "\").setAllCheckboxes(this.checked);");
        selectAllLabel.setTargetId(selectAll.getCompoundId());

        list.init(oc);

        // The script is generated last, after the wrapped list has been initialized.
        if (initJSWidget != null) {
            initJSWidget.setScript(getInitScript());
        }
    }

    public void addAndInitChild(OrchidContext oc, int index,
            OWidget child) throws OrchidException {
        list.addAndInitChild(oc, index, child);
    }

    public void addAndInitChild(OrchidContext oc, OWidget child)
            throws OrchidException {
        list.addAndInitChild(oc, child);
    }

    public void addChild(int index, OWidget child) {
        list.addChild(index, child);
    }

    public void addChild(OWidget child) {
        list.addChild(child);
    }

    /**
     * The wrapped list decodes first so item selection states are current when postDecode reads
     * them.
     */
    public void decode(OrchidContext oc) throws OrchidException {
        list.decode(oc);
        postDecode(oc);
    }

    public void discardAllChildren() {
        list.discardAllChildren();
    }

    public void discardChild(OWidget widget) {
        list.discardChild(widget);
    }

    public Iterator getChildren() {
        return list.getChildren();
    }

    public String getCompoundId() throws OrchidException {
        return list.getCompoundId();
    }

    public OWidget getParent() {
        return list.getParent();
    }

    public Renderer getRenderer(OrchidContext oc) {
        return list.getRenderer(oc);
    }

    public OrchidTree getTree() {
        return list.getTree();
    }

    public int getWidgetId() throws OrchidException {
        return list.getWidgetId();
    }

    public boolean isAjaxTopWidget() {
        return list.isAjaxTopWidget();
    }

    public boolean isVisible() {
        return list.isVisible();
    }

    public void loadTree(OWidget widget) {
        list.loadTree(widget);
    }

    public void release() {
        list.release();
    }

    public void removeChild(OWidget widget) {
        list.removeChild(widget);
    }

    /**
     * Layout is a copyAll div holding the Select All label and checkbox, the localized copy text
     * and the copy button, then the wrapped list, then the init script widget.
     */
    public void render(OrchidContext oc) throws IOException, OrchidException {
        // Resource dependencies are rendered here unless a subclass also implements
        // TopLevelWidget.
        if (!(this instanceof TopLevelWidget)) {
            WidgetUtil.renderResourceDependencies(oc, this);
        }

        // The copy block is skipped when the flag is off or the wrapped list has no item widgets,
        // so an empty result shows no copy controls.
        if (isShowCopyButton() && hasSearchResults()){
	        Device device = oc.getDevice();
	        String copyText = localizer.localize(oc, "search.CopyAllSelected");
	
	        device.println("<div class='copyAll'>");
	
	        // Render a "Select All" checkbox
            if (selectAll != null) {
                device.println("<div class='selectAll'>");
                selectAllLabel.render(oc);
                device.print("&nbsp;");
                selectAll.render(oc);
                device.println("</div>");
            }

            device.print("<span>");
	        device.print(copyText);
	        device.print("</span>&nbsp;");
	
	        copyButton.render(oc);
	
	        device.println("</div>");
       }
        
        list.render(oc);

        initJSWidget.render(oc);
    }

    /**
     * Return true if this widget has any search results to show.
     */
    protected boolean hasSearchResults() {
        // Counts the item widgets of the wrapped list.
        return list.getListItemWidgets().size() > 0;
    }

    public void setParent(OWidget parent) {
        list.setParent(parent);
    }

    public void setRenderer(Renderer renderer) throws OrchidException {
        list.setRenderer(renderer);
    }

    public void setVisible(boolean visible) {
        list.setVisible(visible);
    }

    public void update(OrchidContext oc) throws OrchidException {
        list.update(oc);
    }

    public void updateList(OrchidContext oc, List list) throws OrchidException {
        this.list.updateList(oc, list);
    }
    
    public List getListItemWidgets() {
        return list.getListItemWidgets();
    }
}
