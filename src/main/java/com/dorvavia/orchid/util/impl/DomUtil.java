package com.dorvavia.orchid.util.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utility methods for Nodes.
 */
public class DomUtil {

    /**
     * Returns the value of an attribute.
     *
     * @param node the Node to get the attribute from
     * @param attributeName the name of the attribute
     *
     * @return the value of the attribute or null if the attribute does
     * not exist or have a value
     */
    public static String getAttribute(Node node, String attributeName) {
      NamedNodeMap map = node.getAttributes();

      if (map == null) {
        // apparently not processing an element
        return null;
      }

      Node attributeNode = map.getNamedItem(attributeName);

      if (attributeNode == null) {
        return null;
      }

      return attributeNode.getNodeValue();
    }

    /**
     * Returns the first child node with a name equal to the specified name.
     *
     * @param node the node that potentially has the named child.
     * @param name the name of the child to return.
     */
    public static Node getFirstChildWithName(Node node, String name)
    {
    	Node child = node.getFirstChild();
    	Node foundChild = null;

    	while (child != null && foundChild == null)
    	{
	    String childName = child.getNodeName();

	    if (childName != null && childName.equals(name))
	    {
	    	foundChild = child;
	    }
	    else
	    {
	    	child = child.getNextSibling();
	    }
    	}

    	return foundChild;
    }

    /**
     * Returns all children of a Node.
     *
     * @param node the node to return children from
     *
     * @return an Iterator over the children, or an empty Iterator if the
     * node has no children
     */
    public static Iterator getChildren(Node node) {
      return getChildrenWithNames(node, null, true);
    }

    /**
     * Returns specific children of a Node.
     *
     * @param node the Node to return children from
     * @param name the name of the children to return
     *
     * @return an Iterator over the children having the specified name
     */
    public static Iterator getChildrenWithName(Node node, String name) {
      HashSet nameSet = new HashSet();
      nameSet.add(name);
      return getChildrenWithNames(node, nameSet, false);
    }

    /**
     * Returns specific children of a Node.
     *
     * @param node the Node to return children from
     * @param names an array with the names of children to return
     *
     * @return an Iterator over the children with any of the specified names
     */
    public static Iterator getChildrenWithNames(Node node, String[] names) {
      HashSet nameSet = new HashSet();

      for (int i = 0; i < names.length; i++) {
        nameSet.add(names[i]);
      }

      return getChildrenWithNames(node, nameSet, false);
    }


    /**
     * Returns children of a Node.
     *
     * @param node the Node to return children from.
     * @param nameSet a Set that contains Strings with the names of children
     * to return.
     * @param includeAll if true, include all children and ignore nameSet.
     *
     * @return an Iterator over the children with any of the specified names
     * or all children if includeAll is specified.
     */
    public static Iterator getChildrenWithNames(Node node, Set nameSet,
      boolean includeAll) {
      ArrayList children = new ArrayList();

      if (!includeAll && nameSet == null) {
        // unable to select any nodes
        return children.iterator();
      }

      for (Node child = node.getFirstChild(); child != null;
        child = child.getNextSibling()) {

        if (includeAll) {
          children.add(child);
        } else {
          String childName = child.getNodeName();

          if (nameSet.contains(childName)) {
            children.add(child);
          }
        }
      }

      return children.iterator();
    }
}
