package com.dorvavia.html.simpleparser;

import com.dorvavia.html.simpleparser.impl.SimpleAttrs;
import com.dorvavia.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>Parser</code> will parse an HTML-like document into its components.
 * Comments, CDATA sections and script blocks are each treated as one block.
 */
public class Parser {
    protected final static String CLASS = Parser.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
	
	/**
	 * parts keeps document order and is filled only when there is no content handler. nuked keeps
	 * removed parts in removal order.
	 */
	Vector parts = new Vector();
	Vector nuked = new Vector();
	/**
	 * When true, every tag is interesting and the tags set is ignored.
	 */
	boolean parseOnAllTags;
	ContentHandler contentHandler;
	HashSet tags = null;
	boolean parsed = false;

	/**
	 * Should *only* be called if you can
	 * guarantee that tag Strings are correct, otherwise, use default
	 * constructor which will work for *all* cases.
	 * @param tags tags to parse for
	 */
	public Parser(String[] tags) {
		// Names are lowercased to match the lowercased first token in isInterestingTag. With null
		// tags, no tag is interesting and all tags stay in text.
		if (tags != null) {
			this.tags = new HashSet(tags.length);
			for (int i = 0; i < tags.length; i++) {
				String tag = tags[i].toLowerCase();
				this.tags.add(tag);
			}
		} else {
			this.tags = null;
		}
		contentHandler = null;
		parseOnAllTags = false;
	}

	/**
	 * Creates a parser that treats every tag as interesting.
	 */
	public Parser() {
		contentHandler = null;
		parseOnAllTags = true;
	}
	
	public Parser(ContentHandler contentHandler) {
		this();
		this.contentHandler = contentHandler;
	}
	
	protected boolean isParsed() {
		return parsed;
	}
	
    /**
     * Every error, including read failures, is logged rather than thrown. endDocument still runs
     * even if startDocument never did.
     */
    public void parse(Reader reader) throws IOException {
        try {
			String s = readFile(reader);
            performParsing(s);
        } catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "parse", "Error while parsing", e);
        } finally {
			try {
				if (contentHandler != null) {
					contentHandler.endDocument();
				}
			} catch (Exception e) {
				logger.logp(Level.SEVERE, CLASS, "parse", "Error while parsing", e);
			}
    	}

    }
    
	/**
	 * Like parse(), but errors are passed on to the caller instead of being
	 * logged.
	 */
    public void parseChecked(Reader reader) throws IOException, ParseException {
			String s = readFile(reader);
            performParsing(s);
			if (contentHandler != null) {
				contentHandler.endDocument();
			}
    }

	public Enumeration getDocumentParts() {

		// a copy, so parts may be nuked while enumerating
		Vector clone = (Vector) parts.clone();

		return clone.elements();
	}

	/**
	 * Iterator over the document's own part list; removals through it change
	 * the document.
	 */
	public Iterator getDocumentIterator() {
		// This is the live list, and Vector iterators are fail-fast. Removing a part with nuke()
		// while iterating throws ConcurrentModificationException, so use iterator.remove().
		return parts.iterator();
	}

    private Vector performParsing(String s) throws ParseException {
		int i = 0;
		
		StringBuffer buf = new StringBuffer();

		int slength = s.length();		
		boolean isComment;
		boolean isScript;
		boolean isCData;
		
		if(contentHandler != null) {
			contentHandler.startDocument();
		}

		// When a comment, CDATA, script or tag has no end, scanning stops and everything from its
		// '<' on becomes trailing text.
		while (true) {

			// find next tag start 
			int a = s.indexOf ("<", i);
			if (a == -1) {
				break;
			}
			
			// reset flag
			isComment = false;
			isScript = false;
			isCData = false;

			// Comment detection is case-sensitive. CDATA and script detection are not, and the
			// length checks keep substring in range.
			if (s.substring(a).startsWith ("<!--")) { 
				isComment = true;
			} else if (slength >= (a + 9) && s.substring (a, a + 9).equalsIgnoreCase ("<![CDATA[")) {
				isCData = true;
			} else if (slength >= (a + 7) && s.substring (a, a + 7).equalsIgnoreCase ("<script")) {
				isScript = true;
			}

			int b; // var to hold end of tag-index
			
			if (isComment) {

				// find end comment
				b = s.indexOf ("-->", a);
				if (b != -1) {
					b += 3; // + LENGTH(-->)
				}
			} else if(isCData) {
				b = s.indexOf ("]]>", a);
				if (b != -1) {
					b += 3; // + LENGTH(]]>)
				}
			} else if (isScript) {
				// find end script 

				// spaces between "<", "/" and "script" are not handled
				b = StringUtil.caseInsensitiveIndexOf(s, "</script>", a);
				if (b != -1) {
					b += 9; // + LENGTH(</script>)
				}
			} else {				
				b = indexOfTagEnd(s, a);
				if(b != -1) 
					b++;
			}

			if (b == -1) {
				break;
			}

			String preTagText = s.substring (i, a);
			String tagText = "";
			if(isCData) {
				// take only the actual data, that is not including the tags
				tagText = s.substring(a + 9, b - 3);
			} else {
				tagText = s.substring (a, b);
			}

			buf.append (preTagText);

			if (!isCData && isInterestingTag (tagText)) {

				// Buffered text is flushed first so that parts stay in document order.
				handleTextPart(buf);

				buf = new StringBuffer ();
				
				TagPart tagPart = new TagPart (this, tagText);
				if(contentHandler == null) {
					parts.addElement (tagPart);
				} else {
					// For an end tag, the name is passed on without its first character.
					if (tagText.charAt(1) == '/') {
						// End tag
						contentHandler.endElement("", tagPart.getTagName().substring(1), "");
					} else if (tagPart.getTagName().length() > 0) {
						// Start tag or unary tag
						Attributes attrs = new SimpleAttrs(tagPart);
						contentHandler.startElement("", tagPart.getTagName(), "", attrs);
						// A self-closing tag yields both a start event and an end event.
						if (tagPart.hasEndingSlash()) {
							contentHandler.endElement("", tagPart.getTagName(), "");
						}
					} else {
						// Tag without a name: pass it on as characters
						char[] charArr = tagText.toCharArray();
						contentHandler.characters(charArr, 0, charArr.length);
					}
				}						
			} else if (isCData) {
				handleTextPart(buf);

				buf = new StringBuffer ();
				if(contentHandler == null) {
					// The documentPart is the whole CDATA block xml-structure 
					TextPart textPart = new TextPart(this, tagText, true);
					parts.addElement (textPart);
				} else {
					char[] ca = tagText.toCharArray();
					contentHandler.characters(ca, 0, ca.length);
				}
			} else {
				// Uninteresting tag: keep it as text
				buf.append (tagText);
			}

			// raise parsing pointer
			i = b;

		}

		// Text after the last tag, or from an unterminated construct, is kept here.
		if (i < s.length()) {
			buf.append (s.substring (i));
		}

		// Last trailing text
		handleTextPart(buf);

		// Set only when scanning finishes without an exception.
		parsed = true;
				
		return parts;
    }

	/**
	 * Adds the buffered text as a text part, or passes it to the content
	 * handler.
	 */
	private void handleTextPart(StringBuffer buf) throws ParseException {
		String temp = new String(buf);
		// Empty buffers produce no part, so parsing never creates empty TextParts.
		if (temp.length() > 0) {
			if(contentHandler == null) {
				TextPart textPart = new TextPart(this, temp);
				parts.addElement (textPart);
			} else {
				char[] ca = temp.toCharArray(); 
				contentHandler.characters(ca, 0, ca.length);
			}
		}
	}

	/**
	 * Return the index of the first tag-ending character, omitting those in
	 * quotes.
	 */
	static int indexOfTagEnd(String s, int startIndex) {

		final int length = s.length();
		boolean quoteMode = false;
		char tick = 0;
		char c;
		boolean escapeMode = false;

		for (int i = startIndex; i < length; i++) {
			c = s.charAt(i);

			if (escapeMode || c == '\\') {
				escapeMode = !escapeMode; // toggle escape mode
				continue;
			} else if (quoteMode && c == tick) {
				quoteMode = false;
			} else if (!quoteMode) {
				if (c == '>') {
					return i;
				} else if (c == '\'' || c == '"') {
					quoteMode = true;
					tick = c;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * @param tagNames tag or tagpairs in which everything between their start
	 * and stop tags should be nuked
	 *  
	 * This cannot USE nuke(TagPart) but rather remove(Iterator).
	 */
	public void removeTagsAndBetween(String[] tagNames) {
		Iterator iterator = getDocumentIterator();
		String nuketag = null;
		Part p;
		
		while (iterator.hasNext()) {
			p = (Part) iterator.next(); 
			if (p instanceof TagPart) {

				TagPart tp = (TagPart) p;
				String name = tp.getTagName();
				if (containsStartTag(tagNames, name)) {
					nuketag = name;
					iterator.remove();
					accumulateNukes(p);
				} else if (nuketag != null && name.equals ("/" + nuketag)) {
					nuketag = null;
					iterator.remove();
					accumulateNukes(p);
				} else {
					if (nuketag != null) {
						iterator.remove(); // nuke tag
						accumulateNukes(p);
					}
				}

			} else {
				if (nuketag != null) {
					iterator.remove(); // nuke text
					accumulateNukes(p);
				}
			}
		}
	}	
	
	/**
	 * Removes only the tags themselves and keeps their content. tagNames must not hold duplicates:
	 * a second match on the same part calls iterator.remove() again, which throws
	 * IllegalStateException.
	 */
	public void removeTags(String[] tagNames) {
		Iterator iterator = getDocumentIterator();
		Part p;
		while (iterator.hasNext()) {
			p = (Part) iterator.next(); 
			
			if (p instanceof TagPart) {
				TagPart tp = (TagPart) p;
				String name = tp.getTagName();

				for (int i = 0; i < tagNames.length; i++) {
					if (name.equals (tagNames[i])
							|| name.equals ("/" + tagNames[i])) {

						iterator.remove();
						accumulateNukes(p);
					}
				}
			}
		}
	}


	/**
	 * Remove blank text-parts in the <b>beginning</b> of the document or anywhere
	 * in the document (<b>anywhere</b>).
	 * @param onlyBeginning true to remove only the leading blank text-parts
	 */
	public void trim(boolean onlyBeginning) {

		Iterator iterator = getDocumentIterator();
		Part p;
		
		nextPart:
		while (iterator.hasNext()) {
			p = (Part) iterator.next();

			if (p instanceof TextPart) {

				TextPart tp = (TextPart) p;
				String text = tp.getHTML();
				for (int i = 0; i < text.length(); i++) {
					if (!Character.isWhitespace(text.charAt(i))) {
						// With onlyBeginning, the first part that is a tag or holds non-blank text
						// stops the trim.
						if (onlyBeginning) {
							return;
						} else {
							continue nextPart;
						}
					}
				}
				// contains nothing but whitespace
				iterator.remove();
				accumulateNukes(p);
				continue; 
								
			}
			if (onlyBeginning) {
				return;
			}
			
		}
	}

	/**
	 * Join similar tags to each other
	 * @param tagNames tags and/or tag pairs to join
	 */
	public void joinSimilarTags(String[] tagNames) {
        // Enumerates a copy, so nuke() during the loop is allowed.
        Enumeration enumeration = getDocumentParts();

        TagPart previousTagPart = null;
        Hashtable  previousTagPartParams = null;
        
		String previousTag = "";
		          
		while (enumeration.hasMoreElements()) {
			Part part = (Part) enumeration.nextElement();
        
            if (part instanceof TagPart) {
                TagPart tagPart = (TagPart) part;
                Hashtable tagPartParams = new Hashtable();
           
				String tagName = tagPart.getTagName();				
                Enumeration paramNames = tagPart.getParamNames();

				while (paramNames.hasMoreElements()) {
					String param = (String) paramNames.nextElement();
					String value = tagPart.getParam(param);
					
					tagPartParams.put(param, value);
				}

				if (previousTag.equals("/"+tagName) || previousTag.equals(tagName+"/")) {
					for (int tag = 0; tag < tagNames.length; tag++) {
					
                        if (tagName.equals(tagNames[tag]) || tagName.equals("/"+tagNames[tag]))
                           if (previousTagPartParams != null && compareTables(previousTagPartParams, tagPartParams)) {
                               // nuke them both
                               nuke(tagPart);                       
                               nuke(previousTagPart);
                           } 
					}
				}
                // Only start tags update the attributes that later tags are compared against.
                if (tagName.trim().indexOf("/") != 0) 
                    previousTagPartParams = tagPartParams;
                    
                previousTagPart = tagPart;
			    previousTag = tagName;
				
			} else {
				previousTag = "";
			}
		}
	}

    /**
     * Compare label-value tables
     * @param table1 the one
     * @param table2 the other
     * @return true if they are equal, false if they differ
     */
    boolean compareTables(Hashtable table1, Hashtable table2) {
        // Tables are equal when they have the same size and every key maps to an equal value.
        Enumeration tableKeys = table1.keys();
        boolean result = true;
        
        if (table1.size() != table2.size()) 
            result = false;
        
        while (tableKeys.hasMoreElements() && result == true) {
            String key = (String) tableKeys.nextElement();
           
            Object value1 = table1.get(key);
            Object value2 =  table2.get(key);
            
            if ((value2 == null && value1 != null) ||
                (value1 == null && value2 != null) ||
                (value1 != null && value2 != null && !value1.equals(value2)))
                result = false;
        }
        
        return result;
    }
    
	/**
	 * Removes the part from the document and records it as nuked.
	 */
	public void nuke (Part part) {
		Part cp = part;
		// Only parts that were actually present are recorded as nuked.
		if(parts.removeElement(part)) {
			accumulateNukes(cp);
		}
	}

	void nuke (int partIndex) {
		// An out-of-range index throws ArrayIndexOutOfBoundsException.
		Part cp = (Part) parts.remove(partIndex);
		accumulateNukes(cp);
	}

	void accumulateNukes(Part part) {
		nuked.addElement(part);
	}
	
	public Enumeration getNukedParts() {
		return nuked.elements();
	}
	
	public Iterator getNukedIterator() {
		return nuked.iterator();
	}

	private boolean containsStartTag (String[] tags, String tag) {
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].equals(tag)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Will respond if "tag" is a tag we are going to work with.
         * 
         * Not the same (!) as tag.startsWith("<"), that will simply say that "<kalle" is a tag
         * and that is not what we want!!
	 */
	private boolean isInterestingTag(String s) {
		
                if(parseOnAllTags) {
                      return true;
                } else if(tags == null || tags.size() == 0) {
		    return false;
		} else {
		    StringTokenizer st = new StringTokenizer(s, " \t\r\n<>/");
		    if(st.hasMoreTokens()) {
			// otherwise it does not contain any letters..
			return tags.contains(st.nextToken().toLowerCase());
		    } else {
			return false;
		    }
		}
	}

	/**
	 * Closes the reader. Line ends become '\n', and a final line end is dropped.
	 */
	private String readFile (Reader reader) throws IOException {

		boolean finestIsLoggable = logger.isLoggable(Level.FINEST);
		
                BufferedReader bufread = new BufferedReader (reader);
		StringBuffer buf = new StringBuffer (1024);
		String s;

		boolean firstTime = true;
		
                // lines are joined with '\n' whatever the original line separator was
                while( ( s = bufread.readLine () ) != null ) {
			if (finestIsLoggable) {
	                    logger.logp(Level.FINEST, CLASS, "readFile", s);
			}
			
			if (firstTime) {
				firstTime = false;
			} else {
				buf.append ('\n');
			}			
			
			buf.append (s);
		}
		bufread.close ();
		return buf.toString();
	}

    /**
	 * Merges adjacent text parts of the same kind (CDATA or not). Call it
	 * after changing parts to get a document without split text-blocks.
	 */
    public synchronized void clean() {
        for(int i = 0; i < parts.size(); i++) {
            if(i+1 < parts.size()) {
                Part a = (Part)parts.elementAt(i);
                Part b = (Part)parts.elementAt(i+1);
                if(a instanceof TextPart && b instanceof TextPart) {
                    TextPart at = (TextPart) a;
                    TextPart bt = (TextPart) b;
                    if(at.isCData() == bt.isCData()) {
                        at.text = at.text + bt.text;
                        nuke(i+1);
                        // Steps back so that a merged part is compared again. The texts "a", "b",
                        // "c" end as one "abc".
                        i--; // !! to recheck this new guy if it was more than 2 equal ones
                    }
                }
            }
        }
    }

	/**
	 * Print the document, maybe helps you find
	 * out that text-blocks are not glued together (use clean() if they are not).
	 */
	public void debugPrint() {

		Iterator iterator = getDocumentIterator();

		while (iterator.hasNext()) {
			Part part = (Part) iterator.next(); 

			System.out.print(part.getHTML());
		}
		System.out.println(); // break
	}



	/*
	 * Not for production (:
	 */
	public static void main(String[] argv) {
		String testXml;
		testXml = "<call>  <procname>SetParam</procname>     <param>       <name>userId</name>       <value>demouser</value>     </param>     <foobar param=\"4711\"/><param><name>userSessionKey</name><value>SESSIONKEY</value></param><param><name>attributeName</name><value>weatherLocation</value></param><param><name>attributeValue</name><value>Avesta</value></param></call>";
		try {
			Parser parser = new Parser(new ContentHandler() {
				
				StringBuffer buf = new StringBuffer();
				
				public void characters(char[] ch, int start, int length) {
					buf.append(ch, start, length);
				}

				public void endDocument() {
					System.out.println("End document"+(buf.length()>0 ? ", chars: "+buf.toString() : ""));
				}

				public void endElement(String namespaceURI, String localName, String qName) {
					System.out.println("end: "+localName+(buf.length()>0 ? ", chars: "+buf.toString() : ""));
					buf.setLength(0);
				}

				public void startDocument() {
					System.out.println("Start document");
				}

				public void startElement(String namespaceURI, String localName, String qName,
						Attributes atts) {
					System.out.print("start: "+localName);
					for (int i=0; i<atts.getLength(); i++) {
						if (i==0) {
							System.out.print(",  ");
						}
						System.out.print(atts.getLocalName(i)+"=\""+atts.getValue(i)+"\" ");
						
					}
					System.out.println(buf.length()>0 ? ", chars before: "+buf.toString() : "");
					buf.setLength(0);
				}				
			});
			if (argv.length > 0) {
				parser.parse(new FileReader(argv[0]));
			} else {
				parser.parse(new StringReader(testXml));
			}
		}		
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
