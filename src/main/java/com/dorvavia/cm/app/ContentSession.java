package com.dorvavia.cm.app;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserId;
import com.dorvavia.user.server.UserServer;

import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Context for viewing or editing one main content. Widgets register here by name so
 * findPolicyWidget can resolve them, and per-session state is stored with setValue under keys such
 * as those in ContentSessionConstants. Only getContentProvider and getUserId declare CMException.
 * The Object-keyed and String-keyed value methods are separate overloads, picked at compile time
 * from the declared key type. A String held in an Object variable therefore goes to the Object
 * overloads.
 */
@PublicApi
public interface ContentSession
{
    /**
     * The two values getMode returns.
     */
    public final static int VIEW_MODE = 1;
    public final static int EDIT_MODE = 2;

    /**
     * A String constant, so passing it directly selects the String-keyed value methods.
     */
    public final static String CURRENT_INSERT_PARENT = "insertParent";
    
    /**
     * Gets the mode this <code>ContentSession</code> is in.
     *
     * @return  <code>ContentSession.VIEW_MODE</code> or <code>ContentSession.EDIT_MODE</code>
     */
    public int getMode();

    /**
     * Returns the property name prefix of the context this <code>ContentSession</code>
     * is in.
     */
    public String getContextName();

    /**
     * Gets the <code>message bundle</code> used by this <code>ContentSession</code>.
     * If no <code>message bundle</code> is available, then <code>null</code> is returned.
     *
     * @return  resourceBundle
     */
    public ResourceBundle getMessageBundle();

    /**
     * Get the <code>Policy</code> used as top policy by this
     * <code>ContentSession</code>, i.e. the policy managed by the
     * top appearing <code>PolicyWidget</code>.
     *
     * @return  the top policy
     * @see     PolicyWidget
     */
    public Policy getTopPolicy();

    /**
     * Get the top level <code>PolicyWidget</code> used in this
     * <code>ContentSession</code>.
     *
     * @return  the top level <code>PolicyWidget</code>
     */
    public PolicyWidget getTopWidget();

    /**
     * Gets the id of the main content handled by this <code>ContentSession</code>.
     * I.e. the id the topwidget or top policy appears in.
     *
     * @return  the id of the main content
     */
    public VersionedContentId getMainContentId();

    /**
     * Gets the title of this session.
     *
     * @return  the title/name of this session
     */
    public String getSessionTitle();

    /**
     * Sets the title of this session.
     *
     * @param sessionTitle  the title/name of this session
     */
    public void setSessionTitle(String sessionTitle);

    /**
     * Sets a bound value for this session.
     */
    public void setValue(Object key, Object value);

    /**
     * Gets a bound value for this session.
     */
    public Object getValue(Object key);


    /**
     * Removes a bound value for this session.
     */
    public Object removeValue(Object key);


    /**
     * Sets a "String" value for this session.
     */
    public void setValue(String key, Object value);

    /**
     * Gets a "String" value for this session.
     */
    public Object getValue(String key);


    /**
     * Removes a "String" value for this session.
     */
    public Object removeValue(String key);


    /**
     * Returns the content provider for the current user
     *
     * @return  content provider
     */
    public PolicyCMServer getContentProvider()
        throws CMException;

    /**
     * Returns the PolicyCMServer in use in this session
     *
     * @return policy cm server
     */
    public PolicyCMServer getPolicyCMServer();

    /**
     * Returns the UserServer used in this session
     *
     * @return user server
     */
    public UserServer getUserServer();


    /**
     * Returns the user id of the current user
     *
     * @return  user id
     */
    public UserId getUserId()
        throws CMException;

    /**
     * Returns the current user
     *
     * @return  user
     */
    public User getUser();

    /**
     * Returns the user data for the current user
     *
     * @return  user data
     */
    public UserData getUserData();

    /**
     * Registers a <code>PolicyWidget</code> with this <code>ContentSession</code>.
     *
     * @param widget    the widget to register
     */
    public void registerPolicyWidget(PolicyWidget widget);

    /**
     * Unregisters a <code>PolicyWidget</code> with this <code>ContentSession</code>.
     *
     * @param widget    the widget to unregister
     */
    public void unregisterPolicyWidget(PolicyWidget widget);

    /**
     * Returns the policy widget with the specified name.
     *
     * @param name  the name of the <code>PolicyWidget</code>
     * @return      the <code>PolicyWidget</code> with the name, <code>null</code>
     *              if no widget with the given name was found.
     */
    public PolicyWidget findPolicyWidget(String name);

    /**
     * Returns an iterator over the names of the registered <code>PolicyWidget's</code>
     *
     * @return  iterator of registered <code>PolicyWidget</code> names
     * @see     PolicyWidget
     */
    public Iterator getRegisteredPolicyWidgetNames();

    /**
     * @return object registry with listeners listening on SessionEvents
     */
    public SessionListenerRegistry getSessionListenerRegistry();
}
