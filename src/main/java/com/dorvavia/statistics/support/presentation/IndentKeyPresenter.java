/*
 * Renders a slash-separated path as the content name of its last segment, indented once per slash.
 */
package com.dorvavia.statistics.support.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class IndentKeyPresenter extends ContentPathKeyPresenter {
	
	protected static final String CLASS = IndentKeyPresenter.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
    
    static final String INDENT_STRING = "&nbsp;&nbsp;&nbsp;";
	
	public IndentKeyPresenter(ConfigRead config) {
        super(config);
    }

	/**
	 * For example, "/a/b" has its last slash at index 2 and one earlier slash at 0, so two indents
	 * come before the name of "b". A key whose only slash is the leading one, such as "/a", takes
	 * the else branch and gets one indent. The result of getName replaces the segment; an
	 * IllegalArgumentException keeps the raw segment instead.
	 */
	public String presentKey(Object key) {
		ensureContentSupport();
		String str = key.toString();
		String indent = "";
		int lastSepIndex = str.lastIndexOf("/");
		if (lastSepIndex > 0) {
			indent = INDENT_STRING;
			int last = str.lastIndexOf("/", lastSepIndex-1);
			while (last != -1) {
				indent = INDENT_STRING + indent;
				last = str.lastIndexOf("/", last-1);
			}
			String name = str.substring(lastSepIndex+1);
			try {
				name = contentSupport.getName(name);
			}
			catch (IllegalArgumentException e) { 
				// Ignore.
			}
            str = indent + name;
		}
		else if (str.length() > 1) {
			try {
				str = INDENT_STRING + contentSupport.getName(str.substring(1));
			}
			catch (IllegalArgumentException e) { 
				// Ignore.
			}
		}
		return str;
	}

}
