package com.dorvavia.cm.alias;

import com.dorvavia.cm.ContentId;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * An alias registry for content ids.
 * The name of a content id is its path within the registry.
 *
 * For example: The content
 *
 * content-directory
 *   alias
 *     home
 *
 * has the name content-directory.alias.home.
 *
 * <p>
 * Remember that aliases have to be managed by hand. When a root of an external
 * published site is moved into a different site the alias pointing to the site
 * root has to be changed. Furthermore there aren't any events handled
 * when a content an alias points to is removed. An alias to removed content
 * should be removed by hand.
 * </p>
 **/
public interface AliasRegistry {
    /**
     * Looks up a content based on its name.
     * @param name the name to look up.
     * @return a content id.
     * @throws NameNotFoundException if there was no name found
     */
    ContentId lookup(String name) throws NameNotFoundException, NamingException;

    /**
     * Bind a name to a content id.
     * @param name the name of the content to set
     * @param contentId to bind the name to
     * @throws NameAlreadyBoundException if the name is already bound
     */
    void bind(String name, ContentId contentId) throws NamingException, NameAlreadyBoundException;
}
