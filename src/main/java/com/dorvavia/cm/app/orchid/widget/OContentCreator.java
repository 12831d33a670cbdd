/*
 * Builds a content-creation widget that renders in one of three modes: a category select and an
 * input template select with a create button, a quick-creator list of links built from a per-user
 * configuration, or a flat list of links with one link for every template of every category.
 * initSelf creates the child widgets, the listeners and the shared eventDataParams map once.
 * updateSelf then refreshes the quick links, the category options and the input template options,
 * in that order, because the template options are read from the category selection. Every create
 * path calls the ContentCreator with a major and an input template id, then hands the result to
 * handleCreateEvent. handleCreateEvent registers session listeners, may queue an editNew flow
 * event carrying eventDataParams, and then notifies with ACTION_CREATED.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.ContentCreator;
import com.dorvavia.cm.app.SessionListener;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.cm.app.impl.SessionListenerRegistryImpl;
import com.dorvavia.cm.app.impl.state.ActionNames;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.model.impl.InputTemplateCategoryModel;
import com.dorvavia.cm.app.orchid.model.impl.TemplateCategory;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationItem;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationReader;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ChangeEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * A widget used for creating content together with orchid. It will generate a drop down
 * list for input template choice and a save button. On each user created InputTemplate a
 * content will be created and possibly opened if InputTemplate has a context view.
 * 
 * <p>
 * The OContentCreator can be configured to concatenate all <code>TemplateCategory</code>.
 * </p>
 */
@PublicApi
@SuppressWarnings("unchecked")
public class OContentCreator extends OWidgetBase
{
    /**
     * Appended to the image directory path and used as a placeholder icon, so entries without
     * their own icon still line up with entries that have one.
     */
    private static final String TRANSPARENT_ICON_PNG = "/icons/transparentIcon.png";

    /**
     * Passed as the source class name in every logp call of this class.
     */
    private static String CLASS = OContentCreator.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * String is no action string but is used to notify SessionListeners of when a content
     * is created.
     */
    public static final String ACTION_CREATED = "OContentCreator.created";

    /**
     * Created in initSelf. Supplies the categories, and also the user id and CM server that the
     * editNew validity check uses.
     */
    private InputTemplateCategoryModel model;
    /**
     * Filled by listenAtCreatedContent and registered against every newly created content id in
     * handleCreateEvent. Emptied again by releaseSelf.
     */
    private List<SessionListener> sessionListeners = new ArrayList<SessionListener>();
    private SessionListenerRegistry sessionListenerRegistry;
    private OSelect categorySelect;
    private OSelect inputTemplateSelect;
    private OSubmitButton createButton;
    private OAjaxTrigger onChangeTrigger;

    /**
     * Root passed to model.getCategories when no explicit categories are set, and to the quick
     * creator reader when it reads a user's items.
     */
    private ContentId categoryRootId;
    /**
     * Pushed into the model on every getCategories call, so a change made after initSelf still
     * takes effect on the next update.
     */
    private ContentId securityParentId;

    private boolean showCategorySelectWithOneCategory = true;
    /**
     * Must be set before initSelf, because only then are customizeLink and
     * quickCreatorConfigReader created, and updateQuickCreator and renderQuickCreatorHeader use
     * both of them.
     */
    private boolean shouldRenderAsQuickCreator = false;
    /**
     * Recomputed on every updateCategorySelect and read by localRender to choose between the
     * visible select and a hidden input.
     */
    private boolean showCategorySelect = false;
    /**
     * Set by both update methods and read by localRender. When false, neither the template select
     * nor the create button is rendered.
     */
    private boolean showInputTemplateSelect = false;
    /**
     * When true, every created content is opened. When false, content is opened only if its
     * template has no component for contextName.
     */
    private boolean openCreated = true;
    /**
     * When true, each input template option value carries "id:major", so the create button takes
     * the major from the template select and the category select is never rendered.
     */
    private boolean concatenateCategories = false;

    /**
     * Passed to PolicyWidgetUtil.hasContextInputTemplate to decide whether newly created content
     * should be opened when openCreated is false.
     */
    private String contextName = null;

    /**
     * When non-null, this raw list is returned by getCategories instead of a model lookup. Its
     * entries are cast to TemplateCategory.
     */
    private List explicitCategories;
    /**
     * Keys and values copied into the editNew event data of each created content. The map is
     * shared by all create paths, so a value stays until it is overwritten.
     */
    private Map<String, String> eventDataParams;
    private ContentCreator contentCreator;
    private boolean useSecurityParentForCreateCheck = false;
    /**
     * Last-change stamp of the quick creator configuration that the current links were built from.
     * The value -1 means no links have been built yet.
     */
    private long quickCreatorConfigCreateDate = -1;

    private QuickCreatorConfigurationReader quickCreatorConfigReader;
    /**
     * Link children kept in the order localRender draws them. Rebuilt by updateQuickCreator; in
     * list mode, filled only once.
     */
    private List<OSubmitLink> quickLinksButtons;
    private OFrameEventLink customizeLink;

    private boolean renderAsList = false;
    /**
     * Guards updateQuickList so the list links are created only on the first update.
     */
    private boolean listRenderInited = false;

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // Starts every initialisation with an empty link list, so the update methods and
        // localRender never see a null list.
        quickLinksButtons = new ArrayList<OSubmitLink>();


        // Only the quick creator gets the settings link and the configuration reader.
        if(shouldRenderAsQuickCreator) {
            // Settings link
            UserData userData = DorvaviaApplication.getUserData(oc);
            ContentId userId = userData.getContentId();
            // An edit event for the current user's own content, with the opentab value pointing
            // the editor at the quick creator layout.
            EventData ed = EventDataUtil.createContentEventData("edit", "work", userId, null);
            ed.setValue("opentab", "menu/quickCreatorLayout");
            this.customizeLink = new OFrameEventLink();
            addAndInitChild(oc, this.customizeLink);
            customizeLink.setEventData(ed);
            customizeLink.setLabel(LocaleUtil.format("cm.field.QuickCreator.preferencesLink", oc.getMessageBundle()));
            customizeLink.setStylesheetClass("customize");

            // Reads the per-user items and their change stamp, using the application's CM server.
            quickCreatorConfigReader = new QuickCreatorConfigurationReader(
                DorvaviaApplication.getApplication(oc).getCMServer());
        }

        // Must exist before any setEventDataParameter call, so those setters only work after
        // initSelf.
        eventDataParams = new HashMap<String, String>();

        // Create the OSelects
        categorySelect = new OSelect();
        addAndInitChild(oc, categorySelect);

        inputTemplateSelect = new OSelect();
        addAndInitChild(oc, inputTemplateSelect);

        // When the content type selection is changed on the client side -
        // render the whole widget again and send to client to update
        onChangeTrigger = new OAjaxTriggerOnEvent(categorySelect, JsEventTriggerType.CHANGE);

        // Makes this widget the form post source of the change trigger, so the change request
        // carries this widget's field values.
        onChangeTrigger.setFormPostSource(this);
        addAndInitChild(oc, onChangeTrigger);

        // Listen to the change from the client.
        // Will only react if real change event is received from client
        StandardAjaxEventListener onChangeListener = new StandardAjaxEventListener()
        {
            public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
            {
                // Only a real ChangeEvent from the client is handled. Other Ajax events on the
                // category select are ignored by this listener.
                return (e instanceof ChangeEvent);
            }

            // Returning null sends no JavaScript callback. The client is updated only through the
            // render widget registered below.
            public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
                throws OrchidException
            {
                // Do not create on client by evaling some js function. Instead
                // always redraw the ContentCreator.
                return null;
            }
        };

        // Decoding this widget reads the new category choice. Rendering it runs updateSelf, which
        // rebuilds the template options for that category.
        onChangeListener.addDecodeWidget(this);
        onChangeListener.addRenderWidget(this);
        // React on the change event
        getTree().registerAjaxEventListener(categorySelect, onChangeListener);

        this.createButton = new OSubmitButton();
        createButton.setLabel(LocaleUtil.format(ActionNames
            .getBundleKey("create"), oc.getMessageBundle()));
        addAndInitChild(oc, createButton);

        // Listen to the clicks on the create button
        createButton.addSubmitListener(new WidgetEventListener()
        {
            public void processEvent(OrchidContext oc, OrchidEvent oe)
                throws OrchidException
            {
                // Without a ContentCreator, a click on the button does nothing.
                if (contentCreator != null)
                {
                    try
                    {
                        ContentId inputTemplateId;
                        int major;

                        // In concatenated mode the template option value holds both parts. For
                        // example "7.12:3" splits into the id string "7.12" and the major 3.
                        if(concatenateCategories) {
                            String[] inputTemplateSelectElements =
                                inputTemplateSelect.getSelectedValue().split(":");

                            inputTemplateId =
                                ContentIdFactory.createContentId(inputTemplateSelectElements[0]);
                            major = Integer.parseInt(inputTemplateSelectElements[1]);
                        }
                        else {
                            // In normal mode the template value is a plain id, and the major is
                            // everything after the first colon of the category value, so "7.12:3"
                            // yields "3".
                            inputTemplateId =  ContentIdFactory
                                .createContentId(inputTemplateSelect.getSelectedValue());

                            String selectedValue = categorySelect.getSelectedValue();
                            int colon = selectedValue.indexOf(':');
                            String majorString = selectedValue.substring(colon + 1, selectedValue.length());

                            major = Integer.parseInt(majorString);
                        }

                        // Any exception from parsing, from a missing selection or from creation is
                        // logged as a warning. The click then has no further effect and
                        // handleCreateEvent is not called.
                        Policy policy = contentCreator.createContent(
                            major, inputTemplateId);
                        ContentId createdId = policy.getContentId();
                        handleCreateEvent(oc, policy, createdId);
                    }
                    catch (Exception e)
                    {
                        logger.logp(Level.WARNING, CLASS, "processEvent",
                            "Exception while creating content", e);
                    }
                }
            }
        });

        // Initialised last, after all children and listeners exist. updateSelf relies on this
        // model for every category lookup.
        this.model = new InputTemplateCategoryModel();
        model.init(oc);

        // Storing custom attributes in widgets so that its easier to locate
        // the right select components in the DOM
        categorySelect.setExtraAttribute("dorvavia:widget",
            "contentcreatorcategoryselect");
        inputTemplateSelect.setExtraAttribute("dorvavia:widget",
            "contentcreatorinputtemplateselect");
        createButton
            .setExtraAttribute("dorvavia:widget", "contentcreatorcreatebutton");
    }

    /**
     * Shared end point of the button and of every quick link. Listeners are added for createdId
     * before notifyListeners is called with that same id.
     */
    private void handleCreateEvent(OrchidContext oc, Policy policy,
        ContentId createdId)
    {
        if (this.sessionListenerRegistry != null
            && this.sessionListeners != null)
        {
            Iterator<SessionListener> iter = this.sessionListeners.iterator();
            while (iter.hasNext())
            {
                SessionListener sessionListener = iter.next();
                if (sessionListener != null)
                {
                    this.sessionListenerRegistry.addListener(createdId,
                        sessionListener);
                }
            }
        }

        boolean hasContextInputTemplate =
            PolicyWidgetUtil.hasContextInputTemplate(this.contextName, policy);

        // For example, with openCreated false and a template that defines a component for
        // contextName, no editNew event is queued, but the listeners are still notified.
        if (openCreated || (!hasContextInputTemplate))
        {
            EventData eventData = EventDataUtil.createContentEventData(
                "editNew", createdId, true);

            // If the editNew action is not valid for the model's user, the content is created but
            // not opened.
            if (Actions.isValid(oc, eventData, model
                .getUserId(), model.getCMServer()))
            {
                // The shared parameters are added only after the validity check, so they never
                // affect whether the event is queued.
                populateEventDataFromEventDataParams(eventData);
                oc.addFlowEvent(new CMEvent(this, eventData));
            }
        }

        // The registry must be a SessionListenerRegistryImpl, because notifyListeners is only
        // reachable through that type.
        if (this.sessionListenerRegistry != null)
        {
            ((SessionListenerRegistryImpl) this.sessionListenerRegistry)
                .notifyListeners(createdId, ACTION_CREATED);
        }
    }

    /**
     * Copies every stored pair, null values included, onto the event data.
     */
    private void populateEventDataFromEventDataParams(EventData eventData)
    {
        if (eventDataParams != null)
        {
            Iterator<String> iter = eventDataParams.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = eventDataParams.get(key);
                eventData.setValue(key, value);
            }
        }
    }

    /**
     * After this call, creates neither register nor notify listeners until listenAtCreatedContent
     * supplies a new registry.
     */
    public void releaseSelf()
    {
        this.sessionListeners.clear();
        this.sessionListenerRegistry = null;
    }

    /**
     * Read by initSelf, so it must be called before initialisation for the quick creator parts to
     * be built.
     */
    public void setIsQuickCreator(boolean isQuickCreator)
    {
        this.shouldRenderAsQuickCreator = isQuickCreator;
    }

    /**
     * List mode applies only when the quick creator flag is false. That flag takes precedence in
     * updateQuickLinks and localRender.
     */
    public void setRenderAsList(boolean renderAsList) {
        this.renderAsList = renderAsList;
    }

    public void setUseSecurityParentForCreateCheck(
        boolean useSecurityParentForCreateCheck)
    {
        this.useSecurityParentForCreateCheck = useSecurityParentForCreateCheck;
    }

    /**
     * The last registry passed in replaces any earlier one, while listeners accumulate, duplicates
     * included. All of them are registered for each created content.
     */
    public void listenAtCreatedContent(
        SessionListenerRegistry sessionListenerRegistry,
        SessionListener sessionListener)
    {
        this.sessionListenerRegistry = sessionListenerRegistry;
        this.sessionListeners.add(sessionListener);
    }

    public OSubmitButton getCreateButton()
    {
        return this.createButton;
    }

    /**
     * Sets the content creator used to create content in this
     * OContentCreator
     */
    public void setContentCreator(ContentCreator contentCreator)
    {
        this.contentCreator = contentCreator;
    }

    /**
     * Returns the ContentCreator which can be used for example to listen for
     * errors when the createButton is clicked, eg: <% OSubmitButton
     * otyp:createButton="('Cm/Widget/CreateContent').getCreateButton()" />
     * <f:rule otyp:performAction="createButton">
     * 
     * <otyp:form>
     * <otyp:errorgroup otyp:relativeTo="parent::component::Cm/Widget/CreateContent">
     * <f:fieldErrorList />
     * <f:fieldErrorIfTrue />
     * <otyp:errorReportingComponent otyp:target="ancestor-or-self::component" />
     * </otyp:errorgroup>
     * </otyp:form>
     *
     * 
     * </f:rule>
     */
    public ContentCreator getContentCreator()
    {
        return this.contentCreator;
    }

    /**
     * While set, categories come from this list, so categoryRootId is no longer used for the
     * category lookup.
     */
    public void setExplicitTemplateCategories(List categories)
    {
        this.explicitCategories = categories;
    }

    public void setShowCategorySelectWithOneCategory(boolean showCategorySelect)
    {
        this.showCategorySelectWithOneCategory = showCategorySelect;
    }

    /**
     * Sets the content from which the current input template categories
     * are fetched.
     */
    public void setTemplateDefiningContent(ContentId id)
    {
        this.categoryRootId = id;
    }

    public void setSecurityParentId(ContentId securityParentId)
    {
        this.securityParentId = securityParentId;
    }

    /**
     * HashMap put semantics: a later value for the same key replaces the earlier one.
     */
    public void setEventDataParameter(String key, String value)
    {
        eventDataParams.put(key, value);
    }

    /**
     * A null id stores a null value under the key instead of removing the key.
     */
    public void setEventDataParameter(String key, ContentId id)
    {
        if (id != null)
        {
            String value = id.getContentIdString();
            eventDataParams.put(key, value);
        }
        else
        {
            eventDataParams.put(key, null);
        }
    }

    /**
     * Stored as the text "true" or "false", or as null when no value is given.
     */
    public void setEventDataParameter(String key, Boolean value)
    {
        if (value != null) {
            eventDataParams.put(key, value.toString());
        }
        else {
            eventDataParams.put(key, null);
        }
    }

    /**
     * Can be used to override the default opening of a newly created content.
     * By default newly created content is opened.
     */
    public void setOpenCreated(boolean openCreated)
    {
        this.openCreated = openCreated;
    }

    public boolean getOpenCreated()
    {
        return this.openCreated;
    }

    /**
     * Setting the context name will make the component only open created content if the
     * created InputTemplate doesn't have any component defined for that context. (The default behaviour will always be to
     * open created content.)
     * @param contextName (String) The name of the context we don't want to open created OKs for.
     */
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    /**
     * Creates the options for the select in the widget's div tag.
     */
    protected void updateCategorySelect(OrchidContext oc)
    {
        try
        {
            // Both flags start false on each update, so a failed or empty lookup hides the selects
            // instead of leaving stale state.
            this.showCategorySelect = false;
            this.showInputTemplateSelect = false;

            List categories = getCategories();

            // The current choice is read before the options are cleared, so it can be restored
            // after the rebuild.
            String selectedValue = categorySelect.getSelectedValue();
            categorySelect.clearOptions();

            for (int i = 0; categories != null && i < categories.size(); i++)
            {
                TemplateCategory cat = (TemplateCategory) categories.get(i);

                String label = cat.getCategoryName();
                if (cat.getCategoryLabel() != null)
                {
                    label = LocaleUtil.format(cat.getCategoryLabel(), oc.getMessageBundle());
                }

                // For example, id "4.10" with major 2 becomes "4.10:2". The create button later
                // parses the major from this value.
                String value = cat.getCategoryIdString() + ":"+
                    ""+cat.getCategoryMajor();
                // The TemplateCategory object is stored with the option so
                // updateInputTemplateSelect can fetch it again.
                categorySelect.addOption(label, value, cat);
            }

            if (categories != null && categories.size() > 0)
            {
                // With no earlier choice, the first category becomes selected.
                if (selectedValue == null)
                {
                    selectedValue = (String) categorySelect.getAllValues().get(
                        0);
                }

                categorySelect.setSelectedValue(selectedValue);
                this.showInputTemplateSelect = true;

                categorySelect.setEnabled(true);

                // A single category is shown but disabled when the flag allows it. Otherwise it
                // stays hidden, and localRender emits a hidden input carrying its value. Two or
                // more categories are shown enabled.
                if (categories.size() == 1 && this.showCategorySelectWithOneCategory)
                {
                    this.showCategorySelect = true;
                    categorySelect.setEnabled(false);
                }
                else if (categories.size() > 1)
                {
                    this.showCategorySelect = true;
                }
            }
        }
        catch (CMException cme)
        {
            // On a CMException the show flags remain false, so localRender emits neither select.
            logger.logp(Level.WARNING, CLASS, "updateCategorySelect",
                "Can not update categories", cme);
        }
    }

    private List getCategories() throws CMException
    {
        this.model.setSecurityParentId(this.securityParentId);
        this.model
            .setUseSecurityParentForCreateCheck(this.useSecurityParentForCreateCheck);

        // Explicit categories take precedence; the model is only asked when none are set.
        List categories = this.explicitCategories;

        if (this.explicitCategories == null)
        {
            categories = model.getCategories(this.categoryRootId);
        }
        return categories;
    }

    /**
     * Creates the options for the select in the widget's div tag.
     */
    protected void updateInputTemplateSelect(OrchidContext oc)
    {
        // Concatenated mode fills the template select from every category. Otherwise only the
        // selected category is used, which may be null and is then skipped.
        if(concatenateCategories) {
            updateInputTemplateSelect(oc, categorySelect.getAllObjectValues());
        }
        else {
            TemplateCategory cat = (TemplateCategory)categorySelect.getSelectedObjectValue();

            ArrayList<TemplateCategory> list = new ArrayList<TemplateCategory>();

            list.add(cat);

            updateInputTemplateSelect(oc, list);
        }
    }

    private void updateInputTemplateSelect(
        OrchidContext oc, List<TemplateCategory> categories) {
        // The previous choice is kept across the rebuild, as with the category select.
        String selectedValue = inputTemplateSelect.getSelectedValue();
        inputTemplateSelect.clearOptions();

        for(TemplateCategory cat: categories) {
            if(cat == null) {
                // The selected category could be null if there are no
                // categories to pick from
                continue;
            }

            List <ContentInfo> inputTemplates = cat.getTemplateInfos();

            // Tracked per category: if any template in a category has an icon, its templates
            // without one get the transparent icon, so that group lines up.
            boolean shouldAddEmptyIcon = false;
            List<OSelect.Option> options = new ArrayList<OSelect.Option>();

            // create and gather options
            for (int i = 0; inputTemplates != null && i < inputTemplates.size();
                i++){
                ContentInfo itInfo = inputTemplates.get(i);

                String label = getLabelForContentInfo(oc, itInfo);

                // Each option costs one content lookup on every update.
                String iconPath = getIconPath(oc, itInfo.getId(), cat.getCategoryMajor());

                shouldAddEmptyIcon |= iconPath != null;

                String contentIdString = itInfo.getId().getContentIdString();

                if(concatenateCategories) {
                    // Adds the major so the create button can recover it without the category
                    // select, for example "7.12" with major 3 becomes "7.12:3".
                    contentIdString += (":"+cat.getCategoryMajor());
                }

                options.add(inputTemplateSelect.new Option(label,
                    contentIdString, null, iconPath));
            }

            // Add options (with, or without icons)
            String transparentIconPath = oc.getPathHandler().getImageDirPath()
                +TRANSPARENT_ICON_PNG;

            for(OSelect.Option o: options) {
                if(shouldAddEmptyIcon && (o.getIcon() == null)) {
                    o.setIcon(transparentIconPath);
                }

                this.inputTemplateSelect.addOption(o);
            }
        }

        // The template select and the create button are shown only when at least one option
        // exists.
        this.showInputTemplateSelect =
            this.inputTemplateSelect.getOptions().length > 0;
        inputTemplateSelect.setSelectedValue(selectedValue);
    }

    /**
     * A "label" property is treated as a message key and formatted with the bundle. Without it,
     * the template's name is used.
     */
    private String getLabelForContentInfo(OrchidContext oc, ContentInfo itInfo) {
        String label = itInfo.getName();
        if (itInfo.getProperty("label") != null)
        {
            label = itInfo.getProperty("label");
            label = LocaleUtil.format(label, oc.getMessageBundle());
        }
        return label;
    }

    /**
     * Returns null when the template does not ask for an icon or cannot be loaded. Selects then
     * show no icon, and links use the transparent one.
     */
    private String getIconPath(OrchidContext oc, ContentId inputTemplateContentId, int categoryMajor) {
        PolicyCMServer cmServer =
            RequestPreparator.getCMServer(
                (HttpServletRequest) oc.getDevice().getRequest());

        try {
            InputTemplate inputTemplate =
                (InputTemplate)cmServer.getContent(inputTemplateContentId);

            //Icon
            String useIcon = inputTemplate
               .getComponent("parameter", "renderTemplateIconInSelect");
            // Icons are used only when the template's "renderTemplateIconInSelect" parameter
            // equals "true", ignoring case.
            if(!"true".equalsIgnoreCase(useIcon)){
                return null;
            }

            String icon = UIUtil.getIconSrcForInputTemplate(inputTemplate, cmServer, oc);

            if(icon == null) {
                // Falls back to the icon for the category major when the template has no icon of
                // its own.
                icon = UIUtil.getIconSrcForMajor(categoryMajor, cmServer);
            }

            return icon;
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "getIconPath",
                "Can't get content for input template: "+inputTemplateContentId,e);
        }

        return null;
    }

    /**
     * Creates the options.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        // Quick links are refreshed first. The category options must be built before the template
        // options, because the template options read the category selection.
        updateQuickLinks(oc);

        updateCategorySelect(oc);
        updateInputTemplateSelect(oc);
    }

    private void updateQuickLinks(OrchidContext oc) throws OrchidException {
        // Plain select mode builds no links at all.
        if(!shouldRenderAsQuickCreator && !renderAsList) {
            return;
        }

        if(shouldRenderAsQuickCreator) {
            updateQuickCreator(oc);
        } else {
            try {
                updateQuickList(oc);
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "updateQuickLinks",
                        "Can not update categories", e);
            }
        }
    }

    /**
     * Built only once, so categories or templates added later do not appear in list mode.
     */
    private void updateQuickList(final OrchidContext oc)
            throws OrchidException, CMException {
        if(this.listRenderInited) {
            return;
        }

        this.listRenderInited = true;

        List categories = getCategories();

            for (Object categoryObject : categories) {
                TemplateCategory category = (TemplateCategory) categoryObject;
                // Final copies bind each link's listener to its own category and template.
                final TemplateCategory currentCategory = category;

                List<ContentInfo> templates = category.getTemplateInfos();

                for (ContentInfo templateInfo : templates) {
                    String label = getLabelForContentInfo(oc, templateInfo);

                    //Look for icon
                    String iconPath = getIconPath(oc, templateInfo.getId(), category.getCategoryMajor());

                    final ContentInfo currentContent = templateInfo;

                    final OSubmitLink link = new OSubmitLink();
                    link.setLabel(label);

                    // Links without an icon get the transparent one, so labels line up across the
                    // list.
                    String iconPathToUse = (iconPath == null) ?
                            oc.getPathHandler().getImageDirPath()+TRANSPARENT_ICON_PNG
                            : iconPath;

                    OImage iconImage = new OImage();
                    iconImage.setSrc(iconPathToUse);
                    iconImage.setStylesheetClass("centered");

                    OTextOutput textOutput = new OTextOutput();
                    textOutput.setText(label);

                    link.addChild(iconImage);
                    link.addChild(textOutput);

                    // Same create flow as the button, but major and template come from the
                    // captured values instead of the selects.
                    link.addSubmitListener(new WidgetEventListener() {
                        public void processEvent(OrchidContext oc, OrchidEvent oe)throws OrchidException {
                            if (contentCreator != null) {
                                try {
                                    int major = currentCategory.getCategoryMajor();
                                    ContentId inputTemplateId = currentContent.getId();

                                    Policy policy = contentCreator.createContent(major, inputTemplateId);

                                    ContentId createdId = policy.getContentId();
                                    handleCreateEvent(oc, policy, createdId);
                                } catch (Exception e) {
                                    logger.logp(Level.WARNING, CLASS, "processEvent",
                                            "Exception while creating content", e);
                                }
                            }
                        }
                    });

                    // Added as a child so it is decoded and can raise its submit event. It is also
                    // stored for localRender.
                    addAndInitChild(oc, link);

                    this.quickLinksButtons.add(link);
                }
            }
    }

    private void updateQuickCreator(OrchidContext oc) throws OrchidException {
        // The links are rebuilt only when no configuration date is recorded yet, or when the
        // configuration changed since the recorded date.
        long lastConfigChange = quickCreatorConfigReader.lastConfigChange();
        if(quickCreatorConfigCreateDate != -1
            && lastConfigChange == quickCreatorConfigCreateDate) {
            return;
        }
        quickCreatorConfigCreateDate = lastConfigChange;

        // The list of links is rebuilt from scratch on each reload. The buttons added as children
        // are kept in quickLinksButtons only for rendering order; the old ones are discarded.
        for(OSubmitLink button: quickLinksButtons) {
            discardChild(button);
        }
        quickLinksButtons.clear();

        for(QuickCreatorConfigurationItem item:
            quickCreatorConfigReader.getUserConfiguredItems (categoryRootId)) {

            final QuickCreatorConfigurationItem currentItem = item;

            // Label order: the custom label first, then the item name, and finally the formatted
            // label key followed by the department suffix when a label key exists.
            String label = item.getCustomLabel();

            if(null == label) {
                label = item.getName();
                if(item.getLabel() != null) {
                    String departmentName = getItemDepartmentName(item, oc);

                    label = (LocaleUtil
                            .format(item.getLabel(), oc.getMessageBundle())
                            + departmentName);
                }
            }

            OSubmitLink link = new OSubmitLink();
            link.setLabel(label);

            //Look for icon
            String iconPath =
                getIconPath(oc, item.getInputTemplateId(), item.getMajor());

            String iconPathToUse = (iconPath == null) ?
                    oc.getPathHandler().getImageDirPath()+TRANSPARENT_ICON_PNG
                    : iconPath;

            OImage iconImage = new OImage();
            iconImage.setSrc(iconPathToUse);
            iconImage.setStylesheetClass("centered");

            OTextOutput textOutput = new OTextOutput();
            textOutput.setText(label);

            link.addChild(iconImage);
            link.addChild(textOutput);

            link.addSubmitListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe)throws OrchidException {
                    if (contentCreator != null) {
                        try {
                            int major = currentItem.getMajor();
                            ContentId inputTemplateId = currentItem
                                    .getInputTemplateId();

                            //Override event-params if target is set
                            setQuickCreatorTargetParams(currentItem);

                            Policy policy =
                                contentCreator.createContent(major, inputTemplateId);

                            //Override default target if custom target is set
                            if (currentItem.getInputTargetId() != null) {
                                // When a target is configured, the new content's security parent
                                // is replaced by that target right after creation.
                                policy.getContent()
                                    .setSecurityParentId(currentItem.getInputTargetId());
                            }

                            ContentId createdId = policy.getContentId();
                            handleCreateEvent(oc, policy, createdId);
                        } catch (Exception e) {
                            logger.logp(Level.WARNING, CLASS, "processEvent",
                                    "Exception while creating content", e);
                        }
                    }
                }

                private void setQuickCreatorTargetParams(
                    QuickCreatorConfigurationItem currentItem) {

                    // With a target, it is passed as insertTarget and no question is asked.
                    // Without one, insertTarget is null, askInsertTarget is true and
                    // uncommittedInsertItem is set.
                    ContentId targetContentId = currentItem.getInputTargetId();

                    if(null != targetContentId){
                        setEventDataParameter("insertTarget", targetContentId);
                        setEventDataParameter("askInsertTarget", false);
                    } else {
                        setEventDataParameter("insertTarget", (ContentId)null);
                        setEventDataParameter("askInsertTarget", true);
                        setEventDataParameter("uncommittedInsertItem", "true");
                    }
                }
            });

            addAndInitChild(oc, link);

            this.quickLinksButtons.add(link);
        }
    }

    /**
     * Returns a suffix such as " <prefix> <name>" built from the target content's name, or "" when
     * the item has no target.
     */
    private String getItemDepartmentName(QuickCreatorConfigurationItem item,
                                         OrchidContext oc) throws OrchidException {
        if(item.getInputTargetId() != null) {
            PolicyCMServer cmServer = DorvaviaApplication.getApplication(
                oc).getCMServer();
            try {
                Policy policy = cmServer.getPolicy(item.getInputTargetId());
                String prefix = LocaleUtil.format(
                    "cm.field.QuickCreator.Item.departmentPrefix",
                    oc.getMessageBundle());
                return " " + prefix + " "
                        + policy.getContent().getName();
            } catch (CMException e) {
                // A lookup failure is wrapped in an OrchidException and propagates out of
                // updateQuickCreator and updateSelf.
                throw new OrchidException(e);
            }
        }

        return "";
    }

    public void localRender(OrchidContext orchidContext) throws IOException,
        OrchidException
    {
        Device device = orchidContext.getDevice();
        // The trailing space keeps class lists readable, for example "quickCreator contentCreator
        // container".
        String classStr = this.shouldRenderAsQuickCreator ? "quickCreator " : "";
        if (this.shouldRenderAsQuickCreator || this.renderAsList) {
            // In link modes, nothing at all is written when there are no links.
            if(this.quickLinksButtons.isEmpty()) {
                return;
            }

            device.println("<div class='"+classStr+"contentCreator container'>");
            if(shouldRenderAsQuickCreator) {
                renderQuickCreatorHeader(orchidContext);
            }

            device.println("<div class='list'>");
            // Empty for the first link and set after it, so dividers appear only between links.
            String divider = "";
            for(OSubmitLink button: quickLinksButtons) {
                device.println(divider);

                device.println("<div class='"+classStr+" link'>");
                button.render(orchidContext);
                device.println("</div>");

                divider = "<div class='"+classStr+"divider'>&nbsp;</div>";
            }

            device.println("</div></div>");
        } else {
            // Render category select only when it should be shown and categories aren't concatenated.
            if (this.showCategorySelect && !concatenateCategories)
            {
                // The trigger is rendered together with the select so the client-side change event
                // is bound to it.
                categorySelect.render(orchidContext);
                onChangeTrigger.render(orchidContext);
            }
            // create a simple hidden input instead
            else if(this.showInputTemplateSelect){
                // The hidden input keeps the category value in the post. The normal-mode create
                // button parses the major from it. It also renders in concatenated mode when
                // templates exist.
                Device dev = orchidContext.getDevice();
                dev.println(
                    "<input type='hidden' name='"+categorySelect.getCompoundId()+
                    "' id='"+categorySelect.getCompoundId()+"' value='"+
                    escapeAttribute(categorySelect.getSelectedValue())+"' />");
            }

            if (this.showInputTemplateSelect)
            {
                inputTemplateSelect.render(orchidContext);
                createButton.render(orchidContext);
            }
        }
    }

    /**
     * Escapes the five HTML-special characters, so "a'b" becomes "a&#39;b", which keeps the
     * single-quoted attribute intact.
     */
    private static String escapeAttribute(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Uses customizeLink, which exists only in quick creator mode. localRender calls this method
     * only in that mode.
     */
    private void renderQuickCreatorHeader(OrchidContext orchidContext) throws IOException, OrchidException {
        Device device = orchidContext.getDevice();
        String headerLabel = LocaleUtil.format("cm.field.QuickCreator.Heading", orchidContext.getMessageBundle());

        device.println("<div class='quickCreator header clearfix'>");
        device.println("<h2>");
        device.println(headerLabel);
        device.println("</h2>");
        this.customizeLink.render(orchidContext);
        device.println("</div>");
    }

    public void setConcatenateCategories(boolean paramConcatenateCategories){
        this.concatenateCategories = paramConcatenateCategories;
    }

    @Override
    public boolean isAjaxTopWidget()
    {
        return true;
    }
}
