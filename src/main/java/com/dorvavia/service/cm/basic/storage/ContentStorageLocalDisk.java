/*
 * Stores content histories and per-version content data in two disk-backed persistent maps under
 * one directory, serving the load, store and delete hooks of its serializer base class. Each map
 * access is done while holding that map's monitor. When a call fails with a runtime I/O error
 * caused by a closed channel, the affected map is closed, recreated from the same directory and
 * name, and the call is retried. Storing a history may first trim it to a maximum number of
 * versions, and the data of the trimmed versions is deleted only after the history itself is
 * saved.
 */
package com.dorvavia.service.cm.basic.storage;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentHistory;
import com.dorvavia.service.cm.standard.storage.CMSStorageException;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentStorageLocalDisk extends AbstractContentStorageSerializer implements
		ContentStorage {
	/**
	 * Any value of zero or below turns version trimming off, because limitNumberOfVersions acts
	 * only when the limit is positive.
	 */
	public static final int DEFAULT_MAX_VERSIONS = -1;
	/**
	 * Not final because the reopen methods swap in a fresh map; callers synchronize on whichever
	 * instance the field holds at that moment.
	 */
	protected HashMapPersistent<ContentId, StdContentHistory> _contentHistorys;
	protected HashMapPersistent<RealContentId, ContentDataRead> _contentDatas;
	protected final int _maxVersions;
	private final File _directory;

	public ContentStorageLocalDisk(File directory) throws IOException {
		this(directory, DEFAULT_MAX_VERSIONS);
	}

	public ContentStorageLocalDisk(File directory, int maxVersions) throws IOException {
		_directory = directory;
		_contentHistorys = createHistoryCache();
		_contentDatas = createDataCache();
		_maxVersions = maxVersions;
	}

	
	/**
	 * Both maps live in the same directory and are told apart only by the names passed here, so a
	 * reopen finds the same entries again.
	 */
	private HashMapPersistent<RealContentId, ContentDataRead> createDataCache() throws IOException {
		return new HashMapPersistent<RealContentId, ContentDataRead>(
				_directory, "data");
	}

	private HashMapPersistent<ContentId, StdContentHistory> createHistoryCache() throws IOException {
		return new HashMapPersistent<ContentId, StdContentHistory>(_directory,
				"history");
	}

	private boolean reopenDataCache(RuntimeIOException ioe) {
		Throwable cause = ioe.getCause();
		
		return reopenDataCache(cause);
	}
	
	/**
	 * Only a ClosedChannelException counts as recoverable; for any other cause it returns false
	 * and leaves the map untouched so the caller throws its own error. The old map is closed and
	 * the field replaced while holding the old instance's lock, so no other call can use it
	 * mid-swap. A failure to close or recreate becomes a CMSStorageException instead of a false
	 * result.
	 */
	private boolean reopenDataCache(Throwable cause) {
		if (cause instanceof ClosedChannelException) {
			// Clear the interrupt status so the reopened channel is usable
			Thread.interrupted();
			
			try {
				synchronized (_contentDatas) {
					_contentDatas.close();
				
					HashMapPersistent<RealContentId, ContentDataRead> newDataCache = createDataCache();

					_contentDatas = newDataCache;
				}
				
				return true;
			} catch (IOException e) {
				throw new CMSStorageException("Unable to reopen cache", e);
			}
		} else {
			return false;
		}
	}

	private boolean reopenHistoryCache(RuntimeIOException ioe) {
		Throwable cause = ioe.getCause();
		
		return reopenHistoryCache(cause);
	}
	
	/**
	 * Same recovery as reopenDataCache, applied to the history map.
	 */
	private boolean reopenHistoryCache(Throwable cause) {
		if (cause instanceof ClosedChannelException) {
			// Clear the interrupt status so the reopened channel is usable
			Thread.interrupted();
			
			try {
				synchronized (_contentHistorys) {
					_contentHistorys.close();
				
					HashMapPersistent<ContentId, StdContentHistory> newHistoryCache = createHistoryCache();

					_contentHistorys = newHistoryCache;
				}
				
				return true;
			} catch (IOException e) {
				throw new CMSStorageException("Unable to reopen cache", e);
			}
		} else {
			return false;
		}
	}

	/**
	 * The cast assumes every entry in the data map is a StdContentData. After a successful reopen
	 * the lookup is repeated on the new map by recursion.
	 */
	@Override
	protected StdContentData loadStdContentData(RealContentId rcid)
	throws CMSStorageException {
		try {
			synchronized (_contentDatas) {
				return (StdContentData) _contentDatas.get(rcid);
			}
		} catch (RuntimeIOException ioe) {
			if (reopenDataCache(ioe)) {
				return loadStdContentData(rcid);
			} else {
				throw new CMSStorageException("Unable to load data", ioe);
			}
		}
	}

	@Override
	protected void storeContentData(ContentDataRead cdr)
	throws CMSStorageException {
		try {
			synchronized (_contentDatas) {
				_contentDatas.put(cdr.getRealContentId(), cdr);
			}
		} catch (RuntimeIOException ioe) {
			// On a closed channel the map is reopened and the whole put is repeated; any other
			// failure is wrapped and thrown.
			if (!reopenDataCache(ioe)){
				throw new CMSStorageException("Unable to store data", ioe);
			} 

			storeContentData(cdr);
		}
	}

	@Override
	protected void deleteContentData(RealContentId rcid)
	throws CMSStorageException {
		try {
			synchronized (_contentDatas) {
				_contentDatas.remove(rcid);
			}
		} catch (RuntimeIOException ioe) {
			if (!reopenDataCache(ioe)) {
				throw new CMSStorageException("Unable to delete data", ioe);
			}

			deleteContentData(rcid);
		}
	}

	/**
	 * A null list, as returned by limitNumberOfVersions when nothing is trimmed, does nothing. The
	 * ids are copied so the caller's list is left unchanged, and each id is dropped from the copy
	 * only after its removal succeeds. If removing b in [a, b, c] fails, the retry receives [b, c]
	 * and does not repeat a.
	 */
	protected void deleteContentData(List<RealContentId> rcids) throws CMSStorageException {
		if (rcids == null) {
			return;
		}
		
		List<RealContentId> remaining = new ArrayList<RealContentId>(rcids);

		Iterator<RealContentId> iterator = remaining.iterator();

		try {
			synchronized (_contentDatas) {
				while (iterator.hasNext()) {
					_contentDatas.remove(iterator.next());
					iterator.remove();
				}
			}
		} catch (RuntimeIOException ioe) {
			if (!reopenDataCache(ioe)) {
				throw new CMSStorageException("Unable to delete data", ioe);
			}

			deleteContentData(remaining);
		}
	}
	
	@Override
	protected StdContentHistory loadStdContentHistory(ContentId cid)
	throws CMSStorageException {
		try {
			synchronized (_contentHistorys) {
				return _contentHistorys.get(cid);
			}
		} catch (RuntimeIOException ioe) {
			if (reopenHistoryCache(ioe)) {
				return loadStdContentHistory(cid);
			} else {
				throw new CMSStorageException("Unable to load history", ioe);
			}
		}
	}

	@Override
	protected void storeContentHistory(StdContentHistory cmd)
	throws CMSStorageException {

		// Trimming edits the history in place before it is saved, so the stored history no longer
		// lists the versions whose data is deleted at the end of this method.
		List<RealContentId> versionsToRemove = limitNumberOfVersions(cmd);

		try {
			synchronized (_contentHistorys) {
				_contentHistorys.put(cmd.getContentId(), cmd);
			}
		} catch (RuntimeIOException ioe) {
			if (!reopenHistoryCache(ioe)) {
				throw new CMSStorageException("Unable to store history", ioe);
			}

			storeContentHistory(cmd);
		}

		// Runs only after the history has been stored, including after a retry; the list is null
		// when nothing was trimmed.
		deleteContentData(versionsToRemove);
	}

	/**
	 * Returns the ids of versions dropped from the history, or null when the limit is off or not
	 * exceeded. Versions are taken from the start of the array, skipping the latest committed one.
	 * Example: limit 3 with 5 versions gives 2 to remove; if index 0 is the latest committed,
	 * indexes 1 and 2 are removed and 0, 3 and 4 remain. If skipping leaves too few candidates,
	 * fewer than the computed count are removed.
	 */
	private List<RealContentId> limitNumberOfVersions(
			StdContentHistory cmd) {
		
		ArrayList<RealContentId> result = null;
		
		if (_maxVersions > 0) {
			VersionInfo[] versionInfos = cmd.getVersionInfos();

			if (versionInfos.length > _maxVersions) {
				int elementsToRemove = versionInfos.length - _maxVersions;

				result = new ArrayList<RealContentId>(
						elementsToRemove
					);
				
				RealContentId latestCommittedId = cmd.getContentInfo() != null ?
						cmd.getContentInfo().getLatestCommittedId() : null;
				
				for (int i = 0; i < versionInfos.length && elementsToRemove > 0; i++) {
					VersionInfo versionInfo = versionInfos[i];

					RealContentId rcid = versionInfo.getRealContentId();

					// The latest committed version is never removed
					if(latestCommittedId != null && latestCommittedId.equals(rcid)) {
						continue;
					}
					
					cmd.removeVersionInfo(rcid.getCommitId());
					
					result.add(rcid);

					--elementsToRemove;
				}
			}
		} 

		return result;
	}

	@Override
	protected void deleteContentHistory(ContentId cid)
	throws CMSStorageException {
		try {
			synchronized (_contentHistorys) {
				_contentHistorys.remove(cid);
			}
		} catch (RuntimeIOException ioe) {
			if (!reopenHistoryCache(ioe)) {
				throw new CMSStorageException("Unable to delete history", ioe);
			}

			deleteContentHistory(cid);
		}
	}

	/**
	 * Rebuilds the history map first, then the data map, each under its own lock. Here the
	 * exception itself, not its cause, is checked for a closed channel.
	 */
	public void rebuild() throws CMSStorageException {
		try {
			synchronized (_contentHistorys) {
				_contentHistorys.rebuild();
			}
			
			synchronized (_contentDatas) {
				_contentDatas.rebuild();
			}
		} catch (IOException ioe) {
			boolean reopened = reopenDataCache(ioe);
			
			// The history reopen is written first in the or-expression so that it runs even when
			// the data map was already reopened; the rebuild is repeated if either map was
			// reopened.
			reopened = reopenHistoryCache(ioe) || reopened;
			
			if (!reopened) {
				throw new CMSStorageException("Unable to rebuild cache", ioe);
			} else {
				rebuild();
			}
		}
	}

	/**
	 * Flushes the history map, then the data map. After a reopen triggered by a closed channel it
	 * calls rebuild rather than sync again.
	 */
	@Override
	public void sync() throws CMSStorageException {
		try {
			synchronized (_contentHistorys) {
				_contentHistorys.sync();
			}
			
			synchronized (_contentDatas) {
				_contentDatas.sync();
			}
		} catch (IOException ioe) {
			boolean reopened = reopenDataCache(ioe);
			
			reopened = reopenHistoryCache(ioe) || reopened;
			
			if (!reopened) {
				throw new CMSStorageException("Unable to sync cache", ioe);
			} else {
				rebuild();
			}
		}
	}

	/**
	 * Closes the history map before the data map; if the first close fails, the second is not
	 * attempted.
	 */
	@Override
	public void close() throws CMSStorageException {
		try {
			synchronized (_contentHistorys) {
				_contentHistorys.close();
			}
			
			synchronized (_contentDatas) {
				_contentDatas.close();
			}
		} catch (IOException ioe) {
			throw new CMSStorageException("Unable to close cache", ioe);
		}
	}

	/**
	 * History map statistics fill the metadata slot and data map statistics fill the content data
	 * slot of the base class.
	 */
	@Override
	public ContentStorage.Statistics getStatistics() {
		return new Statistics(
			getContentStatistics(),
			getVersionStatistics()
		);
	}
	
	public CollectionStatistics getContentStatistics() {
		synchronized (_contentHistorys) {
			return _contentHistorys.getStatistics();
		}
	}
	
	public CollectionStatistics getVersionStatistics() {
		synchronized (_contentDatas) {
			return _contentDatas.getStatistics();
		}
	}

	/**
	 * An inner class, so the two count methods read the live map sizes of the enclosing storage
	 * under its locks, while the other getters read the statistics objects passed in. Those
	 * getters cast the stored statistics to HashMapPersistent.Statistics to reach index and file
	 * details.
	 */
	public class Statistics extends
			AbstractContentStorageSerializer.Statistics {
		public Statistics(CollectionStatistics contentMetaDataStatistics,
				CollectionStatistics contentDataStatistics) {
			super(contentMetaDataStatistics, contentDataStatistics);
		}

		/**
		 * Asks the current data map, which after a reopen may be a newer instance than the one the
		 * passed-in statistics came from.
		 */
		@Override
		public int getNumberOfStoredContentDatas() {
			synchronized (ContentStorageLocalDisk.this._contentDatas) {
				return ContentStorageLocalDisk.this._contentDatas.size();
			}
		}

		public int getContentDataIndexSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getIndexSize();
		}

		public long getContentDataIndexFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getIndexFileSize();
		}

		public List getContentDataDataFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getDataFilesSize();
		}
		
		public long getContentDataTotalFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getTotalFileSize();
		}

		public int getContentDataActiveDataFile() {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getActiveDataFile();
		}

		public int getContentDataGCIndex() {
			return ((HashMapPersistent.Statistics) _contentDataStatistics)
					.getGCIndex();
		}

		/**
		 * Same live count as above, taken from the history map.
		 */
		@Override
		public int getNumberOfStoredContentMetaDatas() {
			synchronized (ContentStorageLocalDisk.this._contentHistorys) {
				return ContentStorageLocalDisk.this._contentHistorys.size();
			}
		}

		public int getContentMetaDataIndexSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getIndexSize();
		}

		public long getContentMetaDataIndexFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getIndexFileSize();
		}

		public List getContentMetaDataDataFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getDataFilesSize();
		}

		public long getContentMetaDataTotalFileSize() throws IOException {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getTotalFileSize();
		}

		public int getContentMetaDataActiveDataFile() {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getActiveDataFile();
		}

		public int getContentMetaDataGCIndex() {
			return ((HashMapPersistent.Statistics) _contentMetaDataStatistics)
					.getGCIndex();
		}
	}
}
