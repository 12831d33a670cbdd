package com.dorvavia.html.simpleparser;

/**
 * A part of a parsed document.
 */
public abstract class Part {
	/**
	 * The parser owns the part list that nuke() changes.
	 */
	private Parser parser;

	public Part(Parser parser) {
		this.parser = parser;
	}

	/**
	 * HTML-encoded String.
	 */
	abstract public String getHTML();
	
	/**
	 * Final, so the text form always equals getHTML().
	 */
	public final String toString() {
		return getHTML();
	}
	
	/**
	 * Nukes this part (like a TextPart or TagPart) from its parser's
	 * list of parts.
	 */
	public void nuke() {
		// Does nothing if this part is no longer in the parser's list.
		parser.nuke(this);
	}

}
