/*
 * Presents a possibly absent VersionInfo as a VersionInfo. Each getter forwards to the wrapped
 * object, or returns -1 or null when nothing is wrapped. Serialization hands the wrapped object to
 * the same broker writer StdVersionInfo uses and reads one back with the broker's reader.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdVersionInfoWrapper implements VersionInfo, Externalizable {
	static final long serialVersionUID = -1L;

	private VersionInfo _versionInfo;

	public StdVersionInfoWrapper() {
		
	}
	
	public StdVersionInfoWrapper(VersionInfo versionInfo) {
		_versionInfo = versionInfo;
	}
	
	public void setVersionInfo(VersionInfo versionInfo) {
		_versionInfo = versionInfo;
	}
	
	public VersionInfo getVersionInfo() {
		return _versionInfo;
	}

    public RealContentId getRealContentId() {
        return _versionInfo != null ? _versionInfo.getRealContentId() : null;
    }

    /**
     * A value of -1 signals an empty wrapper for both numeric getters, distinct from the 0 that
     * StdVersionInfo(RealContentId) sets.
     */
    public int getVersion() {
        return _versionInfo != null ? _versionInfo.getVersion() : -1;
    }

    public long getCommittedTime() {
        return _versionInfo != null ? _versionInfo.getCommittedTime() : -1;
    }

    public String getCommittedBy() {
        return _versionInfo != null ? _versionInfo.getCommittedBy() : null;
    }

    public RealContentId getPreviousVersion() {
        return _versionInfo != null ? _versionInfo.getPreviousVersion() : null;
    }
    
    @Override
    public int hashCode() {
    	return ObjectUtil.hash(_versionInfo);
    }
    
    @Override
    public boolean equals(Object object) {
    	// Hash and equality come from the wrapped object rather than the wrapper, so the other
    	// object is compared with the wrapped instance itself.
    	return ObjectUtil.equals(_versionInfo, object);
    }

    @Override
    public String toString() {
      return "(" + ObjectUtil.toString(_versionInfo) + ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeVersionInfo(out, false, _versionInfo);
    }

    public void readExternal(ObjectInput in) throws IOException
    {
        readExternal((DataInput)in);
    }
    
    public void readExternal(DataInput in) throws IOException
    {
    	// Replaces the wrapped object with whatever the broker reads. No class version is read
    	// directly in this method.
    	_versionInfo = StdCMSObjectBroker.readVersionInfo(in, false);
    }	
}
