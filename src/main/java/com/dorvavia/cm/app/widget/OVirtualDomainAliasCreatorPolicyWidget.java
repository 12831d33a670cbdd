/*
 * Edits the list of virtual domain aliases that a shared definition content keeps for the site
 * being edited, and lets the editor mark one alias as the main one, which is stored on this
 * widget's own policy. initSelf builds the list model and the child widgets, and
 * initValueFromPolicy then finds the definition content and its alias child policy, loads the
 * entries and flags the main alias. The button handlers change the model and the shared fields
 * isDirty, editingAlias, mainAlias and showEditor. storeSelf registers a pre-commit that writes a
 * new version of the definition content, but only when the list changed, and then records the main
 * alias. localRender writes the list, buttons and editor as an HTML table.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.impl.WebAliasListEntry;
import com.dorvavia.cm.app.model.impl.WebAliasListModel;
import com.dorvavia.cm.app.policy.WebAliasEditorPolicy;
import com.dorvavia.cm.app.policy.WebAliasException;
import com.dorvavia.cm.app.policy.impl.DomainAliasPolicy;
import com.dorvavia.cm.app.policy.impl.PreCommit;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.impl.OWebAliasList;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SelectEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.render.ListRenderEntryUtil;
import com.dorvavia.orchid.render.ListRenderer;
import com.dorvavia.orchid.render.ListRendererHelper;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OList;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Register a virtual domain name and connect it to a Dorvavia site in the
 * current edit context.
 */
@PublicApi
public class OVirtualDomainAliasCreatorPolicyWidget extends
        OFieldPolicyWidget implements Viewer, Editor
{
    /**
     * Content that holds the alias definitions, loaded in initValueFromPolicy and replaced by the
     * newly committed version after each successful store; it stays null when no definition
     * content id resolves.
     */
    protected Policy domainAliasContent;
    /**
     * Child policy of domainAliasContent named by aliasGroupName, used to load entries and, during
     * validation, to find the destination an alias is already registered to.
     */
    protected WebAliasEditorPolicy domainAliasPolicy;

    /**
     * Iframe wrapper around the OWebAliasList that shows the model's entries.
     */
    protected OIFrameHolder aliasList;
    protected OTextInput aliasName;
    protected OSubmitButton newButton;
    protected OSubmitButton editButton;
    protected OSubmitButton removeButton;
    protected OSubmitButton okButton;
    protected OSubmitButton cancelButton;

    /**
     * Name of the alias child policy inside the definition content, taken from the "group"
     * parameter with "domains" as the default.
     */
    protected String aliasGroupName;
    /**
     * Controls whether localRender shows the alias input and the OK/Cancel buttons; it is changed
     * only through showEditor(boolean).
     */
    protected boolean showEditor = false;
    protected WebAliasListModel model;
    /**
     * Set by okEvent and removeEvent; the pre-commit writes the definition content only while this
     * is true and clears it after the commit.
     */
    protected boolean isDirty = false;
    /**
     * Alias being replaced by the current edit; null means OK adds a new alias instead of
     * replacing one.
     */
    protected String editingAlias = null;
    private OSubmitButton setMainAliasButton;
    /**
     * Alias currently flagged as main; when it is null, the next alias saved through OK becomes
     * the main alias.
     */
    private String mainAlias;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // The model must exist before initAliasList runs, because that method hands it to the list
        // widget.
        model = new WebAliasListModel();
        model.init(oc);

        initAliasList(oc);
        initAliasName(oc);
        initNewButton(oc);
        initEditButton(oc);
        initRemoveButton(oc);
        initSetMainAliasButton(oc);
        initOkButton(oc);
        initCancelButton(oc);
    }

    private void initCancelButton(OrchidContext oc) throws OrchidException
    {
        cancelButton = new OSubmitButton();
        cancelButton
                .setLabel(LocaleUtil
                        .format("cm.field.WebAlias.button.cancel", oc.getMessageBundle()));
        cancelButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                cancelEvent(oc, oe);
            }
        });

        addAndInitChild(oc, cancelButton);
    }

    private void initOkButton(OrchidContext oc) throws OrchidException
    {
        okButton = new OSubmitButton();
        okButton.setLabel(LocaleUtil.format("cm.field.WebAlias.button.ok", oc
                .getMessageBundle()));
        okButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                okEvent(oc, oe);
            }
        });
        addAndInitChild(oc, okButton);
    }

    private void initSetMainAliasButton(OrchidContext oc) throws OrchidException
    {
        setMainAliasButton = new OSubmitButton();
        setMainAliasButton.setLabel(LocaleUtil.format("cm.field.WebAlias.button.setAsMainAlias",
                                                      oc.getMessageBundle()));
        // processEvent may throw only OrchidException, so the CMException from setMainAliasEvent
        // is wrapped.
        setMainAliasButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                try {
                    setMainAliasEvent(oc, oe);
                } catch (CMException e) {
                    throw new OrchidException(e);
                }
            }
        });
        // Stays disabled until selectEvent sees a selected entry.
        setMainAliasButton.setEnabled(false);
        // Points the submit at the anchor named with the compound id that localRender prints, so
        // the page returns to this widget after the submit.
        setMainAliasButton.setHashOnSubmit(getCompoundId());
        addAndInitChild(oc, setMainAliasButton);
    }

    private void initRemoveButton(OrchidContext oc) throws OrchidException
    {
        removeButton = new OSubmitButton();
        removeButton
                .setLabel(LocaleUtil.format("cm.field.WebAlias.button.remove", oc
                        .getMessageBundle()));
        removeButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
            {
                removeEvent(oc, e);
            }
        });
        // Disabled until an entry is selected, because removeEvent acts on the model's selected
        // entry.
        removeButton.setEnabled(false);
        addAndInitChild(oc, removeButton);
    }

    private void initEditButton(OrchidContext oc) throws OrchidException
    {
        editButton = new OSubmitButton();
        editButton.setLabel(LocaleUtil
                .format("cm.field.WebAlias.button.edit", oc.getMessageBundle()));
        editButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                editEvent(oc, oe);
            }
        });
        editButton.setEnabled(false);
        editButton.setHashOnSubmit(getCompoundId());
        addAndInitChild(oc, editButton);
    }

    private void initNewButton(OrchidContext oc) throws OrchidException
    {
        newButton = new OSubmitButton();
        newButton.setLabel(LocaleUtil.format("cm.field.WebAlias.button.new", oc
                .getMessageBundle()));
        newButton.addSubmitListener(new WidgetEventListener() {
            public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
            {
                newEvent(oc, oe);
            }
        });
        // Uses the same anchor as the edit and set-main buttons so the opened editor stays in
        // view.
        newButton.setHashOnSubmit(getCompoundId());
        addAndInitChild(oc, newButton);
    }

    private void initAliasName(OrchidContext oc) throws OrchidException
    {
        aliasName = new OTextInput();
        aliasName.setSize(60);
        addAndInitChild(oc, aliasName);
    }

    private void initAliasList(OrchidContext oc) throws OrchidException
    {
        aliasList = new OIFrameHolder();
        OWebAliasList webAliasList = new OWebAliasList();
        // The alias list is wrapped in an iframe, and the casts below get it back through
        // getFrameWidget.
        aliasList.initFrameWidget(webAliasList);
        addAndInitChild(oc, aliasList);

        // The helper appends the main-alias label to the flagged entry, so the list shows which
        // alias is main.
        initVirtualDomainRenderHelper(oc, webAliasList);

        ((OList) aliasList.getFrameWidget()).setModel(model);

        ((OWebAliasList) aliasList.getFrameWidget())
                .addSelectEventListener(new WidgetEventListener() {
                    public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
                    {
                        selectEvent(oc, e);
                    }
                });

        // The frame size comes from the policy parameters aliasListHeight and aliasListWidth; when
        // they are absent, the frame is 100 high and 200 wide.
        aliasList.getIFrame().setStylesheetClass("navIFrame");
        aliasList.getIFrame().setFrameBorder(false);
        aliasList.getIFrame().setHeight(PolicyUtil.getParameterAsInt("aliasListHeight", 100, getPolicy()), false);
        aliasList.getIFrame().setWidth(PolicyUtil.getParameterAsInt("aliasListWidth", 200, getPolicy()), false);
    }

    private void initVirtualDomainRenderHelper(OrchidContext oc, OWebAliasList webAliasList) {
        ListRendererHelper rendererHelper = new VirtualDomainRenderHelper();

        webAliasList.setRenderHelper(rendererHelper);
    }

    /**
     * Reads "group" and "definitionContent" from the policy, loads the alias child policy and its
     * entries, and then marks the main alias. Either lookup failure reports a localized error
     * through handleError and leaves the model empty.
     */
    @Override
    public void initValueFromPolicy() throws CMException
    {
        aliasGroupName = PolicyUtil.getParameter("group", "domains",
                getPolicy());

        ContentId id = PolicyUtil
                .getIdParameter("definitionContent", new ExternalContentId(
                        "p.GlobalSiteDepartment"), getPolicy());

        // A null id means no definition content is configured or found, and the else branch
        // reports that instead.
        if (id != null) {
            domainAliasContent = getContentSession().getPolicyCMServer()
                    .getPolicy(id);
            // The named child must be a WebAliasEditorPolicy; any other policy type fails this
            // cast.
            domainAliasPolicy = (WebAliasEditorPolicy) domainAliasContent
                    .getChildPolicy(aliasGroupName);

            if (domainAliasPolicy == null) {
                handleError(WidgetUtil.getOrchidContext(), "cm.field.VirtualDomainAlias.cannotFindAliasPolicy");
                return;

            }
            // Entries are loaded for this content's id, and the current edit-mode state is passed
            // along.
            model.loadWebAliasEntries(domainAliasPolicy, PolicyWidgetUtil
                    .isEditMode(this), getPolicy().getContentId());
            // Must run after loading, because it flags entries that are already in the model.
            initializingMainAlias();
        }
        else {
            handleError(WidgetUtil.getOrchidContext(), "cm.field.VirtualDomainAlias.cannotFindAliasContent");
        }
    }
    
    /**
     * Reads the stored main alias from this widget's policy, which must be a DomainAliasPolicy,
     * and flags it in the list when it is set.
     */
    private void initializingMainAlias() throws CMException {
        mainAlias = getDomainAliasPolicy().getMainAlias();
        
        if(mainAlias != null) {
            markMainAliasInList(mainAlias);
        }
    }

    private void markMainAliasInList(String mainAlias) {
        List<?> list = model.getList();
        boolean mainAliasExists = false;
        int i = 0;
        WebAliasListEntry firstEntry = null;
        for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
            WebAliasListEntry listEntry = (WebAliasListEntry) iterator.next();
            
            // The counter serves only to capture the first entry.
            if(i==0) {
                firstEntry = listEntry;
            }
            i++;
            
            if(mainAlias.equals(listEntry.getAlias())) {
                listEntry.setMainAlias(true);
                mainAliasExists = true;
            }
        }
        
        if(!mainAliasExists) {
            useFirstEntryAsMainAliasIfExists(firstEntry);
        }
    }

    private void useFirstEntryAsMainAliasIfExists(WebAliasListEntry firstEntry) {
        if(firstEntry != null) {
            firstEntry.setMainAlias(true);
            mainAlias = firstEntry.getAlias();
        } else {
            mainAlias = null;
        }
    }


    /**
     * storeAliases only builds a PreCommit; the domain alias policy runs it later so that the
     * definition content is written as part of this content's commit. storeMainAlias then records
     * the main alias directly on the policy.
     */
    @Override
    public void storeSelf() throws CMException
    {
        getDomainAliasPolicy().preCommit(storeAliases());
        storeMainAlias();
    }

    private PreCommit storeAliases()
    {
        return new PreCommit() {
            public void preCommit(Policy policy) throws CMException
            {
                Policy aliasContent = null;
                
                try {
                    // Nothing is written when no alias was added or removed, or when the
                    // definition content was never loaded.
                    if(isDirty && domainAliasContent != null) {
                        // The new version is built on the latest committed version of the
                        // definition content rather than on the version loaded earlier.
                        aliasContent = getContentSession().getPolicyCMServer().createContentVersion(domainAliasContent.getContentId().getLatestCommittedVersionId());
                        WebAliasEditorPolicy aliasPolicy = (WebAliasEditorPolicy) aliasContent.getChildPolicy(aliasGroupName);
                        
                        // Entries are stored against this content's id, which ties them to this
                        // site.
                        model.storeWebAliasEntries(aliasPolicy, getPolicy().getContentId());
                        
                        getContentSession().getPolicyCMServer().commitContent(aliasContent);
                        
                        // Keeps the committed version so that later stores build on it, and resets
                        // the dirty flag.
                        domainAliasContent = aliasContent;
                        isDirty = false;
                    }
                }
                catch (WebAliasException wae) {
                    if(aliasContent != null) {
                        getContentSession().getPolicyCMServer().abortContent(aliasContent);
                    }
                    
                    setError(true);
                    OrchidContext oc = WidgetUtil.getOrchidContext();
                    String key = "cm.field.WebAlias.errorUpdatingExistingAlias";
                    Object[] params = {wae.getAlias(), OVirtualDomainAliasCreatorPolicyWidget.this.toString(wae.getDestination())};
                    errorMessage = LocaleUtil.format(key, params, oc.getLocale(), oc.getMessageBundle());
                    
                    throw new CMException(wae.getMessage(), key, params, wae);
                }
                catch (CMException cme) {
                    OrchidContext oc = WidgetUtil.getOrchidContext();
                    String key = null;
                    Object[] params = null;

                    if(domainAliasContent != null) {
                        if(cme instanceof LockException) {
                            key = "cm.field.WebAlias.errorSavingAliasContentIsItLocked";
                        } else {
                            key = "cm.field.WebAlias.errorSavingAliasContentWithId";
                        }

                        params = new Object[] {domainAliasContent.getContentId().getContentId()};
                        
                        if(aliasContent != null) {
                            getContentSession().getPolicyCMServer().abortContent(aliasContent);
                        }
                    }
                    else {
                        key = "cm.field.WebAlias.errorSavingAliasContent";
                    }
                    
                    setError(true);
                    errorMessage = LocaleUtil.format(key, params, oc.getLocale(), oc.getMessageBundle());
                    
                    throw new CMException(cme.getMessage(), key, params, cme);
                }
            }
        };
    }
    
    /**
     * Picks the main alias to store: the first flagged entry wins; if no entry is flagged, the
     * first entry is flagged and used; with an empty list the value is null. For example, [a,
     * b(main)] stores b, [a, b] stores a, and [] stores null.
     */
    private void storeMainAlias() throws CMException {
        List<?> list = model.getList();
        boolean foundMainAlias = findMainAlias(list);

        if(!foundMainAlias) {
            if(list.size() > 0) {
               useFirstEntryAliasAsMainAlias(list);
            } else {
                mainAlias = null;
            }
        }

        getDomainAliasPolicy().setMainAlias(mainAlias);
    }

    /**
     * Sets mainAlias as a side effect when it finds a flagged entry; when it returns false,
     * mainAlias is left unchanged.
     */
    private boolean findMainAlias(List<?> list) {
        boolean foundMainAlias = false;
        
        for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
            WebAliasListEntry listEntry = (WebAliasListEntry) iterator.next();
            
            if(listEntry.isMainAlias()) {
                mainAlias = listEntry.getAlias();
                foundMainAlias = true;
                break;
            }
        }
        return foundMainAlias;
    }

    /**
     * The caller checks that the list is not empty before calling this, because get(0) needs at
     * least one entry.
     */
    private void useFirstEntryAliasAsMainAlias(List<?> list) {
        WebAliasListEntry listEntry = (WebAliasListEntry) list.get(0);
        listEntry.setMainAlias(true);
        mainAlias = listEntry.getAlias();
    }

    /**
     * The list is always rendered; the action buttons appear only in edit mode, and the alias
     * input with OK/Cancel appears only while showEditor is true.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException
    {
        Device device = oc.getDevice();

        // This anchor is the target named in the buttons' setHashOnSubmit.
        device.println("<a name='" + getCompoundId() + "' ></a>");
        device.println("<table style='margin-top: 4px;'>");

        device.println("<tr><td>");
        aliasList.render(oc);
        device.println("<br/>&nbsp;</td></tr>");

        if (PolicyWidgetUtil.isEditMode(this)) {
            device.println("<tr><td>");

            newButton.render(oc);
            editButton.render(oc);
            setMainAliasButton.render(oc);
            removeButton.render(oc);
            device.println("<br />&nbsp;</td></tr>");

            if (showEditor) {
                device.println("<tr><td>");
                device.println("<b>"
                        + LocaleUtil
                                .format("cm.field.WebAlias.caption.alias", oc
                                        .getMessageBundle()) + "</b><br />");
                aliasName.render(oc);
                device.println("<br />&nbsp;</td></tr>");
            }

            if (showEditor) {
                device.println("<tr><td>");
                okButton.render(oc);
                cancelButton.render(oc);
                device.println("</td></tr>");
            }
        }

        device.println("</table>");
    }

    /**
     * Enables edit, remove and set-main only when the selected key resolves to an entry whose
     * isSelected is false; otherwise it disables all three. Because the list lives in its own
     * iframe, a head script that calls sendForm on the top work frame is added.
     */
    protected void selectEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
    {
        WebAliasListEntry entry = (WebAliasListEntry) model
                .getEntry(((SelectEvent) e).getSelected());

        if (entry != null && !entry.isSelected()) {
            editButton.setEnabled(true);
            removeButton.setEnabled(true);
            setMainAliasButton.setEnabled(true);
        }
        else {
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
            setMainAliasButton.setEnabled(false);
        }

        OJavaScript script = new OJavaScript();
        script.setScript("sendForm(top.work);");

        WidgetUtil.addHeadJavaScript(oc, script, false);
    }

    /**
     * Clears the input and editingAlias and unselects all entries, so that OK adds a new alias
     * instead of replacing one.
     */
    protected void newEvent(OrchidContext oc, OrchidEvent e)
    {
        aliasName.setValue("");
        editingAlias = null;
        model.unselectAll();
        showEditor(true);
    }

    /**
     * If no entry is selected, the editor opens with the previous input value and editingAlias is
     * left as it was.
     */
    protected void editEvent(OrchidContext oc, OrchidEvent e)
    {
        showEditor(true);

        WebAliasListEntry entry = (WebAliasListEntry) model.getSelectedEntry();

        if (entry != null) {
            editingAlias = entry.getAlias();
            aliasName.setValue(entry.getAlias());
        }
    }

    /**
     * Clears the main flag on every entry, flags the selected one and writes it straight to this
     * widget's policy. isDirty is not set, because the main alias is not stored in the definition
     * content. Nothing happens when no entry is selected.
     */
    protected void setMainAliasEvent(OrchidContext oc, OrchidEvent e) throws CMException
    {
        WebAliasListEntry entry = (WebAliasListEntry) model.getSelectedEntry();
        
        if(entry != null) {
            List<?> list = model.getList();

            for (Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
                WebAliasListEntry listEntry = (WebAliasListEntry) iterator.next();
                listEntry.setMainAlias(false);
            }

            entry.setMainAlias(true);
            mainAlias = entry.getAlias();
            getDomainAliasPolicy().setMainAlias(entry.getAlias());
        }
    }
    
    /**
     * The widget's policy must be a DomainAliasPolicy; the cast fails otherwise.
     */
    private DomainAliasPolicy getDomainAliasPolicy() {
        return (DomainAliasPolicy) getPolicy();
    }

    /**
     * Removing the main alias clears mainAlias, so the next alias saved through OK becomes main,
     * and storeMainAlias falls back to the first entry if none is flagged. The iframe list is
     * refreshed and the editor is closed.
     */
    protected void removeEvent(OrchidContext oc, OrchidEvent e) throws OrchidException
    {
       
        WebAliasListEntry entry = (WebAliasListEntry) model.getSelectedEntry();

        if (entry != null) {
            model.removeAlias(entry.getAlias());
		    if(entry.isMainAlias()) {
                mainAlias = null;
            }
            isDirty = true;
            aliasList.update(oc);
        }

        showEditor(false);
    }

    protected void okEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
    {
        try {
            if (validateEditorFields(oc)) {
                // The old alias is removed first so that the list does not keep both the old and
                // the new value.
                if (editingAlias != null) {
                    if(editingAlias.equals(mainAlias)) {
                        mainAlias = null;
                    }

                    model.removeAlias(editingAlias);
                    editingAlias = null;
                }

                // The alias is registered against this content's id; if mainAlias is null, the
                // entry just added is flagged as main.
                model.setAlias(aliasName.getValue(), getPolicy().getContentId());

                if(mainAlias == null) {
                    ((WebAliasListEntry) model.getEntry(aliasName.getValue())).setMainAlias(true);
                    mainAlias = aliasName.getValue();
                }

                // isDirty makes the pre-commit write the changed list to the definition content.
                showEditor(false);
                isDirty = true;
            }
        }
        catch (CMException e) {
            throw new OrchidException(e);
        }
    }

    /**
     * Validates values of editor fields and populates error message if not
     * valid.
     */
    protected boolean validateEditorFields(OrchidContext oc) throws CMException
    {
        String message = null;
    
        // An empty input is rejected before any URL parsing.
        if (StringUtil.isEmpty(aliasName.getValue())) {
            message = LocaleUtil.format("cm.field.WebAlias.message.error4", oc
                    .getMessageBundle());
            handleError(oc, message);

            return false;
        }
        else {
            aliasName.setValue(aliasName.getValue().trim());
            while(aliasName.getValue().length() > 1 && aliasName.getValue().endsWith("/")) {
                aliasName.setValue(aliasName.getValue().substring(0, aliasName.getValue().length()-1));
            }
            try {
                // Parsing uses java.net.URL; input it cannot parse, such as text with no protocol,
                // throws MalformedURLException, which is reported by the catch below.
                URL aliasURL = new URL(aliasName.getValue());
                if(aliasURL.getProtocol() == null) {
                    message = LocaleUtil.format("cm.field.VirtualDomainAlias.noProtocol", oc
                        .getMessageBundle());
                    handleError(oc, message);

                    return false;
                } else if(aliasURL.getHost() == null) {
                    message = LocaleUtil.format("cm.field.VirtualDomainAlias.noHost", oc
                            .getMessageBundle());
                        handleError(oc, message);

                        return false;
                }
            } catch(MalformedURLException murle) {
                message = LocaleUtil.format(
                        "cm.field.VirtualDomainAlias.malformedURL", oc
                                .getMessageBundle());
                handleError(oc, message);
                return false;
            }
        }

        // Rejects an alias that is already registered to a destination other than this content's
        // id; the message names the alias and the destination as rendered by toString.
        Object dest = domainAliasPolicy.getAliasDestination(aliasName.getValue());

        if (dest != null && !dest.equals(getPolicy().getContentId().getContentId())) {
            message = LocaleUtil.format("cm.field.WebAlias.message.error8", new Object[] {aliasName.getValue(), toString(dest)},
                                        oc.getLocale(), oc.getMessageBundle());
            handleError(oc, message);

            return false;
        }

        return true;
    }

    /**
     * For a ContentId it returns the content name followed by major.minor, so a content named
     * "Sports" with id 1.234 gives "Sports (1.234)". Otherwise, or when the policy is null or
     * cannot be read, it falls back to dest.toString().
     */
    private String toString(Object dest)
    {
        String s = dest.toString();
        
        if (dest instanceof ContentId) {
            try {
                ContentRead policy = (ContentRead) getContentSession().getPolicyCMServer().getPolicy((ContentId) dest);
                
                if (policy != null) {
                    s = policy.getName() + " (" + ((ContentId) dest).getMajor() + "." + ((ContentId) dest).getMinor() + ")";
                }
            }
            catch (CMException e) {
            }
        }

        return s;
    }

    /**
     * Hides the editor without touching the model, so the text that was typed is discarded.
     */
    protected void cancelEvent(OrchidContext oc, OrchidEvent e)
    {
        editingAlias = null;
        showEditor(false);
    }

    /**
     * While the editor is shown, the list's edit mode is off and all four list buttons are
     * disabled. When it is hidden, New is enabled and the other three are enabled only if an entry
     * is selected.
     */
    protected void showEditor(boolean show)
    {
        showEditor = show;

        model.setEditMode(!show);

        newButton.setEnabled(!show);
        setMainAliasButton.setEnabled(!show && model.getSelectedEntry() != null);
        editButton.setEnabled(!show && model.getSelectedEntry() != null);
        removeButton.setEnabled(!show && model.getSelectedEntry() != null);
    }

    /**
     * Renders each entry with the standard icon and text, then appends " << " and the localized
     * main-alias label to the entry flagged as main.
     */
    private class VirtualDomainRenderHelper implements ListRendererHelper {

        @Override
        public void renderEntry(OrchidContext oc, ListEntry entry, OList listWidget) throws OrchidException, IOException {
            WebAliasListEntry webAliasListEntry = (WebAliasListEntry) entry;
            ListRenderer listRenderer = (ListRenderer) listWidget.getRenderer(oc);
            
            ListRenderEntryUtil.renderEntryIcon(listRenderer, oc, entry);
            ListRenderEntryUtil.renderEntryText(listRenderer, oc, entry);

            if (webAliasListEntry.isMainAlias()) {
                oc.getDevice().print(" << ");
                oc.getDevice().printLocalized("cm.field.WebAlias.label.mainAlias");
            }
        }
    }

}
