/*
 * Keeps views as ordinary content items in the content service, each one found through an external
 * id built from its name. A view's data holds its name under group "b". For every referenced
 * version it also holds a reference, the insert time, the inserter and the commit time, grouped
 * per content item. Update methods lock the view's id, reread the view, copy its data into a
 * mutable StdContentData and commit that data as a branching update. Lookups pick, for each
 * content item, the newest referenced version whose stored commit time is not later than a view
 * time.
 */
package com.dorvavia.examples.tinyservice.cm.view;

import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.view.ViewEntry;
import com.dorvavia.service.cm.api.view.ViewInfo;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

import java.util.HashMap;
import java.util.Vector;

/**
 * Tiny ViewService实现，视图以内容的形式存储.
 */
public class TinyViewService {

	/**
	 * Group that holds the view's own "name" component. It is kept apart from the "cid_" groups
	 * that hold references.
	 */
	protected static final String DEF_GRP = "b";

	protected static final String INSERT_TIME = ".it";

	protected static final String INSERTER = ".ip";

	protected static final String COMMIT_TIME = ".ct";

	// 需要导入数据内容的过滤器
	protected static final StdContentTransferFilter dataFilter = new StdContentTransferFilter(
			true, false, true);

	// 不需要导入数据内容的过滤器
	protected static final StdContentTransferFilter emptyFilter = new StdContentTransferFilter(
			false, false, false);

	/** 用于内容操作的ContentService */
	protected TinyContentService cs;

	/**
	 * Maps a view id to its lock object. Entries are created on demand and stay for the life of
	 * the service.
	 */
	protected HashMap locks;

	/**
	 * Besides creating the two default views, this flag also makes removeView refuse ids 0 and 1.
	 */
	protected boolean createDefaultViews;

	/**
	 * Default views are created while the constructor runs, so tcs must already be able to
	 * translate external ids and commit.
	 */
	public TinyViewService(TinyContentService tcs, boolean createDefaultViews) {
		cs = tcs;
		this.createDefaultViews = createDefaultViews;
		locks = new HashMap();
		if (createDefaultViews) {
			createView0And1();
		}
	}

	/**
	 * Major under which every view is created and looked up by id. It is protected, so a subclass
	 * can override it.
	 */
	protected int getViewMajor() {
		return -4;
	}

	protected int getViewContentsMajor() {
		return -4;
	}

	/**
	 * Each view counts as present if it was either just created or can be found by name. A failure
	 * is only printed, so construction goes on even if a view cannot be made.
	 */
	protected void createView0And1() {
		try {
			// view 0
			if (createView("MAIN", null) == null
					&& getViewByName("MAIN", null) == null) {
				throw new RuntimeException("view 0 create failed");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// view 1
			if (createView("MAIN_PUBLIC", null) == null
					&& getViewByName("MAIN_PUBLIC", null) == null) {
				throw new RuntimeException("view 1 create failed");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** 确保相同的视图上的操作（下面的方法）同步，简单实现 */
	protected Object getSyncObject(int id) {
		// Access to the map is serialized on the map itself. Every call for the same id gets the
		// same object, so callers lock per view and different views do not block each other.
		synchronized (locks) {
			Object lock = locks.get(Integer.valueOf(id));
			if (lock != null) {
				return lock;
			}
			lock = new Object();
			locks.put(Integer.valueOf(id), lock);
			return lock;
		}
	}

	protected String makeExternalId(String name) {
		return "_view_" + name;
	}

	protected String makeGroup(ContentId cid) {
		// Uses only major and minor, so all versions of one item share a group. For example, major
		// 1 and minor 42 give "cid_1_42".
		return new StringBuffer().append("cid_").append(cid.getMajor()).append(
				"_").append(cid.getMinor()).toString();
	}

	protected String makeName(ContentId cid) {
		if (cid instanceof RealContentId) {
			// A real id adds its commit id to the group, so commit 3 of the example gives
			// "cid_1_42_3". One reference name exists per version.
			return new StringBuffer().append(makeGroup(cid)).append("_").append(
					((RealContentId) cid).getCommitId()).toString();
		} else {
			return makeGroup(cid);
		}
	}

	/**
	 * Synchronized on the service, so two calls cannot both pass the name check for the same name.
	 */
	public synchronized ViewInfo createView(String name, CMSubject caller)
			throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		// check if name already used, return null if so
		String externalId = makeExternalId(name);
		ContentId cid = cs.translateExternalId(externalId, caller);
		ContentData cd = null;
		if (cid != null) {
			RealContentId rid = new StdRealContentId(cid.getMajor(), cid
					.getMinor(), 0);
			ContentTransfer ct = cs.getContent(rid, emptyFilter, caller);
			// An existing view is detected by reading its version 0 without data. If the status
			// matches, the name is taken and null is returned.
			if (ct.getStatusCode() == 20000) {
				return null;
			}
		}
		// create content-stuff here
		ContentTransferCommand ctc = cs.createNewContent(getViewMajor(), false,
				1, null);
		// add name as a component
		cd = new StdContentData();
		cd.setComponent(DEF_GRP, "name", name);
		ctc.setContentData(cd);
		ctc.setExternalId(externalId); // register external id
		ContentTransfer ct = cs.commit(ctc, dataFilter, null);
		if (StatusCode.isOk(ct.getStatusCode())) {
			ContentDataRead data = ctc.getContentData();
			// The id is taken from the content data's real content id after the commit. The
			// returned info carries the data from the command.
			cid = cd.getRealContentId();
			return new TinyViewInfo(cid.getMinor(), name, data, ct
					.getContentInfo());
		}
		return null;
	}

	public ViewInfo getViewByName(String name, CMSubject caller)
			throws CMSServerException {
		String externalId = makeExternalId(name);
		ContentId cid = cs.translateExternalId(externalId, caller);
		if (cid == null) {
			return null;
		}
		RealContentId rid = new StdRealContentId(cid.getMajor(), cid.getMinor(),
				0);
		ContentTransfer ct = cs.getContent(rid, dataFilter, caller);
		if (StatusCode.isOk(ct.getStatusCode())) {
			ContentDataRead cd = ct.getContentData();
			cid = ct.getRealContentId();
			return new TinyViewInfo(cid.getMinor(), name, cd, ct
					.getContentInfo());
		}
		return null;
	}

	public ViewInfo getViewById(int id, CMSubject caller)
			throws CMSServerException {
		ContentId cid = new StdContentId(getViewMajor(), id);
		RealContentId rid = new StdRealContentId(cid.getMajor(), cid.getMinor(),
				0);
		ContentTransfer ct;
		// the view's updates (addToView) commit under its lock: read during one, its files are half written or gone
		synchronized (getSyncObject(id)) {
			ct = cs.getContent(rid, dataFilter, caller);
		}
		if (StatusCode.isOk(ct.getStatusCode())) {
			ContentDataRead cd = ct.getContentData();
			// By-id lookups learn the name from the stored component, while getViewByName uses the
			// name it was given.
			String name = cd.getComponent(DEF_GRP, "name");
			return new TinyViewInfo(cid.getMinor(), name, cd, ct
					.getContentInfo());
		}
		return null;
	}

	public void removeView(int id, CMSubject caller)
			throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		synchronized (getSyncObject(id)) {
			// Checked under the view's lock so that it cannot interleave with updates to the same
			// view.
			if (createDefaultViews && (id == 0 || id == 1)) {
				throw new CMSConflictException(40903,
						"view 0 and 1 cannot be removed");
			}

			ContentId cid = new StdContentId(getViewMajor(), id);
			cs.removeContent(cid, caller);
		}
	}

	public void addToView(int id, ViewEntry[] ve, CMSubject caller)
			throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		synchronized (getSyncObject(id)) {
			// Rereading inside the lock makes the update start from the latest committed data.
			// Concurrent adds to the same view therefore do not overwrite each other.
			TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
			if (viewInfo == null) {
				throw new CMSNotFoundException(40400,
						"no view with id " + id);
			}
			// One insert time is shared by every entry of this call.
			long insertTime = System.currentTimeMillis();
			ContentDataRead cdr = viewInfo.getContentDataRead();
			ContentData cd = new StdContentData(cdr);

			for (int i = 0; i < ve.length; i++) {
				RealContentId rid = ve[i].getRealContentId();
				long commitTime = ve[i].getViewTime();
				String inserter = ve[i].getInsertedBy();
				// The caller's principal is used only when the entry has no inserter. If both are
				// missing, the inserter stays null.
				if (inserter == null && caller != null) {
					inserter = caller.getPrincipal();
				}

				String grp = makeGroup(rid);
				String name = makeName(rid);
				setRef(cd, grp, name, rid, insertTime, inserter, commitTime);
			}

			// commit, allowing branching
			ContentTransferCommand ctc = cs
					.createContentTransferUpdateCommand(viewInfo
							.getContentInfo().getLatestCommittedId(), cd, true,
							caller);
			// The returned transfer is not checked, so a failed commit is not reported from here.
			cs.commit(ctc, emptyFilter, null);
		}
	}

	protected void setRef(ContentData cd, String group, String name,
			RealContentId rid, long insertTime, String inserter, long commitTime) {
		// Times are stored as decimal strings and parsed back in getCommitTime.
		setRef(cd, group, name, rid, String.valueOf(insertTime), inserter,
				String.valueOf(commitTime));
	}

	protected void setRef(ContentData cd, String group, String name,
			RealContentId rid, String insertTime, String inserter,
			String commitTime) {
		// The reference and its three components all share the reference name as a prefix, so one
		// call sets or clears them together.
		cd.setContentReference(group, name, rid);
		cd.setComponent(group, name + INSERT_TIME, insertTime);
		cd.setComponent(group, name + INSERTER, inserter);
		cd.setComponent(group, name + COMMIT_TIME, commitTime);
	}

	protected long getCommitTime(ContentDataRead cdr, RealContentId rid) {
		String group = makeGroup(rid);
		String name = makeName(rid);
		// A missing or non-numeric commit time falls back to -1. Such a reference still counts as
		// visible at any view time of 0 or later, but it loses to any version with a real time.
		String t = cdr.getComponent(group, name + COMMIT_TIME);
		try {
			return Long.parseLong(t);
		} catch (Exception ex) {
			// ignore
		}
		return -1;
	}

	public void removeVersionFromView(int id, RealContentId[] rid,
			CMSubject caller) throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		synchronized (getSyncObject(id)) {
			TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
			// Unlike addToView, a missing view is silently ignored here.
			if (viewInfo != null) {
				ContentDataRead cdr = viewInfo.getContentDataRead();
				ContentData cd = new StdContentData(cdr);

				for (int i = 0; i < rid.length; i++) {
					String grp = makeGroup(rid[i]);
					String name = makeName(rid[i]);
					// Only the entry of that exact version is nulled, while other versions of the
					// same item stay on the view.
					setRef(cd, grp, name, null, (String) null, null, null);
				}

				// commit, allowing branching
				ContentTransferCommand ctc = cs
						.createContentTransferUpdateCommand(viewInfo
								.getContentInfo().getLatestCommittedId(), cd,
								true, caller);
				cs.commit(ctc, emptyFilter, null);
			}
		}
	}

	public void removeContentFromView(int id, ContentId[] cid, CMSubject caller)
			throws CMSServerException, CMSSecurityException,
			CMSNotFoundException, CMSConflictException {
		synchronized (getSyncObject(id)) {
			TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
			if (viewInfo != null) {
				ContentDataRead cdr = viewInfo.getContentDataRead();
				ContentData cd = new StdContentData(cdr);

				for (int i = 0; i < cid.length; i++) {
					String grp = makeGroup(cid[i]);
					// Every reference name in the item's group is nulled, which clears all of its
					// versions from the view.
					String names[] = cd.getContentReferenceNames(grp);

					for (int j = 0; j < names.length; j++) {
						setRef(cd, grp, names[j], null, (String) null, null,
								null);
					}
				}

				// commit, allowing branching
				ContentTransferCommand ctc = cs
						.createContentTransferUpdateCommand(viewInfo
								.getContentInfo().getLatestCommittedId(), cd,
								true, caller);
				cs.commit(ctc, emptyFilter, null);
			}
		}
	}

	public boolean existsVersionOnView(int id, RealContentId rid,
			CMSubject caller) throws CMSServerException {
		TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
		if (viewInfo != null) {
			ContentDataRead cdr = viewInfo.getContentDataRead();
			// This checks the reference of this exact version, whose name includes the commit id.
			return cdr.getContentReference(makeGroup(rid), makeName(rid)) != null;
		}
		return false;
	}

	public boolean existsContentOnView(int id, ContentId cid, CMSubject caller)
			throws CMSServerException {
		TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
		if (viewInfo != null) {
			ContentDataRead cdr = viewInfo.getContentDataRead();
			String names[] = cdr.getContentReferenceNames(makeGroup(cid));
			// Any reference name in the item's group counts, whatever its version.
			return names.length > 0;
		}
		return false;
	}

	public RealContentId getContent(int id, ContentId cid, long viewTime,
			CMSubject caller) throws CMSServerException {
		// A view time of -1 means now.
		if (viewTime == -1) {
			viewTime = System.currentTimeMillis();
		}
		TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
		if (viewInfo != null) {
			ContentDataRead cdr = viewInfo.getContentDataRead();
			String grp = makeGroup(cid);
			String names[] = cdr.getContentReferenceNames(grp);
			return getContentAt(grp, names, cdr, viewTime);
		}
		return null;
	}

	protected RealContentId getContentAt(String group, String names[],
			ContentDataRead cdr, long viewTime) {
		RealContentId result = null;
		long resultCommittedTime = -1;
		for (int i = 0; i < names.length; i++) {
			String refName = names[i];
			RealContentId v = (RealContentId) cdr.getContentReference(group,
					refName);

			long committedTime = getCommitTime(cdr, v);
			// This keeps the newest version that is not later than viewTime. For example, commit
			// times 100, 200 and 300 with a view time of 250 give 200. Ties keep the first name
			// found, because the comparison is strict.
			if (committedTime <= viewTime) {
				if (result == null || committedTime > resultCommittedTime) {
					result = v;
					resultCommittedTime = committedTime;
				}
			}
		}
		return result;
	}

	public RealContentId[] getAllContentAt(int id, long viewTime,
			CMSubject caller) throws CMSServerException {
		if (viewTime == -1) {
			viewTime = System.currentTimeMillis();
		}
		TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
		if (viewInfo != null) {
			ContentDataRead cdr = viewInfo.getContentDataRead();
			Vector rids = new Vector();

			String grps[] = cdr.getContentReferenceGroupNames();

			for (int i = 0; i < grps.length; i++) {
				// Each element is a group name, not a content id, and it is passed as the group to
				// getContentAt.
				String cid = grps[i];
				String names[] = cdr.getContentReferenceNames(cid);

				RealContentId rid = getContentAt(cid, names, cdr, viewTime);
				if (rid != null) {
					rids.add(rid);
				}
			}
			// Returns null for a missing view and an empty array when no version is visible, with
			// at most one id per content item.
			return (RealContentId[]) rids.toArray(new RealContentId[0]);
		}
		return null;
	}

	public RealContentId[] getContentHistory(int id, ContentId cid,
			CMSubject caller) throws CMSServerException {
		TinyViewInfo viewInfo = (TinyViewInfo) getViewById(id, caller);
		if (viewInfo != null) {
			ContentDataRead cdr = viewInfo.getContentDataRead();
			// The commit id 0 only serves to build the group, which ignores commit ids.
			RealContentId rid = new StdRealContentId(cid.getMajor(),
					cid.getMinor(), 0);
			String grp = makeGroup(rid);
			String names[] = cdr.getContentReferenceNames(grp);
			// Lists every referenced version, whatever its commit time, in the order the data
			// returns the names.
			RealContentId result[] = new RealContentId[names.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = (RealContentId) cdr.getContentReference(grp,
						names[i]);
			}
			return result;
		}
		return null;
	}

}
