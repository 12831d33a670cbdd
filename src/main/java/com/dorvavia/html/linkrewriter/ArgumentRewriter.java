package com.dorvavia.html.linkrewriter;

import java.net.URL;
import java.net.URLEncoder;

/**
 * This rewriter will rewrite URL's to
 * include a 'proxy-url' argument.
 * Logic:
 * 1) Rewrite "short" URL's into absolute URL's (web only)
 * 2) Include proxy-url in URL's.
 */
public class ArgumentRewriter implements Rewriter {
    URL baseUrl;
    String queryParamName;
    boolean slashArg;
    AbsoluteRewriter absoluteRewriter;

    /**
     * Set up a file ARGUMENTs rewriter.
     * @param baseUrl the proxy URL that rewritten links point to.
     *
     * @param queryParamName the name of the argument carrying the original URL:
     * 	  '?[name]=[orig]' or '/[name],[orig]'.
     *
     * @param slashArg true to use slash argument syntax: http://proxy-url/from-absolute-url.
     */
    public ArgumentRewriter(URL baseUrl, String queryParamName, boolean slashArg) {
	this.baseUrl = baseUrl;
	this.queryParamName = queryParamName;
	this.slashArg = slashArg;
	absoluteRewriter = new AbsoluteRewriter();
    }

    public String rewrite(String link, String absoluteBase) {
	if (link != null && (link.startsWith("#") || link.toLowerCase().startsWith("mailto:"))) {
	    return link;
	}
	String absolute = absoluteRewriter.rewrite(link, absoluteBase);
	String encodedLink = URLEncoder.encode(absolute);

	if (slashArg) {
	    if (queryParamName != null) {
		return baseUrl.toString() + "/" + queryParamName + "," + encodedLink;
	    } else {
		return baseUrl.toString() + "/" + encodedLink;
	    }
	} else {
	    return baseUrl.toString() + "?" + queryParamName + "=" + encodedLink;
	}
    }

    public static void main(String[] argv) {
	try {
	    String arr[] = {
		"bg.html",               // 0
		"/hardcoded/someuser.html",  // 1
		"someuser/someuser.html"};       // 2

	    String base = "http://www.www.www/webdata/basedir/index.html";

	    ArgumentRewriter r = new ArgumentRewriter(
		new URL("http://x.y.z/some.jsp"),
		"url",
		true);

	    System.out.println("base = " + base);

	    for (int i=0; i<arr.length; i++) {
		System.out.println(arr[i] + " --> " + r.rewrite(arr[i], base));
	    }
	} catch (Exception e) {
	    System.out.println(e);
	}
    }
}
