package com.dorvavia.siteengine.dispatcher.domain;

public class DomainUrlMatcher {
	private DomainTranslator domainTranslator;

	  /**
	   * @param domainTranslator the domainTranslator to set
	   */
	  public void setDomainTranslator(DomainTranslator domainTranslator) {
	    this.domainTranslator = domainTranslator;
	  }

	  /**
	   * takes a url, ex. http://kids.example/sport
	   * returns the longest matching resolving domain, ex. http://kids.example with tail "/sport"
	   */
	  public DomainUrlMatchResult getLongestMatchingDomain(String url) {
	    String reminder = "";
	    int delimiterIndex = url.lastIndexOf('/');
	    // Index of the scheme colon; the search stops before cutting into it.
	    int domainNameStartIndex = url.indexOf(':');

	    DomainMapping domainMapping = getMappingForCompleteUrl(url, delimiterIndex);

	    if(domainMapping == null) {
              
            String urlSubString;

	      while (delimiterIndex > domainNameStartIndex) {
                urlSubString = url.substring(0, delimiterIndex);
	        domainMapping = domainTranslator.domainToPathMapping(urlSubString);

	        if (domainMapping != null) {
	          break;
	        }

                delimiterIndex = urlSubString.lastIndexOf('/');
	      }

	      // Only true after a break on a match, so the reminder is set only when a shortened URL
	      // resolved.
	      if (delimiterIndex > domainNameStartIndex) {
	        reminder = url.substring(delimiterIndex, url.length());
	      }
      }

	    if (domainMapping != null) {
	      return new DomainUrlMatchResult(domainMapping.getPath(), reminder, domainMapping.getDomainUrl());
	    }
	    else {
	      return null;
	    }
	}

	/**
	 * Try to get a mapping for the complete url, e.g. http://kids.example.
	 * Only tried when the index of the last '/' lies within the url.
	 */
	private DomainMapping getMappingForCompleteUrl(String url, int delimiterIndex) {
		DomainMapping domainMapping = null;
		if (delimiterIndex < url.length()) {
			domainMapping = domainTranslator.domainToPathMapping(url);
		}
		return domainMapping;
	}
}
