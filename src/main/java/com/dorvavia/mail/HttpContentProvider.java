package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

@PublicApi
public interface HttpContentProvider extends ContentProvider {

  void setHeader(Header header);

  /**
   * Declares UnsupportedEncodingException, the exception Header(name, value) throws when the name
   * is not US-ASCII.
   */
  void setHeader(String name, String value)
    throws UnsupportedEncodingException;

  Iterator getAllHeaders();

  void setHeaders(Collection newHeaders);

  void setHeaders(Iterator newHeaders);

  /**
   * Sets the source URL to something that contains the content of
   * this object as the body.
   */

  void setURL(URL newURL);

  /**
   * Gets the source URL for this message.
   */

  URL getURL();

  /**
   * Set to true if headers should be parsed from the
   * source data, false otherwise.
   */

  void parseHeaders(boolean newParseHeaders);

  /**
   * Reports the flag last set by parseHeaders(boolean).
   */
  boolean getParseHeaders();
}
