/*
 * Keeps content versions, a change log and files in memory and serves them through the content
 * repository adapter interface. createContentVersion and deleteContent update four shared
 * structures together: the versioned data map, the latest-version map, the per-id version lists
 * and the append-only change list. getContent and getContentLatestVersion first turn a Dorvavia
 * content id into an external id through the context's content adapter, then read the versioned
 * entry. recordChanges replays the change list from a numeric since token and returns the next
 * token. Files are held in a separate path-keyed map that is unrelated to versions.
 */
package com.dorvavia.cm.adapter.reference;

import com.dorvavia.cm.adapter.AdaptedContent;
import com.dorvavia.cm.adapter.AdaptedFileInfo;
import com.dorvavia.cm.adapter.AdapterContext;
import com.dorvavia.cm.adapter.AspectUtil;
import com.dorvavia.cm.adapter.ChangelistRecorder;
import com.dorvavia.cm.adapter.ContentMetadata;
import com.dorvavia.cm.adapter.ContentRepositoryAdapter;
import com.dorvavia.cm.adapter.VersionHistory;
import com.dorvavia.cm.adapter.VersionMetadata;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentRepositoryReferenceAdapter implements
		ContentRepositoryAdapter {

	/**
	 * Stored file bytes with mime type and the time they were added; the path argument is only the
	 * key in _files and is not kept here.
	 */
	public class FileDataAndInfo {
		byte[] _data;
		long _modifiedTime;
		private final String _mimeType;

		public FileDataAndInfo(String path, String mimeType, byte[] data,
				long timestamp) {
			_mimeType = mimeType;
			_data = data;
			_modifiedTime = timestamp;
		}
	}

	/**
	 * Keyed by buildVersionedKey, so each stored version of an id has its own entry, e.g. "doc-2".
	 */
	private final Map<String, ExternalSystemDataType<?>> _externalSystem = new ConcurrentHashMap<String, ExternalSystemDataType<?>>();
	/**
	 * The entry is removed once every version of an id is deleted, and lastVersionDeleted depends
	 * on that absence.
	 */
	private final Map<String, Integer> _latestVersion = new ConcurrentHashMap<String, Integer>();
	/**
	 * A plain ArrayList that is read and appended only inside _changelistMutex; positions in it
	 * are the since tokens handed out by recordChanges.
	 */
	private final List<ExternalSystemEvent> _changelist = new ArrayList<ExternalSystemEvent>();
	/**
	 * Versions in insertion order; deleteContent treats the last element as the new latest
	 * version.
	 */
	private final Map<String, List<Integer>> _versionHistory = new ConcurrentHashMap<String, List<Integer>>();

	private final Object _changelistMutex = new Object[0];

	private Map<String, FileDataAndInfo> _files = new ConcurrentHashMap<String, FileDataAndInfo>();

	@Override
	public void connect() {

	}

	@Override
	public AdaptedContent getContent(AdapterContext context,
			RealContentId contentId, CMSubject caller)
			throws CMSServerException, CMSSecurityException {
		// A null external id means the content id was never registered or has been unregistered,
		// and the method returns null.
		String externalSystemId = context.getContentAdapter().lookup(
				contentId.getContentId());

		AdaptedContent adaptedContent = null;
		if (externalSystemId != null) {
			// Commit id 3 for external id "doc" reads key "doc-3"; a deleted or never-created
			// version gives null content.
			ExternalSystemDataType<?> externalDataType = _externalSystem
					.get(buildVersionedKey(externalSystemId,
							contentId.getCommitId()));
			if (externalDataType != null) {
				Object data = getDorvaviaRepresentation(externalDataType);

				adaptedContent = new AdaptedContent(contentId);
				adaptedContent.setContentData(data);
				ContentMetadata metadata = new ContentMetadata();
				// The latest version always comes from _latestVersion, even when an older commit
				// was requested.
				metadata.setLatestVersion(new StdRealContentId(contentId
						.getContentId(), _latestVersion.get(externalSystemId)));
				metadata.setVersioned(true);
				adaptedContent.setContentMetadata(metadata);
				adaptedContent.setStatusCode(20000);
			}
		}

		return adaptedContent;
	}

	@Override
	public AdaptedContent getContentLatestVersion(AdapterContext context,
			ContentId contentId, CMSubject caller) throws CMSServerException,
			CMSSecurityException {
		String externalSystemId = context.getContentAdapter().lookup(contentId);
		if (externalSystemId == null) {
			return null;
		}
		// Null once every version has been deleted, in which case there is no latest content to
		// return.
		Integer latestVersion = _latestVersion.get(externalSystemId);
		if (latestVersion != null) {
			return getContent(context, new StdRealContentId(contentId,
					latestVersion), caller);
		}
		return null;
	}

	@Override
	public String recordChanges(AdapterContext context,
			ChangelistRecorder recorder, String since)
			throws CMSServerException, CMSApplicationException {
		// since is the decimal list size returned by an earlier call; null starts from the first
		// event, and a non-numeric value throws NumberFormatException.
		int lastSeen = 0;
		if (since != null) {
			lastSeen = Integer.parseInt(since);
		}

		synchronized (_changelistMutex) {

			// With since "3" and five events, indices 3 and 4 are replayed and "5" is returned.
			for (int i = lastSeen; i < _changelist.size(); i++) {
				ExternalSystemEvent event = _changelist.get(i);

				AspectUtil contentIdAdapter = context.getContentAdapter();
				ContentId contentId = contentIdAdapter.contentIdFor(event
						.getId());

				RealContentId id = new StdRealContentId(contentId,
						event.getVersion());
				
				recorder.recordEvent(id.getContentId(), id.getCommitId(), event
						.getEvent(), -2);
				
				// The content id must be resolved and recorded before unregistering, because
				// contentIdFor relies on the mapping still existing; the check reads
				// _latestVersion as it is at replay time.
				if (lastVersionDeleted(event)) {
					contentIdAdapter.unregister(event.getId());
				}
			}
			// The size becomes the next since token, so a caller resumes exactly after the last
			// replayed event.
			return "" + _changelist.size();
		}
	}

	/**
	 * Check if the delete we have detected this content was its last version.
	 */
	private boolean lastVersionDeleted(ExternalSystemEvent event) {
		// event type 0 is a delete
		return event.getEvent() == 0
				&& !_latestVersion.containsKey(event.getId());
	}

	@Override
	public VersionHistory getVersionHistory(AdapterContext context,
			ContentId contentId, CMSubject caller) throws CMSServerException,
			CMSSecurityException {
		String externalSystemId = context.getContentAdapter().lookup(contentId);
		if (externalSystemId == null) {
			return null;
		}
		// Null only for ids that never had a version; after all versions are deleted the list is
		// still present but empty, so an empty history is returned.
		List<Integer> versions = _versionHistory.get(externalSystemId);
		VersionHistory versionHistory = null;
		if (versions != null) {
			versionHistory = new VersionHistory();
			List<VersionMetadata> dorvaviaVersions = new ArrayList<VersionMetadata>();
			for (int version : versions) {
				RealContentId id = new StdRealContentId(contentId, version);
				VersionMetadata versionMetadata = new VersionMetadata(id);
				dorvaviaVersions.add(versionMetadata);
			}
			versionHistory.setVersions(dorvaviaVersions);
		}
		return versionHistory;
	}

	/**
	 * Simulate that the external system stores a new version of a particular
	 * content.
	 */
	public void createContentVersion(ExternalSystemDataType<?> externalData) {
		// Re-creating an existing id and version overwrites the map entry but still appends a
		// duplicate version number and another event.
		_externalSystem.put(buildVersionedKey(externalData.getId(),
				externalData.getVersion()), externalData);
		_latestVersion.put(externalData.getId(), externalData.getVersion());
		List<Integer> versions = _versionHistory.get(externalData.getId());
		if (versions == null) {
			versions = new ArrayList<Integer>();
		}
		versions.add(externalData.getVersion());
		_versionHistory.put(externalData.getId(), versions);
		// Appending under the mutex keeps recordChanges from seeing the list change while it
		// iterates.
		synchronized (_changelistMutex) {
			// event type 2 is a created version
			_changelist.add(new ExternalSystemEvent(externalData.getId(),
					externalData.getVersion(), 2));
		}
	}

	/**
	 * Only a stored id and version pair is removed and logged; deleting an unknown pair adds no
	 * event.
	 */
	public void deleteContent(String id, int version) {
		synchronized (_changelistMutex) {
			String key = buildVersionedKey(id, version);
			if (_externalSystem.containsKey(key)) {
				_externalSystem.remove(key);
				_changelist.add(new ExternalSystemEvent(id, version,
						0));
				List<Integer> versions = _versionHistory.get(id);
				// The Integer cast selects remove(Object); without it, version 3 would remove the
				// element at index 3.
				versions.remove((Integer) version);
				Integer latestVersion = _latestVersion.get(id);
				// When the latest version is deleted, the previous one becomes latest
				if (latestVersion == version){
					if (versions.size() > 0) {
						_latestVersion.put(id, versions.get(versions.size() - 1));
					} else {
						// Removing the entry is what makes lastVersionDeleted true for this delete
						// event.
						_latestVersion.remove(id);
					}
				}
			}
		}
	}

	/**
	 * Convert data from external systems representation, to the representation
	 * used by Dorvavia.
	 */
	private Object getDorvaviaRepresentation(
			ExternalSystemDataType<?> externalDataType) {
		return externalDataType.getData();
	}

	/**
	 * Pack content id and versions into a single string so that we can refer to
	 * specific versions of content using a single string.
	 */
	private String buildVersionedKey(String id, long version) {
		// ("doc", 2) gives "doc-2".
		return String.format("%s-%d", id, version);
	}

	/**
	 * One change-list entry; the event code is 2 for a created version and 0 for a delete.
	 */
	private static class ExternalSystemEvent {
		private final String _id;
		private final int _version;
		private final int _event;

		public ExternalSystemEvent(String id, int version, int event) {
			_id = id;
			_version = version;
			_event = event;
		}

		public String getId() {
			return _id;
		}

		public int getVersion() {
			return _version;
		}

		public int getEvent() {
			return _event;
		}

		@Override
		public String toString() {
			return "[event: " + _event + ", id: " + _id + ", version: "
					+ _version + "]";
		}

	}

	public void addFile(String path, String mimeType, byte[] data) {
		// The current time is stamped when the file is added, and an existing entry for the same
		// path is replaced.
		_files.put(path, new FileDataAndInfo(path, mimeType, data, System.currentTimeMillis()));
	}

	@Override
	public AdaptedFileInfo getFileInfo(AdapterContext adapterContext,
			String nativeId, int version, String path) {
		// Only the path selects the file; nativeId and version are not consulted.
		FileDataAndInfo fileDataAndInfo = _files.get(path);

		if (fileDataAndInfo == null) {
			return null;
		} else {
			// The stored modification time is passed for all three time arguments, and the size is
			// the byte array length.
			return new AdaptedFileInfo(fileDataAndInfo._mimeType,
					fileDataAndInfo._data.length, fileDataAndInfo._modifiedTime, fileDataAndInfo._modifiedTime, fileDataAndInfo._modifiedTime);
		}
	}

	@Override
	public InputStream getFileData(AdapterContext adapterContext,
			String nativeId, int version, String path) {
		FileDataAndInfo fileDataAndInfo = _files.get(path);

		if (fileDataAndInfo == null) {
			return null;
		} else {
			// Each call returns a new stream over the same stored array.
			return new ByteArrayInputStream(fileDataAndInfo._data);
		}
	}

}
