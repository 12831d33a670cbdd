/*
 * Builds a two-tab administration view: one tab lists users and the other lists groups, and each
 * tab has a search form, a create button shown only with permission, a result table and an edit
 * button on each row. initSelf builds the widget tree. Button listeners only set an updateList
 * flag or queue a flow event on the OrchidContext. preRender then runs a search if the flag is
 * set, rebuilds the row widgets and re-checks the create permission, and localRender writes the
 * HTML. Both inner list classes share the holder's content session, home department id and cached
 * user major, so setContentSession has to be called before any list is pre-rendered or creates a
 * user.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.model.impl.GroupFinderModel;
import com.dorvavia.cm.app.orchid.model.impl.UserFinderModel;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.util.impl.GroupInfo;
import com.dorvavia.cm.app.util.impl.UserInfo;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.ODorvaviaTabbedPaneHandler;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OImage;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.user.server.AllPrincipalsId;
import com.dorvavia.user.server.User;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container widget whose only child is a tabbed pane handler holding the user tab and the group
 * tab, with the user tab added first.
 */
public class OEditUsersAndGroupsWidgetHolder extends OWidgetBase implements OPolicyWidgetHolder
{
    protected final static String CLASS = OEditUsersAndGroupsWidgetHolder.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Used by both tabs for the major lookup and permission checks; it stays null until
     * setContentSession is called.
     */
    private ContentSession contentSession;
    
    private ODorvaviaTabbedPaneHandler principalPaneHandler;

    /**
     * Taken from the session's main content id and attached to every create-user event as the new
     * user's home department.
     */
    private ContentId homeDepartmentId;

	/**
	 * A value of -1 means the major has not been looked up yet; getUserMajor fills it in lazily
	 * and then caches it.
	 */
	int userMajor = -1;

        
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // The handler is added and initialised before any pane is created, because createTabPane
        // and addPane are called on it right after.
        principalPaneHandler = new ODorvaviaTabbedPaneHandler();
        OUserList userList = new OUserList();
        addAndInitChild(oc, principalPaneHandler);

        // The tab title is a localized message; the user list widget becomes the content of the
        // first pane.
        OPane pane = principalPaneHandler.createTabPane(LocaleUtil.format("cm.widget.Acl.users", oc.getMessageBundle()), userList);
        principalPaneHandler.addPane(oc, pane);

        OGroupList groupList = new OGroupList();
        pane = principalPaneHandler.createTabPane(LocaleUtil.format("cm.widget.Acl.groups", oc.getMessageBundle()), groupList);
        principalPaneHandler.addPane(oc, pane);
    }
    
    
    public void setPolicyWidget(OPolicyWidget widget, OrchidContext oc)
    {
    }
    
    public OPolicyWidget getPolicyWidget()
    {
        return null;
    }
    
    /**
     * Looks up the major of the "UserData" content type once and caches it in userMajor. If the
     * lookup throws CMException, the warning is logged and -1 is returned, and the lookup is tried
     * again on the next call because the sentinel stays in place.
     */
    protected int getUserMajor()
    {
    	if(userMajor == -1)
    	{
	    	try
			{
				userMajor = contentSession.getPolicyCMServer().getMajorByName("UserData");
			}
			catch (CMException e)
			{
	            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not get user major id", e);
	        }
    	}
		
    	return userMajor;    	
    }
    
	/**
	 * Besides storing the session, this derives homeDepartmentId from it, so the two fields always
	 * come from the same session.
	 */
	public void setContentSession(ContentSession contentSession) 
	{
		this.contentSession = contentSession;
		this.homeDepartmentId = contentSession.getMainContentId();
	}
	
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        // Writes an empty named anchor using the widget's compound id before the tabs, so the page
        // can link or scroll to this widget.
        oc.getDevice().println("<a name='" + getCompoundId() + "' ></a>");
        principalPaneHandler.render(oc);
    }

    /**
     * Escapes the five characters that could close a tag or a quoted attribute, whether single or
     * double quoted. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. String.valueOf
     * turns null into the text "null" instead of throwing.
     */
    private static String escapeHtml(String text)
    {
        String value = String.valueOf(text);
        // The initial capacity equals the input length, which is exact when nothing needs
        // escaping; each escaped character makes the buffer grow past it.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    

    
    /**
     * User tab. Its updateList flag is set by the search button, by create-user and by initSelf,
     * and it is consumed in preRender. page records which interval page the rows currently show.
     */
    private class OUserList extends OWidgetBase
    {
        private OUserFinder userFinder;      
        private OSubmitButton createUser;        
        private ArrayList userEntries;
        private UserFinderModel userModel;
        private OSelect intervalSelect;
        /**
         * Recomputed on every preRender; if the check throws, it keeps its previous value, which
         * starts as false.
         */
        private boolean hasCreatePermission = false;
        private boolean updateList = false;
        private int page = 0;
        
        
        public void initSelf(OrchidContext oc) throws OrchidException
        {
            userEntries = new ArrayList();
            
            userFinder = new OUserFinder();
            userModel = new UserFinderModel();
            userModel.init(oc);
            addAndInitChild(oc, userFinder);
            
            // The search listener does not search directly; it only sets the flag so that
            // preRender does the search later in the same cycle, before rendering.
            userFinder.getSearchButton().addSubmitListener(new WidgetEventListener()
            {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                {
                    updateList = true;
                }
            });
                        
            createUser = new OSubmitButton();
            addAndInitChild(oc, createUser);
            createUser.setLabel(LocaleUtil.format("cm.widget.EditUsersAndGroups.CreateUser", oc.getMessageBundle()));
            createUser.addSubmitListener(new WidgetEventListener()
            {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                {
                    createUser(oc);
                }
            });            
                
            intervalSelect = new OSelect();
            addAndInitChild(oc, intervalSelect);
            // Changing the page select submits the form. The new value is noticed in preRender
            // through hasChangedPage, with no listener involved.
            intervalSelect.setOnChange("sendForm();");
            
            // Forces an initial search on the first preRender, so the tab opens with results
            // rather than an empty table.
            updateList = true;
        }
    
        /**
         * Parses the select's current value as a page index and returns -1 when it is not a
         * number; Integer.parseInt also throws NumberFormatException on null, so null gives -1 as
         * well.
         */
        protected int getSelectedPage()
        {
            int selectedPage = -1;
            
            try
            {
                selectedPage = Integer.parseInt(intervalSelect.getValue());
            }
            catch(NumberFormatException nfe){}
            
            return selectedPage;
        }

        /**
         * Compares the shown page with the selected page. If the select has no numeric value, -1
         * differs from any shown page, so this reports a change; the caller then maps -1 to page
         * 0.
         */
        protected boolean hasChangedPage()
        {
            return page != getSelectedPage();
        }
    
        /**
         * Runs the model query using the include-all checkbox and the search text, then resets
         * page to 0 because the earlier page numbering no longer applies to the new results.
         */
        protected void searchUsers()
        {
            userModel.findUserIds(userFinder.getIncludeAllUsers().isChecked(), userFinder.getSearchField().getText());
            page = 0;
        }
        
        /**
         * Rebuilds the row widgets from the model in one of two modes. Without interval select, a
         * search loads every user at once. With interval select, a search refills the page
         * options, and rows are loaded for the selected page whenever there was a search or the
         * page changed.
         */
        protected void updateUserEntryList(OrchidContext oc) throws OrchidException
        {
            if(updateList && !userModel.useIntervalSelect())
            {
                userEntries.clear();
                // In unpaged mode the select is not rendered, but it is reset to "0" anyway so
                // that its value agrees with page 0.
                intervalSelect.setSelectedValue("0");
                
                List userInfos = userModel.getUsersList();
                
                for(int i = 0; i < userInfos.size(); i++)
                {
                    UserInfo userInfo = (UserInfo)userInfos.get(i);
                    
                    OUserRow userRow = new OUserRow(userInfo);
                    addAndInitChild(oc, userRow);
                    userEntries.add(userRow);
                }
            }
            else if(updateList && userModel.useIntervalSelect())
            {
                page = 0;
                
                // Option values are the indexes "0", "1", … and the labels are the model's page
                // names. For example, three names give the values "0", "1" and "2", which
                // getSelectedPage parses back.
                intervalSelect.clearOptions();
                List pageNames = userModel.getPageNames();
                
                for(int i = 0; i < pageNames.size(); i++)
                    intervalSelect.addOption((String)pageNames.get(i), "" + i);
                
                // Selecting "0" here means the page block below loads the first page, since
                // getSelectedPage will now return 0.
                intervalSelect.setSelectedValue("0");
                
            }
            

            // This runs after the block above, so right after a search it loads page 0. On a later
            // request where only the select changed, for example from page 0 to "2",
            // hasChangedPage is true, getUsersList(2) is loaded and page becomes 2.
            if((updateList || hasChangedPage()) && userModel.useIntervalSelect())
            {
                userEntries.clear();
                
                int selectedPage = getSelectedPage();
                if(selectedPage == -1)
                    selectedPage = 0;
                
                List userInfos = userModel.getUsersList(selectedPage);
                
                for(int i = 0; i < userInfos.size(); i++)
                {
                    UserInfo userInfo = (UserInfo)userInfos.get(i);
                    
                    OUserRow userRow = new OUserRow(userInfo);
                    addAndInitChild(oc, userRow);
                    userEntries.add(userRow);

                }
                
                page = selectedPage;
            }
            
            // The flag is cleared only here, so the rows are rebuilt at most once per search or
            // create action.
            updateList = false;
        }
        
        /**
         * Queues a "create" content event for a new user whose id has the user major and minor -1,
         * together with the input template and the holder's home department id. If
         * WidgetCMUserUtil has no input template, nothing is queued and the list is not marked for
         * refresh.
         */
        protected void createUser(OrchidContext oc)
        {
            CMEvent event = new CMEvent(this);
            
            // This major comes from WidgetCMUserUtil, not from the holder's cached getUserMajor.
            int userMajor = WidgetCMUserUtil.getUserMajor();
            ContentId inputTemplateId = 
            	WidgetCMUserUtil.getUserEditorInputTemplateId();
            
            if (inputTemplateId == null) {
            	return;
            }
            
            EventData ed = EventDataUtil.createContentEventData("create", new ContentId(userMajor, -1), inputTemplateId);
            ed.setValue("homeDepartmentId", homeDepartmentId.getContentIdString());
            event.setData(ed);
            
            oc.addFlowEvent(event);
            
            // Marks the list for a fresh search on the next preRender so that the new user can
            // appear.
            updateList = true;
        }
     
        
        /**
         * Checks whether the signed-in user may create content of the user major, testing CREATE
         * on that user's own user-data id, which is built from the cached major and the user's
         * integer id.
         */
        protected void checkCreateUserPermission(OrchidContext oc)
        {
            try
            {
                User user = DorvaviaApplication.getUser(oc);
                ContentId userDataId = new ContentId(getUserMajor(), user.getIntegerId());
                
				hasCreatePermission = contentSession.getPolicyCMServer().checkPermission(userDataId, PermissionFactory.create("CREATE", getUserMajor()), true);
        	}
            catch (RemoteException re)
            {
                logger.logp(Level.WARNING, CLASS, "OUserList.checkCreateUserPermission", "Could not get user id", re);
            }            
            catch (CMException cme)
            {
                logger.logp(Level.WARNING, CLASS, "OUserList.checkCreateUserPermission", "Could not check permission", cme);
            }
        }

        /**
         * The order matters: the search must run before the rows are rebuilt from the model, and
         * the permission is re-checked on every render so that the create button follows the
         * current rights.
         */
        public void preRender(OrchidContext oc) throws OrchidException
        {
            if(updateList)
                searchUsers();
            
            updateUserEntryList(oc);
            checkCreateUserPermission(oc);
        }
        
        public void localRender(OrchidContext oc) throws OrchidException, IOException
        {
            Device device = oc.getDevice();
            
            // The create button is written only when the last permission check succeeded;
            // otherwise it is left out of the output.
            if(hasCreatePermission)
                createUser.render(oc);
            
            device.println("<br />");
            
            device.println("<fieldset class='field' id='" + getCompoundId() + "'>");
            device.println("<h2>");
            device.printLocalized("cm.widget.UserFinder.searchUser");
            device.println("</h2>");
            
            userFinder.render(oc);
            device.println("<br />");
            
            // The table and the page select are written only when there is at least one row, so an
            // empty search shows just the finder.
            if(userEntries.size() > 0)
            {
                device.println("<table class='info'>");
                device.println("<thead><tr>");
                device.println("<th>");
                device.printLocalized("cm.label.LoginName");
                device.println("</th>");
                device.println("<th>");
                device.printLocalized("cm.label.FullName");
                device.println("</th>");
                device.println("<th>");
                device.printLocalized("cm.label.HomeDepartment");                
                device.println("</th>");
                device.println("<th>");
                device.printLocalized("cm.label.CMUser");
                device.println("</th>");
                device.println("<th></th><th></th></tr></thead>");
                
                for(int i = 0; i < userEntries.size(); i++)
                {
                    // Rows alternate between two classes: row 0 gets altList0, row 1 gets altList1
                    // and row 2 gets altList0 again.
                    String style = "altList" + (i % 2);
                    OUserRow userRow = (OUserRow)userEntries.get(i);
                    userRow.setStylesheetClass(style);
                    userRow.render(oc);
                }
                
                device.println("</table>");
                
                // The page select appears below the table only in interval mode.
                if(userModel.useIntervalSelect())
                    intervalSelect.render(oc);
            }
        }
        
        
        /**
         * One table row for a single user. Its WRITE permission is checked once when the row is
         * initialised, not on each render.
         */
        private class OUserRow extends OWidgetBase
        {
            private String stylesheetClass;            
            private UserInfo userInfo;
            private OImage userImage;
            private OContentIdLink userName;
            private OSubmitButton editUser;
            private boolean hasEditPermission = false;
            
            
            public OUserRow(UserInfo userInfo)
            {
                this.userInfo = userInfo;
            }
            
            public void initSelf(OrchidContext oc) throws OrchidException
            {                                
                // The listener is attached before the button is added and initialised, and the
                // label is set after initialisation.
                editUser = new OSubmitButton();
                editUser.addSubmitListener(new WidgetEventListener()
                {
                    public void processEvent(OrchidContext oc, OrchidEvent oe)
                    {
                        editUser(oc);
                    }
                });
                addAndInitChild(oc, editUser);
                editUser.setLabel(LocaleUtil.format("cm.widget.EditUsersAndGroups.EditUser", oc.getMessageBundle()));
                
                try
                {
					// Tests WRITE for the user major on this row's user-data id. On CMException
					// the flag stays false, so the edit button is hidden.
					hasEditPermission = contentSession.getPolicyCMServer().checkPermission(userInfo.getUserDataContentId(), PermissionFactory.create("WRITE", getUserMajor()), true);
                }
                catch (CMException cme)
                {
                    logger.logp(Level.WARNING, CLASS, "OUserList.OUserRow.initSelf", "Could not check edit permission", cme);
                }
                
                userImage = new OImage();
                // The icon path comes from the user's "iconPath" property appended to the image
                // directory, and the tooltip shows the user-data content id.
                userImage.setSrc(oc.getPathHandler().getImageDirPath() + "/" + userInfo.getProperty("iconPath"));
                userImage.setStylesheetClass("centered");
                userImage.setTitle(userInfo.getUserDataContentId().getContentIdString());
                
                userName = new OContentIdLink();
                addAndInitChild(oc, userName);
                userName.setContentId(userInfo.getUserDataContentId());
                userName.setLabel(userInfo.getLoginName());
                // The login-name link points at the user's content id, and its tooltip is the
                // user's metadata string.
                userName.setTitle(userInfo.getMetaDataString());
                
                addAndInitChild(oc, userImage);
            }
  
            /**
             * Resolves the user-data content id from the user id through WidgetCMUserUtil and does
             * nothing if none is found. Otherwise it queues an "edit" event with no input
             * template, whose source is the enclosing list, not the row.
             */
            public void editUser(OrchidContext oc)
            {
				ContentId userId = WidgetCMUserUtil.getUserDataId(userInfo.getUserId());
				if (userId == null) {
					return;
				}
            	
                CMEvent event = new CMEvent(OUserList.this);
                
                EventData ed = EventDataUtil.createContentEventData("edit", userId, null);
                event.setData(ed);
                
                oc.addFlowEvent(event);
            }
            
            public void setStylesheetClass(String stylesheetClass)
            {
                this.stylesheetClass = stylesheetClass;
            }
            
            public void localRender(OrchidContext oc) throws IOException, OrchidException
            {
                Device device = oc.getDevice();
                
                // The stylesheet class is set by the parent list just before each render, which is
                // what gives the rows their alternating style.
                device.println("<tr class='" + stylesheetClass + "'><td>");
                userImage.render(oc);
                device.println("<span style='vertical-align: middle'>");
                userName.render(oc);
                device.println("</span></td>");
                // A missing full name is shown as &nbsp; so the cell is not empty.
                device.println("<td><span style='vertical-align: middle'>" + (userInfo.getFullName() != null ? escapeHtml(userInfo.getFullName()) : "&nbsp;")+ "</span></td>");
                // The home department name is escaped directly, with no fallback, so a null value
                // is shown as the escaped text described on escapeHtml.
                device.println("<td>" + escapeHtml(userInfo.getHomeDepartmentName()) + "</td>");
                
                device.println("<td>");
                // The fourth column shows a localized Yes or No for the user's CM-user flag.
                if(userInfo.isCMUser())
                	device.printLocalized("cm.label.Yes");
                else
                	device.printLocalized("cm.label.No");
                device.println("</td><td>");
                
                if(hasEditPermission)                
                    editUser.render(oc);
                
                device.println("</td></tr>");                
            }            
        }
        
    }
    
    
    /**
     * Group tab. It mirrors the user tab's search, paging and permission flow, adds an optional
     * LDAP refresh button and excludes the all-principals group from the rows.
     */
    private class OGroupList extends OWidgetBase
    {
        private OGroupFinder groupFinder;      
        private OSubmitButton createGroup;
        private OSubmitButton refreshLdapGroups;
        private ArrayList groupEntries;
        private GroupFinderModel groupModel;
        private OSelect intervalSelect;
        private boolean hasCreatePermission = false;
        private boolean updateList = false;
        private int page = 0;
        
        
        public void initSelf(OrchidContext oc) throws OrchidException
        {   
            groupEntries = new ArrayList();
            
            groupFinder = new OGroupFinder();
            groupModel = new GroupFinderModel();
            groupModel.init(oc);
            addAndInitChild(oc, groupFinder);
            
            groupFinder.getSearchButton().addSubmitListener(new WidgetEventListener()
            {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                {
                    updateList = true;
                }
            });
            
            createGroup = new OSubmitButton();
            addAndInitChild(oc, createGroup);
            createGroup.setLabel(LocaleUtil.format("cm.widget.EditUsersAndGroups.CreateGroup", oc.getMessageBundle()));
            createGroup.addSubmitListener(new WidgetEventListener()
            {
                public void processEvent(OrchidContext oc, OrchidEvent oe)
                {
                    createGroup(oc);
                }
            });
            
                        
            // The refresh button is created only when the model reports LDAP as enabled;
            // localRender uses a non-null refreshLdapGroups to decide whether to show it.
            if(groupModel.isLdapEnabled())
            {
            	refreshLdapGroups = new OSubmitButton();
	            addAndInitChild(oc, refreshLdapGroups);
	            refreshLdapGroups.setLabel(LocaleUtil.format("cm.widget.EditUsersAndGroups.RefreshLdapGroups", oc.getMessageBundle()));
	            refreshLdapGroups.addSubmitListener(new WidgetEventListener()
	            {
	            	public void processEvent(OrchidContext oc, OrchidEvent oe)
	            	{
	                	// Refreshes the groups from LDAP right away in the listener and then flags
	                	// the list, so the next preRender searches again and shows the refreshed
	                	// groups.
	                	groupModel.refreshLdapGroups();
	                	updateList = true;
	            	}
	            });
            }                
                
            intervalSelect = new OSelect();
            addAndInitChild(oc, intervalSelect);
            intervalSelect.setOnChange("sendForm();");
            
            updateList = true;
        }
    
        protected int getSelectedPage()
        {
            int selectedPage = -1;
            
            try
            {
                selectedPage = Integer.parseInt(intervalSelect.getValue());
            }
            catch(NumberFormatException nfe){}
            
            return selectedPage;
        }

        protected boolean hasChangedPage()
        {
            return page != getSelectedPage();
        }
    
        /**
         * Unlike the user search, there is no include-all option; only the search text is passed.
         * Page resets to 0 for the same reason as in the user tab.
         */
        protected void searchGroups()
        {
            groupModel.findGroupIds(groupFinder.getSearchField().getText());
            page = 0;
        }
        
        /**
         * Same two-mode rebuild as the user list, with one difference: rows whose group id equals
         * the all-principals id are skipped.
         */
        protected void updateGroupEntryList(OrchidContext oc) throws OrchidException
        {
            if(updateList && !groupModel.useIntervalSelect())
            {
                groupEntries.clear();
                intervalSelect.setSelectedValue("0");
                
                List groupInfos = groupModel.getGroupsList();
                
                for(int i = 0; i < groupInfos.size(); i++)
                {
                    GroupInfo groupInfo = (GroupInfo)groupInfos.get(i);
                    // The all-principals group is never listed
                    if (!AllPrincipalsId.ALL_PRINCIPALS_ID.equals(groupInfo.getGroupId())) {
	                
	                
	                    OGroupRow groupRow = new OGroupRow(groupInfo);
	                    addAndInitChild(oc, groupRow);
	                    groupEntries.add(groupRow);
                    }
                }
            }
            else if(updateList && groupModel.useIntervalSelect())
            {
                page = 0;
                
                intervalSelect.clearOptions();
                List pageNames = groupModel.getPageNames();
                
                for(int i = 0; i < pageNames.size(); i++)
                    intervalSelect.addOption((String)pageNames.get(i), "" + i);
                
                intervalSelect.setSelectedValue("0");                
            }
            

            if((updateList || hasChangedPage()) && groupModel.useIntervalSelect())
            {
                groupEntries.clear();
                
                int selectedPage = getSelectedPage();
                if(selectedPage == -1)
                    selectedPage = 0;
                
                List groupInfos = groupModel.getGroupsList(selectedPage);
                
                for(int i = 0; i < groupInfos.size(); i++)
                {
                    GroupInfo groupInfo = (GroupInfo)groupInfos.get(i);
                    // The same exclusion applies in paged mode, so a page that contains the
                    // all-principals group shows one row fewer than the model returned for it.
                    if (!AllPrincipalsId.ALL_PRINCIPALS_ID.equals(groupInfo.getGroupId())) {
                        OGroupRow groupRow = new OGroupRow(groupInfo);
                        addAndInitChild(oc, groupRow);
                        groupEntries.add(groupRow);
                    }
                }
                
                page = selectedPage;
            }
            
            updateList = false;
        }
        
        /**
         * Queues a "createGroup" event that carries no content id, and flags the list to be
         * searched again so that the new group can be listed.
         */
        protected void createGroup(OrchidContext oc)
        {
            CMEvent event = new CMEvent(this);            
            
            EventData ed = EventDataUtil.createContentEventData("createGroup");
            event.setData(ed);
            oc.addFlowEvent(event);
            
            updateList = true;
        }
        
        /**
         * Decides whether to show the create-group button with the same test as the user tab:
         * CREATE for the user major on the signed-in user's user-data id.
         */
        protected void checkCreateGroupPermission(OrchidContext oc)
        {
            try
            {
                User user = DorvaviaApplication.getUser(oc);
                ContentId userDataId = new ContentId(getUserMajor(), user.getIntegerId());
                
                hasCreatePermission = contentSession.getPolicyCMServer().checkPermission(userDataId, PermissionFactory.create("CREATE", getUserMajor()), true);
        	}
            catch (RemoteException re)
            {
                logger.logp(Level.WARNING, CLASS, "OGroupList.checkCreateGroupPermission", "Could not get user id", re);
            }
            catch (CMException cme)
            {
                logger.logp(Level.WARNING, CLASS, "OGropuList.checkCreateGroupPermission", "Could not check permission", cme);
            }
        }

        
        /**
         * Same order as the user tab: search if flagged, rebuild the rows, then re-check the
         * create permission.
         */
        public void preRender(OrchidContext oc) throws OrchidException
        {
            if(updateList)
                searchGroups();
            
            updateGroupEntryList(oc);
            checkCreateGroupPermission(oc);
        }
        
        public void localRender(OrchidContext oc) throws OrchidException, IOException
        {
            Device device = oc.getDevice();
            
            if(hasCreatePermission)
                createGroup.render(oc);
            
            // The LDAP refresh button is written whenever it was created, with no permission
            // check.
            if (refreshLdapGroups != null)
            	refreshLdapGroups.render(oc);
            
            device.println("<br />");
            
            device.println("<fieldset class='field' id='" + getCompoundId() + "'>");
            device.print("<h2>");
            device.printLocalized("cm.widget.GroupFinder.SearchGroup");
            device.println("</h2>");
            
            groupFinder.render(oc);
            device.println("<br />");
            
            // As in the user tab, the table and the page select appear only when there is at least
            // one group row.
            if(groupEntries.size() > 0)
            {
                device.println("<table class='info'>");
                device.println("<thead><tr>");
                device.println("<th>");
                device.printLocalized("cm.label.GroupName");
                device.println("</th>");
                device.println("<th></th><th></th></tr></thead>");
                
                for(int i = 0; i < groupEntries.size(); i++)
                {
                    String style = "altList" + (i % 2);
                    OGroupRow groupRow = (OGroupRow)groupEntries.get(i);
                    groupRow.setStylesheetClass(style);
                    groupRow.render(oc);
                }                
                
                device.println("</table>");
                
                if(groupModel.useIntervalSelect())
                    intervalSelect.render(oc);
            }
        }
                
        
        /**
         * One group row. Unlike user rows, the edit button is controlled by the group's owner flag
         * instead of a permission check.
         */
        private class OGroupRow extends OWidgetBase
        {
            private String stylesheetClass;            
            private GroupInfo groupInfo;
            private OSubmitButton editGroup;
            private OImage groupImage;
            
            
            public OGroupRow(GroupInfo groupInfo)
            {
                this.groupInfo = groupInfo;
            }
            
            public void initSelf(OrchidContext oc) throws OrchidException
            {                
                editGroup = new OSubmitButton();
                editGroup.addSubmitListener(new WidgetEventListener()
                {
                    public void processEvent(OrchidContext oc, OrchidEvent oe)
                    {
                        editGroup(oc);
                    }
                });
                addAndInitChild(oc, editGroup);
                editGroup.setLabel(LocaleUtil.format("cm.widget.EditUsersAndGroups.EditGroup", oc.getMessageBundle()));
                                
                groupImage = new OImage();
                groupImage.setSrc(oc.getPathHandler().getImageDirPath() + "/" + groupInfo.getProperty("iconPath"));
                groupImage.setStylesheetClass("centered");
                // The icon tooltip is the group's principal id string, which editGroup also sends.
                groupImage.setTitle(groupInfo.getGroupId().getPrincipalIdString());
                
                addAndInitChild(oc, groupImage);
            }
  
            /**
             * Queues an "editGroup" event carrying the group's principal id string under
             * "groupId"; the event source is the enclosing group list.
             */
            public void editGroup(OrchidContext oc)
            {
                CMEvent event = new CMEvent(OGroupList.this);
                
                EventData ed = EventDataUtil.createContentEventData("editGroup");
                ed.setValue("groupId", groupInfo.getGroupId().getPrincipalIdString());
                event.setData(ed);
                
                oc.addFlowEvent(event);
            }
            
            public void setStylesheetClass(String stylesheetClass)
            {
                this.stylesheetClass = stylesheetClass;
            }
            
            public void localRender(OrchidContext oc) throws IOException, OrchidException
            {
                Device device = oc.getDevice();                
                
                device.println("<tr class='" + stylesheetClass + "'><td>");
                groupImage.render(oc);
                // The group name is HTML-escaped because it comes from group data and is placed
                // straight into the markup.
                device.println("<span style='vertical-align: middle'>" + escapeHtml(groupInfo.getName()) + "</span><td>");
                
                // The edit cell is written only for groups the current user owns; other rows end
                // after the name cell.
                if(groupInfo.isOwner())
                {
                    device.println("<td>");
                    editGroup.render(oc);
                    device.println("</td>");
                }
                
                device.println("</tr>");
            }            
        }
        
    }
    
    
   
    
    
}
