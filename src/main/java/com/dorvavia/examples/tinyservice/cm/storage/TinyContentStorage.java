/*
 * Reads stored content for the ContentStorage interface from a TinyPersistentStorage and does not
 * write any back. Each load goes through readContent or readContentHistory, and any IOException
 * from them is rethrown as a CMSServerException. loadContentTransfer builds a full transfer from
 * the history, the version info and the data of one version. On the write side, the delete, sync
 * and close methods and most store methods do nothing. The five-argument store always throws
 * UnsupportedOperationException.
 */
package com.dorvavia.examples.tinyservice.cm.storage;

import com.dorvavia.examples.tinyservice.cm.content.TinyPersistentStorage;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentHistory;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.io.IOException;

/**
 * Tiny ContentStorage接口实现，负责内容数据的存储，从磁盘文件读取.
 */
public class TinyContentStorage implements ContentStorage {
	/**
	 * The only state. Every load method reads through it, and nothing here writes to it.
	 */
	protected TinyPersistentStorage fileStorage;

	public TinyContentStorage(TinyPersistentStorage fileStorage) {
		this.fileStorage = fileStorage;
	}

	/** 从磁盘文件导入内容字段信息 */
	public ContentInfo loadContentInfo(ContentId cid) throws CMSServerException {
		// The content info is the whole history object, so each call reads the metadata of all
		// versions.
		return loadContentHistory(cid);
	}
	
	/** 从磁盘文件导入内容数据 */
	public ContentDataRead loadContentData(RealContentId rcid) throws CMSServerException {
		try {			
			return fileStorage.readContent(rcid);
		} catch (IOException ioe) {
			// The IOException is not passed on, only a fixed message.
			throw new CMSServerException(50000, "Error reading content data");
		}
	}

	/** 从磁盘文件导入一个完整的内容，包括字段、数据和状态信息 */
	public ContentTransfer loadContentTransfer(RealContentId rcid) throws CMSServerException {
		// The history is read twice, once for the info and once inside loadVersionInfo, plus once
		// for the data. An error in any of these reads aborts the whole transfer.
		return new StdContentTransfer(rcid, 
	                                  loadContentInfo(rcid),
									  loadVersionInfo(rcid),
									  loadContentData(rcid), 
									  20000);
	}

	/** 从磁盘文件导入内容历史信息（所有版本的信息） */
	public ContentHistory loadContentHistory(ContentId cid) throws CMSServerException {
		try {
			return fileStorage.readContentHistory(cid);
		} catch (IOException ioe) {
			throw new CMSServerException(50000, "Error reading content meta data");
		}
	}

	/** 从磁盘文件导入指定版本的状态信息 */
	public VersionInfo loadVersionInfo(RealContentId rcid) throws CMSServerException {
		ContentHistory cmd = loadContentHistory(rcid);
		// Picks the entry that matches the commit id of rcid out of the full history.
		return cmd.getVersionInfo(rcid.getCommitId());
	}

	/** 该实现为空，不将内容历史信息存储到磁盘 */
	public void store(ContentHistory cmd) throws CMSServerException {
	}

	/** 不支持存储内容，总是抛出UnsupportedOperationException */
	public void store(RealContentId rcid, ContentInfo contentInfo, VersionInfo versionInfo, 
	                  ContentDataRead contentData, int statusCode) throws CMSServerException {
		throw new UnsupportedOperationException();
	}

	public void store(ContentTransfer contentTransfer) {
		// Transfers with a non-OK status are rejected here. OK ones go on to the five-argument
		// store, which throws as well, so this method throws UnsupportedOperationException in
		// every case.
		if (!StatusCode.isOk(contentTransfer.getStatusCode())) {
			throw new UnsupportedOperationException(
					"Unable to store transfer objects with non-OK status");
		}

		store(contentTransfer.getRealContentId(), contentTransfer
				.getContentInfo(), contentTransfer.getVersionInfo(),
				contentTransfer.getContentData(), contentTransfer
						.getStatusCode());

	}

	/** 该实现为空，不将版本未找到信息存储到磁盘 */
	public void storeNotFound(RealContentId rcid, int status) {
	}

	/** 该实现为空，不将指定版本的状态码信息存储到磁盘 */
	public void store(VersionInfo vmd, boolean updateContentHistory)
			throws CMSServerException {
	}

	/** 该实现为空，不从磁盘删除已存储的内容 */
	public void deleteContent(ContentId contentId) throws CMSServerException {
	}

	/** 该实现为空，不从磁盘删除已存储指定的版本的内容 */
	public void deleteVersion(RealContentId realContentId)
			throws CMSServerException {
	}

	public Statistics getStatistics() {
		return null;
	}

	public void close() {
	}

	public void sync() {
	}
}
