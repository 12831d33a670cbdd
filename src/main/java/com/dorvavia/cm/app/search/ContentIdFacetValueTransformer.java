/*
 * Turns a facet value into display text by reading the content it names. A parseable content id or
 * external id resolves to that content's localized label or name, and anything else comes back
 * unchanged.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentProvider;
import com.dorvavia.cm.client.ContentRead;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Transforms a content id to the content's name using provided content provider.
 */
public class ContentIdFacetValueTransformer implements FacetValueTransformer {
    private ContentProvider provider;
    private ResourceBundle resourceBundle;

    public ContentIdFacetValueTransformer(final ContentProvider provider,
	    final ResourceBundle resourceBundle) {
	super();
	this.provider = provider;
	this.resourceBundle = resourceBundle;
    }

    /**
     * Null input gives an empty string. The input is first parsed as a content id. If parsing
     * rejects it, it is tried as an external id, and if that content cannot be read, the raw input
     * is returned. Any other CMException also returns the input.
     */
    public String transform(String input) {
	if (input == null)
	    return "";

	try {
	    try {
		return getFromContent(ContentIdFactory.createContentId(input));
	    } catch (IllegalArgumentException e) {
		// Lets try with input as external id
		try {
		    return getFromContent(new ExternalContentId(input));
		} catch (ContentOperationFailedException corfe) {
		}

		// Its not a ContentId => a string in the index. Let it pass.
		return input;
	    }
	} catch (CMException e) {
	    return input;
	}
    }

    /**
     * A non-empty label from the component is used as a resource-bundle key. When the key is
     * missing, the label itself is returned. With no label, or an empty one, the content name is
     * used.
     */
    private String getFromContent(final ContentId cid) throws CMException {
	ContentRead content = provider.getContent(cid);
	String label = content.getComponent(
		"dorvavia.Client",
		"label");
	if (label != null && !"".equals(label)) {
	    try {
		return resourceBundle.getString(label);
	    } catch (MissingResourceException e) {
		return label;
	    }
	} else {
	    return content.getName();
	}
    }

}
