/*
 * A tree node with a key and a presented label. Its children are kept in a TreeSet ordered by
 * compareTo on the presented label, so two children with equal labels collapse into one, and a
 * null label fails on insertion. addChild also sets the child's parent link, but the array
 * constructor does not. toString renders keys recursively.
 */
package com.dorvavia.statistics.presentation.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class ReportTree implements Comparable
{
	private String key;
	private String presented;
	private Set children = new TreeSet();
	private ReportTree parent;

	public ReportTree(String key, String presented){
		this.key = key;
		this.presented = presented;
	}

	public ReportTree(String key, String presented, ReportTree[] children){
		this(key, presented);
		// Children added here keep whatever parent they had, because setParent is not called.
		for(int i = 0; i < children.length; i++)
			this.children.add(children[i]);
	}

	public void setParent(ReportTree parent)
	{
		this.parent = parent;
	}

	public ReportTree getParent()
	{
		return parent;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * Returns the key URL encoded with UTF-8
	 */
	public String getUTF8EncodedKey()
	{
		try {
			// Uses form encoding, so spaces become "+". Example: "a b/c" becomes "a+b%2Fc".
			return URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Java runtime doesn't support UTF-8");
		}
	}

	public String getPresented()
	{
		return presented;
	}

	public void addChild(ReportTree child)
	{
		children.add(child);
		// The parent link is set after insertion, and the TreeSet order does not depend on it.
		child.setParent(this);
	}

	public Iterator getChildren()
	{
		return children.iterator();
	}

	/**
	 * Compares on presented values.
	 */
	public int compareTo(Object o)
	{
		ReportTree rt = (ReportTree)o;
		// The comparison is case-sensitive String order on labels only, so distinct keys that
		// share a label are treated as equal by the children set.
		return presented.compareTo(rt.presented);
	}

	public String toString(){
		StringBuffer sb = new StringBuffer("[ReportTree: key="+key+", children=[");
		Iterator iter = children.iterator();
		while(iter.hasNext()){
			sb.append(iter.next().toString());
			if(iter.hasNext()){
				sb.append(",");
			}
		}
		sb.append("]]");
		return sb.toString();
	}
}
