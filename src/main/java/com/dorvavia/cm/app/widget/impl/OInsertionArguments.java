/*
 * Builds the insertion form that asks what content to insert, which target content to insert it
 * into, which content list of the target to use and at which position, reading its options from
 * the content session and writing the choices back to it. initSelf reads the session values and
 * creates child widgets: an optional version checkbox, a source tree when the session has no
 * insertSubject, and either a read-only target name or a target tree. Tree and list-chooser events
 * set where, contentListName and the doUpdatePlaceInList flag. updateSelf then rebuilds the list
 * chooser and the OPlaceInList position widget for that target. storeSelf writes the choices into
 * the session, and MajorFilter limits the target tree to one major.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.widget.OContentListChooser;
import com.dorvavia.cm.app.orchid.widget.OContentNameWidget;
import com.dorvavia.cm.app.orchid.widget.impl.OExtendedContentTreeNavigator;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.widget.ContentListItem;
import com.dorvavia.cm.app.widget.ODefaultContentListItemPolicyWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentListWrapperDefinition;
import com.dorvavia.cm.policy.ContentListWrapperUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.ORadioButtonInput;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks for the arguments of an insertion:
 * <ul>
 * <li>the content to insert (if no insertSubject is set in the session),</li>
 * <li>the target content to insert into and its content list,</li>
 * <li>the position in the content list (shows the list's contents with a
 * choice to insert between them).</li>
 * </ul>
 * Options are read from the content session:
 * <ul>
 * <li>insertParent / insertTarget: the default target content.</li>
 * <li>askInsertTarget: whether the target choice is shown.</li>
 * <li>askContentListPosition: whether the position choice is shown.</li>
 * <li>insertPosition: the default position ("top" or "bottom").</li>
 * <li>askInsertWithVersion / insertVersioned</li>
 * <li>askInsertWithReferenceMetaData</li>
 * <li>askReferenceMetaDataTemplate</li>
 * <li>askInsertionContentListName / insertionContentListName</li>
 * </ul>
 */
public class OInsertionArguments extends OFieldPolicyWidget implements Editor, Viewer {
    protected final static String CLASS = OInsertionArguments.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Tree for picking the target, created only in the branch of initSelf that runs when the
     * target is asked or no target was preset; storeSelf and getTargetId read its selection.
     */
    private OExtendedContentTreeNavigator insertWhere;

    /**
     * Shows a preset target read-only; created only when the target is not asked, and rendered in
     * place of the target tree.
     */
    private OContentNameWidget contentName;

    /**
     * Tree for picking the content to insert, created only when askSource is true.
     */
    private OExtendedContentTreeNavigator insertWhat;

    /**
     * Replaced on every updatePlaceInList when askListName is set, and left null when the target
     * has no content list names.
     */
    private OContentListChooser contentListChooser;

    /**
     * Rebuilt on every updatePlaceInList when askPosition is set; getPosition falls back to
     * defaultPosition while it is null.
     */
    private OPlaceInList placeInList;

    private OCheckbox insertWithVersion;

    /**
     * Set to true only when the session has no insertSubject, and never reset afterwards.
     */
    private boolean askSource = false;

    private boolean askTarget = true;

    private boolean askPosition = true;

    private boolean askAsTocEntry = false;

    private boolean addAsTocEntryDefault = false;

    /**
     * Either "top" or "bottom"; getPosition maps "bottom" to -2 and every other value to -1 when
     * no position widget exists.
     */
    private String defaultPosition = "top";

    private boolean askMetaDataTemplate = false;

    /**
     * Reserved name for the target's unnamed default list: updatePlaceInList reads
     * content.getContentList() for it, and storeSelf never stores it in the session.
     */
    private String defaultListName = "__default";

    private String defaultContentList = defaultListName;

    private boolean askListName = true;

    private boolean askInsertVersion = false;

    /**
     * True only when insertionContentListName is exactly "default"; it decides which default value
     * the list chooser gets.
     */
    private boolean contentListNameIsDefault;

    /**
     * Content being inserted; the target tree passes it to the INSERT_TARGET capability check, so
     * which targets are selectable depends on it.
     */
    private ContentId what;

    private ContentId where;

    /**
     * List whose entries the position widget shows; null is treated like defaultListName.
     */
    private String contentListName;

    /**
     * Set by initSelf and the event listeners, consumed and cleared by updateSelf, so the list
     * widgets are rebuilt only after a change.
     */
    private boolean doUpdatePlaceInList = false;

    /**
     * Initializes the widget: First it finds out what this widget is going to
     * ask (content to insert, target, position), then initializes according to
     * that.
     */
    public void initSelf(OrchidContext oc) throws OrchidException {
        ContentSession session = getContentSession();

        // Read the insertion options from the session.
        askTarget = ContentSessionUtil.getValueAsBoolean("askInsertTarget", true, session);
        where = ContentSessionUtil.getValueAsContentId("insertParent", session);
        if (where == null) {
            where = ContentSessionUtil.getValueAsContentId("insertTarget", session);
        }

        if (where == null) {
            // No target given, so the user has to choose one.
            askTarget = true;
        }

        askPosition = ContentSessionUtil.getValueAsBoolean("askContentListPosition", true, session);

        if (session.getValue((Object) "insertPosition") instanceof Integer) {
            // An integer position is ignored here
            defaultPosition = "top";
        } else {
            // A string position such as "bottom" becomes the default; getPosition and OPlaceInList
            // both compare against "bottom".
            defaultPosition = ContentSessionUtil.getValueAsString("insertPosition",
                "top", session);
        }

        askAsTocEntry = ContentSessionUtil.getValueAsBoolean("askInsertWithReferenceMetaData",
            false, session);

        askInsertVersion = ContentSessionUtil.getValueAsBoolean("askInsertWithVersion", false,
            session);

        askMetaDataTemplate = ContentSessionUtil.getValueAsBoolean(
            "askReferenceMetaDataTemplate", false, session);

        askListName = ContentSessionUtil.getValueAsBoolean("askInsertionContentListName", true,
            session);

        defaultContentList = ContentSessionUtil.getValueAsString("insertionContentListName",
            session);

        // Example: insertionContentListName "default" makes this true and the chooser's default
        // "default"; any other value gives the chooser "__default".
        contentListNameIsDefault = "default".equals(defaultContentList);

        if (session.getValue("insertSubject") == null) {
            askSource = true;
        }

        if (askInsertVersion) {
            insertWithVersion = new OCheckbox();
            addAndInitChild(oc, insertWithVersion);
            // The checkbox starts from insertVersioned and is unchecked when that value is absent.
            boolean versioned = ContentSessionUtil.getValueAsBoolean("insertVersioned", false,
                session);
            insertWithVersion.setChecked(versioned);
        }

        if (askSource) {
            insertWhat = new OExtendedContentTreeNavigator(false);
            insertWhat.setShowConfiguration(false);
            addAndInitChild(oc, insertWhat);

            ContentTreeModel model = (ContentTreeModel) insertWhat.getModel(oc);

            // Only entries the caller may insert get the "selectable" property; the last argument
            // of the capability check is null here, unlike the target tree, which passes what.
            model.addContentInfoBuilder(new ContentInfoBuilder() {
                public void fillContentInfo(ContentInfo contentData, ContentId contentId,
                        Policy policy, PolicyCMServer cmServer, UserId userId, UIContext ui,
                        OrchidContext oc) {

                    if (CapabilityNames.hasCapability(CapabilityNames.INSERTABLE, contentId,
                        policy, cmServer, userId, ((ContentSessionImpl) getContentSession())
                                .getCaller(), null)) {
                        contentData.setProperty("selectable", "true");
                    }
                }
            });

            // Single selection means getSelectedContentId yields at most one id for storeSelf and
            // getSourceId.
            model.setMultiSelectable(false);

            // The builder and the selection mode are configured first, so the tree is initialized
            // with these settings.
            model.initTree(oc);

            insertWhat.addTreeListener(new WidgetEventListener() {
                public void processEvent(OrchidContext oc, OrchidEvent oe) {
                    TreeEvent e = (TreeEvent) oe;

                    // Only events of type 2 are handled, and only while the source tree exists.
                    if (e.getType() == 2 && insertWhat != null) {
                        ContentTreeModel treeModel = (ContentTreeModel) insertWhat.getModel(oc);
                        TreeEntry entry = treeModel.getEntry(e.getEntryId());
                        treeModel.toggleSelected(entry);
                        // what becomes the clicked entry's id whether the toggle selected or
                        // deselected it; storeSelf reads the tree's selection instead of this
                        // field.
                        what = ((ContentTreeEntry) treeModel.getEntry(e.getEntryId())).getId();
                        treeModel.refreshTree();
                    }
                }
            });
        }

        // With a preset target that is not asked for, the name is shown with its link disabled and
        // the position widget is scheduled for that target and the session's list name.
        if (!askTarget && where != null) {
            if (!askTarget) {
                contentName = new OContentNameWidget();
                addAndInitChild(oc, contentName);
                try {
                    // A CMException while resolving the preset target is passed to handleError,
                    // and no update is scheduled.
                    contentName.setSelectedContentId(where, oc);
                    contentName.getContentNameLink().setEnabled(false);
                    contentListName = defaultContentList;
                    doUpdatePlaceInList = true;
                } catch (CMException cme) {
                    handleError(cme, oc);
                }
            }
        }

        else {
            // Find out what we are going to insert
            what = getContentSession().getMainContentId();

            // Target tree; what is read from the main content id first so the capability check
            // below can use it.
            insertWhere = new OExtendedContentTreeNavigator(false);
            insertWhere.setShowConfiguration(false);
            addAndInitChild(oc, insertWhere);

            ContentTreeModel model = (ContentTreeModel) insertWhere.getModel(oc);

            model.addContentInfoBuilder(new ContentInfoBuilder() {

                public void fillContentInfo(ContentInfo contentData, ContentId contentId,
                        Policy policy, PolicyCMServer cmServer, UserId userId, UIContext ui,
                        OrchidContext orchidContext) {

                    // Marks a node selectable only when it has INSERT_TARGET capability for
                    // inserting what into it.
                    if (CapabilityNames.hasCapability(CapabilityNames.INSERT_TARGET, contentId,
                        policy, cmServer, userId, ((ContentSessionImpl) getContentSession())
                                .getCaller(), what)) {
                        contentData.setProperty("selectable", "true");
                    }

                }
            });

            insertWhere.addTreeListener(new WidgetEventListener() {
                public void processEvent(OrchidContext orchidContext, OrchidEvent event)
                        throws OrchidException {
                    TreeEvent e = (TreeEvent) event;
                    // Picking a target schedules a rebuild of the list chooser and position widget
                    // for it.
                    if (e.getType() == 2) {
                        try {
                            ContentTreeModel treeModel = (ContentTreeModel) insertWhere
                                    .getModel(orchidContext);

                            TreeEntry entry = treeModel.getEntry(e.getEntryId());
                            treeModel.toggleSelected(entry);
                            ContentId depId = ((ContentTreeEntry) treeModel.getEntry(e.getEntryId()))
                                    .getId();
                            where = depId;
                            // Null here makes updatePlaceInList show the new target's default list
                            // and pass null to the chooser's setSelectedList.
                            contentListName = null;
                            doUpdatePlaceInList = true;
                        } catch (Exception cme) {
                            // Failures are logged only; the event still completes and the form
                            // keeps its earlier state.
                            logger.logp(Level.WARNING, CLASS, "insertWhere.processEvent",
                                "Could not update placeInToc", cme);
                        }
                    }
                }
            });

            model.setMultiSelectable(false);

            try {
                // Limits the target tree to contents of the major named "Department"; if that
                // lookup fails the tree is built without this filter.
                model
                        .addContentFilter(new MajorFilter(getContentSession().getPolicyCMServer()
                                .getMajorByName("Department")));
            } catch (CMException e) {
                logger.logp(Level.WARNING, CLASS, "initSelf", "Could not initialize majorfilter", e);
            }

            model.initTree(oc);

            // A preset target is preselected only if it passes the INSERT_TARGET check; otherwise
            // the tree starts unselected and no position widget is scheduled.
            if (where != null) {
                try {
                    PolicyCMServer cmServer = getContentSession().getPolicyCMServer();
                    UserId userId = getContentSession().getUserId();

                    if (CapabilityNames.hasCapability(CapabilityNames.INSERT_TARGET, where,
                        cmServer.getPolicy(where), cmServer, userId, ((ContentSessionImpl) getContentSession())
                                .getCaller(), what)) {
                        // Preselect the targeted content to insert into
                        model.setSelectedContentId(where);
                        contentListName = defaultContentList;
                        doUpdatePlaceInList = true;
                    }
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "insertWhere.processEvent",
                        "Could not update target tree ", e);
                }
            }
        }
    }

    /**
     * Rebuilds the list chooser and the position widget for a target and list name; called from
     * updateSelf. It returns without changes when the session or contentId is null, keeping any
     * existing child widgets.
     */
    protected void updatePlaceInList(ContentId contentId, String listName, OrchidContext oc)
            throws OrchidException, CMException {
        ContentSession contentSession = getContentSession();

        if (contentSession == null || contentId == null) {
            return;
        }

        Policy policy = PolicyCMServerVersionUtil.getPolicy(contentSession.getPolicyCMServer(),
            contentId);
        ContentRead content = policy.getContent();

        if (askListName) {
            if (contentListChooser != null) {
                // The old chooser is discarded first so at most one chooser is a child at a time.
                discardChild(contentListChooser);
                contentListChooser = null;
            }

            String[] lists = content.getAvailableContentListNames();

            // A target with no content list names gets no chooser, and storeSelf then leaves
            // insertionContentListName unchanged.
            if (lists.length > 0) {
                contentListChooser = new OContentListChooser();

                contentListChooser.initContentId(contentId);

                if (contentListNameIsDefault) {
                    contentListChooser.initDefaultValue(defaultContentList);
                } else {
                    contentListChooser.initDefaultValue(defaultListName);
                }

                addAndInitChild(oc, contentListChooser);

                // The selection is applied after addAndInitChild; after a new target is picked
                // listName is null here.
                contentListChooser.setSelectedList(listName);

                contentListChooser.addSelectEventListener(new WidgetEventListener() {
                    public void processEvent(OrchidContext orchidContext, OrchidEvent oe)
                            throws OrchidException {
                        // The null check guards against a chooser that an update has since
                        // replaced.
                        if (contentListChooser != null) {
                            contentListName = contentListChooser.getSelectedList();
                            doUpdatePlaceInList = true;
                        }
                    }
                });
            }
        }

        if (askPosition) {
            // The old position widget is discarded before a new one is built, so only one is a
            // child.
            if (placeInList != null) {
                discardChild(placeInList);
            }
            placeInList = new OPlaceInList();

            String listLabel = null;

            ContentList contentList;
            // This wrapper definition for listName is replaced below when the default list is
            // used.
            ContentListWrapperDefinition wrapperDefinition = ContentListWrapperUtil
                    .getWrapperDefinition(listName, policy, getContentSession().getPolicyCMServer());

            // Example: listName null or "__default" reads the unnamed default list with the
            // wrapper for "default"; a name like "related" is resolved through
            // getContentListNameForDefaultAlias first.
            if (listName == null || listName.equals(defaultListName)) {
                contentList = content.getContentList();

                wrapperDefinition = ContentListWrapperUtil.getWrapperDefinition("default", policy,
                    getContentSession().getPolicyCMServer());
            } else {
                String tmpListName = ContentListWrapperUtil
                        .getContentListNameForDefaultAlias(listName, policy);
                contentList = content.getContentList(tmpListName);
            }

            if (wrapperDefinition != null) {
                listLabel = wrapperDefinition.getLabel();
                if (listLabel != null) {
                    listLabel = LocaleUtil.format(listLabel, oc.getMessageBundle());
                }
            }

            // Fallback label: null, "__default" or "default" gives the localized cm.label.Default,
            // while "related" is shown as "related".
            if (listLabel == null) {
                if (listName == null || listName.equals(defaultListName)
                        || "default".equals(listName)) {
                    listLabel = LocaleUtil.format("cm.label.Default", oc.getMessageBundle());
                } else {
                    listLabel = listName;
                }
            }

            // The list must be set before addAndInitChild, because OPlaceInList.initSelf reads it
            // during initialization.
            placeInList.initContentList(contentList, listLabel);
            addAndInitChild(oc, placeInList);
        }
    }

    /**
     * Store choice of what to copy and/or where to put it, as well
     * as the position in which to place the new content (if asked).
     */
    public void storeSelf() throws CMException {
        // The cast requires the session to be a ContentSessionImpl.
        ContentSessionImpl session = (ContentSessionImpl) getContentSession();
        if (askInsertVersion && insertWithVersion != null) {
            session.setValue("insertVersioned", new Boolean(insertWithVersion.isChecked()));
        }

        // The position is always stored as an Integer, for example -1 for "top" with no position
        // widget; initSelf ignores an Integer insertPosition when it reads the session again.
        Integer positionInt = new Integer(getPosition());
        session.setValue("insertPosition", positionInt);

        // The tree's selection is stored when the target was asked; otherwise the preset where is
        // stored.
        if (askTarget && insertWhere != null) {
            ContentId id = ((ContentTreeModel) insertWhere.getModel()).getSelectedContentId();

            session.setValue("insertTarget", id);
        }
        else {
            session.setValue("insertTarget", where);
        }

        // insertSubject is written only when this form asked for the source.
        if (askSource && insertWhat != null) {
            ContentId id = ((ContentTreeModel) insertWhat.getModel()).getSelectedContentId();

            session.setValue("insertSubject", id);
        }

        // Nothing is stored when no chooser was built, keeping the earlier session value.
        if (askListName && contentListChooser != null) {
            String contentList = contentListChooser.getSelectedList();

            // dont allow storing of reserved String
            if (contentList!=null && !contentList.equals("__default")) {
                session.setValue("insertionContentListName", contentList);
            }
        }
    }

    /**
     * Update the content list viewer if target or content list was changed.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException {
        // The rebuild uses the latest where and contentListName set by initSelf or an event
        // listener.
        if (doUpdatePlaceInList) {
            try {
                updatePlaceInList(where, contentListName, oc);
            } catch (Exception e) {
                logger
                        .logp(
                            Level.WARNING,
                            CLASS,
                            "updateSelf",

                            "Could not update the content list to show proper contents for contentListId",

                            e);
            }
        }

        // The flag is cleared even after a failed update, so a failing target is not retried until
        // another selection event sets it.
        doUpdatePlaceInList = false;
    }

    /**
     * Sections are rendered in a fixed order: version, source, target, content list, then
     * position.
     */
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();

        if (askInsertVersion && insertWithVersion != null) {
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.InsertVersioned");
            device.println("</h2>");

            insertWithVersion.render(oc);

            device.println("</fieldset>");
        }

        if (askSource && insertWhat != null) {
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.ContentToInsert");
            device.println("</h2>");

            insertWhat.render(oc);

            device.println("</fieldset>");
        }

        if (askTarget && insertWhere != null) {
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.ContentToInsertIn");
            device.println("</h2>");

            insertWhere.render(oc);
            device.println("</fieldset>");
        } else {
            // When the target is not asked for, the read-only content name is shown under the same
            // heading.
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.ContentToInsertIn");
            device.println("</h2>");

            contentName.render(oc);
            device.println("</fieldset>");
        }

        if (askListName && contentListChooser != null) {
            device.println("<fieldset><h2>");
            device.printLocalized("cm.label.ContentListToInsertIn");
            device.println("</h2>");

            contentListChooser.render(oc);

            device.println("</fieldset>");
        }

        if (askPosition && placeInList != null) {
            placeInList.render(oc);
        }
    }

    /**
     * Always returns a PrepareResult named "InsertArguments", whatever has been chosen.
     */
    public PrepareResult validateSelf() {
        return new PrepareResult("InsertArguments");
    }

    /**
     * Returns the value that was selected in the placeInList-widget to be used
     * when inserting the content.
     */
    public int getPosition() {
        // Example: with a position widget over three entries this is 0 to 3, or 0 for an empty
        // list; without one, "bottom" gives -2 and any other default gives -1.
        if (placeInList != null) {
            return placeInList.getPlace();
        }

        if ("bottom".equals(defaultPosition)) {
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * Returns the target id to insert the source id under
     */
    public ContentId getTargetId() {
        // Reads the target tree's selection, not the where field; the tree exists only when
        // initSelf built it.
        ContentId id = ((ContentTreeModel) insertWhere.getModel()).getSelectedContentId();
        return id;
    }

    /**
     * Returns the id of the chosen source content.
     */
    public ContentId getSourceId() {
        // Reads the source tree's selection; the tree exists only when askSource was true.
        ContentId id = ((ContentTreeModel) insertWhat.getModel()).getSelectedContentId();
        return id;
    }

    /**
     * This widget displays the available choices on where to insert the
     * content, and lets the user choose.
     */
    class OPlaceInList extends OWidgetBase {

        /** Content list of the target to insert into */
        private ContentList contentList;

        /**
         * Taken from the application in initSelf, not from the content session.
         */
        private PolicyCMServer server;

        /** the label of the content list */
        private String listLabel;

        /**
         * Null when the list is missing or empty; render and getPlace both branch on that.
         */
        private ORadioGroup insertionPointGroup;

        /**
         * Radio buttons in the same order as the option values, so index i is the slot before
         * entry i.
         */
        private List insertionPoints;

        /**
         * Holds one slot per list entry, null for removed or failing entries, so entry i stays
         * aligned with radio button i + 1.
         */
        private ArrayList tocEntries = new ArrayList();

        public OPlaceInList() {
        }

        public void initSelf(OrchidContext oc) throws OrchidException {
            server = DorvaviaApplication.getApplication(oc).getCMServer();
            try {
                int size = 0;
                if (contentList != null) {
                    size = contentList.size();
                }

                // An empty or missing list gets no radio group; render then prints the empty-list
                // message and getPlace returns 0.
                if (size == 0) {
                    return;
                }

                insertionPointGroup = new ORadioGroup();
                addAndInitChild(oc, insertionPointGroup);

                // Example: three entries give values "0" to "3"; "0" is before the first entry and
                // "3" after the last.
                String[] labels = new String[size + 1];
                String[] values = new String[size + 1];

                for (int i = 0; i < values.length; i++) {
                    // Labels are empty because render places each radio button between entry rows
                    // itself.
                    labels[i] = "";
                    values[i] = "" + i;
                }

                insertionPointGroup.addOptions(labels, values, oc);

                // "bottom" checks the last slot, anything else the first.
                if (values.length > 0) {
                    if ("bottom".equals(OInsertionArguments.this.defaultPosition)) {
                        insertionPointGroup.setChecked(values[values.length - 1]);
                    } else {
                        insertionPointGroup.setChecked(values[0]);
                    }
                }

                insertionPoints = insertionPointGroup.getRadioButtons();

                for (int i = 0; i < size; i++) {
                    try {
                        ContentReference ref = contentList.getEntry(i);

                        ContentId idToRetrieve;

                        // Reference metadata is shown in preference to the referred content when
                        // present.
                        if (ref.getReferenceMetaDataId() != null) {
                            idToRetrieve = ref.getReferenceMetaDataId();
                        } else {
                            idToRetrieve = ref.getReferredContentId();
                        }

                        // Resolves to an existing or latest id; null means the content has been
                        // removed.
                        idToRetrieve = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(
                            server, idToRetrieve);

                        // A removed entry gets no widget and keeps its place in tocEntries as
                        // null.
                        if (idToRetrieve == null) {
                            // content has been removed
                            tocEntries.add(null);
                            continue;
                        }

                        Policy entryPolicy = server.getPolicy(idToRetrieve);

                        // Looks up the "orchid_TOCITEM_INSERTION" viewer for the entry, falling
                        // back to ODefaultContentListItemPolicyWidget.
                        OPolicyWidget widget = (OPolicyWidget) PolicyWidgetUtil.getViewer(
                            "orchid_TOCITEM_INSERTION", entryPolicy,
                            ODefaultContentListItemPolicyWidget.class);

                        widget.setContentSession(OInsertionArguments.this.getContentSession());

                        // List-item widgets also get the reference, the list and the entry's
                        // content.
                        if (widget instanceof ContentListItem) {
                            ((ContentListItem) widget).setContentReference(ref);
                            ((ContentListItem) widget).setContentList(contentList);
                            ((ContentListItem) widget).setContentListContent(entryPolicy
                                    .getContent());
                        }

                        addAndInitChild(oc, widget);
                        tocEntries.add(widget);
                    } catch (Exception e) {
                        // A failing entry is logged and kept as null, so the radio buttons stay
                        // aligned with entries.
                        logger.logp(Level.WARNING, CLASS, "initSelf",
                            "Could not create reference item widget", e);
                        tocEntries.add(null);
                    }
                }
            } catch (Exception cme) {
                // Any failure reading the list is logged at FINE level, and entries already added
                // remain.
                logger.logp(Level.FINE, CLASS, "initSelf", "Could not read content list", cme);
            }
        }

        /**
         * Initialize the content list that will be viewed as an insertion
         * target
         */
        public void initContentList(ContentList contentList, String listLabel) {
            this.contentList = contentList;
            this.listLabel = listLabel;
        }

        public int getPlace() {
            // No radio group means an empty list, and the single position 0 is returned.
            if (insertionPointGroup == null) {
                return 0;
            }

            String value = insertionPointGroup.getCheckedValue();

            try {
                // The checked value is the slot index as a string; if parsing fails the default
                // position code is returned instead.
                return Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();

                if ("bottom".equals(OInsertionArguments.this.defaultPosition)) {
                    return -2;
                }

                return -1;
            }
        }

        public void localRender(OrchidContext oc) throws OrchidException, IOException {
            Device device = oc.getDevice();

            // Without a radio group only the heading and the empty-list message are shown.
            if (insertionPointGroup == null) {
                device.println("<fieldset>");
                device.print("<h2>");
                device.printLocalized("cm.label.ContentsOfContentList", new Object[] {"" + listLabel});
                device.print("</h2>");
                device.printLocalized("cm.label.EmptyList");
                device.println("</fieldset>");
                return;
            }

            if (insertionPoints == null || insertionPoints.size() <= 0) {
                return;
            }

            device.println("<fieldset>");
            device.print("<h2>");
            device.printLocalized("cm.label.ContentsOfContentList", new Object[] {"" + listLabel});
            device.print("</h2>");
            device.printLocalized("cm.label.ChoosePosition");

            device.println("<table class='placeInTocTable'>");

            // Render the first option (before first content item)
            device.println("<tr class='placeInTocPlace'><td width='20'>");
            ((ORadioButtonInput) insertionPoints.get(0)).render(oc);
            device.println("</td><td><hr /></td></tr>");

            // Rows alternate entry and slot: with two entries the order is radio 0, entry 0, radio
            // 1, entry 1, radio 2. A null entry drops its row but keeps its following radio
            // button.
            for (int i = 0; i < tocEntries.size(); i++) {
                OWidget temp = (OWidget) tocEntries.get(i);
                if (temp != null) {
                    // Parity follows the list index, so a removed entry still shifts the even/odd
                    // styling of the rows after it.
                    if (i % 2 == 0) {
                        device.println("<tr><td></td><td class='even'>");
                    } else {
                        device.println("<tr><td></td><td class='odd'>");
                    }

                    temp.render(oc);
                    device.println("</td></tr>");
                }

                device.println("<tr class='placeInTocPlace'><td width='20'>");
                ((ORadioButtonInput) insertionPoints.get(i + 1)).render(oc);
                device.println("</td><td><hr></td></tr>");
            }

            device.println("</table>");
            device.println("</fieldset>");
        }
    }

    /**
     * Accepts only content whose id has the major passed to the constructor; the target tree uses
     * it with the "Department" major.
     */
    private class MajorFilter implements ContentFilter {

        int majorToAccept;

        private MajorFilter(int majorToAccept) {
            this.majorToAccept = majorToAccept;
        }

        public boolean accept(ContentRead content) {
            if (content.getContentId().getMajor() == majorToAccept) {
                return true;
            } else {
                return false;
            }
        }
    }
}
