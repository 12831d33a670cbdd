/*
 * In edit mode, this widget autosaves the content being edited at a configured interval and offers
 * to switch between the autosaved draft and the latest committed version. The constructor resolves
 * the current, latest committed and autosaved version ids once. initSelf then builds the poll
 * script, two submit links and a close button, and registers an Ajax listener. Each poll event
 * reaches AutoSaveEventListener, which runs autoSave and answers with a notifyAutoSave callback
 * carrying the tooltip text. localRender and renderAutosaveNotifier draw the notice area and
 * status spans. Outside edit mode every step returns early, and initSelf must run before rendering
 * because rendering uses the fields it sets.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentHistory;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.state.operation.AutoSaveOperations;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.impl.OContentViewWidget;
import com.dorvavia.cm.app.policy.impl.AutoSaveConfigPolicy;
import com.dorvavia.cm.app.util.SystemIdsInternal;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.AjaxEventListener;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.event.PollEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SubmitEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OSubmitLink;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OAjaxButton;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget that handles auto saving.
 */
public class OAutoSaveWidget extends OWidgetBase {

	/**
	 * Tells the shared ActionEventListener class which abort-and-switch flow a link starts.
	 */
	private static enum Action {
		ABORT_EDIT_AND_EDIT_AUTOSAVED, ABORT_EDIT_AND_EDIT_COMMITTED
	}

	private static final long serialVersionUID = 3941835926607105702L;

	private static Logger LOG = LogUtil.getLog();

	private final OContentViewWidget _contentView;
	private final PolicyCMServer _cmServer;
	private final Content _content;

	private final boolean _editMode;
	//true if editing an autosaved version.
	private final boolean _autoSaveEdit;
	/**
	 * In edit mode this is the current id when an autosaved version is being edited, an earlier
	 * draft found in the history, or an id with version -99 when none is found; it is null outside
	 * edit mode.
	 */
	private final VersionedContentId _autoSavedId;
	/**
	 * When the lookup throws CMException this holds an id with version -99, which
	 * hasCommittedVersion treats as "no committed version".
	 */
	private final VersionedContentId _latestCommittedId;
	private final VersionedContentId _currentId;

	/**
	 * Holds the poll scripts and is created only in edit mode; it stays empty when the autosave
	 * frequency is -1.
	 */
	private OJavaScript _javaScript;

	private OSubmitLink _abortAndEditAutoSavedLink;
	private OSubmitLink _abortAndEditCommittedLink;

	/**
	 * These texts are filled in initSelf; _autoSaveTooltip stays empty until the first successful
	 * autosave, and while it is empty the "saved" span is hidden.
	 */
	private String _autoSavingText;
	private String _autoSavedText;
	private String _autoSaveTooltip;
	private String _autoSaveTooltipPrefix;
	private DateFormat _timeFormat;

	/**
	 * Only the close button changes this, setting it to false; the shown code never sets it back
	 * to true.
	 */
	private boolean _showAutoSaveArea = true;
	private OAjaxButton _hideAutoSaveAreaButton;

	public OAutoSaveWidget(OContentViewWidget contentView,
			PolicyCMServer cmServer, Content content, boolean editMode) {
		_contentView = contentView;
		_cmServer = cmServer;
		_content = content;
		_editMode = editMode;
		_currentId = content.getContentId();
		if (_editMode) {
			// The session value must be exactly the string "true"; any other value means a
			// committed version is being edited.
			_autoSaveEdit = "true".equals(_contentView.getContentSession().getValue("versionAutoSaved"));
			_latestCommittedId = getLatestCommittedId(cmServer, _currentId);
			// This needs _autoSaveEdit, which is set two lines above, so the order of these
			// assignments matters.
			_autoSavedId = getAutoSavedId(cmServer, _autoSaveEdit, _currentId);
		} else {
			_autoSavedId = null;
			_autoSaveEdit = false;
			_latestCommittedId = null;
		}

		// Detailed logging to track autosaved versions
		if (LOG.isLoggable(Level.FINE)) {
			try {
				ContentHistory contentHistory = _cmServer
						.getContentHistory(_currentId);
				LOG.fine(String.format("Information about: %s", _currentId
						.getContentId().getContentId().getContentIdString()));

				VersionInfo[] versions = contentHistory.getVersionInfos();
				for (VersionInfo info : versions) {
					String tags = " <=";
					if (info.getVersion() == _currentId.getVersion()) {
						tags += " current";
					}

					if (_latestCommittedId != null && info.getVersion() == _latestCommittedId.getVersion()) {
						tags += " latestCommitted";
					}

					if (_autoSavedId != null && info.getVersion() == _autoSavedId.getVersion()) {
						tags += " autoSaved";
					}

					LOG.fine(String.format(
							"version: %d, date: %s, committed: %s %s", info
									.getVersion(), info
									.getVersionCreationDate(), info
									.isCommitted(),
							tags.length() > 3 ? tags : ""));
				}
			} catch (CMException e) {
				// Catch silently
			}
		}
	}

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		// Outside edit mode no children are created; localRender and renderAutosaveNotifier return
		// early too, so they never touch the null fields.
		if (!_editMode)
			return; // Not editing content

		_javaScript = new OJavaScript();
		// The frequency is in seconds. With 30 the poll fires every 30000 ms, and with -1 (config
		// unreadable) no poll is scheduled.
		int refreshInterval = getAutoSaveFrequency();
		if (refreshInterval != -1) {
			_javaScript.addScript(String
					.format(
							"addPollEvent(\"%s\", %s, null, \"mainform\", null, new AutoSaveLifecycleHook(), true)",
							getCompoundId(), (1000 * refreshInterval)));
			// Autosave to the server straight away, but only if there is
			// no committed version yet
			if (!hasCommittedVersion()) {
				_javaScript.addScript(String.format(
						"addSeleniumPageLoadDelay();\n" +
						"$(function() { AjaxEventController.trigger('%s',  {    javaClass: 'com.dorvavia.orchid.ajax.event.PollEvent',    eventData: null }, 'mainform', null, new AutoSaveLifecycleSeleniumHook(), true)})", getCompoundId()));
			}
		}
		addAndInitChild(oc, _javaScript);

		_abortAndEditAutoSavedLink = new OSubmitLink();
		_abortAndEditAutoSavedLink.setLabel(LocaleUtil.format(
				"cm.autosave.AbortAndEditAutosavedVersion", oc
						.getMessageBundle()));
		_abortAndEditAutoSavedLink
				.setStylesheetClass("p-autosave-edit-autosaved");
		_abortAndEditAutoSavedLink
				.addSubmitListener(new ActionEventListener(
						_abortAndEditAutoSavedLink,
						Action.ABORT_EDIT_AND_EDIT_AUTOSAVED));
		addAndInitChild(oc, _abortAndEditAutoSavedLink);

		_abortAndEditCommittedLink = new OSubmitLink();
		_abortAndEditCommittedLink.setLabel(LocaleUtil.format(
				"cm.autosave.AbortAndEditCommittedVersion", oc
						.getMessageBundle()));
		_abortAndEditCommittedLink.setStylesheetClass("p-autosave-edit-committed");
		_abortAndEditCommittedLink
				.addSubmitListener(new ActionEventListener(
						_abortAndEditCommittedLink,
						Action.ABORT_EDIT_AND_EDIT_COMMITTED));
		addAndInitChild(oc, _abortAndEditCommittedLink);

		_timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, oc
				.getLocale());
		_autoSaveTooltipPrefix = LocaleUtil.format("cm.autosave.TooltipPrefix",
				oc.getMessageBundle());
		// An empty tooltip keeps the "saved" indicator hidden in renderAutosaveNotifier.
		_autoSaveTooltip = "";
		_autoSavedText = LocaleUtil.format("cm.autosave.AutoSaved", oc
				.getMessageBundle());
		_autoSavingText = LocaleUtil.format("cm.autosave.AutoSaving", oc
				.getMessageBundle());

		// The click clears _showAutoSaveArea, and setUpdateWidgetOnClick(this) re-renders this
		// widget, so localRender then leaves out the area and emits the layout script.
		_hideAutoSaveAreaButton = new OAjaxButton() {
			private static final long serialVersionUID = -8343979250922861392L;

			@Override
			public void onClick(OrchidContext oc, ClickEvent clickEvent)
					throws OrchidException {
				_showAutoSaveArea = false;
			}
		};
		_hideAutoSaveAreaButton.setUpdateWidgetOnClick(this);
		_hideAutoSaveAreaButton.setStylesheetClass("close-button icon");
		addAndInitChild(oc, _hideAutoSaveAreaButton);

		// Routes Ajax events addressed to this widget into AutoSaveEventListener, which is what
		// drives autoSave from the poll.
		getTree().registerAjaxEventListener(this, new AutoSaveEventListener());
	}

	/**
	 * Builds the prefix followed by the current time, formatted in the LONG time style of the
	 * request locale.
	 */
	private String getLastAutoSaveTooltip() {
		return _autoSaveTooltipPrefix + " "
				+ _timeFormat.format(TimeUtil.getPlatformDefaultCalendar().getTime());
	}

	/**
	 * Each link gets its own listener bound to that link and an Action. The widget identity check
	 * ignores submit events coming from other widgets.
	 */
	private class ActionEventListener implements WidgetEventListener {
		private OWidget _widget;
		private Action _action;

		public ActionEventListener(OWidget widget, Action action) {
			_widget = widget;
			_action = action;
		}

		@Override
		public void processEvent(OrchidContext oc, OrchidEvent e) {
			if (e instanceof SubmitEvent && e.getWidget() == _widget) {
				try {
					switch (_action) {
					// Queues two flow events in this order: a silent abort that removes the
					// current version and closes it, then an edit of the autosaved version.
					case ABORT_EDIT_AND_EDIT_AUTOSAVED:
						CMEvent abortEvent = new CMEvent(OAutoSaveWidget.this);
						EventData abortEventData = EventDataUtil.createVersionedContentEventData(
								"abortRemoveVersionAndClose",
								_currentId);
						abortEventData.setValue("silentAbort", "true");
                        abortEvent.setData(abortEventData);
						oc.addFlowEvent(abortEvent);
						CMEvent editEvent = new CMEvent(OAutoSaveWidget.this);
						EventData editEventData = EventDataUtil.createVersionedContentEventData(
								"edit",
								_autoSavedId);
						editEvent.setData(editEventData);
                        oc.addFlowEvent(editEvent);
						break;
					// Queues a silent abort-and-close of the current content, then an edit of the
					// latest committed version.
					case ABORT_EDIT_AND_EDIT_COMMITTED:
						CMEvent closeEvent = new CMEvent(OAutoSaveWidget.this);
						EventData abortEventData2  = EventDataUtil.createContentEventData(
								"abortAndClose",
								_currentId);
                        abortEventData2.setValue("silentAbort", "true");
                        closeEvent.setData(abortEventData2);
						oc.addFlowEvent(closeEvent);
						CMEvent editEvent2 = new CMEvent(OAutoSaveWidget.this);
						editEvent2.setData(EventDataUtil.createVersionedContentEventData(
								"edit",
								_latestCommittedId));
                        oc.addFlowEvent(editEvent2);
						break;
					}
				} catch (Exception exc) {
					LOG.log(Level.WARNING, "Could not handle submit event", exc);
				}
			}

		}
	}

    /**
     * Writes the saving and saved spans. The saved span carries an inline display:none until a
     * successful autosave has set the tooltip.
     */
    public void renderAutosaveNotifier(OrchidContext oc) throws IOException {
        if (!_editMode)
			return;
        
        Device device = oc.getDevice();
        device.println(String
                .format("<span class='p-autosave-tooltip' title='%s'>"
                        + "  <span class='p-autosave-notifier'>"
                        + "    <span class='p-autosave-saving'> %s</span>"
                        + "    <span class='p-autosave-saved' %s>%s</span>"
                        + "  </span>"
                        + "</span>", _autoSaveTooltip, _autoSavingText,
                        (StringUtil.isEmpty(_autoSaveTooltip)) ? " style='display: none;' "
                                : "", _autoSavedText));
    }

	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {        
		if (!_editMode)
			return;
		Device device = oc.getDevice();
		_javaScript.render(oc);

		// The area shows while it has not been closed and either an autosaved version is being
		// edited or a draft exists. In the first case the committed link appears only if a
		// committed version exists; otherwise the autosaved link is offered. After closing, a
		// script re-runs setupWorkFrameLayout on document ready.
		if (_showAutoSaveArea && (_autoSaveEdit || hasAutosavedVersion())) {
			device.println("<div class='p-autosave-area'>");
			if (_autoSaveEdit) {
				device.printLocalized("cm.autosave.YouAreEditingAnAutosavedVersion");
				if (hasCommittedVersion()) {
					_abortAndEditCommittedLink.render(oc);
				}
			} else if (hasAutosavedVersion()) {
				device.printLocalized("cm.autosave.ThereIsAnAutosavedVersion");
				_abortAndEditAutoSavedLink.render(oc);
			}
			_hideAutoSaveAreaButton.render(oc);
			device.println("</div>");
		} else if (!_showAutoSaveArea) {
			oc.getDevice()
					.println(
							"<script type='text/javascript'>$(document).ready(function() {setupWorkFrameLayout();});</script>");
		}
	}

	/**
	 * Testing for a version of at least 0 excludes the -99 ids returned when a lookup fails or
	 * finds nothing.
	 */
	private boolean hasAutosavedVersion() {
		return _autoSavedId != null && _autoSavedId.getVersion() >= 0;
	}

	private boolean hasCommittedVersion() {
		return _latestCommittedId != null && _latestCommittedId.getVersion() >= 0;
	}

	@Override
	public boolean isAjaxTopWidget() {
		return true;
	}

	/**
	 * @return <code>true</code> if a version was autosaved.
	 */
	public boolean autoSave() {
		// Runs the "saveAuto" action on the view state and reads back
		// AutoSaveOperations.CONTENT_AUTOSAVED. String.valueOf turns a null value into "null",
		// which Boolean.valueOf reads as false.
		boolean autosaved = false;
		if (_editMode && getAutoSaveFrequency() != -1) {
			ActionData ad = ActionDataUtil.createContentActionData(
					"saveAuto", _content.getContentId());
			_contentView.getViewPane().getViewState().executeAction(ad);
			autosaved = Boolean.valueOf(
					String.valueOf(_contentView.getViewState().getValue(
							AutoSaveOperations.CONTENT_AUTOSAVED))).booleanValue();

			// Only a successful save refreshes the tooltip timestamp.
			if (autosaved) {
				_autoSaveTooltip = getLastAutoSaveTooltip();
			}
		}
		return autosaved;
	}

	public VersionedContentId getContentId() {
		return _currentId;
	}

	public boolean getEditMode() {
		return _editMode;
	}

	/**
	 * Reads the config policy on every call, both in initSelf and in each autoSave. It returns -1
	 * when the policy cannot be fetched, which disables polling and saving.
	 */
	private int getAutoSaveFrequency() {
		int globalAutosaveFrequency = -1;
		try {
			AutoSaveConfigPolicy config =
				(AutoSaveConfigPolicy) _cmServer.getPolicy(SystemIdsInternal.AUTOSAVE_CONFIG);
			globalAutosaveFrequency = config.getAutosaveFrequency();
		} catch (CMException e) {
			LOG.log(Level.WARNING,
					"Couldn't get system config content, autosave will not be performed!",
					e);
		}

		return globalAutosaveFrequency;
	}

	/**
	 * When not editing a draft, this walks back from the latest version for at most 5 steps. It
	 * stops at a missing or committed version and returns the first version whose
	 * "p.saveTemporary"/"isAutoSave" component is "true". For example, if latest is 12 and version
	 * 11 is uncommitted and flagged, it returns 11. A negative previous version leaves the history
	 * unchanged, so the remaining passes do nothing.
	 */
	private static VersionedContentId getAutoSavedId(PolicyCMServer cmServer, boolean autoSaveEdit, VersionedContentId idInEdit) {
		if (autoSaveEdit) {
			return idInEdit;
		} else {
			try {
				VersionInfo history = cmServer.getVersionInfo(idInEdit.getLatestVersionId());

				for (int i = 0; i < 5; i++) {
					int previousVersion = history.getPreviousVersion();
					if (previousVersion >= 0) {
						VersionedContentId candidateId = idInEdit.getOtherVersionId(previousVersion);
						try {
							history = cmServer.getVersionInfo(candidateId);
						} catch (ContentOperationFailedException e) {
							LOG.log(Level.FINE,
									"No such content version: " + candidateId.getContentIdString(), e);
							break;
						}
						if (history.isCommitted()) {
							break;
						}
						ContentRead candidate = cmServer.getContent(candidateId);
						String autoSaved = candidate.getComponent("p.saveTemporary", "isAutoSave");
						if ("true".equals(autoSaved)) {
							return candidateId;
						}
					}
				}
			} catch (CMException e) {
				LOG.log(Level.WARNING, "Could not perform content operation.", e);
			}

			return idInEdit.getOtherVersionId(-99);
		}

	}

	/**
	 * Resolves the symbolic latest-committed id to a concrete version, falling back to the -99 id
	 * on CMException.
	 */
	private static VersionedContentId getLatestCommittedId(
			PolicyCMServer cmServer, ContentId idInEdit) {
		try {
			return cmServer.translateSymbolicContentId(idInEdit.getLatestCommittedVersionId());
		} catch (CMException e) {
			return idInEdit.getOtherVersionId(-99);
		}
	}

	/**
	 * Reacts only to PollEvent. processEvent returns null when nothing was saved, so the client
	 * gets a callback only after a successful save.
	 */
	private class AutoSaveEventListener implements AjaxEventListener {
		public JSCallback processEvent(OrchidContext oc, AjaxEvent e)
				throws OrchidException {
			boolean autosaved = autoSave();
			if (autosaved) {
				return new JSCallback("notifyAutoSave",
						new String[] { _autoSaveTooltip });
			} else {
				return null;
			}
		}

		public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
			return e instanceof PollEvent;
		}

		/**
		 * Forwards decoding to the content view.
		 */
		public void decode(OrchidContext oc) throws OrchidException {
			_contentView.decode(oc);
		}

		/**
		 * Nothing to update or render here, because the response is carried entirely by the
		 * returned JSCallback.
		 */
		public void update(OrchidContext oc) throws OrchidException {
		}

		public void render(OrchidContext oc) throws OrchidException, IOException {
		}
	}

}
