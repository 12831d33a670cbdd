/*
 * Keeps an ordered list of content ids in server memory and renders it as a JavaScript-driven
 * widget with paste, copy-all, clear and per-row remove controls. initSelf builds the hidden
 * fields, the buttons and an OListBasic whose item factory adds a remove button to each row when
 * removal is enabled. Every change to the ids goes through updateListWidgets, which rebuilds the
 * rows, the item count and the clear button's state. Ids pasted on the client arrive in a hidden
 * field and are merged in postDecode. preRender encodes every item into one clip for copy-all.
 */
package com.dorvavia.cm.app.orchid.widget.impl.list;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.widget.impl.OContentListItem;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSubmitImage;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A Javascript-backed widget that keeps a list of ContentIds in memory.
 * Content can be pasted into the list, and the user can remove rows or
 * clear the list.
 */
public class OInMemoryContentList extends OWidgetBase implements JSClipboardClient {
    private static final long serialVersionUID = -8284291958814316193L;
    /**
     * The ids in display order. A row's position in _list matches its position here only while
     * every id yields a row, since ids without content info get no row. Per-row remove relies on
     * that match.
     */
    private List<ContentId> _theData;

    private OList _list;
    /**
     * The client fills this field with comma-separated pasted tokens; addPastedItems empties it
     * after merging them.
     */
    private OHidden _pastedItems;
    /**
     * Holds the current number of ids as a string for the client script.
     */
    private OHidden _itemCount;
    private JSButton _pasteButton;
    private OJavaScript _initJSWidget;
    private OSubmitImage _clearButton;
    private JSButton _copyAllButton;
    /**
     * Holds every item encoded as one multi-clip; preRender refreshes it and its compound id is
     * the last init parameter.
     */
    private OHidden _allItems;

    /**
     * When true, duplicate ids are dropped both on paste and in setData.
     */
    private boolean _uniqueContent = true;
    private boolean _removeEnabled = true;
    private boolean _pasteEnabled = true;
    /**
     * Copy-all is off by default, so its button is not rendered unless enabled.
     */
    private boolean _copyAllEnabled = false;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        _initJSWidget = new OJavaScript();
        // Its script is only set in postInit, because getInitParams reads the compound ids of
        // children created further down.
        _initJSWidget.setIsDeferred(true);
        addAndInitChild(oc, _initJSWidget);

        _pasteButton = JSWidgetUtil.createPasteButton(oc, getPasteButtonTooltip());
        _pasteButton.setFieldWidget(this);
        addAndInitChild(oc, _pasteButton);

        _copyAllButton = JSWidgetUtil.createCopyButton(oc, LocaleUtil.format("cm.action.CopyAll", oc.getMessageBundle()));
        // A click calls copyAll on the client widget found by this widget's compound id.
        _copyAllButton.setOnClick("Jasmine.findWidgetById(\"" + this.getCompoundId() + "\").copyAll();");
        _copyAllButton.setFieldWidget(this);
        addAndInitChild(oc, _copyAllButton);

        _allItems = new OHidden();
        addAndInitChild(oc, _allItems);

        _pastedItems = new OHidden();
        addAndInitChild(oc, _pastedItems);

        _itemCount = new OHidden();
        addAndInitChild(oc, _itemCount);

        String altText = LocaleUtil.format(ActionNames.getBundleKey("clear"), oc.getMessageBundle());
        String imageSrc = oc.getPathHandler().getImageDirPath() + "/icons/delete.png";
        _clearButton = createImageButton(oc, altText, imageSrc);
        // Submitting the clear image empties the ids and rebuilds the rows through clear.
        WidgetEventListener eventListener = new WidgetEventListener() {
            public void processEvent (OrchidContext oc, OrchidEvent oe) throws OrchidException {
                OInMemoryContentList.this.clear(oc);
            }
        };
        _clearButton.addSubmitListener(eventListener);
        addAndInitChild(oc, _clearButton);

        // Must exist before the list is built and updateListWidgets runs below.
        _theData = new ArrayList<ContentId>();

        // The inner factory reads _removeEnabled each time it creates a row, so setRemoveEnabled
        // changes the rows at the next rebuild. init supplies the content model that the factory
        // uses.
        DefaultListItemFactory listItemFactory = new MyListItemFactory();
        listItemFactory.init(oc);

        _list = new OListBasic(listItemFactory);
        addAndInitChild(oc, _list);

        // Starts with an empty list: the count is "0", there are no rows, and the clear button is
        // disabled.
        updateListWidgets(oc);
    }

    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        // Each id's policy is fetched to build its resource data. A single CMException aborts the
        // render as an OrchidException naming that id.
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc).getCmClient().getPolicyCMServer();
        List<Map> items = new ArrayList<Map>();

        for (ContentId id: _theData) {
            try {
                Map resourceData = UIUtil.getResourceData(oc, cmServer.getPolicy(id));
                items.add(resourceData);

            } catch (CMException e) {
                throw new OrchidException("Could not get clip for id " + id, e);
            }
        }

        // With no ids, an empty array is encoded, so copy-all still gets a value.
        String encodedMultiClip = JSClipEncoder.getDefaultEncoder().encodeMultiClip(
                items.toArray(new Map[] {}));

        _allItems.setValue(encodedMultiClip);
    }

    @Override
    public void localRender(OrchidContext oc)
            throws IOException, OrchidException {
        Device device = oc.getDevice();

        // The div id "tocdiv" plus the compound id is also passed to the client script in
        // getInitParams, so both must change together.
        device.println("<div id='tocdiv" + this.getCompoundId() + "' class='toc'>");

        // These flags decide only what is rendered here; the rows' remove buttons are decided in
        // MyListItemFactory.
        if (_pasteEnabled) {
            _pasteButton.render(oc);
        }

        if (isCopyAllEnabled()) {
            _copyAllButton.render(oc);
        }

        if (_removeEnabled) {
            _clearButton.render(oc);
        }

        _list.render(oc);

        _allItems.render(oc);
        _pastedItems.render(oc);
        _itemCount.render(oc);

        _initJSWidget.render(oc);

        device.println("</div>");
    }

    @Override
    public void postDecode(OrchidContext oc)
            throws OrchidException {
        // Runs after request values are decoded, so _pastedItems then holds what the client pasted
        // in this request.
        addPastedItems(oc);
    }

    @Override
    protected void postInit(OrchidContext orchidContext) throws OrchidException {
        // The script is generated after init, once every child has its compound id.
        _initJSWidget.setScript(getInitScript());
    }

    private void addPastedItems(OrchidContext oc) throws OrchidException {
        String idString = _pastedItems.getValue();

        // With nothing pasted, the ids are left alone and the rows are not rebuilt.
        if (StringUtil.isEmpty(idString)) {
            return;
        }

        // Clear the pasted value so it is not added again.
        _pastedItems.setValue("");

        // Each comma-separated token keeps only the text after its first colon. A token with no
        // colon is used whole, because indexOf returns -1 and substring(0) is the full token.
        String contentItems[] = idString.split(",");
        // The set starts with the ids already held, so a pasted id already in the list is skipped,
        // and so is a repeat within the same paste. When duplicates are allowed the set is null,
        // and the short-circuit below never touches it.
        HashSet<ContentId> theDataAsSet = isUniqueContent() ? new HashSet<ContentId>(_theData) : null;

        for (int i=0; i < contentItems.length; i++) {
            String tok = contentItems[i];
            // skip wid:
            String id = tok.substring(tok.indexOf(':') + 1);

            if (!StringUtil.isEmpty(id)) {
                try {
                    // If an id cannot be parsed, the rethrown OrchidException ends the merge. Ids
                    // from earlier tokens stay in _theData, the pasted value is already cleared,
                    // and the rows are not rebuilt.
                    ContentId cid = ContentIdFactory.createContentId(id).getContentId();
                    if (!isUniqueContent() || theDataAsSet.add(cid)) {
                        _theData.add(cid);
                    }
                } catch (IllegalArgumentException e) {
                    throw new OrchidException(e);
                }
            }
        }

        updateListWidgets(oc);
    }

    public void clear(OrchidContext oc) throws OrchidException {
        _theData.clear();
        updateListWidgets(oc);
    }

    /**
     * index must be between 0 and size minus 1, or the ArrayList throws IndexOutOfBoundsException.
     */
    public void remove(OrchidContext oc, int index) throws OrchidException {
        _theData.remove(index);
        updateListWidgets(oc);
    }

    /**
     * A read-only view that reflects later changes to the list.
     */
    public List<ContentId> getContentList() {
        return Collections.unmodifiableList(_theData);
    }

    /**
     * Replaces all ids with data, which must not be null. In unique mode the first copy of each id
     * is kept, so A, B, A becomes A, B.
     */
    public void setData(OrchidContext oc, List<ContentId> data) throws OrchidException {
        _theData.clear();
        if (!isUniqueContent()) {
            _theData.addAll(data);
        } else {
            HashSet<ContentId> theDataAsSet = new HashSet<ContentId>(); 
            for (ContentId cid : data) {
                if (theDataAsSet.add(cid)) {
                    _theData.add(cid);
                }
            }
        }
        updateListWidgets(oc);
    }

    /**
     * Every change to _theData must end here so that the count, the rows and the clear button
     * match the ids. The clear button is disabled when the list is empty.
     */
    public void updateListWidgets(OrchidContext oc) throws OrchidException {
        _itemCount.setValue(String.valueOf(_theData.size()));

        _list.updateList(oc, _theData);
        _clearButton.setEnabled(_theData.size() > 0);
    }

    public String getFriendlyName() throws OrchidException {
        // Not a user widget.
        return null;
    }

    /**
     * These are positional arguments for the client widget's init script, so their order matters.
     * The enabled flags passed here are constants: setRemoveEnabled and setPasteEnabled change
     * only what the server renders.
     */
    public String[] getInitParams() throws OrchidException {
        return new String[] {
                // _pastedItems
                JSWidgetUtil.toJSString(_pastedItems.getCompoundId()),
                // _countItems.
                JSWidgetUtil.toJSString(_itemCount.getCompoundId()),
                // _idListId
                JSWidgetUtil.toJSString("tocdiv" + this.getCompoundId()),
                // inUseMessageId
                null,
                // removeEnabledValue
                Boolean.toString(true),
                // moveEnabledValue
                Boolean.toString(false),
                // copyEnabledValue
                Boolean.toString(true),
                // pasteEnabledValue
                Boolean.toString(true),
                // copyToId
                null,
                // insertToId
                null,
                // moveToId
                null,
                null,
                JSWidgetUtil.toJSString(_allItems.getCompoundId()) };
    }

    public String getInitScript() throws OrchidException {
        return JSWidgetUtil.genInitScript(this);
    }

    public String[] getJSScriptDependencies() {
        return null;
    }

    /**
     * Must match the name of the client-side widget class that the init script constructs.
     */
    public String getJSWidgetClassName() throws OrchidException {
        return "JSInMemoryContentListWidget";
    }

    public String getCopyButtonTooltip() {
        return null;
    }

    public JSButton getCopyButtonWidget() {
        return null;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

    public JSButton getPasteButtonWidget() {
        return _pasteButton;
    }

    public boolean hasJSCopy() throws OrchidException {
        return false;
    }

    public boolean hasJSPaste() throws OrchidException {
        // Follows the paste flag, so disabling paste also removes the client paste support.
        return _pasteEnabled;
    }

    /**
     * Builds an image submit button whose alt text is also its title. Clear and per-row remove use
     * the same delete icon.
     */
    private OSubmitImage createImageButton(OrchidContext oc, String altText, String imageSrc) throws OrchidException {
        OImage image = new OImage();
        image.setAltText(altText);
        image.setSrc(imageSrc);

        OSubmitImage button = new OSubmitImage();
        button.setImage(oc, image);
        button.setTitle(altText);
        return button;
    }

    /**
     * Affects whether the clear button is rendered now and whether rows get remove buttons at the
     * next rebuild.
     */
    public void setRemoveEnabled(boolean removeEnabled) {
        this._removeEnabled = removeEnabled;
    }

    public boolean isRemoveEnabled() {
        return _removeEnabled;
    }

    public void setPasteEnabled(boolean pasteEnabled) {
        this._pasteEnabled = pasteEnabled;
    }

    public boolean isPasteEnabled() {
        return _pasteEnabled;
    }

    public void setUniqueContent(boolean uniqueContent) {
        this._uniqueContent = uniqueContent;
    }

    public boolean isUniqueContent() {
        return _uniqueContent;
    }

    public void setCopyAllEnabled(boolean copyAllEnabled) {
        _copyAllEnabled = copyAllEnabled;
    }

    public boolean isCopyAllEnabled() {
        return _copyAllEnabled;
    }

    /**
     * Reuses the cmModel that DefaultListItemFactory.init sets up, so init must be called first,
     * as initSelf does. It differs from the parent only in choosing a row type with a remove
     * button.
     */
    private class MyListItemFactory extends DefaultListItemFactory {

        public OWidget createItem(OrchidContext oc, ContentId contentId) {
            ContentInfo contentInfo = cmModel.getContentInfo(contentId);

            if (contentInfo != null) {
                OContentListItem item;
                if (_removeEnabled) {
                    item = new OContentListItemWithRemove();
                } else {
                    item = new OContentListItem();
                }

                item.setContentInfo(contentInfo);
                return item;
            }

            return null;
        }

    }

    /**
     * A content row with a remove button that takes the row out of the enclosing list.
     */
    private class OContentListItemWithRemove extends OContentListItem {

        protected OSubmitImage _removeButton;

        @Override
        public void initSelf(OrchidContext oc) throws OrchidException {
            super.initSelf(oc);

            String altText = LocaleUtil.format(ActionNames.getBundleKey("remove"), oc.getMessageBundle());
            String imageSrc = oc.getPathHandler().getImageDirPath() + "/icons/delete.png";
            _removeButton = createImageButton(oc, altText, imageSrc);
            WidgetEventListener eventListener = new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
                    // The row's index is looked up among the current rows at click time. It is -1
                    // when the row is no longer listed, and then nothing is removed.
                    int index = _list.getListItemWidgets().indexOf(OContentListItemWithRemove.this);

                    if (index >= 0) {
                        OInMemoryContentList.this.remove(oc, index);
                    }
                }
            };
            _removeButton.addSubmitListener(eventListener);

            addAndInitChild(oc, _removeButton);
        }

        @Override
        public void localRender(OrchidContext oc) throws IOException,
                OrchidException {
            Device device = oc.getDevice();

            device.print("<div>");

            // The remove button is rendered only inside the right-hand block, so a row without a
            // copy button shows no remove button.
            if (_copyButton != null) {
                device.println("<div class='right'>");
                _copyButton.render(oc);
                _removeButton.render(oc);
                device.println("</div>");
            }

            if (lockInfo != null) {
                lockInfo.render(oc);
            }

            if (showCheckbox) {
                checkbox.render(oc);
            }

            contentIcon.render(oc);
            cdHelper.renderPopupMenuAndLabel(oc, contentInfo, showMenu, showLabel);

            if (extraInfo != null) {
                device.println(extraInfo);
            }

            device.println("</div>");
        }

    }
}
