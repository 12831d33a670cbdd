/*
 * Connects to a content repository over HTTP. It creates a remote proxy for each repository
 * service under one base URL and stores them in the fields inherited from
 * AbstractContentRepository. The content service proxy is additionally wrapped by
 * ContentServiceClientWrapper, and management is served by a local no-op object instead of a
 * remote proxy. The handled majors are also read remotely, through the major service.
 */
package com.dorvavia.cm.client;

import com.dorvavia.service.cm.api.SecurityService;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.basic.content.ContentServiceClientWrapper;
import com.dorvavia.service.cm.legacy.LegacyService;
import com.dorvavia.service.cm.legacy.WorkflowService;
import com.dorvavia.service.cm.standard.management.ManagementServiceNoop;
import com.dorvavia.service.cm.standard.server.AbstractContentRepository;

import no.tornado.brap.client.ServiceProxyFactory;

import org.apache.http.client.HttpClient;

public class ContentRepositoryHttp extends AbstractContentRepository
{

    public ContentRepositoryHttp(HttpClient httpClient, String baseUrl)
    {                
        // Each service is reached at baseUrl plus its own path, such as baseUrl/content-service;
        // all proxies share the one HttpClient.
        ContentService csProxy = ServiceProxyFactory.createProxy(ContentService.class, 
                httpClient, baseUrl + "/content-service");
        contentService = new ContentServiceClientWrapper(csProxy, true);
        
        majorService =
             ServiceProxyFactory.createProxy(MajorService.class, 
                    httpClient, baseUrl + "/major-service");                

        fileService =
            ServiceProxyFactory.createProxy(FileService.class, 
                   httpClient, baseUrl + "/file-service");                

        lockService =
            ServiceProxyFactory.createProxy(LockService.class, 
                   httpClient, baseUrl + "/lock-service");                

        securityService =
            ServiceProxyFactory.createProxy(SecurityService.class, 
                   httpClient, baseUrl + "/security-service");                
        
        batchService =
            ServiceProxyFactory.createProxy(BatchService.class, 
                   httpClient, baseUrl + "/batch-service");                

        workflowService =
            ServiceProxyFactory.createProxy(WorkflowService.class, 
                   httpClient, baseUrl + "/workflow-service");                

        legacyService =
            ServiceProxyFactory.createProxy(LegacyService.class, 
                   httpClient, baseUrl + "/legacy-service");                
        
        // No remote endpoint is created for management; calls go to the no-op implementation.
        managementService = new ManagementServiceNoop();
    }

    @Override
    public int[] getHandledMajorsIds() 
    {        
        // Returns the major ids in the order the major service lists them; an empty MajorInfo
        // array gives an empty result.
        MajorInfo[] majorInfos = getMajorService().getHandledMajors();
        int[] result = new int[majorInfos.length];
        
        for (int i = 0; i < majorInfos.length; i++) {
            result[i] = majorInfos[i].getId();
        }
        
        return result;
    }
}
