/*
 * Holds one set of legacy repository layers, made of two timing repositories and one caching
 * repository, together with the management beans gathered for them. The fields are public and also
 * reached through getters and setters, which read and write them directly without checks.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.service.cm.legacy.LegacyContentRepositoryCachingManaged;
import com.dorvavia.service.cm.legacy.LegacyContentRepositoryTiming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepositoryStack {
	public LegacyContentRepositoryTiming _cacheTimingRepository;
	public LegacyContentRepositoryTiming _serverTimingRepository;
	public LegacyContentRepositoryCachingManaged _contentCachingRepository;
	
	/**
	 * Grows only through addManagedBeans; duplicates are kept and order follows insertion.
	 */
	private List<DescriptiveManagedBean> _managedBeans = new ArrayList<DescriptiveManagedBean>();

	public LegacyContentRepositoryTiming getCacheTimingRepository() {
		return _cacheTimingRepository;
	}
	
	public void setCacheTimingRepository(LegacyContentRepositoryTiming cacheTimingRepository) {
		_cacheTimingRepository = cacheTimingRepository;
	}

	public LegacyContentRepositoryTiming getServerTimingRepository() {
		return _serverTimingRepository;
	}
	
	public void setServerTimingRepository(LegacyContentRepositoryTiming serverTimingRepository) {
		_serverTimingRepository = serverTimingRepository;
	}

	public LegacyContentRepositoryCachingManaged getContentCachingRepository() {
		return _contentCachingRepository;
	}

	public void setContentCachingRepository(
			LegacyContentRepositoryCachingManaged contentCachingRepository) {
		_contentCachingRepository = contentCachingRepository;
	}
	
	public void addManagedBeans(DescriptiveManagedBean[] managedBeans)
	{
	    // A null array is ignored; null elements inside a non-null array are added as they are.
	    if (managedBeans != null)
	    {
	        Collections.addAll(_managedBeans, managedBeans);
	    }
	}
	
    public DescriptiveManagedBean[] getManagedBeans()
    {
        // Returns a new array on each call, so changing it leaves the list untouched; an empty
        // list gives an empty array.
        return _managedBeans.toArray(
                new DescriptiveManagedBean[_managedBeans.size()]);
    }	
}
