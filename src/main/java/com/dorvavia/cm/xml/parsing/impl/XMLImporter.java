package com.dorvavia.cm.xml.parsing.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ImportVersionedContentId;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.client.impl.exceptions.InvalidSessionKeyException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.impl.DocumentImporterUtil;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.handlers.ElementHandler;
import com.dorvavia.cm.xml.parsing.impl.handlers.RegisteredHandler;
import com.dorvavia.cm.xml.parsing.impl.handlers.TopHandler;
import com.dorvavia.cm.xml.parsing.impl.handlers.WorkflowHandler;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.ReflectionUtil;
import com.dorvavia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
public class XMLImporter implements DocumentImporter
{
    protected static final String CLASS = XMLImporter.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * CM server to use to update the content.
	 */
    protected PolicyCMServer server;

    protected UserServer userServer;

    private String userName;
    private String password;
    /**
     * True only while a session opened by login is active; logout acts only then.
     */
    private boolean loggedIn = false;
    /**
     * The caller in place before login, restored by logout.
     */
    private Caller originalCaller;
    
    protected XMLParser parser;


    /**
     * A map with contentId:Policy mappings, each entry being an updated
     * version of a content that will have to be committed to the repository
     * eventually.
     */
    protected Map modifiedContent = new LinkedHashMap();
    
    /**
     * Maps each WorkflowAware content to its list of actions, run by commit after the versions are
     * committed.
     */
    Map workflowActions = new LinkedHashMap();
    
    protected Map contentToRemove = new LinkedHashMap();

    protected Set importedContent = new LinkedHashSet();
    
    /**
     * The JAR file the XML file comes from, set for the duration of an
     * import.
     */
    protected JarFile currentJarFile;

    /**
     * The base URL used to resolve relative URLs when retrieving files
     * from the net.
     */
    protected URL baseUrl;

    protected String currentDir;

    protected int userMajor;


    /**
     * Sets a property in a Policy object to a given value by calling the
     * single set&lt;PropertyName&gt; method of the policy whose one
     * argument type accepts the value.
     * 
     * @param policy the Policy object to store the property value in
     * @param propertyName the name of the property to set value for
     * @param value the new value
     *  
     * @throws CMException if an error occurs when setting the value, or if
     *         no setter or more than one setter accepting the value is found
     * @throws NoSuchMethodException see ReflectionUtil
     * @throws InvocationTargetException see Method.invoke()
     * @throws NullPointerException if value is null 
     */
    public static void setProperty(Policy policy, String propertyName, 
            Object value) throws NoSuchMethodException,
            InvocationTargetException, CMException
    {
        logger.entering(CLASS, "setProperty", new Object[] {
                policy, propertyName, value });
        
        try {
            String setterName = "set" + StringUtil.capitalize(propertyName);

			// A null value throws NullPointerException here, before any setter is looked up.
			// Matching uses the runtime class of the value, not a declared type.
			Class valueClass = value.getClass();

            Method setter = null;
            
        	Method[] setterArray =
        	    ReflectionUtil.findMethodsWithName(setterName, policy.getClass());
        	
            if(setterArray.length <= 0) {
                throw new ContentOperationFailedException(
                        "Couldn't find a setter method for property " +
                        propertyName + " on " + policy);
            }
            
            // Arrays.asList gives a fixed-size list whose iterator cannot remove, so the
            // candidates are copied into a LinkedList first.
            List candidates = new LinkedList(Arrays.asList(setterArray));
            
            logger.logp(Level.FINEST, CLASS, "setProperty", 
                    "Setter candidates", new Object[] {candidates});
            
            for(Iterator candidateIterator = candidates.iterator();
                candidateIterator.hasNext();) {
                
                Method candidate = (Method) candidateIterator.next();
                Class[] argTypes = candidate.getParameterTypes();
                
                if(argTypes.length != 1) {
                    candidateIterator.remove();
                    continue;
                }
                
                Class argType = argTypes[0];
                
                // isAssignableFrom does not unbox. A setter taking int is discarded for an Integer
                // value, so only setters with reference parameter types can match.
                if(!argType.isAssignableFrom(valueClass)) {
                    // This setter can not accept the data we have to set.
                    candidateIterator.remove();
                    
                    logger.logp(Level.FINEST, CLASS, "setProperty",
                                    "Discarding setter with argument type " + argType.getName());
                }
            }
            
            // Exactly one setter must remain. For a String value, setTitle(String) and
            // setTitle(Object) both accept it, and the call fails rather than picking the more
            // specific one.
            if(candidates.size() > 1) {
                throw new ContentOperationFailedException(
                        "Found multiple setter methods for property " +
                        propertyName);
            } else
            if(candidates.size() == 0) {
                throw new ContentOperationFailedException(
                        "Couldn't find setter for property " + 
                        propertyName + " on " + policy);                
            }
            
            setter = (Method) candidates.get(0);
            
            try {
                // An exception thrown by the setter itself reaches the caller as
                // InvocationTargetException.
                setter.invoke(policy, new Object[] { value });
            } catch(IllegalAccessException e) {
                throw new ContentOperationFailedException(e);
            }
            
        } finally {
            logger.exiting(CLASS, "setProperty");        
        }
    }


    /**
     * Create a new content version, based on a metadata element. The content
     * version is not committed unless XMLImporter.commit() is called.<br><br>
     *
     * It is the caller's responsibility to check if the content is fully loaded
     * before using the XMLImporter to modify the content.
     *
     * @param element the &lt;content&gt; element containing the
     *        metadata.
     */
    public Policy getNewContentVersion(Element element)
        throws SyntaxErrorException, CMException {
        return getNewContentVersion(element, false);
    }

    /**
     * Create a new content version, based on a metadata element. The content
     * version is not committed unless XMLImporter.commit() is called.<br><br>
     *
     * It is the caller's responsibility to check if the content is fully loaded
     * before using the XMLImporter to modify the content.
     *
     * @param element the &lt;content&gt; element containing the
     *        metadata.
     *@param clear if true the returned content version clears out
     *  any existing data like components and content references.
     */
    public Policy getNewContentVersion(
            Element element, boolean clear )
        throws SyntaxErrorException, CMException {
        
        ImportFlags flags = new ImportFlags();
        flags.setClear( clear );
        return getNewContentVersion( element, flags );
    }
    
    /**
     * Create a new content version, based on a metadata element. The content
     * version is not committed unless XMLImporter.commit() is called.<br><br>
     *
     * It is the caller's responsibility to check if the content is fully loaded
     * before using the XMLImporter to modify the content.
     *
     * @param element the &lt;content&gt; element containing the
     *        metadata.
     *@param flags the flags controlling how existing content is handled.
     */
    public Policy getNewContentVersion(
            Element element, ImportFlags flags)
        throws SyntaxErrorException, CMException {
        logger.entering(CLASS, "getNewContentVersion", new Object[] {element} );
        Policy content = null;
        try {
	        ContentId id = null;
	        ContentId inputTemplateId = null;
            ContentId securityParentId = null;
	        Element metadata;
	        metadata = XMLParser.getMetadataElement(element);
	        
	        id = parser.getContentId(metadata);
	
	        if(id instanceof ExternalContentId) {
	            parser.addBatchExternalId((ExternalContentId) id);
            }
	
	        String unversionedStr = element.getAttribute("unversioned");
	        // An absent attribute reads as an empty string in DOM, so the length test is what
	        // skips it.
	        if (unversionedStr != null && unversionedStr.length() > 0)
	        {
	            // unversioned (version -6)
	            if (Boolean.valueOf(unversionedStr).booleanValue())
	            {
	                if(id instanceof ExternalContentId)
	                {
	                    id = new ExternalContentId((ExternalContentId) id, -6);
	                }
	                else
	                {
	                    id = new VersionedContentId(id, -6);
	                }
	            }
	        }

            inputTemplateId = parser.getInputTemplateId(metadata);
            securityParentId = parser.getSecurityParent(element);
	        content = getNewContentVersion(element, id, securityParentId, inputTemplateId,
	                    flags);    
	        
	        return content;
        } finally {
            logger.exiting(CLASS, "getNewContentVersion", content);
        }
    }
    
    public Policy getNewContentVersion(
        Element contentElement, ContentId id, ContentId securityParentId, ContentId inputTemplateId, boolean clear
        )
        throws CMException, SyntaxErrorException {
        ImportFlags flags = new ImportFlags();
        flags.setClear( clear );
        return getNewContentVersion( contentElement, id, securityParentId, inputTemplateId, flags );
    }
    

    
    /**
     * Same as getNewContentVersion(ContentId, ContentId, ContentId, ImportFlags)
     * except it also imports the external id if defined in the content element.
     */
    public Policy getNewContentVersion(
            Element contentElement, ContentId id, ContentId securityParentId, ContentId inputTemplateId, ImportFlags flags
            )
            throws CMException, SyntaxErrorException {
        logger.entering(CLASS, "getNewContentVersion", new Object[]{contentElement, id, inputTemplateId});
        Policy content = null;
        try {
            content = getNewContentVersion(id, securityParentId, inputTemplateId, flags);    
            
            // content is null when the content exists and updateIfExists is false, and the
            // external id is then not set.
            if ( content != null ){
                String externalId = XMLParser.getExternalIdFromContentElement(contentElement);
                    
                if ( externalId != null ){
                    content.getContent().setExternalId( externalId );
                }
            }
                
            return content;
        } finally {
            logger.exiting(CLASS, "getNewContentVersion", content);
        }
    }


    /**
     * Create a new content version, based on the given content Id.
     * The content version is not committed unless XMLImporter.commit()
     * is called. It is the caller's responsibility to check if the
     * content is fully loaded before calling this method.
     */
    public Policy getNewContentVersion(
        ContentId id, ContentId securityParentId, ContentId inputTemplateId, boolean clear
        )
        throws CMException 
    {
        ImportFlags flags = new ImportFlags();
        flags.setClear(clear);
        return getNewContentVersion(id, securityParentId, inputTemplateId, flags);
    }
    
    /**
     * Returns the version already held in modifiedContent for this major and minor, if there is
     * one. Otherwise, for an id with a defined minor, the server is asked whether the content
     * exists, and a ContentOperationFailedException from that query counts as "does not exist".
     * Existing content gets a new version only when updateIfExists is set. With it cleared the
     * result is null, and callers must allow for that. Content that is not found, or an undefined
     * minor, leads to createNewContent.
     */
    public Policy getNewContentVersion(
            ContentId id, ContentId securityParentId, ContentId inputTemplateId, ImportFlags f
            )
            throws CMException
    {
        logger.entering(
            CLASS, "getNewContentVersion",
            new Object[] { id, securityParentId, inputTemplateId, f });
        
        Policy content = null;
        boolean contentExists = false;
        try
        {
            // first look see if we already have modified the content 
            content = getModifiedContent(id);
            
            // minor -1 means no defined content id
            if(content == null && id.getMinor() != -1)
            {
                // not modified and has a content id -> we can check if a
                // version exists with this id
                contentExists = true;

                ContentId versionedId = id;
                
                // The versioned form is what reaches getNewVersionOfExistingContent, which casts
                // the id to VersionedContentId when its version is 0 or more.
                if(versionedId instanceof ExternalContentId) {
                    versionedId = new VersionedContentId(
                            id, 
                            id.getVersion());
                }
                
                try {
                    server.getContentInfo(versionedId);
                    if (f.isUpdateIfExists())
                    {
                        content = getNewVersionOfExistingContent( versionedId, securityParentId, inputTemplateId, f.isClear());
                    }
                } catch (ContentOperationFailedException e) {
                    contentExists = false;
                }
            }
            
            if(content == null)
            {
                // Skipped only when the content exists and updateIfExists is false, which leaves
                // the result null.
                if ( f.isUpdateIfExists() || !contentExists ){
                    content = createNewContent(id, securityParentId, inputTemplateId);
                }
            }
    
            return content;
        } finally {
            logger.exiting(CLASS, "getNewContentVersion", content);
        }
    }

    /**
     * Creates the new version of the content.
     */
    public Policy createNewContent(ContentId id, ContentId securityParentId,
                ContentId inputTemplateId) throws CMException
    {
        if(logger.isLoggable(Level.FINEST)) {

        logger.entering(CLASS, "createNewContent",
            new Object[] { id, securityParentId, inputTemplateId });
        }
        
        Policy content = null;
        try
        {
            VersionedContentId createId = null;
            
            int major = id.getMajor();
            int minor = id.getMinor();
            int version = id.getVersion();
            
            // an undefined minor (-1) becomes a new one (-2)
            if (minor == -1)
            {
                minor = -2;
            }
            if (version == -2)
            {
                version = -999;
            }
            
            // Every minor except -2 goes through ImportVersionedContentId; only -2 uses a plain
            // VersionedContentId.
            if (minor != -2)
            {
                createId = new ImportVersionedContentId(major, minor, version);
            }
            else
            {
                createId = new VersionedContentId(major, minor, version);
            }
            
            content = server.createContent(createId, securityParentId, inputTemplateId);
            addModifiedContent(content);
        }
        catch (RuntimeException e)
        {
            abortIfNotNull(content);
            throw e;
        }
        catch (CMException e)
        {
            abortIfNotNull(content);
            throw e;
        }
        catch (Error e)
        {
            abortIfNotNull(content);
            throw e;
        }      
        finally
        {
            if(logger.isLoggable(Level.FINEST)) {
                logger.exiting(CLASS, "createNewContent", content);
            }
        }
        
        return content;
    }
    
    /**
     * Checks to verify that a committed versioned content can't have an
     * unversioned version.
     * @param id the id to check as supplied in the import XML
     * @throws CMException if the check fails
     */
    public void verifyUnversioned(ContentId id) throws CMException
    {
        ContentInfo contentInfo = server.getContentInfo(id);
        // version -6 is the unversioned version
        if (id.getVersion() == -6
            && contentInfo.isVersionedContent())
        {
            throw new CMException(
                "Can't create unversioned version of existing versioned content "+id);
        }
    }

    protected Policy getNewVersionOfExistingContent(ContentId id,
                        ContentId securityParentId,
                        ContentId inputTemplateId,
                        boolean clear) throws CMException
    {
        Policy content = null;

        try
        {
            boolean alreadyLocked = false;

            // Only for FINEST logging. A failed read here is ignored and does not stop the import.
            if(logger.isLoggable(Level.FINEST))
            {
                logger.logp(Level.FINEST, CLASS, "getNewVersionOfExistingContent",
                            "Getting " + id + " from " + server);

                  try {
                      ContentRead originalContent = server.getContent( id );
                      logger.logp(Level.FINEST, CLASS, "getNewVersionOfExistingContent",
                              "Got "+originalContent);                      
                  } catch (CMException ex) {}
         }
            
            
            verifyUnversioned(id);
           
            // start from version -8 unless a concrete version was requested
            VersionedContentId startVersionId = new VersionedContentId(id, -8);
            // A concrete version of 0 or more is used as the starting point, and the cast needs
            // the id to be a VersionedContentId.
            if (id.getVersion()>=0)
            {
                startVersionId = (VersionedContentId)id;
            }
            
            // A failure to read the lock is logged and treated as unlocked, so a new version is
            // created below.
            try
            {
                LockInfo lockInfo = server.getLockInfo(id);

                alreadyLocked = LockInfo.isLockedBy(lockInfo,
                                                    server.getCurrentCaller());
            }
            catch(CMException e)
            {
                logger.logp(Level.WARNING, CLASS, "getNewVersionOfExistingContent",
                            "Unexpected exception, assuming 'unlocked'", e);
            }

            if(alreadyLocked)
            {
                logger.logp(Level.FINER, CLASS, 
                		"getNewVersionOfExistingContent", "Content already locked");

                VersionInfo vInfo = server.getVersionInfo(startVersionId);
                ContentInfo cInfo = server.getContentInfo(startVersionId);

                // A version this caller already holds locked is reused instead of creating
                // another, but only while it is uncommitted or the content is unversioned.
                // Otherwise a new version is made below.
                if(!vInfo.isCommitted() || !cInfo.isVersionedContent())
                {
                    // reuse the version already locked by us
                    content = server.getPolicy(startVersionId, inputTemplateId);
                    addModifiedContent(content);
                    
                    // A reused version keeps its data, so clear has to empty it here. New versions
                    // made with clear start empty from createEmptyContentVersion.
                    if(clear)
                    {
                        clearContent(content.getContent());
                    }
                }            
            }

            if(content == null)
            {
                if ( clear )
                {
                    ContentId createId = null;
                    // A concrete version of 0 or more is wrapped in ImportVersionedContentId; any
                    // other id is passed on as given.
                    if ( id instanceof VersionedContentId && id.getVersion() >= 0 ){
                        createId = new ImportVersionedContentId((VersionedContentId) id);
                    } else{
                        createId = id;
                    }
                    
                    content = server.createEmptyContentVersion(
                        createId,
                        inputTemplateId );
                    
                    addModifiedContent(content);              
                }
                else
                {
                    content = server.createContentVersion(startVersionId, inputTemplateId);
                    addModifiedContent(content);
                }
            }
        }
        catch(RuntimeException e)
        {
            abortIfNotNull(content);
            throw e;
        }
        catch(Error e)
        {
            abortIfNotNull(content);
            throw e;
        }
        return content;
    }
    
    void abortIfNotNull(Policy content)
    {
        // just to be sure nothing leaves the xmlimporter in a bad
        // state
        
        if(content != null) 
        {
            try
            {
                server.abortContent(content);
            }
            catch(CMException e2)
            {
                logger.logp(Level.WARNING, CLASS, "abortIfNotNull", "Failed to abort content", new Object[] { content } );
            }

            removeModifiedContent(content);
            content = null;
        }         
    }
    
    public void login() throws AuthenticationFailureException 
    {
        try 
        {
            if (userName == null)
            {
                throw new AuthenticationFailureException("No user to log in as");
            }
            
            UserServer userServer = getUserServer();
            
            // A login already made by this importer is kept, so calling login again does nothing.
            if (!loggedIn)
            {
                Caller currentCaller = server.getCurrentCaller();
                
                if(currentCaller != null)
                { 
                    UserId curentUserId = currentCaller.getUserId();
                    
                    if(curentUserId != null)
                    {
                        // If the current session already belongs to the requested user, it is used
                        // as is and loggedIn stays false. logout then will not end a session this
                        // importer did not open.
                        if(currentCaller.isLoggedIn(userServer)) 
                        {
                            // Nothing to do if already logged in as the requested user.
                            User newUser = userServer.getUserByLoginName(userName);
                            UserId newUserId = newUser.getUserId();
                        
                            if(curentUserId.equals(newUserId)) {
                                return;
                            }
                        }
                    }                
                }

                // Saved so logout can put the previous caller back.
                originalCaller = currentCaller;
                
                Caller newCaller = userServer.loginAndMerge(userName, password, null);
                
                server.setCurrentCaller(newCaller);
                logger.logp(java.util.logging.Level.FINE, CLASS, "login",
                            "Logged in user " + newCaller);
                loggedIn = true;
            }
            
        } catch (Exception e ) 
        {
            AuthenticationFailureException exception = new AuthenticationFailureException(e.getMessage());
            exception.initCause(e);
            throw exception;
        }
    }

    public void logout()
    {
        logger.entering(CLASS, "logout");
        
        try 
        {
            // Only a session opened by login is ended here.
            if(loggedIn) 
            {
                Caller caller = server.getCurrentCaller();
                UserId userId = caller.getUserId();
                UserServer userServer = getUserServer();
                
                try 
                {
                    User user = userServer.getUserByUserId(userId);
                    user.logout(caller);
                    
                    userName = null;
                    password = null;
                    
                    logger.logp(java.util.logging.Level.FINE, CLASS, "logout",
                            "Logged out user " + caller);
                    
                    server.setCurrentCaller(originalCaller);
                    originalCaller = null;
                } catch(Exception e) 
                {
                    logger.logp(java.util.logging.Level.WARNING, CLASS, "logout",
                            "Failed to log out active user session", e);
                }

                // Reset even when logging out failed, so the next login opens a new session.
                loggedIn = false;
            }
        }
        finally 
        {
            logger.exiting(CLASS, "logout");
        }
    }

    /**
     * Sets the current user and logs in as that user.
     *
     * @param user the login name of the user
     * @param password the password of the user
     * @throws SyntaxErrorException if the user name or password is missing,
     *         or if a user is already set
     * @throws AuthenticationFailureException if the login fails
     */
    public void setUser(String user, String password) 
        throws AuthenticationFailureException, SyntaxErrorException 
    {
        logger.entering(CLASS, "setUser", new Object[] {user});
        
        try 
        {
            if(user == null  || password == null || 
                user.length() == 0 || password.length() == 0) 
            {
              throw new SyntaxErrorException("User name and password must be provided to authenticate");
            }
            
            // Only one user may be set at a time. userName stays set until logout or clearUser.
            if(userName != null) 
            {
                //Nesting batch elements with users is not allowed
                throw new SyntaxErrorException("Nesting batch elements with users is not permitted");
            }
            
            userName = user;
            this.password = password;
            login();
        } 
        finally 
        {
            // A failed login must not leave userName set, or the next setUser would be rejected as
            // nesting.
            if(!loggedIn) 
            {
                userName = null;
            }
            logger.exiting(CLASS, "setUser", server.getCurrentCaller() );

        }
    }
    
    public void clearUser()
    {
        logger.entering(CLASS, "clearUser");
        
        try
        {
            userName = null;
            password = null;
            server.setCurrentCaller(null);    
        }
        finally
        {
            logger.exiting( CLASS, "clearUser" );
        }
    }
    

    /**
     * Returns the CM server used by this object. The CM server should
     * not be used to import XML. This method should only be used to query
     * the CM server used (read-only access).
     */
    public PolicyCMServer getServer()
    {
        return server;
    }

    /**
     * To remove a content, call this method followed by commit().
     */
    public void addContentToRemove(ContentId content)
    {
        // The id is its own key, so adding one twice removes it once, in the order first added.
        contentToRemove.put(content, content);
    }

    /**
     * Put version in the internal table of modified contents. The value
     * is stored with a ContentId of only major and minor as key instead
     * of the actual version id to make sure only one version of each
     * content is part of the update.
     */
    public void addModifiedContent(Policy version)
    {
        // A later version of the same content replaces the earlier one in the map but keeps its
        // original place in commit order.
        modifiedContent.put(createContentKey(version), version);
    }

    protected void removeModifiedContent(Policy version)
    {
        modifiedContent.remove(createContentKey(version));
    }

    /**
     * Any version of the id finds the entry, since the key is built from major and minor alone.
     */
    public Policy getModifiedContent(ContentId versionId)
    {
        return (Policy)modifiedContent.get(createContentKey(versionId));
    }

    public Policy getModifiedContent(Policy version)
    {
        return (Policy)modifiedContent.get(createContentKey(version));
    }

    protected ContentId createContentKey(Policy version)
    {
        return createContentKey(version.getContentId());
    }

    /**
     * Keys drop the version, so every version of one content shares one entry. For example, major
     * 1, minor 100 with version 5 and with version -8 both give the key major 1, minor 100, and a
     * second version put for that content replaces the first.
     */
    protected ContentId createContentKey(ContentId versionId)
    {
        return new ContentId(versionId.getMajor(), versionId.getMinor());
    }

    @Override
    public Policy[] getImportedContent()
    {
        // Returns a new array, so later commits do not change an array already handed out.
        return (Policy[]) importedContent.toArray( new Policy[0] );
    }
    
    @Override
    public void clearImportedContent()
    {
        importedContent.clear();
    }

    /**
     * Commits all modified content, performs the pending workflow actions
     * and removes the content added for removal.
     * @exception CMException if committing or removing fails; all modified
     * content is then aborted.
     */
    public void commit() throws Exception
    {
        logger.logp(Level.FINE, CLASS, "commit", 
                        "Committing contents: " + modifiedContent.keySet());
        
        try
        {
            Policy[] toCommit = (Policy[]) modifiedContent.values().toArray( new Policy[0]);
            
            // All modified versions are committed in one call, in the order they were first added
            // to modifiedContent.
            server.commitContents(toCommit);
            // Committed versions stay in importedContent across commits until clearImportedContent
            // is called.
            importedContent.addAll( modifiedContent.values() );
            modifiedContent.clear();

            // Workflow actions run only after commitContents has returned, and removals only after
            // them.
            WorkflowHandler.doWorkflowActions(workflowActions);

            workflowActions.clear();

            ContentId [] toRemove = (ContentId[]) contentToRemove.values().toArray( new ContentId[0] );

            for (int i=0; i<toRemove.length; i++)
            {                
                // A version other than -2 removes just that version through Content.remove; -2
                // removes the whole content.
                if ( toRemove[i].getVersion() != -2 )
                {
                    Content c = (Content) server.getContent( toRemove[i] );
                    c.remove();
                }
                else{
                    // version is unspecified, remove all versions
                    server.removeContent( toRemove[i] );
                }
            }
            
            contentToRemove.clear();         
        }
        catch (CMException e)
        {
            // abort() empties modifiedContent, but once commitContents has succeeded that map is
            // already empty. A failure in workflow actions or removals then only drops the pending
            // removals.
            logger.logp(Level.FINE, CLASS, "commit", 
                    "Aborting due to exception", new Object[] {e});

            abort();
            throw e;
        }
        catch (RuntimeException e)
        {
            logger.logp(Level.FINE, CLASS, "commit", 
                    "Aborting due to exception", new Object[] {e});

            abort();
            throw e;
        }
        catch (Error e)
        {
            logger.logp(Level.FINE, CLASS, "commit", 
                    "Aborting due to exception", new Object[] {e});

            abort();
            throw e;
        }
    }

    /**
     * Throws away any modifications to the content that has been made.
     */
    public void abort()
    {
        try
        {    
            abort(modifiedContent, server);
        }
        finally
        {
            // Runs even if aborting throws, so a failed abort still forgets the jar file and the
            // pending removals.
            currentJarFile = null;
            contentToRemove.clear();
        }
    }

    /**
     * Aborts all modified content in the supplied modifiedContents map
     * using the supplied server. 
     */
    public static void abort(Map modifiedContent, PolicyCMServer server)
    {
        Policy[] modified = null;

        try
        {
            logger.logp( Level.WARNING, CLASS, "abort", "Aborting contents: " + modifiedContent );
            
            // With an empty map the server is not called and modified stays null, so the fallback
            // below does nothing.
            if(modifiedContent.size() > 0) 
            {
                modified =
                        (Policy[]) modifiedContent.values().toArray(new Policy[0]);

                // The flag true aborts and removes. If that fails, the same versions are retried
                // with false, which only unlocks them.
                server.abortContents(modified, true);
            }
        }
        catch ( CMException e )
        {
            logger.warning(
                "Got exception while trying to abort and remove content, " +
                "will try to unlock without removing: " + e.getMessage());
            
            abortWithoutRemoving(modified, server);
        }
        finally
        {
            // Emptied even when both attempts fail, so the same versions are never aborted twice
            // through this map.
            modifiedContent.clear();
        }
    }
    
    /** 
     * Unlocks, without removing, all content in supplied modified array.
     */
    public static void abortWithoutRemoving(Policy[] modified, PolicyCMServer server)
    {
        // Never throws; a failure is only logged, together with the ids that may still be locked.
        try 
        {
            if(modified != null)
            {
            	server.abortContents(modified, false);
            }
        } 
        catch(Exception e2) 
        {
        	logger.warning("Got exception while trying to unlock contents: " +
                    e2.getMessage());
            
            StringBuffer msgBuffer = new StringBuffer();
            msgBuffer.append("Following contents may still be locked: ");
            
            for(int i = 0; i < modified.length; i++)
            {    
            	msgBuffer.append(modified[i].getContentId());
            
        		if(i < modified.length - 1) 
        		{
        			msgBuffer.append(", ");
        		}
            }
            
            logger.warning(msgBuffer.toString());
        }
    }


    /**
     * Returns the UserServer used to log in users for packages/parts with
     * user elements.
     */
    public UserServer getUserServer()
    {
        // Obtained from the CM server only on first use, when none was passed to the constructor.
        if (userServer == null)
        {
            //Create User server for the CMServer to use
            userServer = PolicyUtil.getUserServer(server);
        }

        return userServer;
    }

    /**
     * Maps an operation over the versions modified by this XMLImporter,
     * before they are committed. If the session key is invalid, logs in
     * again and retries once. Any other exception is passed on to the
     * caller wrapped in a ContentOperationFailedException.
     */
    protected void mapOverVersions(com.dorvavia.util.impl.Lambda lambda)
        throws ContentOperationFailedException
    {
        try
        {
            try {
                lambda.destructiveMap(modifiedContent.values().iterator());
            } catch(InvalidSessionKeyException e) {
                // An invalid session key gets one retry after logging in again. A second failure,
                // or a failed login, is wrapped like any other exception.
                login();
                
                lambda.destructiveMap(modifiedContent.values().iterator());
            }
            
        } catch(Exception e)
        {
            throw new ContentOperationFailedException(e.getMessage(), e);
        }
    }

    @Override
    public void importXML( Document document ) 
        throws Exception
    {
        importXMLInternal( document, null, null );
    }
    
    @Override
    public void importXML( String input ) 
    throws Exception
    {
        importXMLInternal( input, null, null );
    }
    
    @Override
    public void importXML( InputStream input ) 
    throws Exception
    {
        importXMLInternal( input, null, null );        
    }
    
    @Override
    public void importXML( File xmlFile ) 
    throws Exception
    {
        // Directories and missing files are rejected before a stream is opened.
        if ( !xmlFile.isFile() ){
            throw new IllegalArgumentException( "File '" + xmlFile + "' is not a regular file, can not import." );
        }
        
        // The file's absolute parent directory is passed on as currentDir for the handlers.
        String dir = xmlFile.getAbsoluteFile().getParent();
        
        InputStream is = new FileInputStream( xmlFile );
        importXMLInternal( is, null, dir );
    }
    
    @Override
    public void importXML( JarFile jarfile )
    throws Exception
    {
        DocumentImporterUtil.importXML( jarfile, this, parser.getDocumentBuilder() );
    }
    
    @Override
    public void importXML( 
        Document document, 
        JarFile jarfile) throws Exception
    {
        importXMLInternal( document, jarfile, null );
    }
    
    @Override
    public void importXML( 
            Document document, 
            JarFile jarfile,
            String dir) throws Exception
    {
        importXMLInternal( document, jarfile, dir );
    }
    
    private void importXMLInternal( 
            Object toImport, 
            JarFile jarFile,
            String dir) throws Exception
    {
        logger.entering(CLASS, "importXML");
        
        // Set for the handlers of this import only; currentJarFile is reset in the finally below.
        currentJarFile = jarFile;
        currentDir = dir;
        
        try
        {
            ElementHandler topHandler = (TopHandler) getHandler( TopHandler.class );
            
            Throwable error = null;
            boolean succesful = false;
            
            try {
                parser.parse( toImport, topHandler );
                succesful = true;
            } catch (Exception e) {
                error = e;
                throw e;
            } catch (Error e) {
                error = e;
                throw e;
            } finally {
                // Any exception or error from parsing discards all uncommitted versions.
                if(!succesful) 
                {
                    try {
                        String errMessage = (error != null ? error.getMessage() : " unknown");
                        logger.logp(Level.WARNING, CLASS, "importXml",
                                "Aborting due to error: " + errMessage, error );
                    } 
                    finally 
                    {
                        abort();
                    }
                } else {
                    // Even after a successful parse no versions may be left behind. Anything the
                    // handlers did not commit is aborted rather than kept for a later import.
                    if(!modifiedContent.isEmpty()) 
                    {
                        try {
                            logger.logp(Level.WARNING, CLASS, "importXml", 
                                "Still have modified content despite succesful content");
                        } finally {
                            abort();
                        }
                    }
                }
                              
                // A user logged in during this import is logged out whatever the outcome.
                if(loggedIn) 
                {
                    logout();
                }
            }
        }
        finally
        {
            currentJarFile = null;
            logger.exiting(CLASS, "importXML");
        }
    }
    
   
    public XMLParser parser()
    {    
        return parser;
    }
    
    public XMLImporter(PolicyCMServer serverToUse)
        throws CMException, ParserConfigurationException
    {
        this( serverToUse, null );
    }
    
    /**
     * Creates an XMLImporter that uses the supplied CMServer and the supplied
     * UserServer for logins. If the UserServer is null, one is obtained
     * from the CMServer when needed.
     *
     * @param serverToUse the server the XMLImporter should import into.
     * @param userServerToUse the userserver to use to, for example, log in
     *                        users.
     * @throws CMException if there is a problem accessing or setting up the
     * servers
     * @throws ParserConfigurationException if the XML parser can not be set up
     */
    public XMLImporter(PolicyCMServer serverToUse, UserServer userServerToUse)
        throws CMException, ParserConfigurationException
    {
        this.server =    serverToUse;
        // Looked up once here; clearComponents uses it to keep the "user" component group of
        // content in that major.
        this.userMajor = server.getMajorByName("UserData");
        this.userServer = userServerToUse;

        parser = new XMLParser(this.server);
    }



    /**
     * Returns the policy for the child of a given content.
     * If the child is not found an IllegalArgumentException is thrown.
     */
    public static Policy findChildPolicy(Policy parent, String childName)
        throws CMException, IllegalArgumentException
    {
        logger.entering(CLASS, "findChildPolicy",
                        new Object[] {parent, childName});
        Policy child = null;
        try {
            child = parent.getChildPolicy(childName);
    
            if(child == null)
            {
                logger.logp(java.util.logging.Level.FINE, CLASS, "findChildPolicy", "Oops, didn't find child" + childName );
                List children = parent.getChildPolicyNames();
    
                IllegalArgumentException e = new IllegalArgumentException("No child " + childName + " of " + parent + 
                                                                          " found. Children are: " +
                                                                          children);
    
                throw e;
            }
    
            return child;
        }
        finally
        {
            logger.exiting(CLASS, "findChildPolicy", child);
        }
    }

    /**
     * Removes <b>all</b> items in a ContentList.
     */
    public static void clearContentList(ContentList contentList)
        throws CMException
    {
        // Every index from 0 to size-1 is removed in one call. For size 3 that is {0, 1, 2}, and
        // an empty list passes an empty array.
        int size = contentList.size();
        int[] indices = new int[size];
        for (int index = 0; index < size; index++)
        {
            indices[index] = index;
        }

        contentList.remove(indices);
    }

    /**
     * Returns the current caller (user sessions, etc).
     */
    public Caller getCaller()
    {
        return server.getCurrentCaller();
    }

    public JarFile getCurrentJarFile()
    {
        return currentJarFile;
    }
    
    public String getCurrentDir()
    {
        return currentDir;
    }

    HashMap handlers = new HashMap();
    
    /**
     * Returns the registered handler of the given class, creating,
     * registering and initializing it on first use.
     */    
    public Object getHandler(Class theClass)
        throws NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException
    {
        logger.entering(CLASS, "getHandler", new Object[] {theClass});
        
        RegisteredHandler handler = null;
        
        try 
        {
            handler = (RegisteredHandler) handlers.get(theClass);
    
            if(handler == null) 
            {
                // Checked before construction, so a wrong class fails with ClassCastException
                // without being instantiated.
                if(!RegisteredHandler.class.isAssignableFrom(theClass))
                {
                   throw new ClassCastException("Class " + theClass.getName() +
                            " is not a subclass of RegisteredHandler");
                }
    
                // Only a public no-argument constructor is found here; a handler class without one
                // fails with NoSuchMethodException.
                Constructor constructor = theClass.getConstructor();
                handler = (RegisteredHandler) constructor.newInstance();
    
                // Registered before init, so a handler whose init looks up its own class, directly
                // or through other handlers, gets this instance instead of building another.
                registerHandler(handler);
                handler.init(this);
            }
    
            return handler;
        }
        finally
        {
            logger.exiting(CLASS, "getHandler", handler);
        }
    }

    public void setBaseUrl(URL url)
    {
        this.baseUrl = url;
    }
    
    public URL getBaseUrl()
    {
        return baseUrl;
    }

    public void registerHandler(Object handler) 
    {
        handlers.put(handler.getClass(), handler);
    }

    public void addWorkflowActionsForContent(List actions, WorkflowAware content)
    {
        // A later list for the same content replaces the earlier one.
        workflowActions.put(content, actions);
    }
       
    public void clearComponents(Content content)
        throws CMException
    {
        // Group names never change
        String[] groups = content.getComponentGroupNames();
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++)
        {
            String group = groups[groupIndex];
            // For content in the UserData major the "user" group is left as it is; every other
            // component is set to null.
            if(content.getContentId().getMajor() != userMajor || !"user".equals(group)) {
                String[] names = content.getComponentNames(group);
                for (int i=0; i<names.length; i++)
                {
                    content.setComponent(group, names[i], null);
                }
            }
        }
    }

    public void clearContentReferences(Content content)
        throws CMException
    {
        // Group names never change
        String[] groups = content.getContentReferenceGroupNames();
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++)
        {
            String group = groups[groupIndex];
            String[] names = content.getContentReferenceNames(group);
            for (int i=0; i<names.length; i++)
            {
                content.setContentReference(group, names[i], null);
            }
        }
    }

    public void deleteFiles(Content content)
        throws CMException
    {
        
        try
        {
            ContentFileInfo[] files = content.listFiles("", true);
            for (int i=0; i<files.length; i++)
            {
                String path = files[i].getPath();

                try {
                    if(!files[i].isDirectory()) {
                        content.deleteFile(path);
                    } else {
                        content.deleteDirectory(path, true);
                    }
                }
                catch(FileNotFoundException fnf) 
                {
                      // already missing files need no deleting
                }
            }
        }
        catch(IOException ie)
        {
            throw new CMException(ie);
        }
    }

    /**
     * Removes all metadata from content that is optional in metadata:
     * components, content references and files
     */
    public void clearContent(Content content)
        throws CMException
    {
        clearComponents(content);
        clearContentReferences(content);
        deleteFiles(content);
    }
        
    /**
     * Defaults are clear off and updateIfExists on, which is what the boolean overloads rely on.
     */
    public static class ImportFlags
    {
        private boolean clear = false;
        private boolean updateIfExists = true;
        
        public boolean isClear()
        {
            return clear;
        }
        
        /**
         * Set to true to remove existing metadata: components/references and files.
         */
        public void setClear( boolean clear )
        {
            this.clear = clear;
        }
        
        public boolean isUpdateIfExists()
        {
            return updateIfExists;
        }
        
        /**
         * Set to false to leave already existing content untouched instead
         * of creating a new version of it.
         */
        public void setUpdateIfExists( boolean updateIfExists )
        {
            this.updateIfExists = updateIfExists;
        }
    }
}
