package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Policy for storing a set of URL aliases to the contents it belongs to. The
 * alias can link to another content (content reference) or to a particular
 * group (component). Depending on the way the URL-aliases are implemented by the
 * customer, different types of links may be necessary to prevent that logical
 * links break.
 */
@PublicApi
public class WebAliasEditorPolicy extends ChildlessPolicyImplBase
{
    private static final Logger LOGGER =
        Logger.getLogger(WebAliasEditorPolicy.class.getName());

    /**
     * Returns a map of (alias, webubstance) entrys where the key is a String
     *  and the value either a {@link String} or a {@link ContentId}.
     */
    public Map getAllAliases() throws CMException
    {
        Map<String, Comparable<?>> map = new HashMap<String, Comparable<?>>();

        String[] aliases = getComponentNames();

        for(int i = 0; i < aliases.length; i++)
        {
            map.put(aliases[i], getComponent(aliases[i]));
        }

        // Content references are added after components, so a name stored as both ends up mapped
        // to its ContentId.
        aliases = getContentReferenceNames();

        for(int i = 0; i < aliases.length; i++)
        {
            map.put(aliases[i], getContentReference(aliases[i]));
        }

        return map;
    }

    /**
     * Get all the aliases that are linking to the given destination.
     */
    public Set getAliases(ContentId destination) throws CMException
    {
        Set<String> set = new HashSet<String>();

        String[] aliases = getContentReferenceNames();

        for(int i = 0; i < aliases.length; i++)
        {
            // destination must not be null. Only content-reference aliases are checked, so
            // component aliases are never returned.
            if (destination.equals(getContentReference(aliases[i])))
            {
                set.add(aliases[i]);
            }
        }

        return set;
    }

    /**
     * Updates the map of existing aliases. The aliases of type {@link String}
     * and {@link ContentId} in <code>map</code> will create or update aliases
     * with the same key in the policy. Other aliases in the policy will be
     * removed. Or put more simply, <code>map</code> will replace the current
     * set of aliases.
     */
    public void setAllAliases(Map map) throws CMException
    {
        // keys is a view of the caller's map, so every key removed below is also removed from that
        // map.
        Set<?> keys = map.keySet();
        Set<String> aliases = new HashSet<String>();
        aliases.addAll(Arrays.asList(getComponentNames()));
        aliases.addAll(Arrays.asList(getContentReferenceNames()));

        Iterator<String> iter = aliases.iterator();
        
        while(iter.hasNext())
        {
            String alias = iter.next();
            
            Object dest = map.get(alias);
            // Setting one kind and clearing the other keeps each alias stored either as a
            // component or as a content reference, not both.
            if (dest != null && dest instanceof String)
            {
                LOGGER.fine("refresh alias: " + alias + " dest: " + dest);
                
                setComponent(alias, (String)dest);
                setContentReference(alias, null);
                // Dropping the key marks the alias as handled, so the second loop only creates
                // names that did not exist yet.
                keys.remove(alias);
            }
            else if(dest != null && dest instanceof ContentId)
            {
                LOGGER.fine("refresh alias: " + alias + " dest: " + dest);
                
                setContentReference(alias, (ContentId)dest);
                setComponent(alias, null);
                keys.remove(alias);
            }
            else
            {
                // Names missing from map, or mapped to null or to any other type, are deleted as
                // both kinds.
                LOGGER.fine("remove alias: " + alias);
                
                setComponent(alias, null);
                setContentReference(alias, null);
            }
        }
        
        Iterator<?> keyIter = keys.iterator();
        
        while(keyIter.hasNext())
        {
            // Keys must be Strings; any other key type throws ClassCastException. Values that are
            // neither String nor ContentId create nothing.
            String alias = (String)keyIter.next();
            
            Object dest = map.get(alias);
            
            if (dest instanceof String)
            {
                LOGGER.fine("new alias: " + alias + " dest: " + dest);
                
                setComponent(alias, (String)dest);
            }
            else if (dest instanceof ContentId)
            {
                LOGGER.fine("new alias: " + alias + " dest: " + dest);
            
                setContentReference(alias, (ContentId)dest);
            }
        }
    }

    /**
     * Set aliases to the given destination. This method will update all the
     * given aliases, with two exceptions:
     * <ol>
     * <li>The policy already contains an alias with the same name (throws
     * exception)</li>
     * <li>The policy already contains an alias with the same name but different
     * destination (throws exception)</li>
     * </ol>
     * @param newAliases a set of the names of the new aliases to add.
     * @param removedAliases a set of the names of the new aliases to remove.
     * @param destination the content id of the webbsubstance to create the
     * alias to.
     */
    public void setAliases(Set newAliases, Set removedAliases,
            ContentId destination) throws CMException, WebAliasException
    {
        // Only content-reference aliases are updated here. Component aliases are only checked for
        // name clashes.
        String[] aliases = getContentReferenceNames();
        String[] compAliases = getComponentNames();

        // check for errors...
        for(int i = 0; i < compAliases.length; i++)
        {
            // A requested name that already exists as a component alias fails before anything has
            // been written.
            if (newAliases.contains(compAliases[i]))
            {
                throw new WebAliasException("Trying to overwrite an existing URL alias",
                        compAliases[i], getComponent(compAliases[i]));
            }
        }

        // A name in both sets counts as new, because newAliases is checked first. An exception
        // here can come after writes already made for earlier names.
        for(int i = 0; i < aliases.length; i++)
        {
            // does the content alias already exist?
            ContentId oldDest = getContentReference(aliases[i]);

            // update existing alias?
            if (newAliases.contains(aliases[i]))
            {
                // destination must not be null. Re-adding an existing name is allowed only when it
                // already points to destination.
                if (!destination.equals(oldDest))
                {
                    throw new WebAliasException("Trying to overwrite an existing alias",
                        aliases[i], oldDest);
                }
                else
                {
                    LOGGER.fine("refresh alias: " + aliases[i] +
                        " dest: " + destination);

                    // update existing alias
                    setContentReference(aliases[i], destination);
                    // This also removes the name from the caller's set, so the final loop does not
                    // write it a second time.
                    newAliases.remove(aliases[i]);
                }
            }
            // remove alias?
            else if (removedAliases.contains(aliases[i]))
            {
                // Only aliases that point to destination may be removed. Names in removedAliases
                // that do not exist are ignored.
                if (!destination.equals(oldDest))
                {
                    throw new WebAliasException("Trying to remove an existing alias",
                        aliases[i], oldDest);
                }
                else
                {
                    LOGGER.fine("remove alias: " + aliases[i] +
                        " dest: " + oldDest);

                    // remove alias
                    setContentReference(aliases[i], null);
                }
            }
            // just keep the old alias...
            else
            {
                LOGGER.fine("keep alias: " + aliases[i] + " dest: " + oldDest);
            }
        }

        // set the rest of the new aliases
        Iterator<?> iter = newAliases.iterator();

        while(iter.hasNext())
        {
            String alias = (String)iter.next();

            LOGGER.fine("new alias: " + alias + " dest: " + destination);

            // Names left here do not exist yet as content references. Clashes with component
            // aliases were rejected above.
            setContentReference(alias, destination);
        }
    }

    /**
     * Gets the target of the given alias. If it is a content webubstance
     * {@link ContentId} will be returned and if it is a group {@link String}
     * will be returned ("X:Y" format) otherwise <code>null</code> is returned.
     * @param alias the name of the existing alias to get destination for
     * @return a {@link ContentId} if it is a content destination, a
     * {@link String} if it is a group destination or <code>null</code>.
     */
    public Object getAliasDestination(String alias) throws CMException
    {
        ContentId ref = getContentReference(alias);

        // A content reference takes precedence over a component with the same name.
        if (ref != null)
        {
            return ref;
        }
        else
        {
            return getComponent(alias);
        }
    }

    /**
     * Sets the target of the given alias. If destination is a
     * {@link ContentId} it is stored as a content reference. Otherwise the
     * destination is assumed to be a {@link String} on the format "X:Y".
     * @param alias The alias to set the destination for.
     * @param destination a {@link ContentId} or {@link String} object with the
     * destination to set for the given alias.
     */
    public void setAliasDestination(String alias, Object destination) throws CMException
    {
        if (destination instanceof ContentId)
        {
            setContentReference(alias, (ContentId)destination);
        }
        else
        {
            // Anything that is not a ContentId is cast to String, so other types throw
            // ClassCastException. A null destination clears the component. An existing alias of
            // the other kind with the same name is left as it is.
            setComponent(alias, (String)destination);
        }
    }
}
