/*
 * Decides which user-interface actions a user may perform on a content item. Action names map to
 * capability names through getRequiredCapabilities, and hasCapability checks each capability
 * against CM server permissions and content components. getContextActions proposes actions from
 * the UI context and the id's version alone; filterActions then keeps only those whose
 * capabilities all pass, and getActionStrings chains the two. isActionValid checks a single action
 * the same way and can optionally ignore locks when checking editability. Any exception during a
 * capability check is logged and counts as a denial.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.UIContext;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.HomeDepartmentUtil;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.i18n.LocalizationUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that maps capability names and action names to methods,
 * and serves as a central place for these definitions.
 * 
 */
public class CapabilityNames
{
    /**
     * Passed as the source class to every logp call so warnings name this class.
     */
    protected static final String CLASS = CapabilityNames.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);       

    /** Content may be created. */
    public static String CREATEABLE = "CREATEABLE";

    /** Content may be copied. */
    public static String COPYABLE = "COPYABLE";

    /** Content may be unlocked. */
    public static String UNLOCKABLE = "UNLOCKABLE";
    
    /** Content may be inserted. */
    public static String INSERTABLE = "INSERTABLE";

    /** Content may be inserted into. */
    public static String INSERT_TARGET = "INSERT_TARGET";

    /** Content may be previewed. */
    public static String PREVIEWABLE = "PREVIEWABLE";

    /** Content may be viewed. */
    public static String VIEWABLE = "VIEWABLE";

    /** Content may be edited. */
    public static String EDITABLE = "EDITABLE";

    /** Content may be removed. */
    public static String REMOVABLE = "REMOVABLE";
    
    /** Is article template. */
    public static String ARTICLE_TEMPLATE = "ARTICLE_TEMPLATE";
    
    /** Is department template. */
    public static String DEPARTMENT_TEMPLATE = "DEPARTMENT_TEMPLATE";
    
    /** Is home department. */
    public static String HOME_DEPARTMENT = "HOME_DEPARTMENT";

    
    /** 
     * Whether the user specified by <code>userId</code> has a certain capability.
     * Locks are taken into account.
     */
    public static boolean hasCapability(String capability,
                    ContentId contentId,
                    Policy defaultPolicy,
                    PolicyCMServer cmServer,
                    UserId userId,
                    Caller initiatingCaller,
                    ContentId dispatchTarget)
    {
    	// Delegates with shouldConsiderLocks set to true, so EDITABLE accounts for locks by
    	// default.
    	return hasCapability(capability, true, contentId, defaultPolicy, cmServer,
    			userId, initiatingCaller, dispatchTarget);
    }
    
    /** 
     * Whether the user specified by <code>userId</code> has a certain capability.
     * @param shouldConsiderLocks if true, locks are taken into account when
     * checking whether the content is editable. 
     */
    public static boolean hasCapability(String capability, 
                    boolean shouldConsiderLocks,
                    ContentId contentId,
                    Policy defaultPolicy,
                    PolicyCMServer cmServer,
                    UserId userId,
                    Caller initiatingCaller,
                    ContentId dispatchTarget)
    {
    	// Every branch runs inside this try; an exception from any server call falls through to
    	// the catch at the end, which logs it and returns false.
    	try {
    		// CREATEABLE is handled before the id is resolved, so it needs no existing content. It
    		// asks whether the user's external principal id holds CREATE permission scoped to the
    		// major of contentId.
    		if (CREATEABLE.equalsIgnoreCase(capability)) {
    			ContentId userContentId = new ExternalContentId(userId.getPrincipalIdString());
    			return cmServer.checkPermission(userContentId, 
    					PermissionFactory.create("CREATE", contentId.getMajor()), true);
    		} 
    		else {
	    		// All other capabilities act on an existing or latest version id; when none can be
	    		// resolved, the capability is denied.
	    		contentId = PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(cmServer, contentId);
	    		 
	    		if (contentId == null) {
	    			return false;
	    		}
    			
    			Policy policy;
    			
    			// A supplied policy is used as given, which saves a server fetch; otherwise the
    			// policy is loaded for the resolved id.
    			if (defaultPolicy != null) {
    				policy = defaultPolicy;
    			} else {
    				policy = cmServer.getPolicy(contentId);
    			}
    			
    			ContentRead content = policy.getContent();

    			// Without readable content, no content-based capability can be judged, so every
    			// remaining capability is denied.
    			if (content == null) {
        			return false;
    			}
    			
	    		if (INSERTABLE.equalsIgnoreCase(capability)) {
	    			// we use the major from the module instance to get the insertable
	    			// parameter.
	    			ContentId majorConfigId = new ContentId(0, content.getContentId().getMajor());
	    			// The flag is read from the configuration content built from 0 and this
	    			// content's major, so every content with the same major shares one setting.
	    			ContentRead majorConfig = cmServer.getContent(majorConfigId);
	
	    			String insertable = 
	    				majorConfig.getComponent("dorvavia.UI", "insertable");
	
	    			// Any value other than "true" (ignoring case), including a missing component,
	    			// makes the content non-insertable.
	    			if ("true".equalsIgnoreCase(insertable)) {
	    				// Even when the flag is set, the system root is never insertable.
	    				if (cmServer.synonymousIdsIgnoreVersion(SystemIds.ROOT, policy.getContent().getContentId())) {
	    					// Don't allow inserting the root
		    				return false;
		    			}
	
	    				// Both WRITE and READ are needed; && skips the READ check when WRITE
	    				// already fails.
	    				boolean hasPermission = 
	    										cmServer.checkPermission(contentId, PermissionFactory.create("WRITE", contentId), true) &&
	    										cmServer.checkPermission(contentId, PermissionFactory.create("READ", contentId), true);
	    				
	    				// give opportunity for templates and modules to override on a per use basis
	    				hasPermission = PolicyUtil.getParameterAsBoolean("insertable", hasPermission, policy);
	
	    				// A localized instance is never insertable, even when a template parameter
	    				// grants it.
	    				return hasPermission && !LocalizationUtil.isLocalizedInstance(content);
	    			} else {
	    				return false;
	    			}			
	    		}
	    		else if (INSERT_TARGET.equalsIgnoreCase(capability)) {
	    			
	    			
	    			// Granted only when a dispatch target is given and WRITE is held.
	    			// filterActions always passes null, so through that path this branch always
	    			// yields false.
	    			boolean hasPermission = true;
	    			
	    			if (dispatchTarget != null) {
	    				hasPermission &= cmServer.checkPermission(
	    					contentId, PermissionFactory.create("WRITE", contentId), true);
	    				
	    			}
	    			else {
	    				hasPermission = false;
	    			}
	    			
	    			// Content flagged as system content is refused as a target whatever the
	    			// permissions.
	    			String s = content.getComponent("dorvavia.Client", "systemContent");
	    			
	    			if (s != null && s.equalsIgnoreCase("true")) {
	    				return false;
	    			}
	    		
	    			return hasPermission;
	    		} 
	    		else if (PREVIEWABLE.equalsIgnoreCase(capability)) {
	    			return Capabilities.isPreviewable(policy);
	    		}
	    		else if (COPYABLE.equalsIgnoreCase(capability)) {
	    			// COPYABLE has its own try, so its failures are logged with a
	    			// COPYABLE-specific message before false is returned.
	    			try {
		    			boolean hasReadPermission = cmServer.checkPermission
		    				(contentId, PermissionFactory.create("READ", contentId), true);

		    			// Unlike CREATEABLE, the user's external id is first resolved to a real
		    			// content id, and the CREATE check is made on that.
		    			ContentId userContentId = 
		    				cmServer.findContentIdByExternalId(new ExternalContentId(userId.getPrincipalIdString()));
		    			
		    			// CREATE here is scoped to the content being copied rather than to its
		    			// major.
		    			boolean hasCreatePermission = 
		    				cmServer.checkPermission
		    				(userContentId, PermissionFactory.create("CREATE", contentId), true);
		    			
		    			boolean hasPermission = hasReadPermission && hasCreatePermission;
		    			
		    			String s = content.getComponent("dorvavia.Client", "systemContent");
		    			
		    			if (s != null && s.equalsIgnoreCase("true")) {
		    				return false;
		    			}		    			
		    			
		    			// Copying needs READ on the source and CREATE for the user, and user data
		    			// contents are never copyable.
		    			return hasPermission && !(content instanceof UserData);
	    			} catch (Exception e) {
		    			logger.logp(Level.WARNING, CLASS, "hasCapability", 
		    			"Exception while checking COPYABLE capability. ", e);
		    			return false;
	    			}
	    		}
	    		else if (UNLOCKABLE.equalsIgnoreCase(capability)) {
	    			// Lock state and unlock rights are decided entirely by LockUtil.
	    			return LockUtil.isUnlockable(contentId, cmServer);
	    		}
	    		else if (VIEWABLE.equalsIgnoreCase(capability)) {
	    			return Capabilities.isViewable(contentId, cmServer);
	    		}    		
	    		else if (EDITABLE.equalsIgnoreCase(capability)) {
	    			// Only this capability uses shouldConsiderLocks, which lets isActionValid skip
	    			// lock checks for editing.
	    			return Capabilities.isEditable(contentId, shouldConsiderLocks, cmServer);
	    		}
	    		else if (ARTICLE_TEMPLATE.equalsIgnoreCase(capability)) {
	    			// Only an input template the user can READ, and whose topForMajor1 component
	    			// is "true", qualifies as an article template.
	    			if (content instanceof InputTemplate) {
	    				boolean hasPermission = cmServer.checkPermission(contentId, 
	    						PermissionFactory.create("READ", contentId), true);
	
	    				if (!hasPermission) {
	    					return false;
	    				}
	    				
	    				if ("true".equalsIgnoreCase(content.getComponent("dorvavia.Client", "topForMajor1"))) {
	    					return true;
	    				}
	    			}
	
	    			return false;
	    		}
	    		else if (DEPARTMENT_TEMPLATE.equalsIgnoreCase(capability)) {
	    			// Same as ARTICLE_TEMPLATE, but it reads the topForMajor2 component.
	    			if (content instanceof InputTemplate) {
	    				boolean hasPermission = cmServer.checkPermission(contentId, 
	    						PermissionFactory.create("READ", contentId), true);
	
	    				if (!hasPermission) {
	    					return false;
	    				}
	    				
	    				if ("true".equalsIgnoreCase(content.getComponent("dorvavia.Client", "topForMajor2"))) {
	    					return true;
	    				}
	    			}
	
	    			return false;
	    		}
	    		else if (HOME_DEPARTMENT.equalsIgnoreCase(capability)) {
	    			// READ is checked first, and HomeDepartmentUtil then decides from the content
	    			// itself.
	    			boolean hasPermission = cmServer.checkPermission(contentId, 
	    					PermissionFactory.create("READ", contentId), true);
	    			
	    			return hasPermission && HomeDepartmentUtil.isHomeDepartment(content);
	    		}
	    		else if (REMOVABLE.equalsIgnoreCase(capability)) {
	    			// System content is never removable, whatever permissions it carries;
	    			// otherwise only the REMOVE permission decides.
	    			String s;
	    			s = content.getComponent("dorvavia.Client", "systemContent");
	    			if (s != null && s.equalsIgnoreCase("true")) {
	    				return false;
	    			}

	    			boolean hasPermission = 
	    				cmServer.checkPermission(contentId, 
	    						PermissionFactory.create(
	    								"REMOVE", contentId), true);
	
	    			if (!hasPermission) {
	    				return false;
	    			}
	
	    			return true;
	    		} else {
	    			// unknown capabilities are disallowed by default
	    			return false;
	    		}
    		}
    	} 
    	catch (Exception e) {
    		// The message includes the capability and the resolved id, which may differ from the
    		// id the caller passed.
    		logger.logp(Level.WARNING, CLASS, "hasCapability", 
    		"Exception while checking " + capability + " capability for " + contentId, e);
    		return false;
    	}
    }    

    
    /**
     * Get a list of required capabilities for an <em>action</em> or
     * null if no capabilities are necessary (so all users are OK).
     */
    public static String [] getRequiredCapabilities(String action) {
        // Action names are matched case-sensitively. Any action not listed here, such as "switch",
        // "unsert" or "removeVersion", returns null and is therefore allowed without checks.
        if ("continueInsertion".equals(action)) {
            // "continueInsertion", "insert" and "saveAndInsert" all depend on the same INSERTABLE
            // capability.
            return new String [] { CapabilityNames.INSERTABLE };
        }
        else if ("preview".equals(action)) {
            return new String [] { CapabilityNames.PREVIEWABLE };
        } 
        else if ("insert".equals(action)) {
            return new String [] { CapabilityNames.INSERTABLE };
        }
        else if ("create".equals(action)) {
            return new String [] { CapabilityNames.CREATEABLE };
        }
        else if ("unlock".equals(action)) {
            return new String [] { CapabilityNames.UNLOCKABLE };
        }
        else if ("view".equals(action)) {
            return new String [] { CapabilityNames.VIEWABLE };
        } 
        else if ("edit".equals(action)) {
            return new String[] { CapabilityNames.EDITABLE };
        }
        else if ("properties".equals(action)) {
        	// The properties dialog is gated exactly like editing.
        	return new String[] { CapabilityNames.EDITABLE };
        }
        else if ("remove".equals(action)) {
            // Removal needs both capabilities; EDITABLE is listed first, so filterActions and
            // isActionValid stop before checking REMOVABLE when editing is denied.
            return new String [] { CapabilityNames.EDITABLE,
                            CapabilityNames.REMOVABLE };
        }
        else if ("createArticle".equals(action)) {
            return new String [] { CapabilityNames.ARTICLE_TEMPLATE };
        }
        else if ("createDepartment".equals(action)) {
            return new String [] { CapabilityNames.DEPARTMENT_TEMPLATE };
        }
        else if ("saveAndInsert".equals(action)) {
            return new String[] { CapabilityNames.INSERTABLE };
        }
        else if ("editUsersAndGroups".equals(action)) {
        	return new String[] { CapabilityNames.HOME_DEPARTMENT };
        }
        return null;
    }

    
    /**
     * Get actions for a given content and context. This uses only the
     * context and the position in the version tree, no other facts and
     * no capabilities.
     */
    public static String [] getContextActions(String context,
                    ContentId contentId,
                    Policy defaultPolicy,
                    UIContext uiContext)
    {
        // Branches are tried in order, so "versionViewHolder" wins even for content that is
        // already opened in the UI.
        ArrayList<String> actionNames = new ArrayList<String>();
        
        if ("versionViewHolder".equals(context)) {
            actionNames.add("view");
            actionNames.add("edit");
            actionNames.add("removeVersion");
        }
        else if (uiContext != null && uiContext.isOpened(contentId)) {
            actionNames.add("switch");

            if ("editHolder".equals(context)) {
                actionNames.add("unsert");
            }
        }
        else if ("editHolder".equals(context)) {
            actionNames.add("view");
            // An id pinned to an explicit version is only viewable; for example, version 3 hides
            // "edit", while a version-less id keeps it.
            if (!isExplicitVersion(contentId)) {
                actionNames.add("edit");
            }
            actionNames.add("unsert");
        }
        else if ("viewHolder".equals(context)) {
            actionNames.add("view");
            if (!isExplicitVersion(contentId)) {
                actionNames.add("edit");
            }
        }
        else {
            // Any other context, including null, gets the full default list, which is later
            // narrowed by capabilities.
            actionNames.add("view");
            actionNames.add("edit");
            actionNames.add("editUsersAndGroups");
            actionNames.add("preview");
            actionNames.add("createArticle");
            actionNames.add("createDepartment");
        }

        return actionNames.toArray(new String[] { });
    }
    

    /**
     * A shortcut method of getContextActions and filterActions.
     */
    public static String[] getActionStrings(String context, ContentId contentId,
            Policy defaultPolicy, PolicyCMServer cmServer,
            UserId userId, Caller initiatingCaller, UIContext uiContext)
            {
        // The context actions are computed without capabilities and then filtered, so an action
        // appears only if it suits both the context and the user.
        String [] actions = getContextActions(context, contentId, defaultPolicy, uiContext);
        return filterActions(actions, contentId, defaultPolicy, cmServer, userId, initiatingCaller, uiContext);
    }

    /**
     * Take a list of action names and return those for which the current
     * user has all required capabilities.
     */
    public static String [] filterActions(String [] actions,
            ContentId contentId,
            Policy defaultPolicy,
            PolicyCMServer cmServer,
            UserId userId,
            Caller initiatingCaller,
            UIContext uiContext)
    {
        // capabilityMap caches results for this call only, so a capability shared by several
        // actions, such as EDITABLE for "edit" and "remove", is checked against the server once.
        ArrayList<String> actionList = new ArrayList<String>();
        HashMap<String, Boolean> capabilityMap = new HashMap<String, Boolean>();
        
        for (int i = 0; i < actions.length; i++) {
            String [] requiredCapabilities =
                getRequiredCapabilities(actions[i]);

            if (requiredCapabilities != null) {
                for (int j = 0; j < requiredCapabilities.length; j++) {
                    boolean hasCapability;
                    String requiredCapability = requiredCapabilities[j];
                    
                    if (capabilityMap.containsKey(requiredCapability)) {
                        hasCapability = capabilityMap.get(requiredCapability);
                    }
                    else {
                        // No dispatch target is passed, so INSERT_TARGET can never pass here.
                        hasCapability = hasCapability(requiredCapabilities[j],
                                        contentId, defaultPolicy, cmServer, 
                                        userId, initiatingCaller, null);
                        capabilityMap.put(requiredCapability, new Boolean(hasCapability));
                    }

                    // A failed capability stops the inner loop, and the action is added only once
                    // the last capability has passed. For "remove" with EDITABLE true and
                    // REMOVABLE false, j=0 passes but is not the last, j=1 fails, and the action
                    // is dropped.
                    if (!hasCapability) {
                        break;
                    }
                    else if (j == requiredCapabilities.length - 1) {
                        actionList.add(actions[i]);
                    }
                }
            }
            else {
                // Actions with no required capabilities are always kept.
                actionList.add(actions[i]);
            }
        }

        return actionList.toArray(new String [] { });        
    }
    
    /**
     * Whether a user may use action. The same as
     * <code>getRequiredCapabilities</code> plus checking if a versioned content
     * is locked.
     */
    public static boolean isActionValid(String action,
                    ContentId contentId,
                    PolicyCMServer cmServer,
                    UserId userId,
                    Caller initiatingCaller, 
                    ContentId dispatchTarget)
    {
    	// Delegates with shouldConsiderLocks set to true.
    	return isActionValid(action, contentId, true, cmServer, userId,
    			initiatingCaller, dispatchTarget);
    }
    
    /**
     * Whether a user may use action. The same as
     * <code>getRequiredCapabilities</code> plus checking if a versioned content
     * is locked.
     */
    public static boolean isActionValid(String action,
                    ContentId contentId,
                    boolean shouldConsiderLocks,
                    PolicyCMServer cmServer,
                    UserId userId,
                    Caller initiatingCaller, 
                    ContentId dispatchTarget)
    {
        // Every capability is checked with a null default policy, so the policy is fetched for
        // each check, and the first failure returns false. Actions with no required capabilities
        // are always valid.
        String [] requiredCapabilities =
            getRequiredCapabilities(action);

        if (requiredCapabilities != null) {
            for (int j = 0; j < requiredCapabilities.length; j++) {
                boolean hasCapability =
                    hasCapability(requiredCapabilities[j],
                                  shouldConsiderLocks,
                                  contentId,
                                  null,
                                  cmServer,
                                  userId,
                                  initiatingCaller, 
                                  dispatchTarget);
                if (!hasCapability) {
                    return false;
                }
            }
        }

        return true;
    }
    
    
    /**
     * Whether a versioned content points to a real (explicit) version,
     * as opposed to a version-less reference (simply the LCE or some other
     * version lookup).
     */
    public static boolean isExplicitVersion(ContentId contentId) {
        // Only a VersionedContentId with a non-negative version counts as explicit; a negative
        // version, such as -1, or a plain ContentId gives false.
        if (contentId instanceof VersionedContentId) {
            int version = ((VersionedContentId) contentId).getVersion();
            return (version >= 0) ? true : false;
        }
        else {
            return false;
        }
    }

}
