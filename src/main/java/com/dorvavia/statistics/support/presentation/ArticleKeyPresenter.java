/*
 * Key presenter with the behavior of ContentLeafKeyPresenter; the separator field and property
 * constant it declares hide the superclass ones and its own code never reads them.
 */
package com.dorvavia.statistics.support.presentation;

import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

public class ArticleKeyPresenter extends ContentLeafKeyPresenter {
	
	protected static final String CLASS = ArticleKeyPresenter.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);
	
	static final String SEPARATOR_PROPERTY = "articleKeyPresenter.separator";
	
	String separator = "/";
		
	public ArticleKeyPresenter(ConfigRead config) {
		super(config);
	}

}
