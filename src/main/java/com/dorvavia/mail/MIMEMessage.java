/*
 * Holds one MIME mail message as a header list and a String body, together with the transfer
 * encoding, character set and content type that govern how the body is read and written. The
 * stream constructors unfold header lines with readLine and pass each through addHeader, so
 * Content-Transfer-Encoding and Content-Type headers update those fields; they then decode and
 * read the remaining bytes as the body. writeTo reverses the path: it sets MIME-Version and
 * Content-Transfer-Encoding headers and, for text types, Content-Type from the fields, then writes
 * the headers raw and the body through an encoding stream. Public mutators are synchronized on the
 * instance.
 */
package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * MIMEMessage contains the header and body (content) of a MIME-formatted
 * e-mail message, and provides functionality for managing this information.
 * The format of the header, body and related data is described in RFC 822
 * and RFC 2046.
 */

@PublicApi
public class MIMEMessage implements Serializable
{
    /**
     * Matched case-insensitively when parsing, and the name under which setEncoding and writeTo
     * store the transfer encoding.
     */
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

  /**
   * Used as the logger name and as the source class passed to every entering, exiting and logp
   * call.
   */
  protected static String thisClass = MIMEMessage.class.getName();

  /**
   * Transient, so it is null after deserialization until makeLog runs; every method here logs
   * through it.
   */
  protected transient Logger logger;


  /**
   * Body text after transfer decoding and charset conversion; writeTo splits it into lines and
   * re-terminates each with CRLF.
   */
  String body;



  /**
   * The constructors that take a MailHeaders store the reference, so header changes made here show
   * up in the caller's object.
   */
  MailHeaders headers;

  /**
   * Restores the serialized fields, then recreates the transient logger.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    ois.defaultReadObject();
    makeLog();
  }

  private void makeLog()
  {
    logger = Logger.getLogger(thisClass);
  }

    static String DEFAULT_ENCODING = "quoted-printable";
    /**
     * Used to decode a parsed body and to encode in writeTo; quoted-printable is also writeTo's
     * first fallback when encoding fails.
     */
    String encoding = MIMEMessage.DEFAULT_ENCODING;

    /**
     * Set by readHeadersFromStream on a Content-Transfer-Encoding header and cleared if
     * setEncoding rejects its value; readBodyFromStream decodes only when it is true.
     */
    protected boolean bodyEncoded;


    static String DEFAULT_CHARSET = "UTF-8";
    /**
     * Charset for turning body bytes into characters and back; a text/plain or text/html charset
     * parameter overrides it, and writeTo may replace it with UTF-8 or null.
     */
    String characterSet = MIMEMessage.DEFAULT_CHARSET;

    static String DEFAULT_CONTENT_TYPE = "text/plain";
    /**
     * For text types this holds the type without a charset parameter until writeTo appends the
     * current characterSet.
     */
    String contentType = MIMEMessage.DEFAULT_CONTENT_TYPE;

    /**
     * Called first by every constructor; the constructors that take a MailHeaders then replace
     * this fresh object with the supplied one.
     */
    protected void init()
    {
    headers = new MailHeaders();

    makeLog();
    }

  /**
   * Used by main to get an empty message for the self-tests.
   */
  private MIMEMessage()
  {
    init();
  }

  /**
   * Constructor that takes the body, header and content type.
   * The encoding is set to the default.
   */


  public MIMEMessage(String newBody,
                     MailHeaders newHeaders,
                     String newContentType)
  {
    init();

    headers = newHeaders;
    body = newBody;

    // Also writes the Content-Type header into the supplied headers; the encoding stays
    // quoted-printable and this constructor adds no Content-Transfer-Encoding header.
    setContentType(newContentType);
  }

  /**
   * Constructor taking body, header, content type and encoding
   *
   * @throws UnsupportedEncodingException if the encoding is not supported
   */

  public MIMEMessage(String newBody,
                     MailHeaders newHeaders,
                     String newContentType,
                     String newEncoding)
    throws UnsupportedEncodingException
  {
    init();

    headers = newHeaders;
    body = newBody;

    setContentType(newContentType);
    // Runs after the assignments so the header lands in the supplied headers; an unsupported
    // encoding throws after body, headers and content type are already set.
    setEncoding(newEncoding);
  }

  public MIMEMessage(InputStream is, boolean parseHeaders)
    throws  IOException,
            IllegalArgumentException
  {
    init();

    logger.entering(thisClass, "MIMEMessage", new Object[] {is, new Boolean(parseHeaders)});

    // Lets readLine push back the single byte it reads past a line end; the body read then starts
    // at that byte.
    PushbackInputStream pbmos = new PushbackInputStream(is);

    // When headers are not parsed, bodyEncoded stays false, so the body is read undecoded in
    // UTF-8.
    if (parseHeaders)
    {
      readHeadersFromStream(pbmos);
    }

    readBodyFromStream(pbmos);

    logger.exiting(thisClass, "MIMEMessage", this);
  }

  public MIMEMessage(InputStream is, boolean parseHeaders, String charSet)
    throws  IOException,
            IllegalArgumentException
  {
    init();

    // Set before the headers are read, so it acts as the default that a Content-Type charset
    // parameter in the stream can override.
    setCharacterSet(charSet);

    logger.entering(thisClass, "MIMEMessage", new Object[] {is, new Boolean(parseHeaders)});

    PushbackInputStream pbmos = new PushbackInputStream(is);

    if (parseHeaders)
    {
      readHeadersFromStream(pbmos);
    }

    readBodyFromStream(pbmos);

    logger.exiting(thisClass, "MIMEMessage", this);
  }

  /**
   * Reads one header line byte by byte, each byte decoded as US-ASCII, and unfolds continuation
   * lines: a CRLF followed by a space or tab is dropped and the whitespace kept. The result has no
   * trailing CRLF; at end of stream it returns whatever was read, possibly an empty string, but
   * never null.
   */
  protected String readLine(PushbackInputStream pbmos) throws IOException
  {
    try
    {

      logger.entering(thisClass, "readLine", new Object[] {pbmos});

      StringBuffer lineBuffer = new StringBuffer();
      byte buf[] = new byte[1];

      int ch = pbmos.read(buf);

      while (ch != -1)
      {
        lineBuffer.append(new String(buf, "US-ASCII"));

        String lineSoFar = lineBuffer.toString();

        if (lineSoFar.endsWith("\r\n"))
        {
          ch = pbmos.read(buf);
          // With a one-byte buffer read returns -1 at end of stream, so a final CRLF ends the loop
          // and is stripped below.
          if (ch < 1)
          {
            break;
          }

          if (buf[0] == '\t' || buf[0] ==  ' ')
          {
            logger.logp(Level.FINEST, thisClass, "readLine", "Folding whitespace detected");
            lineBuffer.delete(lineBuffer.length() - "\r\n".length(), lineBuffer.length());
            lineBuffer.append(new String(buf, "US-ASCII"));
          }

          else
          {
            logger.logp(Level.FINEST, thisClass, "readLine", "End of line detected, pushing back last byte read",
                new Object[] {new Character((char)buf[0])});
            // The byte starts the next line or the body, so it goes back into the one-byte
            // pushback buffer.
            pbmos.unread(buf);
            break;
          }
        }

        ch = pbmos.read(buf);
     }

      String lineSoFar = lineBuffer.toString();

      // A line ended only by end of stream has no CRLF and is returned as read.
      if (lineSoFar.endsWith("\r\n"))
      {
        lineSoFar = lineBuffer.toString().substring(0, lineBuffer.length() - "\r\n".length());
      }

      logger.exiting(thisClass, "readLine", lineSoFar);

      return lineSoFar;
    }
    catch (IOException e)
    {
      logger.throwing(thisClass, "readLine", e);
      throw e;
    }
  }

  /**
   * Stops at the first empty line, the blank line before the body, or at end of stream. A line
   * without a colon makes the Header constructor throw IllegalArgumentException, which ends
   * parsing.
   */
  protected void readHeadersFromStream(PushbackInputStream pbmos) throws IOException
  {
    logger.entering(thisClass, "readHeadersFromStream", new Object[] {pbmos});

    String line = readLine(pbmos);

    while (line != null && line.length() > 0)
    {
      logger.logp(Level.FINEST, thisClass, "readHeadersFromStream", "Read header", new Object[] {line});

      Header header = new Header(line);

      // The name match ignores case, the same test getSettingFromHeader applies, and the flag is
      // raised before addHeader runs.
      if (header.getName().equalsIgnoreCase(CONTENT_TRANSFER_ENCODING))
      {
        bodyEncoded = true;
      }

      // addHeader clears bodyEncoded again when the encoding is not supported.
      this.addHeader(header);



      line = readLine(pbmos);
    }
    logger.exiting(thisClass, "readHeadersFromStream");
  }

  protected void readBodyFromStream(InputStream mos) throws IOException
  {
    logger.entering(thisClass, "readBodyFromStream", new Object[] {mos});

    // encoding holds the value set from the parsed header, so the decoder follows the declared
    // transfer encoding; a decoder error surfaces as an IOException with the same message.
    if (bodyEncoded)
    {
      try
      {
        mos = MimeUtility.decode(mos, encoding);
      }
      catch (MessagingException e)
      {
        throw new IOException(e.getMessage());
      }
    }

     // Reads every remaining character in chunks of up to 4096; read returns -1 only at end of
     // stream.
     BufferedReader reader = new BufferedReader(new InputStreamReader(mos, characterSet));

     char buf[] = new char[4096];
     StringBuffer bodyBuffer = new StringBuffer();

     int ch = reader.read(buf, 0, 4096);

     while (ch != -1)
     {
       bodyBuffer.append(buf, 0, ch);
       ch = reader.read(buf, 0, 4096);
     }

     body = bodyBuffer.toString();

     logger.exiting(thisClass, "readBodyFromStream");
  }

  /**
   * Keeps the fields in step with a header. A Content-Transfer-Encoding value is lower-cased with
   * the English locale, so BASE64 becomes base64 and passes setEncoding, which also stores that
   * lower-case value as the header. For text/plain and text/html, the charset parameter moves into
   * characterSet and is cut from contentType; other types are stored unchanged.
   */
  protected void getSettingFromHeader(Header header)
  {
    logger.entering(thisClass, "getSettingFromHeader", new Object[] {header});

    if (header.getName().equalsIgnoreCase(CONTENT_TRANSFER_ENCODING))
    {
      try
      {
        setEncoding(header.getValue().toLowerCase(Locale.ENGLISH));
      }
      catch (UnsupportedEncodingException e)
      {
        logger.log(Level.WARNING, "Unsupported encoding, using default encoding instead.",
                   new Object[] {header.getValue()});
        // The body is then read as it is, not decoded with the default encoding.
        bodyEncoded = false;
      }
    }
    else if (header.getName().equalsIgnoreCase("Content-Type"))
    {
      String headerValue = header.getValue();

      if (headerValue.startsWith("text/html") || headerValue.startsWith("text/plain"))
      {
        // Example: text/plain; charset=ISO-8859-1 sets characterSet to ISO-8859-1 and contentType
        // to text/plain; with no parameter, characterSet keeps its value.
        setCharacterSet(MIMEMessage.getCharsetFromContentType(headerValue, characterSet));
        headerValue = removeCharsetParameter(headerValue);
      }

      contentType = headerValue;
    }

    logger.exiting(thisClass, "getSettingFromHeader");
  }

  /**
   * Returns the charset parameter of a text content type, or null for other types or when the
   * parameter is absent.
   */
  public static String getJavaCharsetFromContentType(String contentType)
  {
     String charset = MIMEMessage.getCharsetFromContentType(contentType, null);
     if (charset != null)
     {
       MimeUtility.javaCharset(charset);
     }

     return charset;
  }


  /**
   * Example: "text/html; charset=ISO-8859-1; format=flowed" gives "ISO-8859-1". The match on
   * "charset=" is case-sensitive, and quotes around the value are removed. Non-text types, or a
   * missing parameter, give defaultCharset.
   */
  protected static String getCharsetFromContentType(String contentType, String defaultCharset)
  {
    String result = defaultCharset;

    if (contentType.startsWith("text/"))
    {
      int charsetIndex = contentType.indexOf("charset=");
      if (charsetIndex != -1)
      {
        charsetIndex += "charset=".length();
        int semiIndex = contentType.indexOf(';', charsetIndex + 1);
        if (semiIndex == -1)
        {
          semiIndex = contentType.length();
        }

        result = contentType.substring(charsetIndex, semiIndex).trim();
        // The length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw.
        if (result.length() > 1 && result.startsWith("\"") && result.endsWith("\""))
        {
          result = result.substring(1, result.length() - 1);
        }
      }
    }

    return result;
  }

  /**
   * Removes the charset= parameter part from a content-type header string (such as "text/html"
   * or "text/plain").
   */

  protected String removeCharsetParameter(String headerValue)
  {
    if (headerValue.startsWith("text/html") || headerValue.startsWith("text/plain"))
    {
      int charsetIndex = headerValue.indexOf("charset=");
      if (charsetIndex != -1)
      {
        // Deletes from the semicolon before charset= up to the next semicolon. Example: in
        // text/html; charset=ISO-8859-1; format=flowed, charset= is at 11, the semicolon before it
        // at 9 and the next at 29, leaving text/html; format=flowed. With no semicolon before
        // charset=, the value is returned unchanged.
        int semiIndex = headerValue.lastIndexOf(';', charsetIndex);
          if (semiIndex != -1)
          {
            StringBuffer temp = new StringBuffer(headerValue);
            int endIndex = headerValue.indexOf(';', semiIndex + 1);
            if (endIndex == -1)
            {
             endIndex = headerValue.length();
            }
            temp.delete(semiIndex, endIndex);

            headerValue = temp.toString();
          }
        }
      }

    return headerValue;
  }

 /**
   * Adds a header to the message. If the header is
   * Content-Transfer-Encoding, Content-Type the corresponding
   * value is also set.
  */

  public synchronized void addHeader(Header header)
  {
    logger.entering(thisClass, "addHeader", new Object[] {header});

    // Unlike setHeader, this also updates encoding, characterSet and contentType from the header;
    // an unsupported transfer encoding is only logged as a warning.
    headers.addHeader(header);

    getSettingFromHeader(header);


    logger.exiting(thisClass, "addHeader");
  }

 /**
  * Sets a header to the message. If a header with the same
  * name already exists it is removed.
  */

  public synchronized void setHeader(Header header)
  {
    logger.entering(thisClass, "setHeader", new Object[] {header});

    // Leaves encoding, characterSet and contentType untouched, so for text types writeTo may later
    // overwrite a Content-Type set this way from the contentType field.
    headers.setHeader(header);

    logger.exiting(thisClass, "setHeader");
  }

  /**
   * Sets all the headers in the collection supplied, replacing
   * the headers in the current MIMEMessage. If a header with the same
   * name already exists it is removed. If the headers are
   * Content-Transfer-Encoding or Content-Type the corresponding
   * value is also set.
   */

  public synchronized void setHeaders(MailHeaders newHeaders)
  {
    logger.entering(thisClass, "setHeaders", new Object[] {newHeaders});

    // Headers are applied in iteration order, so a later header of the same name wins for the
    // derived fields; this method itself removes no other headers.
    Iterator headerIter = newHeaders.getAllHeaders();

    while (headerIter.hasNext())
    {
      Header header = (Header) headerIter.next();
      setHeaderAndParse(header);
    }

    logger.exiting(thisClass, "setHeaders");
  }

  /**
   * Not synchronized itself; its caller here is synchronized, and setHeader reenters the same
   * lock.
   */
  protected void setHeaderAndParse(Header header)
  {
    setHeader(header);
    getSettingFromHeader(header);
  }

  public synchronized void setCharacterSet(String newCharacterSet)
  {
    characterSet = newCharacterSet;
  }

  /**
   * The value is checked exactly as given, with no case change; an unsupported value throws before
   * the field or header changes.
   */
  public synchronized void setEncoding(String newEncoding) throws UnsupportedEncodingException
  {
    if (!validEncodings.contains(newEncoding))
    {
      throw new UnsupportedEncodingException("Encoding " + newEncoding + " is not supported");
    }

    encoding = newEncoding;
    setHeader(new Header(CONTENT_TRANSFER_ENCODING, newEncoding));
  }

  protected static Collection validEncodings = CollectionUtils.collect(new String[] {"7bit",
                                                                                    "8bit",
                                                                                    "binary",
                                                                                    "quoted-printable",
                                                                                    "base64"});

  /**
   * Sets the content type - and the corresponding Content-Type header.
   * Throws IllegalArgumentException if that is an illegal content type header.
   */

  public synchronized void setContentType(String newContentType) throws IllegalArgumentException
  {
    // The field takes the value as passed, charset parameter included, since getSettingFromHeader
    // is not called. A CR or LF in the value makes the Header constructor throw
    // IllegalArgumentException, and a charset failure there is rethrown as one.
    contentType = newContentType;

    try
    {
      setHeader(new Header("Content-Type", newContentType));
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Writes this object as a MIME message to the specified output stream.
   */

  public synchronized void writeTo(OutputStream os) throws IOException
  {
    try
    {
      // Each call adds or replaces this header, so writing also changes the message's headers.
      setHeader(new Header("MIME-Version", "1.0"));
    }
    catch (UnsupportedEncodingException e)
    {
      // cannot happen
      System.err.println("Couldn't encode default headers: " + e.getMessage());
    }

    OutputStream encodedStream;

    // Tries the chosen encoding, then quoted-printable, and finally writes the body unencoded with
    // no Content-Transfer-Encoding header; the header is updated to match whichever stream is
    // used.
    try
    {
        encodedStream = MimeUtility.encode(os, encoding);
        headers.setHeader(CONTENT_TRANSFER_ENCODING, encoding);
    }
    catch (MessagingException exception)
    {
        System.err.println("Encoding " + encoding + " failed, trying " + MIMEMessage.DEFAULT_ENCODING + " instead.");
        try
        {
          headers.setHeader(CONTENT_TRANSFER_ENCODING, MIMEMessage.DEFAULT_ENCODING);
          encodedStream = MimeUtility.encode(os, MIMEMessage.DEFAULT_ENCODING);
        }
        catch (MessagingException exception2)
        {
          System.err.println("Default encoding " + MIMEMessage.DEFAULT_ENCODING + " failed, skipping encoding");
          headers.removeHeader(CONTENT_TRANSFER_ENCODING);
          encodedStream = os;
        }
    }

    OutputStreamWriter writer;
    // Falls back to UTF-8 and then to the platform default, storing each fallback in characterSet;
    // once it is null, the charset parameter is not added below.
    try
    {
      writer  = new OutputStreamWriter(encodedStream, characterSet);
    }
    catch (UnsupportedEncodingException e)
    {
                logger.log(Level.INFO, "Could not create writer using " + characterSet + ". Falling back to "
                           + MIMEMessage.DEFAULT_CHARSET + ".", e);
                characterSet = MIMEMessage.DEFAULT_CHARSET;
                try
                {
                  writer = new OutputStreamWriter(encodedStream, characterSet);
                }
                catch (UnsupportedEncodingException e2)
                {
                        logger.log(Level.INFO, "Could not create writer using " + characterSet
                                   + ". Falling back to system default.", e);
                        characterSet = null;
                        writer = new OutputStreamWriter(encodedStream);
                }
    }

    // Example: contentType text/html and characterSet UTF-8 give Content-Type: text/html;
    // charset=UTF-8. The field keeps the parameter, which the strip removes before re-adding on
    // the next write.
    if (contentType != null && characterSet != null &&
        (contentType.startsWith("text/plain") || contentType.startsWith("text/html")))
    {
      // chop off any older charset parameters that already might be in the contentType parameter string
      // a header can only contain one charset parameter
      contentType = removeCharsetParameter(contentType);

      contentType = contentType + "; charset=" + characterSet;
        setHeader(new Header("Content-Type", contentType));

    }

    // Headers go straight to the raw stream before any body bytes, so only the body passes through
    // the transfer encoding.
    headers.writeTo(os);

    // BufferedReader splits on LF, CR or CRLF, so every body line, including the last, is written
    // ending in CRLF; body must not be null here.
    BufferedReader bodyLines = new BufferedReader(new StringReader(body));

    String line = bodyLines.readLine();

    while (line != null)
    {
      writer.write(line);
      writer.write("\r\n");

      line = bodyLines.readLine();
    }

    // The writer is flushed but not closed, so the caller's stream stays open.
    writer.flush();
  }

     /**
      * Self-test: feeds a header folded over three physical lines followed by a second header, and
      * checks that readLine unfolds the first and leaves the stream at the second.
      */
     private void testReadLine()
      {
        System.out.println("Testing readLine()... ");
        System.out.println("\tTesting folding whitespace handling");

        byte input[] = "X-Test: This is a test\r\n header using\r\n\tfolding whitespace\r\nX-Test2: This is a new header".getBytes();
        String expected = "X-Test: This is a test header using\tfolding whitespace";
        String expected2 = "X-Test2: This is a new header";

        PushbackInputStream inStream = new PushbackInputStream(new ByteArrayInputStream(input));
        boolean failed = false;

        String result;

        try
        {
          result = readLine(inStream);
          if (!result.equals(expected))
          {
            System.out.println("\treadLine() failed: Expected '" + expected + "', got '" + result + "'");
            failed = true;
          }

          result = readLine(inStream);
          if (!result.equals(expected2))
          {
            System.out.println("\treadLine() failed: Expected '" + expected2 + "', got '" + result + "'");
            failed = true;
          }

          if (failed)
          {
            System.out.println("\tFolding whitespace test failed");
          }
          else
          {
            System.out.println("\tFolding whitespace test successful");
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }

        if (failed)
        {
          System.out.println("readLine() test failed");
        }
        else
        {
          System.out.println("readLine() test succeeded");
        }
      }

      /**
       * Self-test: a header named Content-type in mixed case must still set contentType, since
       * names are compared ignoring case.
       */
      private void testSetHeaders()
      {
        System.out.println("Testing setHeaders()... ");
        System.out.println("\tTesting Content-Type parsing");

        boolean failed = false;
        MailHeaders headers = new MailHeaders();
        try
        {
          headers.addHeader(new Header("Content-type", "text/html"));
        }
        catch (Exception e)
        {}

        setHeaders(headers);

        if (contentType.startsWith("text/html"))
        {
          System.out.println("\tContent-Type parsing successful");
        }
        else
        {
          System.out.println("\tContent-Type parsing failed");
          failed = true;
        }

        if (failed)
        {
          System.out.println("setHeaders() test failed");
        }
        else
        {
          System.out.println("setHeaders() test succeeded");
        }
      }

      /**
       * Runs both self-tests on an empty message and prints the results to standard output.
       */
      public static void main(String params[])
      {
       MIMEMessage testMessage = new MIMEMessage();

       testMessage.testReadLine();
       testMessage.testSetHeaders();

      }
}
