/*
 * Shows and edits the list of web aliases held by a WebAliasEditorPolicy, each mapping an alias
 * path to either a URL string or a ContentId. initSelf builds the child widgets: a framed alias
 * list whose model is loaded from and stored back to the policy, New/Edit/Remove buttons, and an
 * editor pane with an alias input and a radio choice between a URL input and a content select.
 * Button and list listeners route to the event methods, which change the model and open or close
 * the editor through showEditor. showEditor keeps _showEditor, the model's edit mode and the
 * buttons' enabled state in step. editingAlias is shared state: editEvent sets it, and okEvent or
 * cancelEvent clears it.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.impl.WebAliasListEntry;
import com.dorvavia.cm.app.model.impl.WebAliasListModel;
import com.dorvavia.cm.app.orchid.widget.OContentSingleSelect;
import com.dorvavia.cm.app.policy.WebAliasEditorPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.app.widget.impl.OWebAliasList;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SelectEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.ORadioButtonInput;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Widget for editing WebAlias policies through
 * {@link WebAliasEditorPolicy}
 */
@PublicApi
public class OWebAliasEditorPolicyWidget extends OFieldPolicyWidget
    implements Viewer, Editor
{

    private static final long serialVersionUID = 8201256202213076444L;
    private static final Logger logger = Logger.getLogger(OWebAliasEditorPolicyWidget.class.getName());
     
    /**
     * Radio option values; editEvent checks them with setChecked, and okEvent and
     * validateEditorFields compare them against getCheckedValue.
     */
    protected final static String RADIO_URL = "url";
    protected final static String RADIO_CONTENT = "content";

    /**
     * Chooses a content destination; its selected id is stored as the alias target when the
     * content radio is checked.
     */
    protected OContentSingleSelect contentSelect;
    /**
     * Taken from the framed list widget in initSelf. It holds the entries, the current selection
     * and the edit mode, and it is loaded from and stored to the policy.
     */
    protected WebAliasListModel _aliasListModel;
    protected OIFrameHolder _aliasList;
    protected OTextInput _tiAlias,_tiDestination;
    protected OSubmitButton _sbNew,_sbEdit,_sbRemove,_sbOk,_sbCancel;
    protected ORadioGroup _radioGroup;
    protected ORadioButtonInput urlRadio;
    protected ORadioButtonInput contentRadio;
    protected OJavaScript helperFunction;
    
    /** Initially the editor is invisible. */
    protected boolean _showEditor = false;
    /** If the editor is editing an existing alias then this is the initial alias. */
    protected String editingAlias = null;

    /**
     * Creates, configures and adds every child widget. The alias list model is read only after its
     * frame holder has been added and initialised. Policy parameters size the list frame and
     * content tree, and choose the tree's root.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        _aliasList = new OIFrameHolder();
        _aliasList.initFrameWidget(new OWebAliasList());
        addAndInitChild(oc,_aliasList);
        _aliasListModel = (WebAliasListModel)((OWebAliasList) 
                _aliasList.getFrameWidget()).getModel(oc);
        
        ((OWebAliasList) _aliasList.getFrameWidget()).addSelectEventListener(new WidgetEventListener() {
        
            public void processEvent(OrchidContext oc, OrchidEvent e)
                throws OrchidException {
                selectEvent(oc,e);
            }
        });
        
        _aliasList.getIFrame().setStylesheetClass("navIFrame");
        _aliasList.getIFrame().setFrameBorder(false);
        // Frame height and width come from the aliasListHeight and aliasListWidth policy
        // parameters, with defaults of 150 and 400.
        _aliasList.getIFrame().setHeight(
                PolicyUtil.getParameterAsInt("aliasListHeight", 150, getPolicy()), false);
        _aliasList.getIFrame().setWidth(
                PolicyUtil.getParameterAsInt("aliasListWidth", 400, getPolicy()), false);

        _tiAlias = new OTextInput();
        _tiAlias.setSize(30);
        addAndInitChild(oc,_tiAlias);

        _tiDestination = new OTextInput();
        _tiDestination.setSize(60);
        addAndInitChild(oc,_tiDestination);

        _sbNew = new OSubmitButton();
        _sbNew.setLabel(LocaleUtil.format("cm.field.WebAlias.button.new", oc.getMessageBundle()));
        
        _sbNew.addSubmitListener(new WidgetEventListener() {        
            public void processEvent(OrchidContext oc, OrchidEvent oe)
            throws OrchidException {  
                newEvent(oc, oe);
            }
        });
        // The hash is the compound id, which matches the anchor name that localRender prints
        // before the table.
        _sbNew.setHashOnSubmit(getCompoundId());
        addAndInitChild(oc,_sbNew);
        
        _sbEdit = new OSubmitButton();
        _sbEdit.setLabel(
                LocaleUtil.format("cm.field.WebAlias.button.edit", oc.getMessageBundle()));
        _sbEdit.addSubmitListener(new WidgetEventListener() {
        
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException {
                editEvent(oc,oe);
            }
        });
        
        _sbEdit.setHashOnSubmit(getCompoundId());
        // Edit and Remove start disabled and become enabled only through selectEvent or showEditor
        // once an entry is selected.
        _sbEdit.setEnabled(false);
        addAndInitChild(oc,_sbEdit);

        _sbRemove = new OSubmitButton();
        _sbRemove.setLabel(
                LocaleUtil.format("cm.field.WebAlias.button.remove", oc.getMessageBundle()));
        _sbRemove.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e)
                throws OrchidException {
                removeEvent(oc,e);
            }
        });
        _sbRemove.setEnabled(false);
        addAndInitChild(oc,_sbRemove);
        
        _sbOk = new OSubmitButton();
        _sbOk.setLabel(LocaleUtil.format("cm.field.WebAlias.button.ok", oc.getMessageBundle()));
        
        _sbOk.addSubmitListener(new WidgetEventListener() {        
            public void processEvent(OrchidContext oc, OrchidEvent oe)
            throws OrchidException {  
                okEvent(oc, oe);
            }
        });
        addAndInitChild(oc,_sbOk);
        
        _sbCancel = new OSubmitButton();
        _sbCancel.setLabel(LocaleUtil.format("cm.field.WebAlias.button.cancel",
                oc.getMessageBundle()));
        _sbCancel.addSubmitListener(new WidgetEventListener() {        
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                    throws OrchidException {  
                cancelEvent(oc, oe);
            }
        });
        addAndInitChild(oc,_sbCancel);

        helperFunction = new OJavaScript();
        addAndInitChild(oc,helperFunction);
        
        OJavaScriptFunction displayFunction = new OJavaScriptFunction();
        // Client-side helper that sets an element's display style by id and does nothing if the
        // element is absent. The radio onclick handlers below use it to switch between the URL and
        // content divs.
        displayFunction.setFunction("displayElement", "function displayElement(id, display) {\n" +
        		"element = document.getElementById(id);\n" +
        		"if (element != null) \n" +
        		"element.style.display=display;\n}\n");
                
        helperFunction.addFunction(displayFunction);
        
        _radioGroup = new ORadioGroup();
        addAndInitChild(oc, _radioGroup);

        //create url radio button with link to internal div
        urlRadio = _radioGroup.addOption(LocaleUtil.format("cm.field.WebAlias.caption.url", 
                oc.getMessageBundle()), RADIO_URL, oc);
        // Hides the "<compoundId>_content" div and shows "<compoundId>_url". These ids must match
        // the div ids that localRender prints.
        urlRadio.setOnClick("displayElement(\"" +  getCompoundId()  + 
                "_content\", \"none\"); displayElement(\"" + getCompoundId() + 
                "_url\",\"block\");");
        
        //create content select radio button with link to internal div
        contentRadio = _radioGroup.addOption(LocaleUtil.format("cm.field.WebAlias.caption.content",
                oc.getMessageBundle()), RADIO_CONTENT, oc);
        // Mirror of the URL handler: hides the URL div and shows the content div.
        contentRadio.setOnClick("displayElement(\"" + getCompoundId() + 
                "_url\", \"none\"); displayElement(\"" +  getCompoundId() + 
                "_content\",\"block\");");
        
        //get root id for content select
        ContentId rootId = PolicyUtil.getIdForAliasParameter(
                "rootContentAlias", 
                PolicyUtil.getIdParameter("rootContent", getPolicy()),
                getPolicy(),
                getContentSession().getUserData());
        
        // Without a configured root, the user's home department is used. SystemIds.ROOT is the
        // fallback when that lookup throws CMException or returns null.
        if (rootId == null) {
            try {
                rootId = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
            } catch (CMException e) {
                rootId = SystemIds.ROOT;
            }
            if (rootId == null) {
                rootId = SystemIds.ROOT;
            }
        }
        
        //initialize content select
        contentSelect = new OContentSingleSelect();
        // The content select is enabled only when the widget is in edit mode.
        contentSelect.initEnabled(PolicyWidgetUtil.isEditMode(this));
        contentSelect.initEnableTreeSelect(true);
        contentSelect.initHierarchyModel(
                DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel());
        contentSelect.initRootContentId(rootId);
        // sendFormOnPaste defaults to true and can be switched off by policy parameter.
        contentSelect.initSendFormOnPaste(
                PolicyUtil.getParameterAsBoolean("sendFormOnPaste", true, getPolicy()));
        contentSelect.initShowClearButton(false);
        contentSelect.initShowCopyButton(false);
        contentSelect.initShowPasteButton(true);
        // Tree dimensions default to 150 by 400, like the alias list frame.
        contentSelect.initTreeHeight(
                PolicyUtil.getParameterAsInt("contentTreeHeight", 150, getPolicy()));
        contentSelect.initTreeWidth(
                PolicyUtil.getParameterAsInt("contentTreeWidth", 400, getPolicy()));
        
        addAndInitChild(oc,contentSelect);
    }

    /**
     * Fills the alias list model from the policy. The edit-mode flag is passed on so the model
     * knows whether it is editable.
     */
    public void initValueFromPolicy() throws CMException
    {
        _aliasListModel.loadWebAliasEntries((WebAliasEditorPolicy)getPolicy(), 
                PolicyWidgetUtil.isEditMode(this));
    }
    
    /**
     * Writes the model's current entries back into the policy. It is final, so subclasses cannot
     * change how aliases are persisted.
     */
    public final void storeSelf() throws CMException
    {
        _aliasListModel.storeWebAliasEntries((WebAliasEditorPolicy)getPolicy());
    }
    
    /**
     * Writes the helper script, an anchor named by the compound id, and a table holding the alias
     * list. Each branch closes the table itself: edit mode closes it after the button row, and
     * view mode closes it directly. The editor fieldset is printed only in edit mode while
     * _showEditor is true.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        helperFunction.render(oc);

        device.println("<a name='" + getCompoundId() + "' ></a>");
        
        device.println("<table>");

        device.println("<tr><td>");
        _aliasList.render(oc);
        device.println("<br />&nbsp;</td></tr>");
        
        if (PolicyWidgetUtil.isEditMode(this)) {
            device.println("<tr><td>");
            _sbNew.render(oc);
            _sbEdit.render(oc);
            _sbRemove.render(oc);
            device.println("<br />&nbsp;</td></tr></table>");
            
            if (_showEditor) {
                device.println("<fieldset><b>" + LocaleUtil.format("cm.field.WebAlias.caption.alias",
                        oc.getMessageBundle()) + "</b><br/>");
                _tiAlias.render(oc);
                device.println("<br /><br />");
                
                device.println("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.destination",
                        oc.getMessageBundle())  + "</b><br/>");
                _radioGroup.render(oc);
                device.println("<br />");

                // Each destination div is hidden inline unless its radio is checked, so the first
                // render matches what the onclick toggles would show. After newEvent unchecks both
                // radios, both divs stay hidden until one is clicked.
                device.print("<div id='" + getCompoundId() + "_url' ");
                if (!urlRadio.isChecked()) { 
                    device.print("style='display:none'"); 
                }
                device.println(">");
                device.println("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.url",
                        oc.getMessageBundle()) + "</b><br/>");
                _tiDestination.render(oc);
                device.println("<br /></div>");

                device.print("<div id='" + getCompoundId() + "_content' ");
                if (!contentRadio.isChecked()) {
                    device.print("style='display:none'");
                }
                device.println(">");
                device.print("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.content",
                        oc.getMessageBundle()) + "</b>");
                // The paste button is printed beside the content caption only when the select
                // reports JavaScript paste support.
                if (contentSelect.hasJSPaste()) {
                    device.print("<span class='help'>");
                    contentSelect.getPasteButtonWidget().render(oc);
                    device.print("</span>");
                }
                device.println("<br />");
                contentSelect.render(oc);
                // The init script is reassigned on every render before its widget is printed, so
                // it reflects the select's current state.
                contentSelect.getInitJSWidget().setScript(contentSelect.getInitScript());
                contentSelect.getInitJSWidget().render(oc);
                device.println("<br />");
                device.println("<br /></div>");

                _sbOk.render(oc);
                _sbCancel.render(oc);

                device.println("</fieldset>");
            }
        } else {
            device.println("</table>");
        }
    }
    
    /**
     * Looks up the entry for the selected key. Edit and Remove are enabled only when that entry
     * exists and its isSelected() returns false; otherwise both are disabled. Either way, a head
     * script is queued that calls sendForm on top.work, posting the form.
     */
    protected void selectEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
    {
        WebAliasListEntry entry = (WebAliasListEntry)_aliasListModel.getEntry(((SelectEvent) e).getSelected());
        logger.fine("entry: " + entry);
        
        if ((entry != null) && (entry.isSelected() == false)) {
            _sbEdit.setEnabled(true);
            _sbRemove.setEnabled(true);
        } else {
            _sbEdit.setEnabled(false);
            _sbRemove.setEnabled(false);
        }
        
        OJavaScript script = new OJavaScript();
        script.setScript("sendForm(top.work);");
        
        WidgetUtil.addHeadJavaScript(oc,script, false);
    }
    
    /**
     * Prepares the editor for a new alias: the alias is prefilled with "/", the URL and content
     * destinations are cleared, the list selection is dropped and both radios are unchecked.
     * editingAlias is not reset here. While the editor is open, showEditor(true) disables New and
     * Edit, so an open edit ends through OK or Cancel first.
     */
    protected void newEvent(OrchidContext oc, OrchidEvent e)
    {
        _tiAlias.setValue("/");
        _tiDestination.setValue("");
        try {
            contentSelect.setSelectedContentId(null, oc);
        } catch (CMException cme) {
            handleError(cme, oc);
        }
        _aliasListModel.unselectAll();
        _radioGroup.uncheckAll();
        showEditor(true);
    }
    
    /**
     * Opens the editor and copies the selected entry into it. editingAlias records the original
     * alias so okEvent can remove that key before saving, which allows renaming.
     */
    protected void editEvent(OrchidContext oc, OrchidEvent e)
    {
        showEditor(true);
        
        WebAliasListEntry entry = (WebAliasListEntry)_aliasListModel.getSelectedEntry();
        logger.fine("entry: " + entry);
        
        try {
            if (entry != null) {
                editingAlias = entry.getAlias();
                _tiAlias.setValue(entry.getAlias());
                // A ContentId destination checks the content radio and clears the URL field. Any
                // other destination is cast to String and shown under the URL radio. For example,
                // a destination of "/target" fills the URL input with "/target".
                if (entry.getDestination() instanceof ContentId) {
                    contentSelect.setSelectedContentId((ContentId)entry.getDestination(), oc);
                    _tiDestination.setValue("");
                    _radioGroup.setChecked(RADIO_CONTENT);
                } else {
                    contentSelect.setSelectedContentId(null, oc);
                    _tiDestination.setValue((String)entry.getDestination());
                    _radioGroup.setChecked(RADIO_URL);
                }
            }
        } catch (CMException cme) {
            handleError(cme, oc);
        }
    }
    
    /**
     * Removes the selected entry, if any, and refreshes the framed list so the row disappears. The
     * editor is closed either way.
     */
    protected void removeEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
    {
        WebAliasListEntry entry = (WebAliasListEntry)_aliasListModel.getSelectedEntry();
        logger.fine("entry: " + entry);
        
        if (entry != null) {
            _aliasListModel.removeEntry(entry);
            _aliasList.update(oc);
        }
        showEditor(false);
    }
    
    /**
     * Saves the editor only when validation passes. When editing, the old alias is removed first.
     * For example, renaming "/news" to "/latest" calls removeAlias("/news") and then
     * setAlias("/latest", destination). If validation fails, editingAlias is kept, so a retry is
     * still treated as an edit. CMException is rethrown wrapped in OrchidException.
     */
    protected void okEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
    {
        try {
            if (validateEditorFields(oc, editingAlias != null)) {
                if (editingAlias != null) {
                    _aliasListModel.removeAlias(editingAlias);
                    editingAlias = null;
                }
                // The stored destination type follows the radio: a String from the URL input, or
                // the ContentId from the content select.
                if (RADIO_URL.equals(_radioGroup.getCheckedValue())) {
                    _aliasListModel.setAlias(_tiAlias.getValue(), _tiDestination.getValue());
                } else {
                    _aliasListModel.setAlias(_tiAlias.getValue(), contentSelect.getSelectedContentId());
                }
                _aliasList.update(oc);
                showEditor(false);
            }
        } catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * Normalises the alias and URL inputs in place and reports the first problem found through
     * handleError, returning false; it returns true when the fields are acceptable. isEdit skips
     * the duplicate-alias check at the end.
     */
    protected boolean validateEditorFields(OrchidContext oc, boolean isEdit) throws CMException
    {
        String message = null;
        if (StringUtil.isEmpty(_tiAlias.getValue())) {
            message = LocaleUtil.format("cm.field.WebAlias.message.error4", oc.getMessageBundle());
            handleError(oc, message);
            return false;
        }
        
        // Trims the alias, adds a leading slash, and strips trailing slashes while the value is
        // longer than one character. For example, " news/ " becomes "news/", then "/news/", then
        // "/news"; a lone "/" stays "/".
        _tiAlias.setValue(_tiAlias.getValue().trim());
        
        if (!_tiAlias.getValue().startsWith("/")) {
            _tiAlias.setValue("/" + _tiAlias.getValue());
        }
        while (_tiAlias.getValue().length() > 1 && _tiAlias.getValue().endsWith("/")) {
            _tiAlias.setValue(_tiAlias.getValue().substring(0, _tiAlias.getValue().length() - 1));
        }

        // A destination type must be chosen, because newEvent leaves both radios unchecked.
        if (_radioGroup.getCheckedValue() == null) {
            message = LocaleUtil.format("cm.field.WebAlias.message.error5", oc.getMessageBundle());
            handleError(oc, message);
            return false;
        }
        if (_radioGroup.getCheckedValue().equals(RADIO_URL)) {
            if (StringUtil.isEmpty(_tiDestination.getValue())) {
                message = LocaleUtil.format("cm.field.WebAlias.message.error6", oc.getMessageBundle());
                handleError(oc, message);
                return false;
            }

            _tiDestination.setValue(_tiDestination.getValue().trim());
            
            if (_tiDestination.getValue().startsWith("/") == false &&
                _tiDestination.getValue().startsWith("http://") == false &&
                _tiDestination.getValue().startsWith("https://") == false) {
                message = LocaleUtil.format("cm.field.WebAlias.message.error3", oc.getMessageBundle());
                handleError(oc, message);
                return false;
            }
            
            // Trailing slashes are stripped the same way as for the alias, so "/target/" becomes
            // "/target".
            while (_tiDestination.getValue().length() > 1 
                    && _tiDestination.getValue().endsWith("/")) {
                _tiDestination.setValue(_tiDestination.getValue().substring(0, 
                        _tiDestination.getValue().length() - 1));
            }
            
            // Compared after both values are normalised, so alias "/a" with destination "/a/" is
            // rejected as pointing to itself.
            if (_tiAlias.getValue().equals(_tiDestination.getValue())) {
                message = LocaleUtil.format("cm.field.WebAlias.message.error2", oc.getMessageBundle());
                handleError(oc, message);
                return false;
            }
        } else {
            if (contentSelect.getSelectedContentId() == null) {
                message = LocaleUtil.format("cm.field.WebAlias.message.error7", oc.getMessageBundle());
                handleError(oc, message);
                return false;
            }
        }
        
        // Reject a new entry whose alias already exists with a
        // different destination.
        if (!isEdit) {
            // For a new entry, an existing entry under the same alias blocks saving only when its
            // destination differs. Re-entering an identical mapping passes. For content, the
            // stored destination is compared with getContentId() of the selected id.
            WebAliasListEntry entry = 
                (WebAliasListEntry)_aliasListModel.getEntry(_tiAlias.getValue());
            Object dest = null;
            if (entry != null) {
                dest = entry.getDestination();
            }
            if (dest != null && 
                    ((_radioGroup.getCheckedValue().equals(RADIO_CONTENT) &&
                    !dest.equals(contentSelect.getSelectedContentId().getContentId())) ||
                 (_radioGroup.getCheckedValue().equals(RADIO_URL) &&
                    !dest.equals(_tiDestination.getValue())))) {
                // The message is given the alias and a readable form of the existing destination
                // from toString below.
                message = LocaleUtil.format("cm.field.WebAlias.message.error8",
                        new Object[] {_tiAlias.getValue(), toString(dest)}, 
                        oc.getLocale(), oc.getMessageBundle());
                handleError(oc, message);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Gives a readable label for a destination. For a ContentId whose policy can be fetched, it
     * returns "name (major.minor)". If the fetch returns null or throws CMException, it falls back
     * to dest.toString().
     */
    private String toString(Object dest) 
    {
        String s = dest.toString();
        if (dest instanceof ContentId) {
            try {
                ContentRead policy = (ContentRead)getContentSession().getPolicyCMServer().
                        getPolicy((ContentId) dest);
                if (policy != null) {
                    s = policy.getName() + " (" + ((ContentId)dest).getMajor() + 
                            "." + ((ContentId)dest).getMinor() + ")";
                }
            } catch (CMException e) {
                // no operation
            }
        }
        return s;
    }

    /**
     * Clearing editingAlias means the next OK is treated as a new alias, with the duplicate check
     * applied.
     */
    protected void cancelEvent(OrchidContext oc, OrchidEvent e)
    {
        editingAlias = null;
        showEditor(false);
    }
    
    /**
     * Keeps the editor state consistent. While the editor is open, the list model leaves edit mode
     * and all three list buttons are disabled. When it closes, New is enabled again, and Edit and
     * Remove come back only if the model still has a selected entry.
     */
    protected void showEditor(boolean show)
    {
        _showEditor =  show;
        _aliasListModel.setEditMode(!show);
        _sbNew.setEnabled(!show);
        _sbEdit.setEnabled(!show && _aliasListModel.getSelectedEntry() != null);
        _sbRemove.setEnabled(!show && _aliasListModel.getSelectedEntry() != null);
    }
}
