package com.dorvavia.cm.app.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.model.ListEntry;

/**
 * List entry class for web alias list model values.
 */
public class WebAliasListEntry extends ListEntry implements Comparable {
    
    private static final String SEPARATOR = " => ";
    
    protected String _alias;
    
	protected String _destUrl;
	
	protected ContentId _destId;
	
	private PolicyCMServer _cmServer;
    
	protected boolean _showDest;
	
	public boolean _mainAlias;
    
	/** Creates a new instance of WebAliasListEntry 
	 * 
	 * @param alias
	 *            Alias name for this entry, e.g. example.com
	 * @param destination
	 *            Destination of alias. This value can be a String (url),
	 *            a ContentId or a VersionedContentId.
	 * @param editMode
	 *            Enable or disable selectability of this entry      
	 * @param showDest
	 *            Flag to choose display mode.
	 * @param cmServer
	 *            CMServer to lookup ContentId
	 */
    public WebAliasListEntry(String alias, Object destination, boolean editMode, boolean showDest, PolicyCMServer cmServer) throws CMException {
        // The value is the alias. The label is the alias alone, or "alias => destination" when
        // showDest is set, for example "example.com => /news".
        super((alias + ((showDest) ? (SEPARATOR + destination) : "")), alias);
        // _cmServer and _showDest must be set before setDestination, which reads both when
        // building the label.
        _cmServer = cmServer;
        _alias = alias;
        _showDest = showDest;
        // Throws OperationFailureException for an unsupported type, so construction fails.
        setDestination(destination);
        setSelectable(editMode);
        setIconPath("/icons/link.png");
        _mainAlias = false;
    }

    /** Gets content id or url of alias.
     * 
     * @return
     *  Destination content id or url of alias.
     */
	public Object getDestination() {
        // After setDestination exactly one of _destUrl and _destId is non-null.
        return (_destUrl != null) ? (Object) _destUrl : (Object) _destId;
    }

    /** Sets destination of alias. The value can be a ContentId, a
     * VersionedContentId or a String representing a url. Correct
     * member variable is automatically chosen.     
     * @param destination
     * @throws OperationFailureException 
     */
	public void setDestination(Object destination) throws OperationFailureException {
	    if(destination instanceof String) {
	        setDestUrl((String) destination);
	    } else if (destination instanceof VersionedContentId) {
	        // Must be checked before ContentId, since a VersionedContentId also passes that test.
	        // The version is dropped, so all versions of one content count as the same
	        // destination.
	        setDestId(((ContentId) destination).getContentId());
	    } else if (destination instanceof ContentId) {
	        setDestId((ContentId) destination);
	    } else {
	        // A null destination also ends up here, with the message "Invalid destination type:
	        // null".
	        throw new OperationFailureException("Invalid destination type: " + destination);  
	    }
    }

    /** Gets alias string.
     * 
     * @return
     *  Alias as string.
     */
    public String getAlias() {
        return _alias;
    }

    /** Get url of alias destination. If alias destination is a
     * content id, this method returns null.
     * 
     * @return
     *      Url of destination or null.
     */
    String getDestUrl() {
        return _destUrl;
    }

    /** Sets url of alias destination. Automatically chooses
     * whether to show url or destination content id in list based on 
     * showDest flag.     
     * @param destUrl
     */
    void setDestUrl(String destUrl) {
        // Clearing the id keeps the url and id fields mutually exclusive.
        _destId = null;
        // The label is rebuilt only when the url actually changes.
        if(_destUrl == null || !_destUrl.equals(destUrl)) {
            _destUrl = destUrl;
            if (_showDest) {
                name = _alias + " => " + destUrl;
            }
        }        
    }

    /** Get destination content id of alias. If alias destination
     * is a url, this method returns null.
     * @return
     *  Content id of alias destiantion or null.
     */
    ContentId getDestId() {
        return _destId;
    }

    /** Sets the destination content id of alias. Method will
     * automatically resolve content name of content id if 
     * showDest flag is set.
     * @param destId
     */
    void setDestId(ContentId destId) {
        _destUrl = null;
        if(_destId == null || !_destId.equals(destId)) {            
            _destId = destId;
            if (_showDest) {
                name = _alias + " => " + destId;
                // Without a server, or when the lookup fails or returns null, the label keeps the
                // raw id. For example, major 1, minor 4711 and name "Front" give "example.com =>
                // Front (1.4711)".
                if (_cmServer != null) {
                    try {
                        Object found = _cmServer.getPolicy(destId);
                        ContentRead policy = (found instanceof ContentRead) ? (ContentRead) found : null;
                        if (policy != null) {
                            name = _alias + " => " + policy.getName() + " ("
                                    + destId.getMajor() + "." + destId.getMinor() + ")";
                        }
                    } catch (CMException e) {}
                }                
            }
        }
    }
    
    /**
     * Overrides default toString.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "WebAliasListEntry[alias: " + _alias + ", destUrl: " + _destUrl + ", destId: " + _destId + "]";
    }

    /**
     * Compares aliases lexicographically.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object object) {
        // Ordering is by alias only, using case-sensitive String order. A non-entry argument
        // throws ClassCastException.
        return _alias.compareTo(((WebAliasListEntry) object).getAlias());
    }

    /**
     * Get main alias property.
     */
    public boolean isMainAlias() {
        return _mainAlias;
    }

    /**
     * Set main alias property.
     */
    public void setMainAlias(boolean mainAlias) {
        _mainAlias = mainAlias;
    }

}
