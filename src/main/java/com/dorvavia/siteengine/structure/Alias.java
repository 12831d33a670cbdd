/*
 * Holds a URL split into domain and path, built from a full URL or from both parts.
 */
package com.dorvavia.siteengine.structure;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class Alias {
  private final String domain;
  private final String path;
  private final String url;

  public Alias(String url) {
    this.url = url;
    
    int domainAddressIndex = url.indexOf(':') + 3;

    int indexOfPath = url.indexOf('/', domainAddressIndex);

    if (indexOfPath == -1) {
      this.domain = url;
      this.path = "";
    } else {
      this.domain = url.substring(0, indexOfPath);
      this.path = url.substring(indexOfPath);
    }
    
  }

  public Alias(String domain, String path) {
    this.domain = domain;
    this.path = path;
    url = domain + path;
  }

  public String getDomain() {
    return domain;
  }

  public String getPath() {
    return path;
  }

  public String getUrl() {
    return url;
  }
}
