/*
 * Static helpers that read workflow information from a content element's metadata and apply it.
 * getWorkflowId resolves a workflow child of the metadata to a ContentId, and setWorkflowId writes
 * that id onto WorkflowAware content. handleWorkflowActions collects the action names under
 * workflowactions and hands them to the importer with their content. doWorkflowActions takes a map
 * from content to lists of action names and runs each action by name through doWorkflowAction,
 * which locks the metadata of Content around the call.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.util.CollectionUtils;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class WorkflowHandler 
{

    protected final static String CLASS = WorkflowHandler.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns null when the content element has no metadata or the metadata has no workflow child;
     * otherwise the parser identifies the workflow element and resolves it.
     */
    public static ContentId getWorkflowId(XMLParser parser, Element eContent)
        throws CMException
    {
        ContentId workflowId = null;
        Element eMetadata = XMLParser.getMetadataElement(eContent);
        if(eMetadata != null)
        {
            Element eWorkflow = XMLParser.findSingleChild(eMetadata, 
                                                          "workflow");
            if(eWorkflow != null)
            {
                workflowId = parser.resolveContentId(parser.identifyContent(eWorkflow));
            }
        }
        return workflowId;
    }
    
    /**
     * Does nothing when no workflow is given; content that names a workflow must implement
     * WorkflowAware, or a ClassCastException is thrown.
     */
    public static void setWorkflowId(XMLParser parser, Element eContent, Object content)             
        throws CMException
    {
        ContentId workflowId = getWorkflowId(parser, eContent);
        
        if (workflowId != null) {

            if (!(content instanceof WorkflowAware)) {
                throw new ClassCastException("The content " + content + 
                                             " does not implement WorkflowAware, " +
                                             "but a workflow was specified for it");
            }
       
            WorkflowAware wfa = (WorkflowAware) content;

            ContentId currentWorkflowId = wfa.getWorkflowId();
            
            // The write is skipped when the content already holds an equal id; otherwise a
            // VersionedContentId is built from the resolved id and its version.
            if (currentWorkflowId == null || 
                    !currentWorkflowId.equals(workflowId)) {
                wfa.setWorkflowId(new VersionedContentId(
                        workflowId,
                        workflowId.getVersion()));
            } 
        }
    }
        
    public static void handleWorkflowActions(Element eContent, 
                                            Object content,
                                            XMLImporter importer)
    {
        Element eActions = XMLDOMUtil.extractSingleChildNS(
            "http://www.dorvavia.com/dorvavia/cm/xmlio",
            "workflowactions",
            XMLParser.getMetadataElement(eContent));
            
        // Without a workflowactions element nothing is registered; the cast assumes the content is
        // WorkflowAware.
        if(eActions != null)
            importer.addWorkflowActionsForContent(getWorkflowActions(eActions), 
                                                 (WorkflowAware) content);
    }

    /**
     * Returns the text of each action child in iteration order, with duplicates kept; for example,
     * actions 'a' then 'b' give [a, b].
     */
    public static List getWorkflowActions(Element eActions)
    {
        List actionList = new LinkedList();
         
        Iterator acts = 
            XMLDOMUtil.getChildElementsByTagNameNS("http://www.dorvavia.com/dorvavia/cm/xmlio", 
                                                   "action",
                                                   eActions).iterator();
        while(acts.hasNext())
        {
            Element eAction = (Element) acts.next();
            String actionName = XMLDOMUtil.getText(eAction);
            actionList.add(actionName);
        }             
        
        return actionList;
    }
         
    /**
     * Runs the actions of each content in list order, with contents taken in the map's key order;
     * the first failing action stops all the rest.
     */
    public static void doWorkflowActions(Map actionsByContent)
        throws CMException 
    {
        for(Iterator iter = actionsByContent.keySet().iterator(); 
            iter.hasNext();)
        {
            WorkflowAware content = (WorkflowAware) iter.next();
            List actionList = (List) actionsByContent.get(content);
             
            for(Iterator actions = actionList.iterator(); actions.hasNext();)
            {
                String action = (String) actions.next();
                doWorkflowAction(action, content);
            }
        }
    }

    /**
     * Takes the first available action whose name equals the request; an unknown name throws
     * IllegalArgumentException listing the available actions.
     */
    public static void doWorkflowAction(String action, WorkflowAware content)
        throws IllegalArgumentException, CMException
    { 
        WorkflowAction actualAction = null;
         
        WorkflowAction[] available = content.getWorkflowActions();
         
        for(int i = 0; i < available.length; i++)
        {
            if(available[i].getName().equals(action))
            {
                actualAction = available[i];
                break;
            }
        }
         
        if(actualAction == null)
            throw new IllegalArgumentException("Can't find workflow action " + action + 
                                               " for content " + content + 
                                               ", possible actions are " + 
                                               CollectionUtils.collectInto(available, 
                                                                           new ArrayList()));

        // The lock is released in finally, so it is dropped even when the action throws.
        if (content instanceof Content) {
            ((Content) content).lockMetaData();
        }
        try {
            content.doWorkflowAction(actualAction);
        }
        finally {
            if (content instanceof Content) {
                ((Content) content).unlock();
            }
        }
    }
}
