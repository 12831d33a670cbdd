/*
 * Imports one content list entry element (entry or tocentry) into a ContentList. handle reads the
 * withMetadata flag, and createEntry takes the position and the referred content id from the
 * entry's metadata. handleMode then applies the entry's mode (modify, remove, replace, move or
 * plain insert) through findEntry, handleModify and insertEntry, and the shared ContentHandler
 * fills in any resulting metadata content. Positions travel as plain ints where a negative value
 * means none was given, and handleModify reports the position it found back through a one-element
 * array. init must run before handle, because every lookup, handler fetch and content creation
 * goes through the importer.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

import org.w3c.dom.Element;

public class ContentListEntryHandler implements RegisteredHandler {
	protected static final String CLASS = ContentListEntryHandler.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * Source of the parser, the server and the handler registry; set in init.
	 */
	XMLImporter importer;	
	/**
	 * Handler that applies the entry element to its metadata content once that content exists;
	 * fetched from the importer in init.
	 */
	ContentHandler contentHandler;
	private ContentListHandler contentListHandler;
	
	public void init(XMLImporter importer) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		setXMLImporter(importer);
		contentHandler = (ContentHandler) importer.getHandler(ContentHandler.class);
	}

	public void setXMLImporter(XMLImporter importer) {
	    this.importer = importer;
	}
	
	/**
	 * tocIndex is the entry's order among the list's entry children, and it becomes the implicit
	 * position when the metadata gives none.
	 */
	public void handle(
			final Element element, Content listContent, ContentList contentList, int tocIndex)
	throws Exception {
		logger.entering(CLASS, "handle", new Object[] { element, contentList });

		try {
			// DOM getAttribute returns an empty string for a missing attribute, so createTocEntry
			// is read only when withMetadata is absent, and false is the default.
			String withMetadata = element.getAttribute("withMetadata");
			if (withMetadata.length() == 0) {
				withMetadata = element.getAttribute("createTocEntry");
			}
			if (withMetadata.length() == 0) {
				withMetadata = "false";
			}
			
			// Boolean.valueOf gives true only for "true" in any letter case; any other value, such
			// as "yes", gives false.
			boolean createMetadataContent = Boolean.valueOf(withMetadata);
			Policy metadata = createEntry(contentList, listContent, element, tocIndex, createMetadataContent);
			// A non-null policy means metadata content was created or fetched, so the whole entry
			// element, children included, is applied to it.
			if (metadata != null) {
				Content entry = metadata.getContent();
				contentHandler.handle(element, metadata, entry);
			} else if (!createMetadataContent && XMLParser.countChildElements(element) > 1) {
			    throw new SyntaxErrorException("ContentList entries that aren't " +
			    		"content must have only metadata child", element);
			}			
		} finally {
			logger.exiting(CLASS, "handle");
		}
	}
	
    /**
     * Passes each non-metadata child to ContentHandler.handleChild, using the entry both as the
     * policy and as the content, so the entry must also be a Policy or the cast fails.
     */
    protected void handleChildren(final Element element, final ReferenceMetaData entry) 
    throws Exception
	{
        XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {
            @Override
            public void performOnElement(Element eChild) throws Exception {
                if (!XMLParser.checkElement("metadata", eChild)) {
                    if (contentListHandler == null) {
                        contentHandler = (ContentHandler) importer.getHandler(ContentHandler.class);
                    }
                    
                    contentHandler.handleChild(eChild, (Policy) entry,
                            entry);
                }
                
            }
        });
	}
	
	/**
	 * Returns -1 when the metadata has no position element. "last" maps to the current list size;
	 * any other text is parsed as an int, and non-numeric text throws NumberFormatException.
	 */
	public int getIndex(Element entry, ContentList contentList) throws Exception {
	    logger.entering(CLASS, "getIndex", new Object[] { entry });
		int i = -1;
		try {
			Element e = findElementInMetaData("position", entry);
			if (e != null) {
				String p = XMLDOMUtil.getCharacterContent(e).trim();
				if ("last".equals(p)) {
					i = contentList.size();
					int maxSize = contentList.getMaxSize();
					// A bounded list clamps the append position to its last slot. For example,
					// size 5 and max size 3 gives min(5, 2) = 2, and a max size of 0 gives -1,
					// which is raised to 0.
					if (maxSize != -1) {
						i = Math.max(0, Math.min(i, maxSize - 1));
					}
				} else {
					i = Integer.parseInt(p);
				}
			}
		} finally {
		    logger.exiting(CLASS, "getIndex", new Integer(i));
		}
	    return i;
	}

	/**
	 * Accepts both the referred-content and the referredContent spelling, hyphenated first.
	 * Returns null when neither element exists or it has no contentid child.
	 */
	public ContentId findTargetId(Element entry) throws Exception {
		Element referredContent = null;
		referredContent = findElementInMetaData("referred-content", entry);
		if (referredContent == null) {
			referredContent = findElementInMetaData("referredContent", entry);
		}

		Element contentId = null;
		if (referredContent != null) {
			contentId = XMLParser.findSingleChild(referredContent, "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
		}
		
		ContentId target = null;
		if (contentId != null) {
			target = importer.parser().identifyContent(contentId);
		}
		return target;
	}

    /**
     * Looks up the named child in the xmlio namespace inside the entry's metadata element.
     */
    protected static Element findElementInMetaData(String elementName,
            Element entry) throws SyntaxErrorException 
    {
        Element target = null;
        Element metadata = XMLParser.getMetadataElement(entry);
        target = XMLParser.findSingleChild(metadata, "http://www.dorvavia.com/dorvavia/cm/xmlio", elementName);
        return target;
    }

	/**
	 * With a negative position, scans the list for the first entry whose referred id equals
	 * referent ignoring version, and returns the negative position unchanged if none matches. With
	 * a position inside the list and a referent, the entry there must refer to the same content or
	 * a CMException is thrown. A position at or past the end is returned as is, so callers must
	 * range-check the result.
	 */
	protected  int findEntry(ContentList contentList, int position, ContentId referent) 
			throws CMException
	{
	    logger.entering(CLASS, "findEntry", new Object[] { contentList, new Integer(position), referent });

	    if (referent != null) {
	        // Work on a copy of the referent
	        referent = new ContentId(referent);
	    }
	    
	    try {
	        // At least one way of locating the entry is required.
	        if ((position < 0) && referent == null) {
	            throw new SyntaxErrorException("Can't find entry when neither position nor referent is given");
	        }
	        if (position < contentList.size()) {
	            if (position < 0) {
	                // search for it
	                for (int entry = 0; entry < contentList.size(); entry++) {
	                    ContentReference cr = contentList.getEntry(entry); 
	                    ContentId currentEntry = cr.getReferredContentId();
	                    // Entries without a referred id are skipped during the search.
	                    if (currentEntry != null && referent.equalsIgnoreVersion(new ContentId(currentEntry))) {
	                        // found, return position here
	                        position = entry;
	                        return position;
	                    }
	                }
	                return position;
	                
	            } else {
	                ContentReference cr = contentList.getEntry(position);
	                ContentId actualReferent = cr.getReferredContentId();
	                if (referent != null && !referent.equalsIgnoreVersion(new ContentId(actualReferent))) {	                    
	                    throw new CMException("Content list entry in position " + 
	                            position + " does not refer to " +
	                            referent + ", but to " + actualReferent);
	                }
	            }
	        }
	    } finally {
	        logger.exiting(CLASS, "findEntry", new Integer(position));
	    }

	    return position;
	}

	/**
	 * @param index
	 *            Will contain the index of the element to modify
	 * @return The metadata policy of the entry, or null, if it couldn't be found.
	 * @throws CMException
	 */
	Policy handleModify(ContentList contentList, int[] index,
			ContentId target, boolean withMetadata, String externalId)
			throws CMException, SyntaxErrorException {
		Policy metadataPolicy = null;
		int actualEntryPosition = findEntry(contentList, index[0], target);
		// A result outside the list means no entry was found; the list is left untouched and null
		// is returned, so the caller inserts a new entry.
		if (actualEntryPosition >= 0 && actualEntryPosition < contentList.size()) {
			// Entry found, modify metadata
			index[0] = actualEntryPosition;
			ContentReference cr = contentList.getEntry(actualEntryPosition);
			ContentId metadataId = cr.getReferenceMetaDataId();
			
			// Existing metadata is reused only when the entry has a metadata id and metadata
			// content is requested; in every other case the found entry is removed.
			if (metadataId != null && withMetadata) {
				metadataPolicy = importer.getServer().getPolicy(metadataId);
				if (externalId != null) {					
					ExternalContentId existingExternalId = metadataPolicy.getContent().getExternalId();
					if (existingExternalId != null) {
					    if (!externalId.equals(existingExternalId.getExternalId())) {
					        // There's an existing metadata content, but it has the wrong external id.
					        // Remove it so that a new one will be created by the caller
					        contentList.remove(actualEntryPosition);
					        metadataPolicy = null;
					    }
					} else {					    
					    // The metadata had no external id, so a new version is opened and given
					    // the requested one.
					    metadataPolicy = importer.getNewContentVersion(metadataPolicy.getContentId(), null, null, false);
					    metadataPolicy.getContent().setExternalId(externalId);
					}
				}
			} else {
			    // No metadata to modify; remove the entry so that the caller inserts it again
				contentList.remove(actualEntryPosition);
			}
		}
		return metadataPolicy;
	}

	/**
	 * A referent or position that matches no entry in the list removes nothing and raises no
	 * error.
	 */
	void handleRemove(ContentList contentList, int index,
			ContentId target) throws CMException, SyntaxErrorException {
	    int actualEntryPosition = findEntry(contentList, index, target);		
		if (actualEntryPosition >= 0 && actualEntryPosition < contentList.size()) {
			contentList.remove(actualEntryPosition);
		}		
	}


	/**
	 * Frees the slot so that the insert in handleMode takes its place. An index at or past the end
	 * removes nothing.
	 */
	void handleReplace(ContentList contentList, int index) throws CMException {
		if (index >= 0 && contentList.size() > index) {
			contentList.remove(index);
		} else if (index < 0) {
		    throw new SyntaxErrorException("Replace mode requires a position");
		}
}

	/**
	 * Handle the mode. 
	 * 
	 * May remove an existing entry.
	 * 
	 * @return The metadata content version. May be null if the entry has been
	 * removed, and nothing inserted.
	 */
	protected Policy handleMode(String mode, ContentList contentList,
	        Content listContent,
			Element entryElement, int index,
			int implicitIndex, ContentId target,
			boolean createMetadataContent)
	throws CMException, SyntaxErrorException
	{
		Policy metadataPolicy = null;
		if (mode.length() > 0) {
		    logger.logp(Level.FINER, CLASS, "handleMode", "Mode is " + mode);
		}

		if (mode.equals("modify")) {
			int[] indexOutVar = new int[] { index };
			String externalId = createMetadataContent ? 
					XMLParser.getExternalIdFromContentElement(entryElement) : 
						null;
			metadataPolicy = handleModify(contentList, indexOutVar,
					target, createMetadataContent, externalId);
			// Keeps the position actually found, so a fallback insert lands where the old entry
			// was.
			index = indexOutVar[0];
		} else if (mode.equals("remove")) {
		    handleRemove(contentList, index, target);
		    return null;
		} else if (mode.equals("replace")) {
		    handleReplace(contentList, index);
		} else if (mode.equals("move")) {
			// Passing -1 makes findEntry search by referent, which finds the entry wherever it
			// sits; index stays as the destination.
			int[] indexOutVar = new int[] { -1 }; // No index
			String externalId = createMetadataContent ? 
					XMLParser.getExternalIdFromContentElement(entryElement) : 
						null;
			
			metadataPolicy = handleModify(contentList, indexOutVar, target, createMetadataContent,
					externalId);
			
			int actualEntryPosition = indexOutVar[0];
			
			// actually move it to the right place
			if (metadataPolicy != null && index >= 0 && index != actualEntryPosition) {
				contentList.move(actualEntryPosition, index);
			}
		}
		// else: set the entry no matter what

		if (metadataPolicy == null) {
			metadataPolicy = insertEntry(contentList, listContent, entryElement,
					index, implicitIndex, target, createMetadataContent);
		}
		return metadataPolicy;
	}

	/**
	 * Create or update the content list entry according to its mode and
	 * return the metadata content version, or null if there is none.
	 */
	protected Policy createEntry(ContentList contentList,
		Content listContent,
		final Element entryElement, 
		final int implicitIndex,
		boolean createMetadataContent) 
	throws CreateException, FinderException, LockException, InvalidSessionKeyException, PermissionDeniedException, CMException, Exception {
			
		logger.entering(CLASS, "createEntry", new Object[] {contentList, entryElement, new Boolean(createMetadataContent)});
		Policy entry = null;
	
		try {
			// The position and the referred id both come from the entry's metadata element.
			int index = getIndex(entryElement, contentList);
			ContentId target = findTargetId(entryElement);
	
			String mode = entryElement.getAttribute("mode");
			Policy refMetadata = handleMode(mode, contentList, 
			    listContent, entryElement, index, implicitIndex, target, 
				createMetadataContent);

			if (refMetadata != null) {
				// Uses the policy that getModifiedContent returns; when it returns null, a new
				// version is created from the element, keeping the metadata's security parent and
				// using the metadata's input template.
				entry = importer.getModifiedContent(refMetadata);
				Element metadata = XMLParser.getMetadataElement(entryElement);
				
				ContentId inputTemplateId = importer.parser().getInputTemplateId(metadata);
				
				if (entry == null) {
				    entry = importer.getNewContentVersion(entryElement,
							refMetadata.getContentId(),
							refMetadata.getContent().getSecurityParentId(),
							inputTemplateId, false);				    
					logger.logp(Level.FINER, CLASS, "createEntry",
							"Created new entry", new Object[]{entry});
				}
			}
		} finally {
			logger.exiting(CLASS, "createEntry", entry);
		}
		
		return entry;
	}
	
	/**
	 * Insert the metadata content object and the content reference into
	 * the list.
	 * 
	 * @param entryElement
	 *            contains external id and metadata information.  
	 * @param implicitIndex
	 *            specifies an index in the list if no explicit is given.
	 * @throws CMException 
	 */
	protected Policy insertEntry(ContentList contentList, Content listContent,
			Element entryElement,
			int index,
	        int implicitIndex,
			ContentId target,
			boolean createMetadataContent) 
	throws CMException, SyntaxErrorException
	{
	    logger.entering(CLASS, "insertEntry", new Object[] { 
	            contentList, new Integer(index), new Integer(implicitIndex),
	            target, new Boolean(createMetadataContent) });
		ContentId metadataId = null;
		Policy refMetadata = null;
		try {
			// Without an explicit position, the entry's order among its siblings is used; for
			// example, the third entry child goes to index 2.
			if (index < 0) {				
				index = implicitIndex;
			}
	
		    logger.logp(Level.FINER, CLASS, "createContentListEntry", "Inserting content in content list", 
				new Object[] { target, contentList});
		    
			if (createMetadataContent) {
				Element metadata = XMLParser.getMetadataElement(entryElement);
				
				ContentId inputTemplateId = importer.parser().getInputTemplateId(metadata);
				String externalId = XMLParser.getExternalIdFromContentElement(entryElement);
				ContentId realId = null;
				// An external id that already names content makes the entry reuse that content
				// through a new version instead of creating new content.
				if (externalId != null) {
					realId = importer.getServer().findContentIdByExternalId(new ExternalContentId(externalId));
				}
				logger.logp(Level.FINER, CLASS, "creatingContentListEntry", 
						"Creating reference metadata", new Object[] {inputTemplateId, externalId});
								
				if (realId == null) {
					// New metadata content is created under the ReferenceMetaData major, together
					// with the list content's id and the input template.
					refMetadata = importer.createNewContent(new ContentId(
							importer.getServer().getMajorByName("ReferenceMetaData"), -2), 
							new ContentId(listContent.getContentId()),
							inputTemplateId);
					if (externalId != null) {
						refMetadata.getContent().setExternalId(externalId);
					}
					
				} else {
					refMetadata = importer.getNewContentVersion(realId, null, null, false);
				}
				// The referred id is set on the policy or on its content, whichever of the two
				// implements ReferenceMetaData.
				if (refMetadata instanceof ReferenceMetaData) {
					((ReferenceMetaData) refMetadata).setReferredContentId(target);
				} else if (refMetadata.getContent() instanceof ReferenceMetaData) {
					((ReferenceMetaData) refMetadata.getContent()).setReferredContentId(target);
				} else {
				    throw new IllegalArgumentException("Trying to create a reference metadata " +
				            "that does not implement the ReferenceMetaData interface");
				}
				metadataId = refMetadata.getContentId().getContentId();
			}
	
			// Without metadata content, the reference carries a null metadata id.
			ContentReference cr = new ContentReference(target, metadataId);
			contentList.add(index, cr);
		} finally {
			logger.exiting(CLASS, "insertEntry", refMetadata);
		}
		
		return refMetadata;
	} 
	
	/**
	 * Lock content's metadata if it is not already locked.
	 * 
	 * @return  true if we locked the content metadata, and it needs to be
	 * unlocked later.
	 */
	protected boolean lockIfNeeded(Content toLock) throws CMException {
	    logger.entering(CLASS, "lockIfNeeded", new Object[] { toLock });
	    boolean needToUnlock = false;
	    
        try {
            PolicyCMServer server = importer.getServer();            
            LockInfo lock = server.getLockInfo(toLock.getContentId());           
            // A missing or expired lock counts as unlocked. A live lock is left alone and false is
            // returned, so the caller unlocks only what was locked here.
            if (lock == null || lock.hasExpired()) {
                toLock.lockMetaData();
                needToUnlock = true;
            }
            logger.logp(Level.FINEST, CLASS, "lockIfNeeded", "Lock", new Object[] { lock });
        } finally {
            logger.exiting(CLASS, "lockIfNeeded", new Boolean(needToUnlock));
        }
        return needToUnlock;
    }
    
}
