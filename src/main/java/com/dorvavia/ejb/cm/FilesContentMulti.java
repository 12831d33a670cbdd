package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteInputStreamImpl;
import com.dorvavia.ejb.rmi.RemoteOutputStreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;

/**
 * Keeps each component group and each reference group in its own properties file. Files are told
 * apart by the configured prefix and suffix.
 */
public class FilesContentMulti extends FilesContentBase {
	protected String componentPrefix;
	protected String componentSuffix;
	protected String referencePrefix;
	protected String referenceSuffix;
	
	public static final String COMPONENT_SUFFIX = ".properties";
	public static final String REFERENCE_SUFFIX = ".contentref";
	
	public FilesContentMulti(Files filesImpl) {
		this(filesImpl, "", COMPONENT_SUFFIX);
	}
	
	public FilesContentMulti(Files filesImpl, String componentPrefix, String componentSuffix) {
		this(filesImpl, componentPrefix, componentSuffix, "", REFERENCE_SUFFIX);
	}

	public FilesContentMulti(Files filesImpl, String componentPrefix, String componentSuffix, 
					 String referencePrefix, String referenceSuffix) {
		super(filesImpl);
		this.componentPrefix = componentPrefix;
		this.componentSuffix = componentSuffix;
		this.referencePrefix = referencePrefix;
		this.referenceSuffix = referenceSuffix;
		// A leading '/' is dropped so the prefixes can be matched against stored paths. The length
		// check keeps an empty prefix from failing in charAt.
		if (componentPrefix.length() > 0 && componentPrefix.charAt(0) == '/') {
			this.componentPrefix = this.componentPrefix.substring(1);
		}
		if (referencePrefix.length() > 0 && referencePrefix.charAt(0) == '/') {
			this.referencePrefix = this.referencePrefix.substring(1);
		}
	}

	protected void deleteDirectoryInternal(String path, boolean deleteChildren)
		throws IOException {
		// Deleting the component or reference directory, with or without a trailing '/', clears
		// every group of that kind. Any other path is ignored, and deleteChildren is not
		// consulted.
		if (path.equals(componentPrefix) || path.equals(componentPrefix+"/")) {
			clearAllGroups();
		}	
		else if (path.equals(referencePrefix) || path.equals(referencePrefix+"/")) {
			clearAllRefGroups();
		}
	}
	
	protected void deleteFileInternal (String path) throws IOException {
		// Paths that groupNameFromPath rejects are ignored, so deleting them changes no group.
		String[] groupName = groupNameFromPath(path);
		if (groupName != null) {
			if (groupName[1].equals (componentSuffix)) {
				componentGroups.remove(groupName[0]);
			}
			else if (groupName[1].equals (referenceSuffix)) {
				referenceGroups.remove(groupName[0]);
			}
		}
	}

	protected Map newGroup () {
		return new Properties();
	}
	
    protected void setGroupInternal(String groupName, Map groupMap,
                                    boolean removeOthers,
                                    boolean isReferences) {
        // sanity check
        if (groupName.indexOf ('/') >= 0) {
            // A group name must stay a single path segment, because groupNameFromPath rejects any
            // path with a second '/'.
            throw new EJBException ("Group names can't contain '/' when " +
									"using FilesContentMulti for persistance");
        }

        // Use a Properties container if we're removing others,
		// that will throw out all non-Strings on store()
        if (removeOthers && !(groupMap instanceof Properties)) {
			Map group = newGroup();
			group.putAll(groupMap);
			groupMap = group;
        }
        super.setGroupInternal(groupName, groupMap, removeOthers, isReferences);
		
		// An empty group is removed by deleting its file
		if (groupMap.size() == 0) {
			String prefix = isReferences ? referencePrefix : componentPrefix;
			String suffix = isReferences ? referenceSuffix : componentSuffix;
			try {
				deleteFile(prefix + "/" + groupName + suffix);
			} catch (IOException ignore) { /* failure to delete is ignored */ }
		}
    }

	// Verifies that path is in the correct location and
	// of a valid suffix, and then constructs a 2-element string array
	// with the group name and the suffix
	protected String[] groupNameFromPath (String path) {
		// With prefix "comp" and suffix ".properties", "comp/foo.properties" gives {"foo",
		// ".properties"}: len 4, then "/foo.properties", then suf = 15 - 11 = 4.
		int len = 0;
		if (path.startsWith(componentPrefix))
			len = componentPrefix.length();
		else if (path.startsWith(referencePrefix))
			len = referencePrefix.length();
		else 
			return null;
		path = path.substring(len);
		
		if (len == 0 && path.charAt(0) != '/') path = "/" + path; // importFile strips the leading '/'
		if (path.charAt(0) != '/')
			return null;
		// Only files directly under the prefix directory count as groups. Nested paths are
		// rejected.
		if (path.indexOf('/', 1) >= 0)
			return null;

		if (path.endsWith(componentSuffix))
			len = componentSuffix.length();
		else if (path.endsWith(referenceSuffix))
			len = referenceSuffix.length();
		else
			return null;
		
		int suf = path.length() - len;
		return new String [] { path.substring(1, suf), path.substring(suf) };
	}

	/**
	 * Insert a group from raw data.
	 *
	 * @param data the raw bytes of the file
	 * @param path the path of the file
	 */
    protected void loadGroup (String path, byte[] data) throws IOException {
		// The path must be one that groupNameFromPath accepts, since the result is used without a
		// null check.
		String[] groupName = groupNameFromPath(path);
		// Anything without the reference suffix is loaded as a component group.
		boolean isReferences = groupName[1].equals(referenceSuffix);
		Map groups = isReferences ? referenceGroups : componentGroups;

		ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		Properties group = (Properties)newGroup();
		group.load(bytes);

		// A group loaded under an existing name replaces the earlier one.
		groups.put(groupName[0], group);
	}

	/**
	 * Only the prefix and suffix are checked here. The single-segment rule is applied by
	 * groupNameFromPath.
	 */
	protected boolean isGroupFile(String path) {
		return (path.startsWith(componentPrefix)&&
				path.endsWith(componentSuffix)) ||
			   (path.startsWith(referencePrefix)&&
				path.endsWith(referenceSuffix));
	}

    /**
     * Store a single group back into a file
     */
    protected void storeGroup (String groupName, Map groupMap, boolean isReferences)
		throws IOException {
		// The map must be a Properties, the type newGroup creates.
		Properties group = (Properties)groupMap;
		String suffix = isReferences ? referenceSuffix : componentSuffix;
		String prefix = isReferences ? referencePrefix : componentPrefix;

        ByteArrayOutputStream out = new ByteArrayOutputStream ();
		group.store(out, "Component group " + groupName);
		// The whole file is built in memory before it is imported.
		RemoteInputStream in = new RemoteInputStreamImpl(new ByteArrayInputStream (out.toByteArray ()), false);
        importFile ("/" + prefix + (prefix.length() > 0 ? "/" : "") + groupName + suffix, in);
	}

	/**
	 * Looks through the files in a directory, creating groups based on
	 * information gleaned from the filename.
	 *
	 * @param isReferences whether reference groups or component groups are loaded
	 */
    protected void initializeGroupsInternal (boolean isReferences) throws IOException {
		String suffix = isReferences ? referenceSuffix : componentSuffix;
		String prefix = isReferences ? referencePrefix : componentPrefix;

 		ContentFileInfo[] groupList = listFiles(prefix, false);
 		for (int i = 0; i < groupList.length; ++i) {
			ContentFileInfo file = groupList[i];
			// only plain files directly in the directory are loaded
			if (!file.isDirectory() && file.getName().endsWith(suffix)) {
 				ByteArrayOutputStream groupData = new ByteArrayOutputStream();
				// The full path is rebuilt so loadGroup can take the group name and suffix from
				// it.
				String path = file.getDirectory() + "/" + file.getName();
				exportFile(path, new RemoteOutputStreamImpl(groupData, false));
 				loadGroup(path, groupData.toByteArray());
 			}
 		}
	}
}
