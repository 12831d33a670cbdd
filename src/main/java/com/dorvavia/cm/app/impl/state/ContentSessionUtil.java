/*
 * Static helpers around a content session. A static block defines action names per state plus the
 * parameter names the session may hold. initialize copies action settings and insertion parameters
 * from the policy's parameters into the session, filling only keys that are still unset. Typed
 * getters read values back and convert strings to content ids or booleans. getContentSession
 * recovers the session from a view state's view.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.KindOfAction;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.orchid.widget.impl.OContentView;
import com.dorvavia.cm.app.widget.OContextTopPolicyWidget;
import com.dorvavia.cm.app.widget.View;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentSessionUtil
{
    private static final String CLASS = ContentSessionUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    /**
     * Keyed by state name; syncActionParameters combines each state with its actions into session
     * keys such as "EditState_save".
     */
    private static Map<String, String[] > actionMap = new HashMap<String, String[] >();
    /**
     * These three arrays back isContentSessionParamName and are matched as prefixes, not as exact
     * names.
     */
    private static String [] contentSessionStatePrefixes;
    private static String [] contentSessionParams;
    private static String [] contentSessionIdParams;
    
    static {
        String [] createAndEditStateActions = {
            "abortAndClose",
            "preview",
            "dispatch", // Keep for compatibility
            "updatePreview",
            "save", 
            "saveAndView",
            "saveAndClose",
            "saveAndEdit",
            "saveAndFastInsert",
            "saveAndInsert"
        };
        
        String [] createAndEditUserStateActions = {
            "abortAndClose",
            "save",
            "saveAndClose",
            "saveAndView",
            "saveAndEdit"
        };
        
        String [] viewStateActions = {
            "close",
            "edit",
            "editUsersAndGroups",
            "unlock",
            "properties",
            "preview",
            "dispatch", // Keep for compatibility
            "updatePreview",
            "fastInsertAndStay",
            "insert",
            "copy",
            "refresh"
        };
        
        String [] editStateActions = {
            "abortAndClose",
            "abortAndView",
            "preview",
            "dispatch", // Keep for compatibility
            "updatePreview",
            "save",
            "saveAndView",
            "saveAndClose",
            "saveAndFastInsert",
            "saveAndInsert",
            "saveAndEdit"
       };
        
        String [] editNewStateActions = {
            "abortAndClose",
            "preview",
            "dispatch", // Keep for compatibility
            "updatePreview",
            "save",
            "saveAndView",
            "saveAndClose",
            "saveAndFastInsert",
            "saveAndInsert",
            "saveAndEdit",
            "saveTemporary"
        };
        
        String [] editPartStateActions = {
                "abortAndClose",
                "abortAndView",
                "save",
                "saveAndView",
                "saveAndClose",
                "saveAndEdit"
       };
    
        String [] propertiesStateActions = {"close", "closeAndReturn", "save", "saveAndClose", "saveAndReturn"};

        String [] prepareInsertionStateActions = {
            "continueInsertion",
            "continueInsertionAndView",
            "abortAndClose",
            "abortAndView"
        };

        actionMap.put("CreateAndEditState", createAndEditStateActions);
        actionMap.put("CreateAndEditUserState", createAndEditUserStateActions);
        actionMap.put("ViewState", viewStateActions);
        actionMap.put("EditState", editStateActions);
        actionMap.put("EditNewState", editNewStateActions);
        actionMap.put("EditPartState", editPartStateActions);
        actionMap.put("PropertiesState", propertiesStateActions);
        actionMap.put("PrepareInsertionState", prepareInsertionStateActions);

        contentSessionStatePrefixes = new String[] {"CreateAndEditState",
                        "CreateAndEditUserState",
                        "ViewState",
                        "EditState",
                        "EditNewState",
                        "EditPartState",
                        "PropertiesState",
                        "PrepareInsertionState"
        };
        
        contentSessionParams = new String[] {
            "askInsertTarget",
            "askContentListPosition",
            "insertPosition", 
            "askInsertWithVersion", 
            "insertVersioned", 
            "insertTargetAsSecurityParent",
            "askInsertionContentListName", 
            "insertionContentListName",
            "insertable",
            "titleOfNewContent"
        };
        
        contentSessionIdParams = new String [] {
            "insertTarget", 
            "insertParent"
        };
    }
    
    /** 
     * Initialize content session for first usage by fetching parameters
     * from the input template into the content session.
     */
    public static void initialize(ContentSessionImpl contentSession,
                                  Policy policy)
    
        throws Exception
    {
        // Action settings are synced first; a failure there becomes a StateMachineException and
        // stops initialization before any insertion parameter is set.
        syncActionParameters(contentSession, policy);              
        
        Object insertionSubject = contentSession.getValue("insertSubject");
        
        // insertSubject defaults to the policy's own content id unless something already set it.
        if (insertionSubject == null) {
            contentSession.setValue("insertSubject", policy.getContentId());
        }
        
        syncWithInputTemplate("askInsertTarget", contentSession, policy);
        syncWithInputTemplate("askContentListPosition", contentSession, policy);
        syncWithInputTemplate("insertPosition", contentSession, policy);
        syncWithInputTemplate("askInsertWithVersion", contentSession, policy);
        syncWithInputTemplate("insertVersioned", contentSession, policy);
        syncWithInputTemplate("askInsertionContentListName", contentSession, policy);
        syncWithInputTemplate("insertionContentListName", contentSession, policy);
        syncWithInputTemplate("insertable", contentSession, policy);

        // Only the title gets a fallback, "cm.status.NewContent"; the other keys pass null as
        // their default.
        syncWithInputTemplate("titleOfNewContent", contentSession, policy, "cm.status.NewContent");
        
        // Id parameters go through getIdParameter, so the session holds content ids rather than
        // strings for these keys.
        syncIdWithInputTemplate("insertTarget", contentSession, policy);
        syncIdWithInputTemplate("insertParent", contentSession, policy);        
    }
    
    private static void syncWithInputTemplate(String key,
            ContentSessionImpl contentSession,
            Policy policy,
            String defaultValue)
    {
        // Values already in the session take precedence, and the template is consulted only for
        // missing keys. Whatever the lookup returns, including null, is stored.
        if (contentSession.getValue(key) == null) {
            contentSession.setValue(key,
                                PolicyUtil.getParameter(key, defaultValue, policy));
        }       
    }

	private static void syncWithInputTemplate(String key,
			ContentSessionImpl contentSession, Policy policy) {
		syncWithInputTemplate(key, contentSession, policy, null);
	}

    private static void syncIdWithInputTemplate(String key, ContentSessionImpl contentSession, Policy policy, ContentId defaultValue) {
        if (contentSession.getValue((Object) key) == null) {
            contentSession.setValue((Object) key, (Object) PolicyUtil.getIdParameter(key, defaultValue, policy));
        }       
    }

    private static void syncIdWithInputTemplate(String key, ContentSessionImpl contentSession, Policy policy) {
        syncIdWithInputTemplate(key, contentSession, policy, null);
    }
    
    
    private static void syncActionParameters(ContentSessionImpl contentSession,
                               Policy policy)
        throws StateMachineException
    {
        try {
            Iterator iter = actionMap.keySet().iterator();
            
            while (iter.hasNext()) {
                String state = (String)iter.next();
                String actions[] = actionMap.get(state);
                
                for (int i = 0; i < actions.length; i++) {
                    // For example, state "ViewState" and action "edit" give "ViewState_edit", plus
                    // the suffixed keys "_accesskey", "_label", "_title", "_order" and
                    // "_autocommit".
                    String key = state + "_" + actions[i];
                    
                    // Only the base key is tested, so if "ViewState_edit" is already set, its
                    // suffixed keys are not synced even when they are missing.
                    if (contentSession.getValue(key) == null) {                    
                        syncWithInputTemplate(key, contentSession, policy);
                        syncWithInputTemplate(key + "_accesskey", contentSession, policy);
                        syncWithInputTemplate(key + "_label", contentSession, policy);
                        syncWithInputTemplate(key + "_title", contentSession, policy);
                        syncWithInputTemplate(key + "_order", contentSession, policy);
                        syncWithInputTemplate(key + "_autocommit", contentSession, policy);
                    }                   
                }
                
                // One default key is synced for each KindOfAction value, for example
                // "EditState_Default_" followed by that value's string form.
                for (KindOfAction action : KindOfAction.values()) {
                    syncWithInputTemplate(state + "_Default_" + action, contentSession, policy);
                }
            }
        } 
        catch (Exception e) {
            throw new StateMachineException("Error while initializing",
                                            "cm.msg.ErrorWhileInitializing",
                                            e);
        }           
    }
    
    public static String getValueAsString(String key, ContentSession contentSession) {
        // The value is cast to String, so a non-string value throws ClassCastException.
        return (String) contentSession.getValue(key);        
    }

    public static String getValueAsString(String key, String defaultValue,
                                          ContentSession contentSession) {
        String value = getValueAsString(key, contentSession);
        
        if (value == null) {
            return defaultValue;
        }
        else {
            return value;
        }
    }    

    public static ContentId getValueAsContentId(String key,
                                                ContentSession contentSession) {
        Object id = contentSession.getValue(key);
        
        // Accepts a stored ContentId, or a string parsed by ContentIdFactory; a parse failure is
        // logged and gives null, as does any other value type.
        if (id instanceof ContentId) {
            return (ContentId) id;
        }
        else if (id instanceof String) {
            try {
                return ContentIdFactory.createContentId((String)id);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "getValueAsContentId", 
                                "Could not parse '" + id + "' as content id");
                
                return null;
            }
        }
        else {
            return null;
        }
    }    
    
    public static ContentId getValueAsContentId(String key,
                    ContentId defaultValue,
                    ContentSession contentSession) {
        ContentId id = getValueAsContentId(key, contentSession);
        
        if (id == null) {
            id = defaultValue;
        }
        
        return id;
    }

    public static Boolean getValueAsBooleanObject(String key,
            ContentSession contentSession) {
        String string = (String) contentSession.getValue(key);

        if (string != null) {
        	// Boolean.valueOf yields true only for "true" ignoring case, so any other stored
        	// string gives false; an absent key gives null.
        	return Boolean.valueOf(string);
        }
        else {
        	return null;
        }
    }
    
    public static boolean getValueAsBoolean(String key, boolean defaultValue,
            ContentSession contentSession) {
    	Object o = contentSession.getValue(key);
    	
    	// Accepts a String or a Boolean. A string other than "true" or "false" (ignoring case),
    	// such as "yes", is logged and gives defaultValue, as does an absent key or any other
    	// type.
    	if (o != null) {
    		if (o instanceof String) {
    	    	if ("true".equalsIgnoreCase((String) o)) {
    	    		return true;
    	    	}
    	    	else if ("false".equalsIgnoreCase((String) o)) {
    	    		return false;
    	    	}
    	    	else {
    	    		logger.logp(Level.WARNING, CLASS, "getValueAsBoolean",
    	    				"Could not parse '" + o + "' as boolean for " + key + ", using default value " + defaultValue);
    	    		
    	    		return defaultValue;
    	    	}
    		}
    		else if (o instanceof Boolean) {
    			return (Boolean) o;
    		}
    	}
    	
    	
    	return defaultValue;
    }

    public static void removeValue(String key, ContentSession contentSession) {
    	contentSession.removeValue(key);
    }

    /**
     * Whether this name could be the name of something stored as a
     * content session parameter.
     */
    public static boolean isContentSessionParamName(String name) {
        // Prefix matching means derived keys also count; for example, "ViewState_edit_label"
        // matches "ViewState", and "insertTargetAsSecurityParent" matches "insertTarget".
        for (int i = 0; i < contentSessionStatePrefixes.length; i++) {
            if (name.startsWith(contentSessionStatePrefixes[i])) {
                return true;
            }
        }
        
        for (int i = 0; i < contentSessionParams.length; i++) {
            if (name.startsWith(contentSessionParams[i])) {
                return true;
            }
        }

        for (int i = 0; i < contentSessionIdParams.length; i++) {
            if (name.startsWith(contentSessionIdParams[i])) {
                return true;
            }
        }

        return false;
    }

    public static String getDeprecatedKey(String currentKey) {
        // Only "preview" has an older alias, "dispatch", which matches the compatibility entries
        // kept in the action lists.
        if ("preview".equals(currentKey)) {
            return "dispatch";
        } else
            return null;
    }

    public static ContentSessionImpl getContentSession(ViewState viewState)
    {
        View view = viewState.getView();        
        ContentSessionImpl session=null;
        // Only OContentView and OContextTopPolicyWidget views carry a session. Any other view, or
        // no view at all, yields null with an INFO log, so callers must handle null.
        if (view != null)
        {
            if (view instanceof OContentView)
            {
                session = (ContentSessionImpl)((OContentView)view).getContentSession();
            } else if (view instanceof OContextTopPolicyWidget)
            {
                session = (ContentSessionImpl)((OContextTopPolicyWidget)view).getContentSession();
            }
        }
        if (session==null)
        {
            logger.logp(Level.INFO, CLASS, "getContentSession", "Could not retrieve content session, will return null. View is " + view);
        }
        return session;
    }    
}
