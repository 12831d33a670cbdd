/*
 * Builds ActionEventData records and reads and writes their typed fields by storing each one as a
 * string under a fixed key such as "action", "contentId", "viewId" or "significantVersion".
 * Content ids are stored in their string form and parsed back with ContentIdFactory on each read.
 * The server-aware content id lookup falls back to treating the stored string as an external id
 * and resolving it through the PolicyCMServer. Every reader goes straight through
 * ActionData.getValue, so a value set by one helper is seen by the matching getter at once.
 */
package com.dorvavia.cm.app.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActionDataUtil
{
    private static final String CLASS = ActionDataUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public static ActionData createActionData(String action)
    {
        ActionData actionData = new EventDataUtil.ActionEventData();
        setAction(actionData, action);
        return actionData;
    }
    
    public static ActionData createContentActionData(String action,
            ContentId contentId)
    {
        return createContentActionData(action, contentId, false);
    }

    /**
     * The significant-version flag is written only when intelligentVersion is true and
     * CapabilityNames.isExplicitVersion accepts the id. Otherwise the key stays unset, and
     * isSignificantVersion reads an unset key as false.
     */
    public static ActionData createContentActionData(String action,
            ContentId contentId, boolean intelligentVersion)
    {
        ActionData actionData = new EventDataUtil.ActionEventData();
        setAction(actionData, action);
        setContentId(actionData, contentId);
        
        if (intelligentVersion && CapabilityNames.isExplicitVersion(contentId))
        {
            setSignificantVersion(actionData, true);
        }
        
        return actionData;
    }

    public static ActionData createContentActionData(String action,
            ContentId contentId, ContentId inputTemplateId)
    {
        // setInputTemplateId skips a null template id, so with a null inputTemplateId the result
        // carries no "inputTemplateId" key at all.
        ActionData ad = createContentActionData(action, contentId);

        setInputTemplateId(ad, inputTemplateId);

        return ad;
    }

    public static String getEventName(ActionData ad)
    {
        return ad.getValue("eventName");
    }

    public static String getContentIdString(ActionData ad)
    {
        return ad.getValue("contentId");
    }
    
    /**
     * The first step parses the stored string directly. Only when that gives null (no value, or a
     * string the factory rejects) is the string taken as an external id. It is then resolved to an
     * existing or latest id through the server, and the id of the content read back is returned.
     */
    public static ContentId getContentId(ActionData ad, PolicyCMServer cmServer)
    {
        ContentId contentId = getContentId(ad);
        
        if (contentId == null)
        {
            String contentIdString = getContentIdString(ad);

            try
            {
                ContentId tmpContentId = new ExternalContentId(contentIdString);

                tmpContentId = PolicyCMServerVersionUtil
                        .getExistingContentIdOrLatestId(cmServer,
                                tmpContentId);

                // If the resolution finds nothing, contentId stays null and null is returned.
                if (tmpContentId != null)
                {
                    ContentRead tmpContent = cmServer
                            .getContent(tmpContentId);

                    contentId = tmpContent.getContentId();
                }
            }
            catch (Exception e)
            {
                // the string was not an external id.
                
                logger.logp(
                        Level.FINE,
                        CLASS,
                        "getContentId",
                        "Could not check if " + contentIdString
                                + " was an external id");
            }
        }
        
        return contentId;
    }

    /**
     * Returns null both when no "contentId" value is stored and when ContentIdFactory throws
     * IllegalArgumentException. Callers that must also handle external ids use the PolicyCMServer
     * variant.
     */
    public static ContentId getContentId(ActionData ad)
    {
        String contentIdString = getContentIdString(ad);

        if (contentIdString != null)
        {           
            try
            {
                return ContentIdFactory.createContentId(contentIdString);
            }
            catch (IllegalArgumentException e)
            {
                // This happens if contentIdString is actually not a
                // contentIdString but an external id.
                
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Unlike getContentId(ad), a value that ContentIdFactory rejects is not caught here, so its
     * exception reaches the caller.
     */
    public static ContentId getContentId(ActionData ad, String name)
    {
        String idString = ad.getValue(name);

        if (idString != null)
        {
            return ContentIdFactory.createContentId(idString);
        }
        else
        {
            return null;
        }
    }

    public static void setContentIdString(ActionData ad, String contentIdString)
    {
        ad.setValue("contentId", contentIdString);
    }

    public static void setContentId(ActionData ad, ContentId id)
    {
        // A null id is passed on as a null value rather than removing the key; what that does
        // depends on the ActionData implementation.
        if (id == null)
        {
            setContentIdString(ad, null);
        }
        else
        {
            setContentIdString(ad, id.getContentIdString());
        }
    }

    public static void setContentId(ActionData ad, ContentId id, String name)
    {
        if (id == null)
        {
            ad.setValue(name, null);
        }
        else
        {
            ad.setValue(name, id.getContentIdString());
        }
    }
    
    public static void setSignificantVersion(ActionData ad, boolean significant)
    {
    	// Stored as the string "true" or "false".
    	ad.setValue("significantVersion", "" + significant);
    }
    
    public static boolean isSignificantVersion(ActionData ad)
    {
    	String significantVersionStr = ad.getValue("significantVersion");
    	
    	// Only the exact string "true" counts. A null, a missing key, "TRUE" or any other text all
    	// read as false.
    	if ("true".equals(significantVersionStr))
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    public static ContentId getInputTemplateId(ActionData ad) {
        String inputTemplateIdString = ad.getValue("inputTemplateId");
        
        if (inputTemplateIdString != null)
        {
            // Parse failures are not caught and propagate to the caller.
            return ContentIdFactory.createContentId(inputTemplateIdString);            
        }
        else {
            return null;
        }
    }
    
    public static void setInputTemplateId(ActionData ad, ContentId inputTemplateId)
    {
        // A null id leaves any earlier value in place, so this method cannot clear the template
        // id.
        if (inputTemplateId != null) {
            ad.setValue("inputTemplateId", inputTemplateId.getContentIdString());
        }
    }

    public static String getAction(ActionData ad)
    {
        return ad.getValue("action");
    }

    public static void setAction(ActionData ad, String action)
    {
        ad.setValue("action", action);
    }

    public static void setViewId(ActionData ad, String viewId)
    {
        ad.setValue("viewId", viewId);
    }

    public static String getViewId(ActionData ad)
    {
        return ad.getValue("viewId");
    }

    public static void setMessage(ActionData ad, String message)
    {
        ad.setValue("message", message);
    }

    public static String getMessage(ActionData ad)
    {
        return ad.getValue("message");
    }

}
