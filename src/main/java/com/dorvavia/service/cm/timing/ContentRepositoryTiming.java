/*
 * Decorates a ContentRepository so that calls to its major, content, file, lock, batch and search
 * services pass through ProxyTiming proxies. All the proxies record into one shared
 * CallTimerHashMap. The constructor installs each proxy through the inherited setters, while the
 * id factory and management service are passed through unwrapped. This object is also the
 * TimingControlMBean given to every proxy, and each proxy reads the volatile flags on every call,
 * so toggling timing or counting takes effect at once. getManagedBeans gathers the per-service
 * beans from the proxies plus one bean for this control.
 */
package com.dorvavia.service.cm.timing;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.search.SearchService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.server.AbstractContentRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class ContentRepositoryTiming
    extends AbstractContentRepository
    implements TimingControlMBean
{
	private static Logger LOG = LogUtil.getLog();
    protected final ContentRepository _targetContentRepository;
    protected final ContentRepositoryTiming _compareToContentRepository;
    protected final String _name;
    protected final List _services = new ArrayList();
    protected final CallTimer _callTimer;
    /**
     * Timing implies counting: turning timing on forces counting on, and turning counting off
     * forces timing off.
     */
    protected volatile boolean _measureTime;
    protected volatile boolean _countRequests;

    public ContentRepositoryTiming(ContentRepository contentRepository)
    {
        this(contentRepository, null, null, true, true);
    }

    public ContentRepositoryTiming(ContentRepository contentRepository, ContentRepositoryTiming compareToContentRepository, String name, boolean measureTime, boolean countRequests)
    {
        // A null name falls back to one derived from hashCode; the name is also the group used for
        // the managed beans.
        _name = name != null ? name : "ContentRepositoryTiming-" + hashCode();
        _callTimer = new CallTimerHashMap();
        _targetContentRepository = contentRepository;
        _compareToContentRepository = compareToContentRepository;
        _measureTime = measureTime;
        _countRequests = countRequests;
        
        // Applies the timing-implies-counting rule to the initial flags, so measureTime=true with
        // countRequests=false ends with both true.
        if (measureTime && !countRequests) {
        	LOG.config("Disregarding countRequests=false since measureTime=true");
        	_countRequests = true;
        }
        
        // Each compare service comes from the compare repository, where it is that repository's
        // own timing proxy; ProxyTiming unwraps it so the summaries can report hit ratios against
        // that repository.
        MajorService managerMajorService = (MajorService) createTimedService(MajorService.class, _targetContentRepository.getMajorService(), "MajorService", _compareToContentRepository != null ?_compareToContentRepository.getMajorService() : null);
        setMajorService(managerMajorService);
        ContentService managerContentService = (ContentService) createTimedService(ContentService.class, _targetContentRepository.getContentService(), "ContentService", _compareToContentRepository != null ?_compareToContentRepository.getContentService() : null);
        setContentService(managerContentService);
        FileService managerFileService = (FileService) createTimedService(FileService.class, _targetContentRepository.getFileService(), "FileService", _compareToContentRepository != null ?_compareToContentRepository.getFileService() : null);
        setFileService(managerFileService);
        LockService managerLockService = (LockService) createTimedService(LockService.class, _targetContentRepository.getLockService(), "LockService", _compareToContentRepository != null ?_compareToContentRepository.getLockService() : null);
        setLockService(managerLockService);
        BatchService managerBatchService = (BatchService) createTimedService(BatchService.class, _targetContentRepository.getBatchService(), "BatchService", _compareToContentRepository != null ?_compareToContentRepository.getBatchService() : null);
        setBatchService(managerBatchService);
        SearchService managerSearchService = (SearchService) createTimedService(SearchService.class, _targetContentRepository.getSearchService(), "SearchService", _compareToContentRepository != null ?_compareToContentRepository.getSearchService() : null);
        setSearchService(managerSearchService);
        setIdFactory(_targetContentRepository.getIdFactory());
        setManagementService(_targetContentRepository.getManagementService());
    }
    
    /**
     * A missing service yields null, is not added to _services and so gets no managed beans;
     * otherwise the proxy's summary is filtered to this interface's name within the shared timer.
     */
    protected Object createTimedService(Class serviceInterface, Object service, String serviceName, Object compareService)
    {
        if (service == null) {
        	LOG.fine(serviceInterface + " : Service was not provided by underlying repository");
        	return null;
        }
        
        Object obj = ProxyTiming.createTimedService(serviceInterface, service, serviceName, _callTimer, compareService, new String[] { 
            serviceInterface.getName() }
            , this);
        _services.add(obj);
        return obj;
    }

    public CallTimer getCallTimer()
    {
        return _callTimer;
    }

    protected void logCall(String classname, String method, long duration)
    {
        if(_callTimer!=null) {
            _callTimer.logCall(classname, method, duration);
        }
    }

    /**
     * Forwarded to the wrapped repository directly, so this call is neither timed nor counted.
     */
    public int[] getHandledMajorsIds() throws CMSServerException
    {
        return _targetContentRepository.getHandledMajorsIds();
    }    
    
    /**
     * Each entry in _services is a proxy that also implements ProxyImplProvider; the handler
     * itself answers getProxyImpl and returns the ProxyTiming. Because allLevel is null, only the
     * per-method beans are requested, at FINE.
     */
    public DescriptiveManagedBean[] getManagedBeans()
    {
        List list = new ArrayList();

        for (Iterator iterator = _services.iterator(); iterator.hasNext();) {
            ProxyImplProvider proxyImplProvider = (ProxyImplProvider)iterator.next();
            ProxyTiming proxyImpl = (ProxyTiming) proxyImplProvider.getProxyImpl();

            DescriptiveManagedBean[] beans = proxyImpl.getManagedBeans(null, DetailLevel.FINE, _name);
            if (beans != null) {
                for (int i = 0; i < beans.length; i++) {
                    list.add(beans[i]);
                }
            }
        }

        list.add(new StandardDescriptiveManagedBean(TimingControlMBean.class, this, DetailLevel.FINE, _name, "TimerControl"));

        return 
            (DescriptiveManagedBean[])list.toArray(
                 new DescriptiveManagedBean[list.size()]);
    }
    
    public boolean isTiming()
    {
        return _measureTime;
    }
    
    /**
     * setTiming(true) with counting off calls setCounting(true), which does not call back because
     * timing is already set, so the pair cannot recurse.
     */
    public void setTiming(boolean timing)
    {
        _measureTime = timing;
        if (timing && !isCounting()) {
        	setCounting(timing);
        }
    }
    
    public boolean isCounting()
    {
        return _countRequests;
    }
    
    /**
     * setCounting(false) while timing calls setTiming(false), and that call stops there because
     * its argument is false.
     */
    public void setCounting(boolean counting)
    {
        _countRequests = counting;
        if (!counting && isTiming()) {
        	setTiming(counting);
        }
    }    
    
    public ContentRepository getContentRepository()
    {
    	return _targetContentRepository;
    }
}
