package com.dorvavia.metadata;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines the position of a search term occurrence within a document/article. This range is specified by the begin and
 * end points, and must not be negative number. The range defined by begin and end is half-open, meaning that it does
 * <em>not</em> include the character specified by end. An Occurrence hereby, similarly to a JAVA String, represents a
 * substring.
 */
@XmlRootElement
public class Occurrence
{
	/**
	 * The range is half-open [begin, end). For example, a five-character term starting at offset
	 * 10 gives begin 10 and end 15, with length end - begin = 5. Nothing here checks for negative
	 * values or that begin <= end.
	 */
	private int begin;
	private int end;

	public Occurrence()
	{
		// The no-argument constructor gives the empty range 0 to 0.
		this(0, 0);
	}

	public Occurrence(int begin, int end)
	{
		this.begin = begin;
		this.end = end;
	}

	/**
	 * The position of the first character of the match.
	 *
	 * @return The begin.
	 */
	@XmlAttribute
	public int getBegin()
	{
		return begin;
	}

	/**
	 * Sets the begin position.
	 *
	 * @param begin The begin position.
	 */
	public void setBegin(int begin)
	{
		this.begin = begin;
	}

	/**
	 * The end of the match. The end position is <em>exclusive</em>.
	 *
	 * @return The end.
	 */
	@XmlAttribute
	public int getEnd()
	{
		return end;
	}

	/**
	 * @param end The end of the match. The end position is <em>exclusive</em>.
	 */
	public void setEnd(int end)
	{
		this.end = end;
	}


	@Override
	public String toString(){
		return String.format("[Occurrence: begin = %d, end = %d]", this.begin, this.end);
	}
}
