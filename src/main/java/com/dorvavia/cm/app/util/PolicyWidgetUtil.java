package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.PolicyWidgetOutputTemplate;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ContentSessionWrapper;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.widget.OContextContentViewWidget;
import com.dorvavia.cm.app.widget.impl.ORawContentPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.service2client.ClientCMServerServiceWrapper;
import com.dorvavia.cm.client.impl.service2client.ClientContentContainer;
import com.dorvavia.cm.client.impl.service2client.InMemoryContent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utilities for constructing widgets 
 *
 */
@PublicApi
public class PolicyWidgetUtil
{
    protected static final String CLASS = PolicyWidgetUtil.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Fallback widget classes are created with newInstance, so they need an accessible no-argument
     * constructor.
     */
    private static Class defaultOrchidEditorClass = ORawContentPolicyWidget.class;
    private static Class defaultOrchidViewerClass = ORawContentPolicyWidget.class;

    private PolicyWidgetUtil()
    {
        
    }
    
    public static final String CONTEXT_INPUT_TEMPLATE_PREFIX = "contextInputTemplate:";
    
    public static final String DEFAULT_CONTEXT_NAME = "orchid";

    /**
     * Should be used in Layoutables and other places from the server to identify
     * different contexts of use. For instance, when the content is used in the
     * Framepage, the context "orchid_FRAMEPAGE" should be used. Contexts are
     * currently:
     * 
     * <ul>
     * <li>orchid_FRAMEPAGE Framepage (the default GUI of Dorvavia CM)
     * <li>orchid_SEARCHITEM Search result item
     * <li>orchid_MODERATIONITEM Moderation item
     * <li>orchid_CONTENTCREATOR Content creator (as is also used in the selection
     * list on the resource bundle form side)
     * <li>orchid_LOCALIZATIONENTRY Localization entry, as is shown on the base
     * resource bundle list
     * <li>orchid_TOCITEM_INSERTION Content items in TOC inserted as referred items
     * <li>orchid_TOCITEM Content items in TOC referred by nodes
     * <li>orchid_TOCENTRY TOC content entries (TOC nodes)
     * </ul>
     */
    public static final String CONTEXT_FRAMEPAGE = DEFAULT_CONTEXT_NAME + "_FRAMEPAGE";

    public static final String CONTEXT_CONTENTCREATOR = DEFAULT_CONTEXT_NAME + "_CONTENTCREATOR";

    public static final String CONTEXT_SEARCHITEM = DEFAULT_CONTEXT_NAME + "_SEARCHITEM";

    public static final String CONTEXT_MODERATIONITEM = DEFAULT_CONTEXT_NAME + "_MODERATIONITEM";

    public static final String CONTEXT_TOCITEM_INSERTION = DEFAULT_CONTEXT_NAME + "_TOCITEM_INSERTION";

    public static final String CONTEXT_TOCITEM = DEFAULT_CONTEXT_NAME + "_TOCITEM";

    public static final String CONTEXT_TOCENTRY = DEFAULT_CONTEXT_NAME + "_TOCENTRY";
    
    public static final String CONTEXT_LOCALIZATIONENTRY = DEFAULT_CONTEXT_NAME + "_LOCALIZATIONENTRY";
    
    public static Editor getEditor(String contextName, Policy policy)
        throws CMException
    {
        // The first call passes no default class, so null means this context has nothing
        // configured. The second call supplies a default class, so it returns a widget or throws.
        Editor editor = getEditor(contextName, policy, null);
        
        if (editor == null)
            editor = getEditor(DEFAULT_CONTEXT_NAME, policy, defaultOrchidEditorClass);
        
        return editor;
    }
    
    public static boolean hasContextInputTemplate(String contextName, Policy policy){
    	// The same parameter name getEditor and getViewer check, e.g.
    	// "contextInputTemplate:orchid_FRAMEPAGE" for CONTEXT_FRAMEPAGE.
    	return ( PolicyUtil.getIdParameter(CONTEXT_INPUT_TEMPLATE_PREFIX + contextName, policy) != null);
    }

    public static Editor getEditor(String contextName, Policy policy, Class defaultEditorClass)
        throws CMException
    {
        try
        {
            // For example, "editor.orchid_FRAMEPAGE" is the reference name looked up on the input
            // template.
            String referenceName = "editor." + contextName;
            // check if we have a contextInputTemplate for this context
            ContentId contextITId = PolicyUtil.getIdParameter(CONTEXT_INPUT_TEMPLATE_PREFIX + contextName, policy);
            // A context input template takes precedence over the editor reference. Its widget
            // already holds the policy seen through that template, so setPolicy is not called on
            // it. If the cast fails, the ClassCastException is wrapped below.
            if (contextITId != null){
                return (Editor) getInContextWidget(policy, contextITId);
            }
            
            PolicyWidget editor = getPolicyWidget(referenceName, policy, defaultEditorClass);

            if (editor == null){
                return null;
            }
            
            if (!(editor instanceof Editor))
            {
                logger.warning("Editor of incorrect type, is " + editor);
                throw new CMException("Editor of incorrect type",
                        "cm.policy.CouldNotCreateEditor");
            }
            
            // Binds the widget to the caller's policy before it is returned.
            editor.setPolicy(policy);
            
            return (Editor) editor;
        }
        catch (Exception e)
        {
            // Every failure, including the type-mismatch CMException above, is rewrapped with the
            // same message key.
            throw new CMException("Could not create editor",
                    "cm.policy.CouldNotCreateEditor", e);
        }
    }
    
    public static Viewer getViewer(String contextName, Policy policy)
        throws CMException
    {
        // Same two-step lookup as getEditor: the named context without a default first, then
        // DEFAULT_CONTEXT_NAME with the default viewer class.
        Viewer viewer = getViewer(contextName, policy, null);

        if (viewer == null)
            viewer = getViewer(DEFAULT_CONTEXT_NAME, policy, defaultOrchidViewerClass);
        
        return viewer;
    }

    public static Viewer getViewer(String contextName, Policy policy, Class defaultViewerClass)
        throws CMException
    {
        try
        {
            String referenceName = "viewer." + contextName;
            
            // check if we have a contextInputTemplate for this context
            ContentId contextITId = PolicyUtil.getIdParameter(CONTEXT_INPUT_TEMPLATE_PREFIX + contextName, policy);
            // As in getEditor, the context input template wins over the "viewer." reference and
            // skips the type check and setPolicy.
            if (contextITId != null){
                return (Viewer) getInContextWidget(policy, contextITId);
            }
            
            PolicyWidget viewer = getPolicyWidget(referenceName, policy, defaultViewerClass);

            if (viewer == null){
                return null;
            }

            if (!(viewer instanceof Viewer))
            {
                logger.warning("Viewer of incorrect type, is " + viewer);
                throw new CMException("Viewer of incorrect type",
                        "cm.policy.CouldNotCreateViewer");
            }
            
            viewer.setPolicy(policy);
            
            return (Viewer) viewer;
        }
        catch (Exception e)
        {
            throw new CMException("Could not create viewer",
                    "cm.policy.CouldNotCreateViewer", e);
        }
    }

    private static PolicyWidget getInContextWidget(Policy policy, ContentId contextITId)
        throws CMException
    {       
        // fetch the policy of the content as seen through the context input template
        PolicyCMServer cmServer = policy.getCMServer(); 
        
        // Fetches the same content again as seen through the context input template. Only the
        // local variable is reassigned; the caller's policy is untouched.
        policy = cmServer.getPolicy(policy.getContentId(), contextITId);
        
        OContextContentViewWidget contextContentViewWidget = new OContextContentViewWidget(contextITId);
        contextContentViewWidget.setPolicy(policy);
        return contextContentViewWidget;
    }

    public static PolicyWidget getPolicyWidget(OutputTemplate outputTemplate)
        throws CMException, ClassNotFoundException, IllegalAccessException,
        InstantiationException
    {
        // Only PolicyWidgetOutputTemplate can create a widget. Any other non-null template is
        // logged and yields null, which lets callers fall back to a default class.
        if (outputTemplate instanceof PolicyWidgetOutputTemplate)
        {
            PolicyWidget policyWidget = ((PolicyWidgetOutputTemplate) outputTemplate)
                    .createPolicyWidget();
            
            return policyWidget;
        }
       
        if (outputTemplate != null)
            logger.warning("Unknown output template: " + outputTemplate + " should be " + PolicyWidgetOutputTemplate.class.getName());
        
        return null;
        
    }

    protected static PolicyWidget getPolicyWidget(String referenceName,Policy policy, Class defaultPolicyWidget)
        throws CMException, ClassNotFoundException, IllegalAccessException,
        InstantiationException
    {

        OutputTemplate ot = getOutputTemplate(referenceName, policy);

        PolicyWidget pw = getPolicyWidget(ot);

        if (pw != null)
        {
            return pw;
        }
        else if (defaultPolicyWidget != null)
        {
            // Reached only when no usable output template was found. A null default class gives
            // null.
            return (PolicyWidget) defaultPolicyWidget.newInstance();
        }

        return null;
    }

    public static OutputTemplate getOutputTemplate(String referenceName, Policy policy)
        throws CMException
    {
        // The output template id comes from the input template's "dorvavia.InputTemplate"
        // reference with the given name. A missing reference gives null.
        ContentId outputTemplateId = policy.getInputTemplate()
                .getContentReference("dorvavia.InputTemplate", referenceName);
        
        if (outputTemplateId != null)
        {
            PolicyCMServer cmServer = policy.getCMServer();
            
            return (OutputTemplate) cmServer.getPolicy(outputTemplateId);
        }
        
        return null;
    }
    
    
    /**
     * Get the parameters that identify a content session (e.g. an action id),
     * taken from the invocation parameters of a policy.
     * 
     * @return a map with string keys and string or content id values, that should be
     *         present in the invocation parameters
     */
    public static Map getContentSessionParameters(Policy policy)
    {
        String[] names = PolicyUtil.getParameterNames(policy);
        
        Map contentSessionParams = new HashMap();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            
            if (ContentSessionUtil.isContentSessionParamName(name))
            {
                String value = PolicyUtil.getParameter(name, policy);
                contentSessionParams.put(name, value);
            }
        }
        
        // Id parameters are added after string parameters, so an id parameter with the same name
        // overwrites the string value.
        names = PolicyUtil.getIdParameterNames(policy);
        for(int i=0; i<names.length; i++){
            String name = names[i];
            
            if(ContentSessionUtil.isContentSessionParamName(name)){
                ContentId id = PolicyUtil.getIdParameter(name, policy);
                contentSessionParams.put(name, id);
            }
        }
        
        return contentSessionParams;
    }
    
    
    /**
     * Get the parameters that identify a content session (e.g. an action id),
     * taken from the invocation parameters of a policy.
     * Handles aliases and translates them into content ids, stored in the
     * corresponding content id parameter.
     * Clients needing the alias value instead of the content id for a specific parameter
     * must handle that themselves.
     *
     * @return a map with string keys and string or content id values, that should be
     *         present in the invocation parameters
     */
    public static Map getContentSessionParameters(Policy policy, UserData userData)
    {
        String[] names = PolicyUtil.getParameterNames(policy);
        
        Map contentSessionParams = new HashMap();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            
            if (ContentSessionUtil.isContentSessionParamName(name))
            {
                String value = PolicyUtil.getParameter(name, policy);
                
                // For example, a parameter "contentIdAlias" is resolved with getIdForAlias and
                // stored under "contentId" as a ContentId. The alias text itself is not kept in
                // the map.
                if ( name.endsWith("Alias") ) {
                	// we have an alias, get the content id and store that in the
                	// "real" parameter name
                	ContentId aliasId = PolicyUtil.getIdForAlias(value, policy, userData);
                	name = name.substring(0, name.length() - "Alias".length());
                	
                	contentSessionParams.put(name, aliasId);
                }
                else
                	contentSessionParams.put(name, value);
            }
        }
        
        // Runs after alias handling, so an id parameter "contentId" overwrites the id resolved
        // from "contentIdAlias".
        names = PolicyUtil.getIdParameterNames(policy);
        for(int i=0; i<names.length; i++){
            String name = names[i];
            
            if(ContentSessionUtil.isContentSessionParamName(name)){
                ContentId id = PolicyUtil.getIdParameter(name, policy);
                contentSessionParams.put(name, id);
            }
        }
        
        return contentSessionParams;
    }

    public static boolean isEditMode(PolicyWidget widget)
    {
        // A null widget or a widget without a content session counts as not in edit mode.
        if (widget != null && widget.getContentSession() != null)
            return 2 == widget.getContentSession().getMode();
        
        return false;
    }
    
    
    /**
     * Creates a new content that is held in memory only.
     */
    private static Content createInMemoryContent (OrchidContext oc, ContentId securityParentId, ContentId inputTemplateId) {
    	
		CMServer cmServer = DorvaviaApplication.getApplication(oc).getCmClient().getCMServer();
    	// Requires the client CMServer to be a ClientCMServerServiceWrapper; otherwise this cast
    	// throws ClassCastException.
    	ClientContentContainer serverImpl = ((ClientCMServerServiceWrapper)cmServer).getClientContentContainer();
    	return new InMemoryContent(securityParentId, inputTemplateId, serverImpl);
    }
    
    
    private static ContentSession createEditModeContentSessionWrapper(ContentSession contentSession) {
    	
    	// Only getMode is overridden, always reporting 2, the value isEditMode checks. Everything
    	// else comes from ContentSessionWrapper.
    	return new ContentSessionWrapper(contentSession) { @Override public int getMode() { return 2; } };
    }
    
    
    /**
     * Creates a new content in memory and returns a policy widget for it.
     */
    public static PolicyWidget createMemoryBackedPolicyWidget(OrchidContext oc, ContentSession contentSession, ContentId securityParent, String inputTemplateExternalId, boolean forceEditMode) throws CMException {

    	// The external id is only wrapped here and is not checked for existence.
    	ContentId inputTemplateId = new ExternalContentId(inputTemplateExternalId);
    	
    	Content inMemoryContent = createInMemoryContent(oc, securityParent, inputTemplateId);
    	PolicyCMServer policyCmServer = DorvaviaApplication.getApplication(oc).getCMServer();
    	
    	Policy policy = policyCmServer.getPolicyFor(inMemoryContent);

    	// An editor is chosen when editing is forced or the session is already in mode 2, always
    	// with the "orchid" context. When editing is forced, the widget gets the wrapped session,
    	// so it also reports mode 2.
    	PolicyWidget result = (forceEditMode || contentSession.getMode() == 2) ? getEditor("orchid", policy) : getViewer("orchid", policy);
    	result.setContentSession(forceEditMode ? createEditModeContentSessionWrapper(contentSession) : contentSession);
    	
    	return result;
    }
    
    
    /**
     * Creates a new content in memory and returns a policy widget for it.
     */
    public static PolicyWidget createMemoryBackedPolicyWidget(OrchidContext oc, ContentSession contentSession, String inputTemplateExternalId, boolean forceEditMode) throws CMException {
    	
    	// Passes no security parent to the in-memory content.
    	return createMemoryBackedPolicyWidget(oc, contentSession, null, inputTemplateExternalId, forceEditMode);	
    }
    
    
    /**
     * Creates a new content in memory and returns a policy widget for it.
     */
    public static PolicyWidget createMemoryBackedPolicyWidget(OrchidContext oc, ContentSession contentSession, String inputTemplateExternalId, boolean forceEditMode, String contextName) throws CMException {

    	ContentId inputTemplateId = new ExternalContentId(inputTemplateExternalId);
    	
    	// This overload always creates the content without a security parent and looks up the
    	// widget in the given context.
    	Content inMemoryContent = createInMemoryContent(oc, null, inputTemplateId);
    	PolicyCMServer policyCmServer = DorvaviaApplication.getApplication(oc).getCMServer();
    	
    	Policy policy = policyCmServer.getPolicyFor(inMemoryContent);

    	PolicyWidget result = (forceEditMode || contentSession.getMode() == 2) ? getEditor(contextName, policy) : getViewer(contextName, policy);
    	result.setContentSession(forceEditMode ? createEditModeContentSessionWrapper(contentSession) : contentSession);
    	
    	return result;
    }
}
