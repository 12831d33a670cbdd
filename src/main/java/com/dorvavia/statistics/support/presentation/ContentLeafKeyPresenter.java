/*
 * Presents a key by taking the text after its last separator as a content id, and shows it as
 * "name (id)" when content support resolves it to a different name. The separator comes from
 * configuration, with the older property name taking precedence over the current one. The shared
 * content support is ensured before each presentation.
 */
package com.dorvavia.statistics.support.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentLeafKeyPresenter extends ContentSupportKeyPresenter {
	
	protected static final String CLASS = ArticleKeyPresenter.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);
	
	static final String SEPARATOR_PROPERTY_OLD = "articleKeyPresenter.separator";
	static final String SEPARATOR_PROPERTY = "separator";	
	
	String separator = "/";
	
	String name;
    
	/**
	 * If both properties are set, the deprecated one wins; if neither is set, the separator stays
	 * "/".
	 */
	public ContentLeafKeyPresenter(ConfigRead config) {
		name = config.getString("name");
		
		// look for the deprecated name
		if (config.isSet(SEPARATOR_PROPERTY_OLD))
			separator = config.getString(SEPARATOR_PROPERTY_OLD);
		// look for the current name
		else if (config.isSet(SEPARATOR_PROPERTY))
			separator = config.getString(SEPARATOR_PROPERTY);
	}
	
	
	
	public String getName() {
		return name;
	}
    
	/**
	 * Override to handle non Strings, but remember to allow null.
	 */
	public String presentKey(Object key) {
		logger.entering(CLASS, "key", new Object[] { key });

		ensureContentSupport();
		String article = key.toString();
		try {
			String fullKey = key.toString();
			
			int separatorIndex = fullKey.lastIndexOf(separator);
			// The length check skips keys that end in the separator. For example, "site/123" with
			// "/" gives index 4 and article "123", while "site/" keeps the whole key as the
			// article.
			if (separatorIndex >= 0 && fullKey.length() > separatorIndex + separator.length()) {
				article = fullKey.substring(separatorIndex + separator.length());
			}
			else {
				logger.logp(Level.FINE, CLASS, "presentKey", "Couldn't parse key", new Object[] {
						key, separator, new Integer(separatorIndex) });
			}
			
			try {
                String name = contentSupport.getName(article);
                // A null name, or one equal to the id, leaves the id as it is; otherwise the name
                // "Home" for "123" becomes "Home (123)".
                if (name != null && !name.equals(article))
                    article = name + " (" + article + ")";
			} catch (IllegalArgumentException e) {
				// Don't overwrite the article name, just ignore.
			}
		}
		finally {
			logger.exiting(CLASS, "presentKey", article);
		}

		return article;
	}

    
}
