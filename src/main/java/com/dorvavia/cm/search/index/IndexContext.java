package com.dorvavia.cm.search.index;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;

/**
 * This interface contains methods that provide access to the Dorvavia application and the CM server. 
 */
 @PublicApi
public interface IndexContext
{

    /**
	 * Returns the pear application
	 * 
	 * @return the application
	 */
    public CMApplication getApplication();

    /**
	 * Returns the CM server
	 * 
	 * @return the cmserver
	 */
    public PolicyCMServer getCMServer();
    
    /**
	 * Returns the index name
	 * 
	 * @return the name
	 */
    public String getName();

    /**
     * Get the last indexed date for a ContentId. 
     * The candidate id is used together with the index key to determine when the candidate
     * was indexed. The trigger is not checked for the date in any way.
     * 
     * @param candidate the candidate ID
     * @return the date/time when index was performed for the ID
     */
    public Date getLastIndexDate(Candidate candidate);
    
    /**
     * Get the indexed versioned ID for a ContentId. 
     * The candidate id is used together with the index key to return the version that
     * was indexed.
     * 
     * @param candidate the candidate ID
     * @return the versioned content id that was indexed for the ID
     */
    public VersionedContentId getIndexedContentId(Candidate candidate);

    /**
     * Method used to fast check whether a candidate already exists in the index.
     * 
     * @param candidate the candidate ID
     * @return true if candidate exist in index
     */
    public boolean isInIndex(Candidate candidate);

    /**
     * Method used to add or fetch persistent data shared by all index clients for this index.
     * This may be used for storing data needed for analyzing usage history or for passing data
     * between index clients which is stored between index runs.
     * 
     * @param key Key used as a reference
     * @return The string value of the metadata.
     */
    public String getMetaData(String key);

    /**
     * Counterpart of getMetaData. Stored data is shared by all index clients of this index and
     * kept between index runs, so a key written by one client is seen by the others.
     */
    public void setMetaData(String key, String data);
}
