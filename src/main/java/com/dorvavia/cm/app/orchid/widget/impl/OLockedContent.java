/*
 * Builds a screen that lists locked content and lets the user release locks. initSelf creates a
 * content type select, a "locked by" radio group, Search and Unlock buttons, an optional Unlock
 * All button, and finally the paged list. The Search, Unlock and Unlock All listeners each end by
 * calling listLocked. listLocked reads every lock from the CM server, filters the locks in memory
 * by type and locker, and passes the ids to the paged list through an in-memory sequence model.
 * The list calls back into createItem to build one row per content id.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.app.orchid.model.impl.LockedContentModel;
import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListDecoratorWithCopy;
import com.dorvavia.cm.app.orchid.widget.impl.list.OSelectableList;
import com.dorvavia.cm.app.util.impl.ActionInfoBuilder;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.LocalizationInfoBuilder;
import com.dorvavia.cm.app.util.impl.ResourceInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.OConfirmButton;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.ORadioGroup;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OLockedContent extends OExtendedWidgetBase implements
		OPagedContentSequence.ItemFactory {

	private static String CLASS = OLockedContent.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Option value of the "locked by me" radio choice, compared against the checked value in
	 * listLocked.
	 */
	private final String LOCKER_ME = "lockerMe";

	/**
	 * Option value of the "locked by anyone" choice; any value other than LOCKER_ME clears the
	 * locker filter.
	 */
	private final String LOCKER_ALL = "lockerAll";

	private OMajorSelect majorSelect;

	private ORadioGroup lockedBy;

	private OSubmitButton updateButton; // "Search"

	private OSubmitButton unlockButton; // "Unlock"

	/**
	 * Stays null when the user lacks the UNLOCK permission or the check fails, so localRender must
	 * test it before rendering.
	 */
	private OConfirmButton unlockAllButton; // "Unlock All", <- requires
											// permission

	private UserId locker = null;

	/**
	 * Paged list widget that listLocked refreshes with each new result set; created last in
	 * initSelf.
	 */
	private OPagedContentSequenceModel contentSequenceModelWidget;

	/**
	 * The unlock listener reads the current selection from this list, so it must exist before any
	 * Unlock event is processed.
	 */
	private OSelectableList selectableList;

	public void initSelf(OrchidContext oc) throws OrchidException {
		majorSelect = new OMajorSelect();
		majorSelect.setConfigMajorFilter("lockView");
		addAndInitChild(oc, majorSelect);
		// These settings come after addAndInitChild. Setting 1 overrides whatever first major
		// OMajorSelect.initSelf preselected, and the any option (-1) is added in its preRender.
		majorSelect.setUseAnyMajor(true);
		majorSelect.setSelectedMajor(1);

		lockedBy = new ORadioGroup();
		addAndInitChild(oc, lockedBy);
		lockedBy.addOption(LocaleUtil.format("cm.label.LockedByMe", oc
				.getMessageBundle()), LOCKER_ME, oc);
		lockedBy.addOption(LocaleUtil.format("cm.label.LockedByAnyone", oc
				.getMessageBundle()), LOCKER_ALL, oc);
		// Defaults to anyone, so the first search lists every user's locks.
		lockedBy.setChecked(LOCKER_ALL);

		updateButton = new OSubmitButton();
		updateButton.setLabel(LocaleUtil.format("cm.action.Search", oc
				.getMessageBundle()));
		addAndInitChild(oc, updateButton);
		updateButton.addSubmitListener(new WidgetEventListener() {
			public void processEvent(OrchidContext orchidContext, OrchidEvent e)
					throws OrchidException {
				listLocked(orchidContext);
			}
		});

		unlockButton = new OSubmitButton();
		unlockButton.setLabel(LocaleUtil.format("cm.action.Unlock", oc
				.getMessageBundle()));
		addAndInitChild(oc, unlockButton);
		unlockButton.addSubmitListener(new WidgetEventListener() {
			public void processEvent(OrchidContext orchidContext, OrchidEvent e)
					throws OrchidException {
				// Each selected id is unlocked separately through the model, then the list is
				// rebuilt so released items drop out.
				ContentId[] selected = selectableList
						.getSelectedContentIdList();
				for (int i = 0; i < selected.length; i++) {
					((LockedContentModel) getModel(orchidContext))
							.unlock(selected[i]);
				}
				listLocked(orchidContext);
			}
		});

		// The permission is checked on the user's own UserData content: the major id of "UserData"
		// plus the user's integer id, asking for "UNLOCK".
		try {
			User user = DorvaviaApplication.getUser(oc);
			PolicyCMServer cmServer = ((LockedContentModel) getModel(oc))
					.getCMServer();

			int userMajor = cmServer.getMajorByName("UserData");
			ContentId userDataId = new ContentId(userMajor, user
					.getIntegerId());
			boolean hasUnlockPermission = cmServer.checkPermission(userDataId, "UNLOCK",
					true);

			if(hasUnlockPermission) {
				unlockAllButton = new OConfirmButton();
				unlockAllButton.setLabel(LocaleUtil.format("cm.action.UnlockAll", oc
						.getMessageBundle()));
				addAndInitChild(oc, unlockAllButton);
				unlockAllButton.setConfirmMessage(LocaleUtil.format("cm.msg.ConfirmUnlockAllLocked", oc.getMessageBundle()));

				unlockAllButton.addSubmitListener(new WidgetEventListener() {
					public void processEvent(OrchidContext orchidContext, OrchidEvent e)
					throws OrchidException {
						((LockedContentModel) getModel(orchidContext)).unlockAll();

						listLocked(orchidContext);
					}
				});

			}
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "initSelf",
					"Could not initialize the 'unlock all' button", e);
		}

		addAndInitContentSequenceModel(oc);
	}

	private void addAndInitContentSequenceModel(OrchidContext oc)
			throws OrchidException {
		// OListBasic receives this widget as its ItemFactory, so every row comes from createItem;
		// the decorator provides the selection that the unlock listener reads.
		selectableList = new OListDecoratorWithCopy(new OListBasic(this));
		contentSequenceModelWidget = new OPagedContentSequenceModel(
				selectableList);
		addAndInitChild(oc, contentSequenceModelWidget);
	}

	/**
	 * The three builders fill in the ContentInfo that getContentInfo returns to createItem:
	 * actions, resources and "language" localization.
	 */
	public OrchidModel createModel() {
		LockedContentModel model = new LockedContentModel();
		model.addContentInfoBuilder(new ActionInfoBuilder());
		model.addContentInfoBuilder(new ResourceInfoBuilder());
		model
				.addContentInfoBuilder(new LocalizationInfoBuilder(
						"language"));
		return model;
	}

	public void listLocked(OrchidContext oc) throws OrchidException {
		// A null locker means no locker filter, so locks held by anyone are listed.
		if (LOCKER_ME.equals(lockedBy.getCheckedValue())) {
			// If the user cannot be found, the warning is logged and locker keeps the value from
			// the previous call.
			try {
				locker = DorvaviaApplication.getUser(oc)
						.getUserId();
			} catch (Exception e) {
				logger.logp(Level.WARNING, CLASS, "listRecent",
						"Could not get current user", e);
			}
		} else {
			locker = null;
		}

		ArrayList<ContentId> ids = new ArrayList<ContentId>();
		// -1, the "any" type, lists locks on content of every type.
		int major = majorSelect.getSelectedMajor();
		PolicyCMServer cmServer = ((LockedContentModel) getModel(oc))
				.getCMServer();
		try {
			// All locks are fetched and then filtered here. For example, with major 2 selected, a
			// lock on content with major 1 is skipped; with locker null, every remaining lock is
			// listed.
			LockInfo[] locks = cmServer.findAllLocks();
			for (LockInfo lock : locks) {
				if (major != -1 && lock.getLocked().getMajor() != major) {
					continue;
				}
				if (locker == null
						|| locker.equals(lock.getLocker().getUserId())) {
					ids.add(lock.getLocked());
				}
			}
		} catch (CMException e) {
			logger.log(Level.WARNING, "Could not get locks.", e);
		}
		InMemoryContentSequenceModel listModel = new InMemoryContentSequenceModel(
				ids);
		// The model has to be initialized before it is used
		listModel.init(oc);
		contentSequenceModelWidget.refreshResultView(oc, listModel);

		unlockButton.setEnabled(true);
	}

	/**
	 * Called by the list for each content id. It returns null when no ContentInfo exists or
	 * anything throws, and no row is built in that case.
	 */
	public OWidget createItem(OrchidContext oc, ContentId contentId) {
		try {
			LockedContentModel lockModel = (LockedContentModel) getModel(oc);

			ContentInfo contentInfo = lockModel.getContentInfo(contentId);

			// Content without info gets no list item.
			if (contentInfo == null) {
				return null;
			}

			OContentListItem item = new OContentListItem();
			item.setContentInfo(contentInfo);

			// Only locks the model reports as unlockable get an active checkbox; the rest show a
			// disabled one.
			if (lockModel.isUnlockable(item.getContentId())) {
				item.setCheckboxEnabled(true);
			} else {
				item.setCheckboxEnabled(false);
			}

			item.setShowCheckbox(true);
			item.setShowMenu(false);
			item.getLockInfo().setModel(lockModel);

			/*
			 * Over write name of locked content and add a view action.
			 */
			contentInfo.setName(lockModel.getLockedContentName(item
					.getContentId()));

			contentInfo.addAction("view");

			return item;
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "createListItem",
					"Could not create a list item", e);
			return null;
		}
	}

	/**
	 * Writes the type select and radio group in labelled fieldsets, then the buttons, then the
	 * paged list.
	 */
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		Device device = oc.getDevice();
		device
				.println("<fieldset class=\"field\"><h2><label for='"
						+ majorSelect.getCompoundId() + "'>");
		device.printLocalized("cm.label.TypeOfContent");
		device.println("</label></h2>");
		majorSelect.render(oc);
		device.println("</fieldset>");
		device.println("<fieldset class=\"field\"><h2>");
		device.printLocalized("cm.label.LockedByUser");
		device.println("</h2>");
		lockedBy.render(oc);
		device.println("</fieldset>");
		updateButton.render(oc);
		unlockButton.render(oc);
		if(unlockAllButton != null) {
			unlockAllButton.render(oc);
		}
		device.println("<br />");
		contentSequenceModelWidget.render(oc);
	}
}
