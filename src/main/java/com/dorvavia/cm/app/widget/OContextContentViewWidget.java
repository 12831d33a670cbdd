/*
 * Shows a content list entry's policy inside its own nested editing context. On init it either
 * reuses a top policy widget stored in the parent view state under this policy, or builds a new
 * OContextTopPolicyWidget with its own ContentSessionImpl and sub view state. The state machine
 * and mode of a new session come from initInEditMode and autoInsertInfo, so these must be set
 * before initSelf. Index and container are copied into the entry widget once it exists. On update,
 * when not in edit mode, it reloads the list entry's policy with contextTemplateId and swaps the
 * session's top policy if the id or input template changed.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.StateMachine;
import com.dorvavia.cm.app.impl.state.StateMachineFactory;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.impl.AutoInsertInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

public final class OContextContentViewWidget extends OAbstractPolicyWidget implements Viewer,
    Editor, ContentListEntryWidget, ContextContentViewWidget {
    /**
     * The top policy widget, set when a view is created or reused; null until then, which is why
     * setIndex and setContentListEntryContainer check it.
     */
    private ContentListEntryWidget entry;
    private ContentListEntryContainer contentListEntryContainer;
    private int index;
    private boolean initInEditMode = false;
    private AutoInsertInfo autoInsertInfo = null;

    /**
     * Input template used to load fresh policies in updateSelf, and compared against the current
     * top policy's template there.
     */
    private final ContentId contextTemplateId;

    /**
     * Suffix for the output template lookup; "orchid" is both the default and the fallback.
     */
    private String contextName;

    public OContextContentViewWidget(ContentId contextITId) {
        this(contextITId, "orchid");
    }

    public OContextContentViewWidget(ContentId contextITId, String contextName) {
        contextTemplateId = contextITId;
        this.contextName = contextName;
    }

    public OContextTopPolicyWidget getContextTopPolicyWidget() {
        if (entry instanceof OContextTopPolicyWidget) {
            return (OContextTopPolicyWidget) entry;
        } else {
            return null;
        }
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        // Casts the session to ContentSessionImpl, since view state and sub sessions are taken
        // from that class.
        ContentSessionImpl parentSession = (ContentSessionImpl) getContentSession();
        try {
            initInContextView(oc, parentSession);
        } catch (CMException e) {
            throw new OrchidException(e);
        }

    }

    private void initInContextView(OrchidContext oc, ContentSessionImpl parentSession)
            throws OrchidException, CMException {
        ViewState viewState = getViewState();
        // The sub view state is stored in the parent view state under this policy, by
        // createAndRegisterContentSession.
        ViewState subViewState = viewState.getSubViewState(getPolicy());

        if (subViewState != null) {
            PolicyWidget oldTopWidget = (PolicyWidget) subViewState.getView();
            VersionedContentId oldInputTemplateId =
                oldTopWidget.getPolicy().getInputTemplate().getContentId();
            VersionedContentId newInputTemplateId =
                getPolicy().getInputTemplate().getContentId();
            // A stored view is reused unless it is not in edit mode and the input template
            // differs, ignoring version. Example: an old viewer on template A with a new policy on
            // template B gets a new session, while an old editor is reused.
            if (!PolicyWidgetUtil.isEditMode(oldTopWidget) && !newInputTemplateId.equalsIgnoreVersion(oldInputTemplateId)) {
                createViewWithNewSession(oc, parentSession, true);
            } else {
                useExistingView(oc, parentSession, subViewState);
            }
        } else {
            createViewWithNewSession(oc, parentSession, true);
        }
    }

    /**
     * The widget is created first, so createAndRegisterContentSession can put it into the sub view
     * state and the new session before it is wired and initialized.
     */
    private void createViewWithNewSession(OrchidContext oc, ContentSessionImpl parentSession,
            boolean shouldAllowEdit) throws OrchidException {
        OContextTopPolicyWidget view = createContextTopPolicyWidget(parentSession);
        ContentSessionImpl contentSession = createAndRegisterContentSession(oc, parentSession, view);
        view.setParentSession(parentSession);
        view.setContentSession(contentSession);
        view.setPolicy(getPolicy());
        view.setContentListEntryContainer(contentListEntryContainer);
        view.setIndex(index);
        view.setActiveContextContentView(this);
        view.setShouldAllowEdit(shouldAllowEdit);
        entry = view;
        addAndInitChild(oc, view);
    }

    private OContextTopPolicyWidget useExistingView(OrchidContext oc,
            ContentSessionImpl parentSession, ViewState subViewState) throws OrchidException {
        OContextTopPolicyWidget view = (OContextTopPolicyWidget) subViewState.getView();

        // A stored view that no other context view holds is reattached to this one; if another
        // holds it, a separate view is built with editing disallowed.
        if (view.getActiveContentContextView() == null) {
            addAndUpdateView(oc, parentSession, view);
        } else {
            createViewWithNewSession(oc, parentSession, false);
        }
        return view;
    }

    /**
     * Reattaching reinitializes the existing widget against the parent session and uses addChild,
     * not addAndInitChild, for a widget that was already built.
     */
    private void addAndUpdateView(OrchidContext oc, ContentSessionImpl parentSession, OContextTopPolicyWidget view)
            throws OrchidException {
        view.setShouldAllowEdit(true);
        view.setParentSession(parentSession);
        view.setContentListEntryContainer(contentListEntryContainer);
        view.setIndex(index);
        view.initContentListEntryWidget(oc, parentSession);
        addChild(view);
        view.setActiveContextContentView(this);
        entry = view;
    }

    private ContentSessionImpl createContentSession(ContentSessionImpl parentSession,
            ViewState viewState, OContextTopPolicyWidget topWidget)
        throws OrchidException
    {
        ContentSessionImpl contentSession = new ContentSessionImpl(viewState);
        contentSession.setContextName(parentSession.getContextName());

        // Replaces this widget's own content session with the new one, so getViewState from now on
        // returns the sub view state.
        setContentSession(contentSession);

        contentSession.setTopPolicy(getPolicy());
        contentSession.setTopWidget(topWidget);

        try {
            contentSession.setContentId(getPolicy().getContentId());
        } catch (CMException e) {
            throw new OrchidException(e);
        }
        // Registers the new session with its manager after its top policy, top widget and content
        // id are set.
        contentSession.getManager().addContentSession(contentSession);
        return contentSession;
    }

    private OContextTopPolicyWidget createContextTopPolicyWidget(ContentSessionImpl session)
            throws OrchidException {
        try {
            if (initInEditMode) {
                // The prefix selects the editor or viewer output template for the context name.
                return createPolicyWidget("editor.");
            } else {
                return createPolicyWidget("viewer.");
            }
        } catch (CMException e) {
            throw new OrchidException(e);
        } catch (ClassNotFoundException e) {
            throw new OrchidException(e);
        } catch (IllegalAccessException e) {
            throw new OrchidException(e);
        } catch (InstantiationException e) {
            throw new OrchidException(e);
        }
    }

    private OContextTopPolicyWidget createPolicyWidget(String modePrefix) throws CMException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        OutputTemplate ot =
            PolicyWidgetUtil.getOutputTemplate(modePrefix + contextName,
                getPolicy());

        // Falls back to the "orchid" context: with contextName "x" in view mode, "viewer.x" is
        // tried first, then "viewer.orchid".
        if (ot == null) {
            ot = PolicyWidgetUtil.getOutputTemplate(modePrefix + "orchid",
                getPolicy());
        }

        // Assumes the output template produces an OContextTopPolicyWidget; any other class fails
        // the cast.
        return (OContextTopPolicyWidget) PolicyWidgetUtil.getPolicyWidget(ot);
    }


    private ContentSessionImpl createAndRegisterContentSession(OrchidContext oc, ContentSessionImpl session, OContextTopPolicyWidget topWidget)
            throws OrchidException {
        // Reads servers from the parent session, which is still this widget's session until
        // createContentSession replaces it.
        ViewState subViewState = new ViewState(getStateMachine(), getContentSession().getPolicyCMServer(), getContentSession().getUserServer());
        subViewState.setView(topWidget);
        subViewState.setLocale(oc.getLocale());
        subViewState.setMessageBundle(oc.getMessageBundle());

        // Stored under this policy so that a later initInContextView finds it and can reuse the
        // view.
        session.getViewState().addSubViewState(getPolicy(), subViewState);

        ContentSessionImpl newContentSession = createContentSession(session, subViewState, topWidget);
        if (initInEditMode) {
            // Mode 2 is used for edit mode; the auto insert info is passed to the session only in
            // edit mode.
            newContentSession.setMode(2);
            if (null != autoInsertInfo) {
                newContentSession.setValue("addtocontentlistkey", autoInsertInfo);
            }
        }

        return newContentSession;
    }

    /**
     * Edit with auto insert info gives the insert machine, edit without it gives the new machine,
     * and otherwise view-and-edit.
     */
    private StateMachine getStateMachine() {
        if (initInEditMode) {
            if (null != autoInsertInfo) {
                return StateMachineFactory.getEditInsertStateMachine();
            } else {
                return StateMachineFactory.getEditNewStateMachine();
            }
        } else {
            return StateMachineFactory.getViewAndEditStateMachine();
        }
    }

    public ViewState getViewState() {
        ContentSessionImpl contentSession = (ContentSessionImpl) getContentSession();
        if (contentSession != null) {
            return contentSession.getViewState();
        } else {
            return null;
        }
    }

    public void setInitInEditMode(boolean initInEditMode) {
        this.initInEditMode = initInEditMode;
    }

    public void setAutoInsertInfo(AutoInsertInfo autoInsertInfo) {
        this.autoInsertInfo = autoInsertInfo;
    }

    public void setContentListEntryContainer(ContentListEntryContainer entryContainer) {
        contentListEntryContainer = entryContainer;
        if (entry != null) {
            entry.setContentListEntryContainer(entryContainer);
        }
    }

    public void setIndex(int index) {
        this.index = index;
        if (entry != null) {
            entry.setIndex(index);
        }
    }

    /**
     * Once an entry exists, its index is the one reported.
     */
    public int getIndex() {
        if (entry != null) {
            return entry.getIndex();
        } else {
            return index;
        }
    }

    @Override
    public void release() {
        // The base release runs only when the view state is finished, but the entry is always
        // detached so useExistingView can reattach it later.
        if (isFinished()) {
            super.release();
        }

        if (entry instanceof OContextTopPolicyWidget) {
            ((OContextTopPolicyWidget) entry).setActiveContextContentView(null);
        }
    }

    public boolean isFinished() {
        return getViewState().isFinished();
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        try {
            OContextTopPolicyWidget topPolicyWidget = getContextTopPolicyWidget();

            // Refreshes only a non-editing view that has an entry, a container and a top policy
            // widget, so edits in progress are not replaced.
            if (entry != null && contentListEntryContainer != null && topPolicyWidget != null &&
                    !PolicyWidgetUtil.isEditMode(topPolicyWidget)) {

                PolicyCMServer cmServer = getPolicy().getCMServer();

                ContentReference listEntry =
                        contentListEntryContainer.getContentList().getEntry(entry.getIndex());

                if (listEntry != null) {
                    // Prefers the reference's metadata id and falls back to the referred content
                    // id.
                    ContentId entryPolicyId = listEntry.getReferenceMetaDataId();

                    if (entryPolicyId == null) {
                        entryPolicyId =  listEntry.getReferredContentId();
                    }

                    Policy freshPolicy =
                        getFreshPolicyWithInContextTemplate(cmServer, entryPolicyId);

                    ContentSessionImpl contentSessionImpl = (ContentSessionImpl)
                            topPolicyWidget.getContentSession();

                    Policy oldTopPolicy = contentSessionImpl.getTopPolicy();
                    VersionedContentId oldTopPolicyId = oldTopPolicy.getContentId();

                    // A null fresh policy means the content no longer exists, and the top policy
                    // is then left as it is.
                    if (freshPolicy != null && isUpdatedOrDifferentInputTemplate(
                            freshPolicy, oldTopPolicy, oldTopPolicyId)) {
                        contentSessionImpl.setTopPolicy(freshPolicy);
                    }
                }
            }

        } catch (CMException e) {
            throw new OrchidException(e);
        }

        super.updateSelf(oc);
    }

    private boolean isUpdatedOrDifferentInputTemplate(
            Policy freshPolicy, Policy oldTopPolicy, VersionedContentId oldTopPolicyId)
            throws CMException {
        // True when the id, version included, differs or the old template is not the context
        // template. Example: same content id at a newer version gives a replacement.
        return !freshPolicy.getContentId().equals(oldTopPolicyId) ||
                !oldTopPolicy.getInputTemplate().getContentId().equalsIgnoreVersion(contextTemplateId);
    }

    private Policy getFreshPolicyWithInContextTemplate(PolicyCMServer cmServer,
            ContentId entryPolicyId) throws CMException {
        try {
            return cmServer.getPolicy(entryPolicyId, contextTemplateId);
        } catch (CMException e) {
            // Content that no longer exists gives null so the caller skips the update; a failure
            // on existing content is rethrown.
            if (cmServer.contentExists(entryPolicyId)) {
                throw e;
            } else {
                return null;
            }
        }
    }
}
