package com.dorvavia.examples.tinyservice.cm.content;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.content.StdVersionInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Version info that also keeps an on-view flag per view.
 */
public class TinyVersionInfo extends StdVersionInfo {
    static final long serialVersionUID = -2l;

    /** Class version.  Only read and written if used with an external strategy. */
    public static final int classVersion = 5;

    /** The total number of views defined. */
    protected static final int VIEWCNT = 2; 

    /** 
     * The on view of the actual version, per view. 
     */
    protected boolean[] onView = new boolean[VIEWCNT];

    public TinyVersionInfo() {
    }

    /**
     * Initialize from another version info.
     */
    public TinyVersionInfo(VersionInfo versionInfo) {
        // onView is not copied from the source; it starts with every entry false.
        super(versionInfo.getRealContentId(), versionInfo.getVersion(), versionInfo.getCommittedTime(), versionInfo.getCommittedBy(), versionInfo.getPreviousVersion());
    }

    public void setOnView(int viewId, boolean isOnView) {
        // Setting an unknown view throws, while isOnView just returns false for one.
        if( viewId < 0 || viewId >= VIEWCNT ) throw new CMSServerException(50000, "No support for view id "+viewId);
        onView[viewId] = isOnView;
    }
    
    public boolean isOnView(int viewId) {
        if( viewId < 0 || viewId >= VIEWCNT ) return false;
        return onView[viewId];
    }

    /**
     * WriteExternal method for externalizable tiny version info.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        writeExternal( out, this );
    }

    /**
     * ReadExternal method for externalizable tiny version info.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // The read order must match the static writeExternal: class version, base fields, view
        // count, then one boolean per view.
        int classVersion = in.readInt();
        super.readExternal( in );

        // how to deal with the various class versions.
        int n;
        // Streams older than version 5 carry no count, so VIEWCNT booleans are assumed.
        if( classVersion >= 5 ) n = in.readInt();
        else n = VIEWCNT; // older class versions did not write the view count

        for( int i = 0; i < n; i++ ) {
            onView[i] = in.readBoolean();
        }
    }

    public static void writeExternal(ObjectOutput out, TinyVersionInfo vmd) throws IOException {
        out.writeInt(classVersion);
        StdCMSObjectBroker.writeVersionInfo(out, false, vmd);
        // The count written is the array length, and VIEWCNT booleans follow; both are 2.
        out.writeInt(vmd.onView.length);
        for( int i = 0; i < VIEWCNT; i++ ) {
            out.writeBoolean( vmd.onView[i] );
        }
    }

}
