/*
 * Renders one content version as HTML table cells: icon, lock state, name, start, commit and
 * publish dates with their users, tags and the version comment. initSelf creates the child widgets
 * once and resolves the localized branch-tag suffixes. initValueFromPolicy reads the version,
 * workflow, lock and tag data into fields and sets up the child links. localRender only writes
 * those fields out, so it shows whatever the last initValueFromPolicy stored. User ids become a
 * display name and, when the user has profile content, a link to view it, through
 * getUserNameAndId.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.BranchInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.TagInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.util.impl.UIContextUtil;
import com.dorvavia.cm.app.orchid.widget.OLockInfo;
import com.dorvavia.cm.app.orchid.widget.impl.OContentInfoIcon;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.app.util.impl.DefaultContentInfoBuilder;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ContentVersion item
 */
public class ODefaultVersionItemPolicyWidget extends OAbstractPolicyWidget implements Viewer, Editor
{
    /**
     * Passed as the source class name to every logp call in this class.
     */
    private final static String CLASS = ODefaultVersionItemPolicyWidget.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Each child below is created once in initSelf and reconfigured on every initValueFromPolicy
     * call.
     */
    private OLockInfo lockInformation;
    private OContentInfoIcon contentIcon;
    private String name;
    /**
     * The date strings are already formatted for display; each is the empty string when its source
     * date is null, so the cell renders blank.
     */
    private String creationDateString;
    private String commitDateString;
    /**
     * Stays null unless the version has no commit date and is marked as an autosave; localRender
     * shows the autosave block only when this and autosaveUserString are both non-null.
     */
    private String autosaveDateString;
    private String autosaveUserString;
    private OFrameEventLink autosaveUserLink;
    /**
     * True only when the autosave author resolved to a user whose profile content exists, so the
     * name is rendered as a link.
     */
    private boolean showAutosaveUserLink = false;
    private String approveDateString;
    /**
     * Tag id mapped to its display strings, kept in the order getAllTagInfos returned the tags. A
     * branch tag can add up to three strings, or none when this version is not its latest, latest
     * committed or branch point.
     */
    private Map<Integer, List<String>> tagMap = new LinkedHashMap<Integer, List<String>>();
    private String committer;
    /**
     * Kept beside the name so localRender can put the principal id in the tooltip.
     */
    private UserId committerUserId;
    private OFrameEventLink committerLink;
    private boolean showCommitterLink = false;
    private String approver;
    private UserId approverUserId;
    private OFrameEventLink approverLink;
    private boolean showApproverLink = false;     
    private String comment;
    /**
     * Localized suffixes appended to branch tag names, resolved once in initSelf and reused on
     * each initValueFromPolicy call.
     */
    private String latestStr = null;
    private String latestCommittedStr = null;
    private String branchPointStr = null; 
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        lockInformation = new OLockInfo();
        addAndInitChild(oc, lockInformation);
        
        contentIcon = new OContentInfoIcon();
        addAndInitChild(oc, contentIcon);
        
        committerLink = new OFrameEventLink();
        addAndInitChild(oc, committerLink);
        
        approverLink = new OFrameEventLink();
        addAndInitChild(oc, approverLink);
        
        autosaveUserLink = new OFrameEventLink();
        addAndInitChild(oc, autosaveUserLink);

        // Looked up here, not per tag, because initValueFromPolicy may run many times.
        latestStr = LocaleUtil.format("cm.label.LatestVersion", oc.getMessageBundle()); 
        latestCommittedStr = LocaleUtil.format("cm.label.LatestCommittedVersion", oc.getMessageBundle());
        branchPointStr = LocaleUtil.format("cm.label.BranchPoint", oc.getMessageBundle());
    }

    @Override
    protected void initValueFromPolicy(OrchidContext oc) throws CMException
    {
        DateFormatFactory dateFormatFactory = new DateFormatFactory(getContentSession().getPolicyCMServer());
       
        // create a formatter based on system format which is used for dates
        ThreadLocalDateFormat dateFormatter = dateFormatFactory.getSystemDateFormat(oc);        
        
        Content content = getPolicy().getContent();
                        
        name = content.getName();
    
        // Passing null to the lock widget is what hides the icon in the case tested below.
        LockInfo lockInfo = content.getLockInfo();
        
        // hide lock icon if it is a locked version
        if (LockInfo.isLockedVersion(lockInfo, content.getContentId().getVersion())) {
            lockInfo = null;
        }
        
        // Put lock information in OLockInfo widget
        lockInformation.setLockInfo(lockInfo);
        
        // Application-wide servers, used only to turn user ids into names and profile links.
        UserServer userServer = ((CMApplication) ApplicationFactory.getApplication()).getUserServer(); 
        PolicyCMServer cmServer = ((CMApplication) ApplicationFactory.getApplication()).getPolicyCMServer(); 
        VersionInfo versionInfo = content.getVersionInfo();
        WorkflowInfo workflowInfo = content.getWorkflowInfo();            
        
        // Started
        Date creationDate = versionInfo.getVersionCreationDate();
        if (creationDate != null) {
            creationDateString = dateFormatter.format(creationDate);
        } else {
            creationDateString = "";
        }
        
        // Committed
        autosaveDateString = null;
        // Reset on every call so autosave data from an earlier version cannot show on a version
        // that has none.
        autosaveUserString = null;
        showAutosaveUserLink = false;
        Date commitDate = versionInfo.getVersionCommitDate();
        if (commitDate != null) {
            commitDateString = dateFormatter.format(commitDate);
        } else {
            commitDateString = "";

            // no commit date. Could it one of the iterations that have not yet been saved (autosave)?
            if ("true".equals(content.getComponent("p.saveTemporary", "isAutoSave"))) {
        
                // Holds a principal id string; when it is missing, the author shows as plain text
                // "unknown" with no link.
                String who = content.getComponent("p.saveTemporary", "author");
                                                    
                if (who==null) {
                  autosaveUserString = "unknown";
                }
                else {
                                  
                    // Element 0 is the display name and element 1 the profile ContentId; the link
                    // is set up even when element 1 is null.
                    Object[] userNameAndId = getUserNameAndId(new UserId(who), userServer, cmServer);
                    autosaveUserString = (String)userNameAndId[0];
                    showAutosaveUserLink = true;
                    autosaveUserLink.setLabel(autosaveUserString);          
                    ContentId userContentId = (ContentId) userNameAndId[1];
                    autosaveUserLink.setEventData(EventDataUtil.createContentEventData("view", userContentId));                
                }
                                   
                String when = content.getComponent("p.saveTemporary", "datetime");
                
                // Only an all-digit string is accepted, read as epoch milliseconds; for example
                // "1000" is one second after the epoch, while "" or "12:30" yields "unknown".
                if (when!=null && when.matches("[0-9]+"))
                {
                    autosaveDateString = dateFormatter.format(new Date(Long.parseLong(when)));
                }
                else
                {
                    autosaveDateString = "unknown";
                }            
                
            }    
        }
            
        // Published
        Date approveDate = workflowInfo.getVersionApproveDate();
        if (approveDate != null) {
            approveDateString = dateFormatter.format(approveDate);                
        } else {
            approveDateString = "";
        }

        // Committer               
        committerUserId = versionInfo.getCommittedBy();
        // A null committer id gives {null, null}, so no name and no link; an id without profile
        // content gives its toString form as plain text.
        Object[] committerNameAndId = getUserNameAndId(committerUserId, userServer, cmServer);
        committer = (String)committerNameAndId[0];
                
        // Approver
        approverUserId = workflowInfo.getApprovedBy();
        Object[] approverNameAndId = getUserNameAndId(approverUserId, userServer, cmServer);
        approver = (String)approverNameAndId[0];                

        // try to get the comment
        try {            
            // On failure the warning is logged and comment keeps whatever value it already had.
            comment = content.getComponent("dorvavia.Client", "versionDescription");
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initValueFromPolicy", "Could not get version comment", e);
        }
        
        // add tag info
        tagMap.clear();
        // tagMap is cleared just before, since the same widget is re-initialised for each version.
        TagInfo[] tagInfos = content.getAllTagInfos();
        for (int i = 0; i < tagInfos.length; i++) {
            List<String> tagList = new ArrayList<String>();
            TagInfo tagInfo = tagInfos[i];            
            // Boxed so it can key tagMap; a second TagInfo with the same id replaces the first
            // entry.
            Integer tagId = new Integer(tagInfo.getTagId());
            String tagName = tagInfo.getTagName();
            // A blank or null name falls back to the id, e.g. tag id 7 shows as "TagId:7".
            if (tagName == null || tagName.trim().length()==0) {
                tagName = "TagId:"+tagInfo.getTagId();
            }                
            
            // add extra description if it is a BranchInfo
            if (tagInfo instanceof BranchInfo) {
                // Example: with version 5, latest 5, latest committed 4 and branch point 2, only
                // the "(latest)" suffix is added; a version equal to all three gets three entries.
                int version= content.getContentId().getVersion();
                BranchInfo branchInfo = (BranchInfo)tagInfo;
                if (version == branchInfo.getLatestVersion()) {
                    tagList.add(tagName+"("+latestStr+")");
                }
                if (version == branchInfo.getLatestCommittedVersion()) {
                    tagList.add(tagName+"("+latestCommittedStr+")");
                }
                if(version == branchInfo.getVersion()) {
                    tagList.add(tagName+"("+branchPointStr+")");
                }
            } else {
                tagList.add(tagName);
            }
            // An entry with an empty list is still stored, but renders nothing.
            tagMap.put(tagId, tagList);
        }        
        
        // Get content info for this version to display on top
        ContentInfo contentInfo = new ContentInfo();
        
        // Builds the data for the icon shown at the start of the row.
        ContentInfoBuilder ciBuilder = new DefaultContentInfoBuilder();          
        ciBuilder.fillContentInfo(contentInfo, content.getContentId(), getPolicy(), getContentSession().getPolicyCMServer(), getContentSession().getUserId(), UIContextUtil.getUIContext(this), oc);        
        contentIcon.setContentInfo(contentInfo);
        
        // Links are shown only when getUserNameAndId found profile content; otherwise localRender
        // prints the name as plain text.
        showCommitterLink = false;
        showApproverLink = false;
        if (committerNameAndId[1] != null) {
            committerLink.setEventData(EventDataUtil.createContentEventData("view", (ContentId)committerNameAndId[1])); 
            committerLink.setLabel(committer);
            showCommitterLink = true;
        }
                
        if (approverNameAndId[1] != null) {
            approverLink.setEventData(EventDataUtil.createContentEventData("view", (ContentId)approverNameAndId[1])); 
            approverLink.setLabel(approver);
            showApproverLink = true;
        }
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
              
        // Writes eight td cells and no enclosing tr, so the caller supplies the row.
        Device device = oc.getDevice();
       
        // Icon
        device.println("<td>");
        contentIcon.render(oc);
        device.println("</td>");
        
        // Lock info
        device.println("<td>");
        lockInformation.render(oc);
        device.println("</td>");
        
        // Version name
        device.println("<td>");
        // The name is escaped; the date strings come from the date formatter or are fixed words,
        // and are printed as they are.
        device.println(WidgetUtil.escapeString(name));
        device.println("</td>");

        // Started
        device.println("<td>");        
        device.println(creationDateString);
        device.println("</td>");
        
        // Committed
        device.println("<td>");
        device.println(commitDateString);
        // Both fields are non-null only on the autosave path of initValueFromPolicy.
        if (autosaveDateString!=null && autosaveUserString!=null) {
            device.print("<p>").print("Autosaved ").print(autosaveDateString).println("</p>");
            device.print("<p>").print("for ");
            if (showAutosaveUserLink) {
                autosaveUserLink.render(oc);               
            }
            else {
                device.print(WidgetUtil.escapeString(autosaveUserString));
            }
            device.println("</p>");
        }
        
        // committer is non-null whenever committerUserId is, since getUserNameAndId falls back to
        // the id text, so the tooltip can read the principal id.
        if (showCommitterLink || committer != null) {            
            device.println("<br>");
            device.println("<span title='" + WidgetUtil.escapeString(committerUserId.getPrincipalIdString().trim()) + "'>");
            
            if (showCommitterLink) {
                committerLink.render(oc); 
            } 
            else {
                device.println(WidgetUtil.escapeString(committer));
            }
            device.println("</span>");
        }        
        device.println("</td>");

        // Published
        device.println("<td>");
        device.println(approveDateString);
        if (showApproverLink || approver != null) {
            device.println("<br>");
            device.println("<span title='" + WidgetUtil.escapeString(approverUserId.getPrincipalIdString().trim()) + "'>");
            
            if (showApproverLink) {
                approverLink.render(oc); 
            } 
            else {
                device.println(WidgetUtil.escapeString(approver));
            }
            device.println("</span>");
        }              
        device.println("</td>");
        
        // Tags
        device.println("<td>");
       
        // Iterates in insertion order, one div per display string; the tooltip carries the
        // localized label and the numeric tag id.
        for (Iterator<Integer> tagIdIterator=tagMap.keySet().iterator(); tagIdIterator.hasNext();) {
            Integer tagId = tagIdIterator.next();
            for (Iterator<String> iter = tagMap.get(tagId).iterator(); iter.hasNext();) {
               String tagDescr = iter.next();
               device.println("<div>");
               device.println("<span title='");
               device.printLocalized("cm.label.TagId");
               device.println(": " + tagId + "'>" + WidgetUtil.escapeString(tagDescr) + "</span>");
               device.println("</div>");
            }
        }       
        device.println("</td>");
        
        // Comment
        device.println("<td>");
        device.println(comment == null ? comment : WidgetUtil.escapeString(comment));
        device.println("</td>");        
    }
    
    /**
     * Returns a two-element array: the display name, and the user's profile ContentId only when
     * that content exists on the CM server. Example: a user with profile content gives {friendly
     * name, id}; a user without it, or any exception during lookup, gives {userId.toString(),
     * null}; a null id gives {null, null}.
     */
    private Object[] getUserNameAndId (UserId userId, UserServer userServer, PolicyCMServer cmServer)
    {
        if (userId == null)
        {
            return new Object[] { null, null };
        }
        
        try {
            // The profile content id is derived directly from the principal id string.
            ContentId contentId = new ExternalContentId(userId.getPrincipalIdString());
            User user = userServer.getUserByUserId(userId);
            if (cmServer.contentExists(contentId)) {
                UserData userData = (UserData) cmServer.getPolicy(contentId);
                return new Object[]
                   { CMUserUtil.getFriendlyName(user.getLoginName(), userData.getFirstname(),
                       userData.getSurname()),
                       contentId };
            }                
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "getUserName", "Could not get user name for "+userId, e);
        }                    

        return new Object[] { userId.toString(), null };
    }
}
