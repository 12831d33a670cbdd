package com.dorvavia.examples.tinyservice.cm.server;

import com.dorvavia.examples.tinyservice.cm.batch.TinyBatchService;
import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.examples.tinyservice.cm.content.TinyContentSettings;
import com.dorvavia.examples.tinyservice.cm.content.TinyMajorService;
import com.dorvavia.examples.tinyservice.cm.legacy.TinyLegacyService;
import com.dorvavia.examples.tinyservice.cm.lock.TinyLockService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.basic.file.FileServiceLocalDiskRaw;
import com.dorvavia.service.cm.standard.server.AbstractContentRepository;

import java.io.File;

/**
 * Repository that wires the content, major, legacy, batch, lock and file services, all built in init from
 * one TinyContentSettings.
 */
public class TinyContentRepository extends AbstractContentRepository {

	/**
	 * This constructor does not call init, so init must run before the repository is used.
	 */
	public TinyContentRepository() {
	}

	/** 指定内容数据的持久化存储目录 */
	public TinyContentRepository(String persistentStorageDir) {
	    init(new TinyContentSettings(persistentStorageDir));
	}
	
	public TinyContentRepository(TinyContentSettings settings) {
	    init(settings);
	}

	public void init(TinyContentSettings settings) {
		
		// initialize the ContentService:
		TinyContentService contentService = new TinyContentService(settings);
		// The content service is created first because the batch service below is built on this
		// same instance.
		setContentService(contentService);

		// initialize the MajorService:
		TinyMajorService majorService = new TinyMajorService();
		// Each major name is registered with a fixed id from 1 to 17; getHandledMajorsIds reports
		// these ids. Articles are 1 and departments 2, as the site engine's content paths expect.
		majorService.addMajor("AdaptedContentWrapper", 3);
		majorService.addMajor("AppConfig", 6);
		majorService.addMajor("Article", 1);
		majorService.addMajor("Community", 4);
		majorService.addMajor("Content", 5);
		majorService.addMajor("Department", 2);
		majorService.addMajor("InputTemplate", 7);
		majorService.addMajor("LayoutElement",8);
		majorService.addMajor("OutputTemplate", 9);
		majorService.addMajor("ReferenceMetaData", 10);
		majorService.addMajor("UserData", 11);
		// the majors that the ACL editor's permission groups name (DefaultPermissionDefinitionFactory)
		majorService.addMajor("Workflow", 12);
		majorService.addMajor("WorkflowType", 13);
		majorService.addMajor("MajorConfig", 14);
		majorService.addMajor("DiskFileStorage", 15);
		majorService.addMajor("Toc", 16);
		majorService.addMajor("PublishToc", 17);
		setMajorService(majorService);

		// initialize the LegacyService, which keeps saved versions until the content service commits them:
		TinyLegacyService legacyService = new TinyLegacyService(contentService, majorService);
		contentService.setLegacyService(legacyService);
		setLegacyService(legacyService);

		// initialize the BatchService:
		setBatchService(new TinyBatchService(contentService));
		// initialize the LockService:
		setLockService(contentService.getLockService());

		// initialize the FileService:
		File fileStorage = new File(settings.persistentStorageDir + File.separator + "files");
		// Files go in a "files" subdirectory of the storage dir, e.g. "/data/cm" gives
		// "/data/cm/files".
		FileServiceLocalDiskRaw fileService = new FileServiceLocalDiskRaw(fileStorage);
		setFileService(fileService);

	}

	/**
	 * Ids come back in the order the major service lists its majors; no majors gives an empty
	 * array.
	 */
	public int[] getHandledMajorsIds() {
		MajorInfo[] majorInfos = getMajorService().getHandledMajors();
		int[] result = new int[majorInfos.length];
		for (int i = 0; i < majorInfos.length; i++) {
			result[i] = majorInfos[i].getId();
		}
		return result;
	}
    
	public void close() {
        ContentService cs = getContentService();
        // Only a TinyContentService is closed here; with no content service set, close does
        // nothing.
        if (cs != null && cs instanceof TinyContentService) {
            ((TinyContentService) cs).close();
        }
    }

}
