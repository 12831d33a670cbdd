package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.cm.servlet.dispatcher.SimpleMVCController;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Base controller for forms.
 * 
 */
@PublicApi
public class BaseFormController extends SimpleMVCController
{
    /** 
     * The name of the view to use on the component. 
     */
    public final static String COMPONENT_NAME_VIEW = "view";
    
    /**
     * The name of the model attribute.
     */
    public final static String ATTRIBUTE_NAME_MODEL = "model";
    
    private static String CLASS = BaseFormController.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Set the view to use when rendering. 
     * 
     * @param view the view to use
     */
    public void setView(String view)
        throws CMException
    {
        setComponent(COMPONENT_NAME_VIEW, view);
    }

    /**
     * Returns the view stored by setView under the "view" component; the content id, parameter and
     * request are not used.
     */
    protected String getView(ContentId cid, String parameter, HttpServletRequest request)
        throws CMException
    {
        return getComponent(COMPONENT_NAME_VIEW);
    }
    
    /**
     * Builds the model keys "outputtemplate", "policy", "link", "contentid" and "encodedClip",
     * plus "openContentIds" when any content is in edit. FormController reads "policy" back
     * through getPolicy, and getStatisticsPath reads "link".
     */
    protected Map getModel(ContentId cid, String parameter, HttpServletRequest request)
        throws CMException
    {
        PolicyCMServer cmServer = getCMServer();
        
        Map model = new HashMap();
        model.put("outputtemplate", getContext(request).getOutputTemplate());
        model.put("policy", getContext(request).getPolicy());

        // Get the path from request parameter
        model.put("link", RequestPreparator.getPathCreator(request).createPath(cid, cmServer));

        model.put("contentid", cid.getContentId());

        Map resourceData = new HashMap();
        // The clip carries only the content id string, not the versioned id.
        resourceData.put("contentId", cid.getContentId().getContentIdString());
        String encodedClip = JSClipEncoder.getDefaultEncoder().encodeClip(resourceData);

        model.put("encodedClip", encodedClip);
        
        // Join the content ids in edit with ";"
        Set contentIdsInEdit = PreviewUtil.getContentIdsInEditFromThreadLocal();
        // The inner loop drains the iterator, so this outer loop runs at most once. With an empty
        // set the key "openContentIds" is never put, so the view must treat it as optional.
        for (Iterator iter = contentIdsInEdit.iterator(); iter.hasNext();) {
            String openContentIds = "";
            
            while(iter.hasNext()) {
                openContentIds += iter.next();
                if (iter.hasNext())
                    openContentIds += ";";
            }

            // Example: ids a, b and c in edit give "a;b;c", with no trailing separator.
            model.put("openContentIds", openContentIds);
        }
        
        return model;
    }

    /**
     * Returns 0 regardless of content, parameter or request.
     */
    protected long getCacheTime(ContentId contentId, String parameter, HttpServletRequest request) 
    	throws CMException
    {
        return 0;
    }

    /**
     * Relies on getModel having stored the policy under "policy"; a model built elsewhere gives
     * null.
     */
    protected Policy getPolicy(Map model) {
        return (Policy) model.get("policy");
    }
    
    /**
     * One link for each content id that has a policy, in the ids' order: a map with the keys "title"
     * (the content's name), "url" and "selected" (whether it is selectedContentId).
     */
    protected List getLinksInternal(List contentIds, ContentId selectedContentId, HttpServletRequest request)
    {
        List linkList = new ArrayList();
        URLBuilder urlBuilder = RequestPreparator.getURLBuilder(request);
        ContentPathCreator pathCreator = RequestPreparator.getPathCreator(request);

        for (int i = 0; i < contentIds.size(); i++) {
            try {
                // Find the name of the piece of content to place a label on.
                ContentId referredId = (ContentId) contentIds.get(i);
                ContentPolicy referredPolicy = (ContentPolicy) getCMServer().getPolicy(referredId);

                if (referredPolicy != null) {
                    String title = referredPolicy.getName();

                    // Create the link
                    ContentId[] path = pathCreator.createPath(referredId, getCMServer());
                    String url = urlBuilder.createUrl(path, request);

                    boolean selected = false;
                    if (referredId.equalsIgnoreVersion(selectedContentId)) {
                        selected = true;
                    }

                    Map link = new HashMap();
                    link.put("title", title);
                    link.put("url", url);
                    link.put("selected", Boolean.valueOf(selected));
                    linkList.add(link);
                }
            } catch (CMException e) {
                continue; // skip it
            }
        }

        return linkList;
    }

    /**
     * Example: with link [a, b, c] and cid c, this returns [a, b].
     */
    protected ContentId[] getStatisticsPath(ContentId cid, Map model) {
        ContentId[] basePath = (ContentId[]) model.get("link");
        
        // If the path ends with the given content id, return the path
        // without its last element
        ContentId[] actualPath = null;
        // Returns null when the link is missing, empty or does not end with cid; a single-element
        // match gives an empty array, not null.
        if (basePath != null && basePath.length > 0 && cid.equals((basePath[basePath.length - 1]))) {
            actualPath = new ContentId[(basePath.length - 1)];
            System.arraycopy(basePath, 0, actualPath, 0, (basePath.length - 1));
        }

        return actualPath;
    }
}
