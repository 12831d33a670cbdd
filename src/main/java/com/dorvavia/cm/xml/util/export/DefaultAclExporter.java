/*
 * Writes a content's ACL as an <acl> element with one <entry> child per ACL entry. Each entry
 * carries mode="reset", a <principal> element and one <addpermission> element per permission.
 * Users are written by login name and groups by group name, both looked up on the UserServer
 * through getPrincipalName. The all-principals ID is written as the fixed id group:all, and any
 * other principal by its raw principal ID string. A RemoteException while reading the entries
 * becomes an ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclEntry;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.Group;
import com.dorvavia.user.server.GroupId;
import com.dorvavia.user.server.PrincipalId;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultAclExporter implements AclExporter {
	@SuppressWarnings("hiding")
	protected static final String CLASS = AclExporter.class.getName();

	protected static Logger logger = Logger.getLogger(CLASS);

	UserServer userServer;

	public DefaultAclExporter(UserServer userServer) {
		this.userServer = userServer;
	}

	public void exportAcl(Element contentElement, Acl acl, ContentRead contentWithAcl) {
		Document document = contentElement.getOwnerDocument();

		Element aclElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "acl");
		
		Iterator i;
		
		try {
			i = acl.entries();
		} catch (RemoteException e) {
			throw new ExportFailureException("Couldn't get ACL entries", e);
		}
		
		if (i.hasNext())
			contentElement.appendChild(aclElement);
			
		while (i.hasNext()) {
			AclEntry e = (AclEntry) i.next();
			PrincipalId id = e.getPrincipalId();

			Element entryElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");
			// Every entry is written with the same mode value, reset, whatever the source entry
			// holds.
			entryElement.setAttribute("mode", "reset");

			// The name is looked up before the principal kind is checked, so each user or group
			// entry costs one user-server call. For IDs that are neither UserId nor GroupId the
			// name is null and not used.
			String principalName = getPrincipalName(id);
			Element principalElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "principal");

			if (id instanceof UserId) {
				principalElement.setAttribute("loginname", principalName);
			} else if (id instanceof AllPrincipalsId) {
				principalElement.setAttribute("principalid", "group:all");
			} else if (id instanceof GroupId) {
				principalElement.setAttribute("group", principalName);
			} else {
				principalElement.setAttribute("principalid", id.getPrincipalIdString());
			}

			entryElement.appendChild(principalElement);

			// Permissions are written in iteration order, each as its own text-only element. An
			// entry with no permissions still gets its principal element.
			Iterator permIt = e.permissions();

			while (permIt.hasNext()) {
				String permission = (String) permIt.next();

				Element permissionElement = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "addpermission");
				permissionElement.appendChild(document.createTextNode(permission));

				entryElement.appendChild(permissionElement);
			}

			aclElement.appendChild(entryElement);
		}

		contentElement.appendChild(aclElement);
	}

	/**
	 * Returns the login name for a UserId, the group name for a GroupId, and null for any other
	 * principal. Checked exceptions from the user server are wrapped in an ExportFailureException
	 * naming the principal ID.
	 */
	@SuppressWarnings("deprecation")
    public String getPrincipalName(PrincipalId id) {
		String principalName = null;
		
		try {
			if (id instanceof UserId) {
				User user = userServer.getUserByUserId((UserId) id);
	
				principalName = user.getLoginName(); 
			} else if (id instanceof GroupId) {
				Group group = userServer.findGroup((GroupId) id);
				
				principalName = group.getName();
			}
			
			return principalName;
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			throw new ExportFailureException(
					"Couldn't get principal name from user server for " + id.getPrincipalIdString(), e);
		}
	}
}
