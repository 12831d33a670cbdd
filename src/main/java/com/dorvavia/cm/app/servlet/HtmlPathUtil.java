package com.dorvavia.cm.app.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.path.SimpleContentPathTranslator;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.cm.servlet.dispatcher.ContentDispatcher;
import com.dorvavia.cm.servlet.dispatcher.DispatcherPreparator;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.servlet.HttpServletResponseWriterBased;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The HTML pathify utility.
 *
 */

@PublicApi
public class HtmlPathUtil {

	private final static String ATTR_NAME_LINK_ATTRS = "linkAttrs";
	private final static String ATTR_NAME_LINK_TEXT = "linkText";
	private final static String LINK_MODE_NAME = "link";
	private final static String BROKEN_LINK_HREF = "#notAvailable";

	private final static Logger LOG = LogUtil.getLog();


	/**
	 * Returns {index of the attribute name, index of the closing quote}, covering the whole
	 * name='value' span. The single-quoted form is looked for first, and the double-quoted form
	 * only if it is absent.
	 */
	private static int[] getAttributeIndexes(String attributeName, String element) {
		boolean singleQuote = true;

		String name = attributeName + "=";
		int startIndex = element.indexOf(name + "'");

		if (startIndex < 0) {
			startIndex = element.indexOf(name + "\"");

			singleQuote = false;
		}

		if (startIndex > 0) {
			int endIndex;

			if (singleQuote) {
				endIndex = element.indexOf("'", startIndex + name.length() + 1);
			}
			else {
				endIndex = element.indexOf("\"", startIndex + name.length() + 1);
			}

			return new int[] { startIndex, endIndex };
		}

		return null;
	}

	/**
	 * Returns {first value char, closing quote}. Example: in <img dorvavia:contentid='1.2'
	 * src='x'>, the name starts at 5 and "dorvavia:contentid=" is 19 chars long, so the quote is
	 * at 24 and the result is {25, 28}, giving "1.2".
	 */
	private static int[] getValueIndexes(String attributeName, String element) {
		boolean singleQuote = true;

		String name = attributeName + "=";
		int startIndex = element.indexOf(name + "'");

		if (startIndex < 0) {
			startIndex = element.indexOf(name + "\"");

			singleQuote = false;
		}

		if (startIndex > 0) {
			int endIndex;

			if (singleQuote) {
				startIndex = startIndex + name.length() + 1;
				endIndex = element.indexOf("'", startIndex);
			}
			else {
				startIndex = startIndex + name.length() + 1;
				endIndex = element.indexOf("\"", startIndex);
			}

			return new int[] { startIndex, endIndex };
		}

		return null;
	}

	private static String getAttribute(String attributeName, String element) {
		int[] indexes = getValueIndexes(attributeName, element);
		if (indexes != null) {
			int startIndex = indexes[0];
			int endIndex = indexes[1];

			// Returns null when the attribute is absent.
			return element.substring(startIndex, endIndex);
		}

		return null;
	}

	private static String replaceAttributeValue(String attributeName, String newValue, String element) {
		int[] indexes = getValueIndexes(attributeName, element);

		if (indexes != null) {
			int startIndex = indexes[0];
			int endIndex = indexes[1];

			// Only the text between the quotes is replaced; the quotes and the name stay in place.
			return new StringBuffer(element).delete(startIndex, endIndex)
					.insert(startIndex, newValue).toString();
		}

		return element;
	}

	private static String removeAttribute(String attributeName, String element) {
		int[] indexes = getAttributeIndexes(attributeName, element);

		if (indexes != null) {
			int startIndex = indexes[0];
			int endIndex = indexes[1];

			// endIndex + 1 also removes the closing quote. In the example above, chars 5..29 go
			// and "<img  src='x'>" remains, keeping the space before the removed name.
			return new StringBuffer(element).delete(startIndex, endIndex + 1).toString();
		}

		return element;
	}

	/**
	 * Numeric ids only, e.g. "1.2" or "1.2.3". Anything else is treated as an external id.
	 */
	private static Pattern contentIdPattern = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");

	private static ContentId getContentId(PolicyCMServer server, String element) {
		String contentIdString = getAttribute("dorvavia:contentid", element);

		if (contentIdString != null) {
			if (!contentIdPattern.matcher(contentIdString).matches()) {
				try {
					// An external id that cannot be translated yields null, so the tag keeps its
					// URL.
					return server.translateSymbolicContentId(new ExternalContentId(contentIdString)).getContentId();
				}
				catch (CMException e) {
					return null;
				}
			}

			return ContentIdFactory.createContentId(contentIdString);
		}

		return null;
	}

	private static String removeContentId(String element) {
		return removeAttribute("dorvavia:contentid", element);
	}

	private static String getFilePath(String element) {
		return getAttribute("dorvavia:contentfilepath", element);
	}

	private static String removeFilePath(String element) {
		return removeAttribute("dorvavia:contentfilepath", element);
	}


	private static SimpleContentPathTranslator createFilePathTranslator(HttpServletRequest request) {
		SimpleContentPathTranslator translator = new SimpleContentPathTranslator() {
			{
				init(true,false);
			}
		};
		PolicyCMServer cmServer = RequestPreparator.getCMServer(request);
		if (cmServer != null) {
			translator.setPolicyCMServer(cmServer);
		}
		return translator;
	}


	/**
	 * Create the src attribute for an image.
	 *
	 * @param imgElement the HTML code for the the original image tag
	 * @param urlBuilder UrlBuilder instance to use when creating image urls
	 * @param request servlet request
	 * @param sourceId the id of the content whose template the image is a part
	 *                 of
	 * @return an image tag with an updated URL
	 */
	static String fixImgSrc(String imgElement, URLBuilder urlBuilder, HttpServletRequest request,
							VersionedContentId sourceId, boolean keepDorvaviaAttrs)
			throws CMException {
	        if (imgElement != null) {
			ContentId id = getContentId(RequestPreparator.getCMServer(request), imgElement);
			String path = getFilePath(imgElement);

			// The src is rewritten only when both a content id and a file path are present.
			// Otherwise the URL stays as written.
			if (id != null && path != null) {
				String fileUrl;
				// If the image belongs to the source content, the source's version is used, and
				// the URL is built from a translated path with a null id.
				if( sourceId != null && sourceId.equalsIgnoreVersion(id) ) {
                    id = id.getOtherVersionId(sourceId.getVersion());
                    String cPath = createFilePathTranslator(request).createPath(id);

	                fileUrl = urlBuilder.createFileUrl(null,cPath, path, request);
				} else {
	                fileUrl = urlBuilder.createFileUrl(id, path, request);
	            }
				if (fileUrl != null) {
					imgElement = replaceAttributeValue("src", fileUrl, imgElement);
				}
			}

			// The dorvavia attributes are removed whether or not the URL could be resolved.
			if (!keepDorvaviaAttrs) {
				imgElement = removeContentId(imgElement);
				imgElement = removeFilePath(imgElement);
			}
		}

		return imgElement;
	}

	/**
	 * Create the href attribute for a link.
	 *
	 * @param aElement the HTML code for the the original link tag
	 * @param pathCreator the content path creation used
	 * @param urlBuilder UrlBuilder instance to use when creating image urls
	 * @param request servlet request
	 * @param sourceId the id of the content whose template the image is a part
	 *                 of
	 * @return a link tag with an updated URL
	 */
	static String fixAHref(String aElement, ContentPathCreator pathCreator,
						   URLBuilder urlBuilder, HttpServletRequest request,
						   VersionedContentId sourceId, boolean keepDorvaviaAttrs)
			throws CMException {
	    if (aElement != null) {
			ContentId id = getContentId( RequestPreparator.getCMServer(request), aElement);
			String path = getFilePath(aElement);

			// With a file path the href becomes a file URL. Without one it becomes a content URL,
			// built from the creator's id path when a creator is given. A null URL leaves the href
			// unchanged.
			if (id != null) {
				if (path != null) {
					String fileUrl;
					if( sourceId != null && sourceId.equalsIgnoreVersion(id) ) {
	                    id = id.getOtherVersionId(sourceId.getVersion());
	                    String cPath = createFilePathTranslator(request).createPath(id);

	                    fileUrl = urlBuilder.createFileUrl(null,cPath, path, request);
					} else {
		                fileUrl = urlBuilder.createFileUrl(id, path, request);
		            }
					if (fileUrl != null) {
						aElement = replaceAttributeValue("href", fileUrl, aElement);
					}
				}
				else {
					String url;
					if( pathCreator != null ) {
						ContentId ids[] = pathCreator.createPath( id, RequestPreparator.getCMServer(request) );
						url = urlBuilder.createUrl(ids, request);
					}
					else {
						url = urlBuilder.createUrl(id, request);
					}
					if (url != null) {
						aElement = replaceAttributeValue("href", url, aElement);
					}
				}
			}

			if (!keepDorvaviaAttrs) {
				aElement = removeContentId(aElement);
				aElement = removeFilePath(aElement);
			}
		}

		return aElement;
	}

	/**
	 *
	 * Pathify <i>img</i> tags in HTML.
	 *
	 * Looks for "dorvavia" type attributes in <i>img</i> tags. Updates the
	 * URL of any imgs found and then removes the dorvavia attributes.
	 *
	 * @param htmlChunk the HTML string to modify
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @param sourceId the id of the content in which the image is present,
	 *                 if any. If an image linked to this id is found, the
	 *                 version for this id will be used.
	 * @return a StringBuffer with the imgs pathified.
	 */
	private static StringBuffer pathifyImages(StringBuffer htmlChunk,
											  URLBuilder urlBuilder, HttpServletRequest request,
											  VersionedContentId sourceId, boolean keepDorvaviaAttrs)
			throws CMException {
				String startTag = "<img ";

		// The search resumes at start + 1. The rewritten tag still begins with "<img ", so it is
		// not matched again.
		for (int start = htmlChunk.indexOf(startTag);
			 start > -1;
			 start = htmlChunk.indexOf(startTag, start + 1)) {
			 int end = htmlChunk.indexOf(">", start);

			 // An unclosed img tag ends the scan, and everything after it is left as is.
			 if (end > -1) {
				 String element = htmlChunk.substring(start, end + 1);

				 String newElement = fixImgSrc(element, urlBuilder, request, sourceId, keepDorvaviaAttrs);

				 htmlChunk.replace(start, end + 1, newElement);
			 } else {
				 break;
			 }
		}

		return htmlChunk;
	}

	/**
	 * Pathify <i>a</i> tags in HTML.
	 *
	 * Looks for "dorvavia" type attributes in <i>a</i> tags. Updates the
	 * URL of any links found and then removes the dorvavia attributes found.
	 *
	 * @param htmlChunk the HTML String to modify
	 * @param pathCreator the ContentPathCreator
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @return a StringBuffer with the links pathified
	 */
	private static StringBuffer pathifyLinks(StringBuffer htmlChunk,
											 ContentPathCreator pathCreator, URLBuilder urlBuilder,
											 HttpServletRequest request, VersionedContentId sourceId, boolean keepDorvaviaAttrs)
			throws CMException {
	        String startTag = "<a ";
		String endOfStartTag = ">";
		String endTag = "</a>";

		int end;
		// end is always set before the update expression runs, because a missing '>' breaks out of
		// the loop first. Anchors without a content id are skipped, and the search resumes after
		// their start tag.
		for (int start = htmlChunk.indexOf(startTag); start > -1; start = htmlChunk.indexOf(startTag, end)) {
			end = htmlChunk.indexOf(endOfStartTag, start);

			if (end < 0) {
				break;
			}

			String startElement = htmlChunk.substring(start, end + endOfStartTag.length());

			ContentId contentId = getContentId(RequestPreparator.getCMServer(request), startElement);

			if (contentId != null) {
				try {
					// A content with a "link" output template is rendered through that template,
					// replacing the whole a element. Otherwise only the href of the start tag is
					// rewritten.
					OutputTemplate linkModeOutputTemplate = getLinkModeOutputTemplate(contentId, request);

					if (linkModeOutputTemplate != null) {
						end = replaceWithLinkModeATag(htmlChunk, request, keepDorvaviaAttrs, endTag, start, end, startElement, contentId, linkModeOutputTemplate);
					}
					else {
						end = replaceHrefInATag(htmlChunk, pathCreator, urlBuilder, request, sourceId,
												keepDorvaviaAttrs, start, startElement);
					}
				}
				catch (ContentOperationFailedException cfe) {
					LOG.log(Level.FINE, "Could not retrieve output template of linked content (replacing link with #notAvailable).", cfe);

					replaceWithBrokenLinkHref(htmlChunk, request, keepDorvaviaAttrs, endTag, start, end, startElement);
				}
			}
		}

		return htmlChunk;
	}

	private static int replaceHrefInATag(StringBuffer htmlChunk,
			ContentPathCreator pathCreator, URLBuilder urlBuilder,
			HttpServletRequest request, VersionedContentId sourceId,
			boolean keepDorvaviaAttrs, int start, String startElement) throws CMException {
		String newElement = fixAHref(startElement, pathCreator, urlBuilder, request, sourceId, keepDorvaviaAttrs);

		htmlChunk.replace(start, start + startElement.length(), newElement);

		// The returned end points just past the rewritten start tag, so the next search begins
		// after it.
		int end = start + newElement.length();
		return end;
	}

	private static int replaceWithLinkModeATag(StringBuffer htmlChunk,
			HttpServletRequest request, boolean keepDorvaviaAttrs,
			String endTag, int start, int end, String startElement,
			ContentId contentId, OutputTemplate linkModeOutputTemplate) {
		// The first "</a>" after start is taken as the closing tag.
		int startOfEndTag = htmlChunk.indexOf(endTag, start);

		if (startOfEndTag > -1) {
			int endOfEndTag = (startOfEndTag + endTag.length());

			String fullElement = htmlChunk.substring(start, endOfEndTag);

			try {
				String rendered = renderLinkModeEnabledContent(fullElement,
                                                   request,
                                                   start,
                                                   contentId,
                                                   linkModeOutputTemplate,
                                                   keepDorvaviaAttrs);

				htmlChunk.replace(start,
                          endOfEndTag,
                          rendered);

				// If rendering fails, end still marks the original start tag, so the element is
				// left untouched and scanning continues after its start tag.
				end = start + rendered.length();
			}
			catch (Exception e) {
				LOG.log(Level.WARNING, "Could not render link mode enabled link content.", e);
			}
		}
		else {
			LOG.log(Level.WARNING, "A tag not closed: " + startElement);
		}
		return end;
	}

	private static int replaceWithBrokenLinkHref(StringBuffer htmlChunk,
			HttpServletRequest request, boolean keepDorvaviaAttrs,
			String endTag, int start, int end, String startElement) {
		int endOfStartTag = htmlChunk.indexOf(">", start);
		if (endOfStartTag != -1) {
			// Only the start tag is replaced; the link text and the closing tag are kept.
			String newStartTag = replaceAttributeValue("href", BROKEN_LINK_HREF, startElement);
			if (!keepDorvaviaAttrs) {
				   newStartTag = removeContentId(newStartTag);
				   newStartTag = removeFilePath(newStartTag);
			}

			htmlChunk.replace(start, endOfStartTag + 1, newStartTag);
		}
		return end;
	}

	private static OutputTemplate getLinkModeOutputTemplate(ContentId contentId, HttpServletRequest request) throws CMException {
	  	PolicyCMServer cmServer = RequestPreparator.getCMServer(request);
        Policy policy = cmServer.getPolicy(contentId);
        // Null when the content has no "link" output template, which selects the plain href
        // rewrite.
        return policy.getOutputTemplate(LINK_MODE_NAME);
	}

	/**
	 * Pathify a HTML String.
	 *
	 * @param htmlChunk the HTML String to modify
	 * @param pathCreator the ContentPathCreator
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @return a StringBuffer with the HTML pathified
	 */
	public static StringBuffer pathify(StringBuffer htmlChunk,
									   ContentPathCreator pathCreator, URLBuilder urlBuilder,
									   HttpServletRequest request) throws CMException {
		return pathify(htmlChunk, pathCreator, urlBuilder, request, null);
	}

	/**
	 * Pathify a HTML String.
	 *
	 * @param htmlChunk the html String to modify
	 * @param pathCreator the ContentPathCreator
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @param sourceContentId an content id to use when resolving links
	 * @return a StringBuffer with the HTML pathified
	 */
	public static StringBuffer pathify(StringBuffer htmlChunk,
									   ContentPathCreator pathCreator, URLBuilder urlBuilder,
									   HttpServletRequest request, VersionedContentId sourceContentId)
			throws CMException {
		// Defaults to removing the dorvavia attributes.
		return pathify(htmlChunk, pathCreator, urlBuilder, request, sourceContentId, false);
	}

	/**
	 * Pathify a HTML String.
	 *
	 * @param htmlChunk the html String to modify
	 * @param pathCreator the ContentPathCreator
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @param sourceContentId an content id to use when resolving links
     *        or, if not present, to generate file urls
	 * @param keepDorvaviaAttrs whether the "dorvavia" type attributes should be
	 *                          removed or kept. (does not apply to links
	 *                          resolved using linkmode)
	 * @return a StringBuffer with the HTML pathified
	 */
	protected static StringBuffer pathify(StringBuffer htmlChunk,
									   ContentPathCreator pathCreator, URLBuilder urlBuilder,
									   HttpServletRequest request, VersionedContentId sourceContentId, boolean keepDorvaviaAttrs)
			throws CMException {
	        // Images are handled first, so link text passed to link mode rendering already
	        // contains rewritten image URLs.
	        htmlChunk = pathifyImages(htmlChunk, urlBuilder, request, sourceContentId, keepDorvaviaAttrs);
			htmlChunk = pathifyLinks(htmlChunk, pathCreator, urlBuilder, request, sourceContentId, keepDorvaviaAttrs);

			return htmlChunk;
	}

	public static String pathify(String htmlChunk,
								  ContentPathCreator pathCreator, URLBuilder urlBuilder,
								  HttpServletRequest request, VersionedContentId sourceContentId)
			throws CMException {
		return pathify(htmlChunk, pathCreator, urlBuilder, request, sourceContentId, false);
	}

	/**
	 * Pathify a HTML String.
	 *
	 * @param htmlChunk the html String to modify
	 * @param pathCreator the ContentPathCreator
	 * @param urlBuilder the UrlBuilder
	 * @param request the current request
	 * @param sourceContentId an content id to use when resolving links
	 * @return a String with the HTML pathified

	 */
	public static String pathify(String htmlChunk,
								  ContentPathCreator pathCreator, URLBuilder urlBuilder,
								  HttpServletRequest request, VersionedContentId sourceContentId, boolean keepDorvaviaAttrs)
			throws CMException {
		return pathify(new StringBuffer(htmlChunk),
					   pathCreator,
					   urlBuilder,
					   request,
					   sourceContentId,
					   keepDorvaviaAttrs).toString();
	}

	private static String renderLinkModeEnabledContent(String element,
                                                       HttpServletRequest request,
                                                       int start,
                                                       ContentId contentId,
                                                       OutputTemplate linkModeOutputTemplate,
                                                       boolean keepDorvaviaAttrs) throws Exception {
        // The template writes into a StringWriter through a response wrapper, and the captured
        // text becomes the replacement markup.
        ContentDispatcher dispatcher = DispatcherPreparator.getDispatcher(request);
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);
        HttpServletResponse response = new HttpServletResponseWriterBased(writer);

		// Link text and attributes reach the template as request attributes. They are reset to
		// null after rendering so later renders in the same request do not see them.
		request.setAttribute(ATTR_NAME_LINK_TEXT, getTextFromElement(element));
		request.setAttribute(ATTR_NAME_LINK_ATTRS, getAttributesFromElement(element, keepDorvaviaAttrs));
 		request.setAttribute("contentToRender",null);
        dispatcher.render(new ContentId[]{contentId},
                  LINK_MODE_NAME,
                  linkModeOutputTemplate,
                  request,
                  response);

		request.setAttribute(ATTR_NAME_LINK_TEXT, null);
		request.setAttribute(ATTR_NAME_LINK_ATTRS, null);

		return out.toString();
    }

	/**
	 * <p>
	 * Returns the text found between the start tag and the end tag.
	 * </p>
	 * <b>Examples:</b><br />
	 * <i>(0) &lt;a dorvavia:contentid='1.2'&gt;Link text&lt;/a&gt;</i><br />
	 * <i>(1) &lt;a dorvavia:contentid='1.2' target="_blank" title="Title"&gt; Link text&lt;/a&gt;</i><br />
	 * <i>(2) &lt;a dorvavia:contentid='1.2'&gt;&lt;img src="path" /&gt;&lt;/a&gt;</i><br />
	 *
	 * @param element text between start and end tags.
	 * @return text between the start and end tag.
	 */
	static String getTextFromElement(String element) {
		// Takes the text from the first '>' to the last '<'. For <a dorvavia:contentid='1.2'>Link
		// text</a> this is "Link text", and for example (2) it is the img tag.
		return element.substring(element.indexOf(">") + 1, element.lastIndexOf("<"));
	}

	/**
	 * <p>
	 * Returns a Map with all attributes (no matter on how many lines below) found in the start tag
	 * of the link, i.e. all attributes between &lt;a and &gt; will be stored in the returned Map. Note
	 * that the name of the attribute will be the key and the value of the attribute will be the value of
	 * the Map.
	 * </p>
	 * <b>Examples:</b> <br />
	 * <i>(0) &lt;a dorvavia:contentid='1.2'&gt;Link text&lt;/a&gt;</i><br />
	 * <i>(1) &lt;a dorvavia:contentid='1.2' target="_blank" title="Title"&gt; Link text&lt;/a&gt;</i><br />
	 * <i>(2) &lt;a dorvavia:contentid='1.2'&gt;&lt;img src="path" /&gt;&lt;/a&gt;</i><br />
	 * <i>(3) &lt;a dorvavia:contentid='1.2' 	title='title'
	 * &gt;Link text&lt;/a&gt;</i><br />
	 *
	 * @param element text between start and end tags.
	 * @return Map with all attributes found in the start tag.
	 */
	static Map<String, String> getAttributesFromElement(String element, boolean keepDorvaviaAttrs) {
		Map<String, String> attributes = new HashMap<String, String>();

		// Attributes are read from the first space to the first '>'. Single- and double-quoted values
		// are extracted. Example: <a href="x" title="T"> gives {href=x, title=T}.
		String attributeSpace = element.substring(element.indexOf(" "), element.indexOf(">"));
		int startIndex = 0;
		int equalsIndex = attributeSpace.indexOf("=", startIndex);

		while (equalsIndex != -1) {
			// The key is everything after the previous closing quote up to '=', trimmed, so it
			// also spans newlines and tabs.
			String key = attributeSpace.substring(startIndex, equalsIndex).trim();

			int doubleQuoteIndex = attributeSpace.indexOf("\"", equalsIndex);
			int singleQuoteIndex = attributeSpace.indexOf("'", equalsIndex);
			int startQuoteIndex = (singleQuoteIndex != -1 && (doubleQuoteIndex == -1 || singleQuoteIndex < doubleQuoteIndex))
					? singleQuoteIndex : doubleQuoteIndex;
			int endQuoteIndex = attributeSpace.indexOf(attributeSpace.charAt(startQuoteIndex), startQuoteIndex + 1);
			String value = attributeSpace.substring(startQuoteIndex + 1, endQuoteIndex).trim();

			startIndex = endQuoteIndex + 1;
			equalsIndex = attributeSpace.indexOf("=", startIndex);

			// dorvavia: attributes are skipped unless they are kept. A repeated key keeps its last
			// value.
			if (key.startsWith("dorvavia:") && !keepDorvaviaAttrs) {
				continue;
			}
			attributes.put(key, value);
		}
		return attributes;
	}
}
