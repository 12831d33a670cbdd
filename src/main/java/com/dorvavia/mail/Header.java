package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeUtility;

/**
 * A header of a mail message: a name and value string pair.
 * Note: The Header class do not support parsing of
 * mailheader parameters that are part of some content types
 * or content dispositions; the string is stored as is (after
 * removal of surrounding whitespace).
 */

@PublicApi
public class Header implements Serializable
{
    /**
     * Entries are lower case because encodeValue compares them against name.toLowerCase(). These
     * sets are per-instance fields, so they are serialized with each header.
     */
    private final Set addressHeaders = new HashSet(Arrays.asList(new String[] {"to", "bcc", "cc", "sender", "from", "reply-to"}));
    private final Set textHeaders = new HashSet(Arrays.asList(new String[] {"subject", "comments", "keywords"}));
    
    private String name;
    private String value;
   
    /**
     * For address headers only the display name before the first '<' is encoded, and the address
     * from '<' onward stays verbatim. Text headers are encoded whole, and all other headers are
     * returned unchanged. MimeUtility returns ASCII-only text unchanged.
     */
    String encodeValue(String aValue, String charset) throws UnsupportedEncodingException {
        String aName = name.toLowerCase();
        int addrStart = aValue.indexOf("<");
        if ((addressHeaders.contains(aName)) && (addrStart != -1)) {
            String addressPart = aValue.substring(addrStart);
            String textPart = aValue.substring(0, addrStart).trim();
            if (charset != null) {
                // "Q" selects Q-style encoded words. With a null charset, MimeUtility uses its
                // default charset.
                textPart = MimeUtility.encodeText(textPart, charset, "Q");
            } else {
                textPart = MimeUtility.encodeText(textPart);
            }
            aValue = textPart + " " + addressPart;
        } else if (textHeaders.contains(aName)) {
            if (charset != null) {
                aValue = MimeUtility.encodeText(aValue, charset, "Q");
            } else {
                aValue = MimeUtility.encodeText(aValue);
            }
        }
        return aValue;
    }

    
  /**
   * Parses a header string into name and value.
   * Requires that the string contain no internal CR or
   * LF characters, and optional surrounding whitespace.
   * Throws an IllegalArgumentException if this string is not a header
   * string.
   */

    public Header(String header) throws IllegalArgumentException
    {
        // The first colon splits, so "Subject: a: b" gives name "Subject" and value "a: b". The
        // name is not trimmed, and this constructor does no encoding and no CR/LF check.
        int colonIdx = header.indexOf(':');

        if (colonIdx == -1)
        {
            throw new IllegalArgumentException("Header line (" + header +") didn't have a colon");
        }

        name = header.substring(0, colonIdx);
        value = header.substring(colonIdx + 1, header.length()).trim();
    }

  /**
   * Creates a header with the supplied name and value.
   * Throws an IllegalArgumentException if the value contains
   * line separator characters (CR or LF).
   *
   * @param name A String with only US-ASCII characters
   */

    public Header(String name, String value) throws UnsupportedEncodingException, IllegalArgumentException
    {
        // make sure the encoding is correct - or throw the correct exception if it isn't
        if (!name.equals(new String(name.getBytes("US-ASCII"), "US-ASCII")))
        {
          // getBytes turns every non-ASCII character into '?', so the round trip differs from the
          // name exactly when the name holds such a character.
          throw new IllegalArgumentException("Header names must be in US-ASCII");
        }

        // no \r or \n can exist in the header, otherwise we would be in *a lot* of trouble.
        if (value.indexOf('\r') == -1 && value.indexOf('\n') == -1)
        {
            this.name = name;
            // Trimming happens before encoding, so surrounding spaces never end up inside an
            // encoded word.
            this.value = encodeValue(value.trim(), null);
        }
       else
        {
          throw new IllegalArgumentException("Value contains one or more CR or LF characters.");
        }
    }

    /**
     * Same checks as the two-argument constructor, but the value is encoded with the given charset
     * instead of MimeUtility's default.
     */
    public Header(String name, String value, String charset) throws UnsupportedEncodingException, IllegalArgumentException
    {
        // make sure the encoding is correct - or throw the correct exception if it isn't
        if (!name.equals(new String(name.getBytes("US-ASCII"), "US-ASCII")))
        {
          throw new IllegalArgumentException("Header names must be in US-ASCII");
        }

        // no \r or \n can exist in the header, otherwise we would be in *a lot* of trouble.
        if (value.indexOf('\r') == -1 && value.indexOf('\n') == -1)
        {
            this.name = name;
            this.value = encodeValue(value.trim(), charset);
        }
       else
        {
          throw new IllegalArgumentException("Value contains one or more CR or LF characters.");
        }
    }


    /**
     * Returns the name of the header, as US-ASCII characters.
     */

    public String getName()
    {
        return name;
    }

    /**
     * Gets the value of the header, with surrounding
     * whitespace removed. May contain arbitrary other characters
     * - including whitespace.
     */

    public String getValue()
    {
        return value;
    }

    /**
     * Decodes encoded words back to text. If their charset is unknown, the stored, still-encoded
     * value is returned.
     */
    public String getDecodedValue()
    {
        String decoded;
        try {
            decoded = MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException e) {
            decoded = value;
        }
        return decoded;
    }
    
    /**
     * Returns the two parts concatenated with a ": " string. Does
     * no folding!
     */

    @Override
    public String toString()
    {
        // Ends with CRLF, so the result is a complete header line ready to write.
        return name + ": " + value + "\r\n";
    }
}
