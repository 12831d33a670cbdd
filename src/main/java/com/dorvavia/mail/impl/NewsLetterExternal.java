/*
 * Serializable copy of a NewsLetterInternal's settings and mailing history. The constructor fixes
 * the id and then calls setUp. setUp copies every field and may be called again later to refresh
 * the copy, but only from the same newsletter. The history is turned from mailing ids into
 * MailingExternal objects through the internal newsletter's server; ids that fail to load are
 * logged and skipped.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.AddressProvider;
import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.NewsLetter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NewsLetterExternal implements NewsLetter, Serializable {
	static String CLASS = NewsLetterExternal.class.getName();
	static Logger logger = Logger.getLogger(CLASS);

	ContentProvider contentProvider;
	String name;
	String id;
	private int batchSize;
	private int batchSizeSetting;
	private AddressProvider addressProvider;
	private String description;
	private String originator;

	public NewsLetterExternal(NewsLetterInternal original) {
		id = original.getId();
		setUp(original);
	}

	public void setUp(NewsLetterInternal original)
			throws IllegalArgumentException {
		// A mismatched id is rejected before any field changes, so a failed call leaves the copy
		// intact.
		if (!id.equals(original.getId()))
			throw new IllegalArgumentException(
					"Attempt to reuse NewsLetterExternal for "
							+ "different newsletter");
		this.name = original.getName();
		this.batchSize = original.getBatchSize();
		this.batchSizeSetting = original.getBatchSizeSetting();
		this.addressProvider = original.getAddressProvider();
		this.description = original.getDescription();
		this.contentProvider = original.getContentProvider();
		this.originator = original.getOriginator();
		this.mailingHistory = getMailingsFromHistory(original);
	}

	/**
	 * The list is sized for every id, but it can end up shorter when some mailings throw
	 * IOException on loading.
	 */
	List getMailingsFromHistory(NewsLetterInternal original) {
		NewsLetterServerImpl server = original.server;

		List mailingIdList = original.getMailingHistory();
		List mailings = new ArrayList(mailingIdList.size());
		for (Iterator mailingIds = mailingIdList.iterator(); mailingIds
				.hasNext();) {
			String id = (String) mailingIds.next();
			try {
				MailingExternal mailing = server.getMailingExternal(id, this);
				mailings.add(mailing);
			} catch (IOException e) {
				logger.logp(Level.WARNING, CLASS, "getMailingsFromHistory",
						"Couldn't load mailing " + id, new Object[] { e });
			}
		}
		return mailings;
	}

	public ContentProvider getContentProvider() {
		return contentProvider;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getBatchSizeSetting() {
		return batchSizeSetting;
	}

	public AddressProvider getAddressProvider() {
		return addressProvider;
	}

	public String getDescription() {
		return description;
	}

	public String getOriginator() {
		return originator;
	}

	/**
	 * This list is replaced on every setUp call.
	 */
	List mailingHistory;

	public List getMailingHistory() {
		return mailingHistory;
	}
}
