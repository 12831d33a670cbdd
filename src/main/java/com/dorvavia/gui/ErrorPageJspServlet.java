/*
 * Renders an HTML error page for requests the container dispatches here after a failure. It reads
 * the thrown exception from the standard error attribute, logs it, and sets status 500 when one is
 * present. It then resolves a locale and message bundle, falling back to US and built-in English
 * strings. Next it builds restore links from the owid, ofid and ofn request parameters. Finally it
 * writes an XHTML page whose inline script toggles a hidden report panel and assembles a mailto
 * link from the user's text, and it embeds the escaped stack trace in that panel.
 */
package com.dorvavia.gui;

import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.orchid.context.impl.OrchidFinderBase;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ErrorPageJspServlet extends HttpServlet {
		/**
		 * CLASS is used both as the logger name and as the source class passed to logp.
		 */
		protected static String CLASS = "jsp.orchid.ErrorPage.jsp";
		protected static Logger logger = Logger.getLogger(CLASS);

		public void service(HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException {
	res.setContentType("text/html; charset=UTF-8");
	// The container sets this attribute only for a thrown exception; when the dispatch is for a
	// status code alone it is null, and the status already on the response is kept.
	Throwable exception = (Throwable) req.getAttribute("javax.servlet.error.exception");
	if(exception != null) {
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	ServletContext application = getServletContext();
	PrintWriter wr = res.getWriter();
	try{

	    if(exception != null)
		logger.logp(Level.SEVERE, CLASS, "service", "Entering ErrorPage", exception);

	    java.util.Locale locale = null;
	    // The locale comes from the application's policy server and its system config; any
	    // exception on this path is swallowed so the page still renders, leaving locale null for
	    // the fallback below.
	    try {
			PolicyCMServer cmServer = ((DorvaviaApplication)ApplicationFactory.getApplication()).getPolicyCMServer();
			SystemConfig sysConf = com.dorvavia.gui.orchid.util.DorvaviaApplication.getSystemConfig(cmServer);
			locale = sysConf.getLocale();
		} catch(Exception ex) {
		}

	    if(locale == null)
		locale = Locale.US;

	    // A request attribute can override the report recipient; the default is used when it is
	    // absent.
	    String to = (String) req.getAttribute("ERROR_REPORT_ADDRESS");

	    if(to == null)
		to = "support@helpdesk.example";

	    java.util.ResourceBundle bundle;
	    // When no global bundle is found, the built-in English strings below take its place; they
	    // are built after the recipient is resolved because one of them embeds it.
	    java.util.ResourceBundle globalBundle = OrchidFinderBase.getMessageBundle(locale, application);

	    if(globalBundle != null) {
		bundle = globalBundle;
	    } else {
		Properties defaultStrings = new Properties();
		defaultStrings.setProperty("orchid.error", "Error");
		defaultStrings.setProperty("orchid.errorOccuredDuringOperation", "An error occurred during the requested operation");
		defaultStrings.setProperty("orchid.toContinueClickAnyLink", "To continue, click on any of the buttons below.");
		defaultStrings.setProperty("orchid.restoreThisFrame", "Restore this frame");
		defaultStrings.setProperty("orchid.restoreThisWindow", "Restore this window");
		defaultStrings.setProperty("orchid.reportThisErrorWithEmail", "Report this error with email");
		defaultStrings.setProperty("orchid.errorReportDescription", "To help improve the system, please take some time to report this error by describing below what you did when the error occured. Click the button below the problem description to send the error information through your email client." +
					   "Alternatively manually send the erro description to " + to + " (be sure to include the techincal error information from the box below!");
		defaultStrings.setProperty("orchid.errorReportExample", "Write here what you did when this error occurred. Please include the techincal information below.");
		defaultStrings.setProperty("orchid.sendErrorReport", "Click here to send the report");
		defaultStrings.setProperty("orchid.showErrorInformation", "Show error information");
		defaultStrings.setProperty("orchid.showErrorDescription", "The text below is technical information about the problem. This text is very important to attach to any reports about the error");

		bundle = new com.dorvavia.common.i18n.PropertiesResourceBundle(defaultStrings);
	    }

	    // The subject becomes the query part of the mailto URI, giving "mailto:" + to +
	    // "?subject=...", and the page script appends "&body=..." when the link is clicked.
	    String subject = "subject=" + LocaleUtil.format("orchid.errorReportSubject", bundle);

	    String mailto;
		    com.dorvavia.util.ExceptionPrinter.printException(exception);

	    mailto = "mailto:" + to + "?" + subject;

	    String owid = null;
	    String ofid = null;
	    String ofn = null;

	    // This is the base of both restore links and defaults to the relative path "CM".
	    String requestHandlerUri = (String)req.getAttribute("REQUEST_HANDLER_URI");
	    if(requestHandlerUri == null)
		requestHandlerUri = "CM";

	    if(req != null) {
		    // The loop scans every parameter name; getParameter returns the first value when a
		    // name repeats.
		    for(Enumeration e = req.getParameterNames(); e.hasMoreElements();){
			String key = (String) e.nextElement();
			if(key == null)
			    continue;

			String val = req.getParameter(key);

			if(key.equals("owid")) {
				owid = val;
			} else if(key.equals("ofid")) {
				ofid = val;
			} else if(key.equals("ofn")) {
				ofn = val;
			}
		    }
	    }

	    // Request parameters are URL-encoded so they cannot break out of the href attribute
	    String restoreFrameLink = "";
	    String restoreWindowLink = "";
	    // A frame link needs both owid and ofid, with ofn optional, and a window link needs only
	    // owid; for example owid "a b" and ofid "2" give "CM?owid=a+b&ofid=2", because URLEncoder
	    // turns spaces into '+'.
	    if(owid != null && owid.length() > 0) {
		if(ofid != null && ofid.length() > 0) {
		    restoreFrameLink = requestHandlerUri + "?" +
			"owid" + "=" + URLEncoder.encode(owid, "UTF-8") + "&" +
			"ofid" + "=" + URLEncoder.encode(ofid, "UTF-8");

		    if(ofn != null && ofn.length() > 0)
			restoreFrameLink += "&" + "ofn" + "=" + URLEncoder.encode(ofn, "UTF-8");
		}
		// When owid is empty this stays "", so the restore anchor's href refers to the current
		// page.
		restoreWindowLink = requestHandlerUri + "?" +
			"owid" + "=" + URLEncoder.encode(owid, "UTF-8");
	    }
	    
	    wr.write("<?xml version='1.0'?>\n");
	    wr.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n");
	    wr.write("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
	    wr.write("<!-- ERROR PAGE -->\n");
	    wr.write("<html>\n");
	    wr.write("<head>\n");
	    wr.write("<title>Error page</title>\n");
	    // The three no-cache headers keep browsers and proxies from storing the error page.
	    wr.write("<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\"/>\n");
	    wr.write("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\"/>\n");
	    wr.write("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\"/>\n");
	    wr.write("<link rel='stylesheet' type='text/css'  href='stylesheets/base.css'  />\n");
	    wr.write("<link rel='stylesheet' type='text/css'  href='stylesheets/error.css'  />\n");
	    wr.write("\n");
	    wr.write("\n");
	    wr.write("<script type='text/javascript'>\n");
	    wr.write("<!--\n");
	    wr.write("    function setHrefMailto() {\n");
	    // The mailto value is placed inside a single-quoted JavaScript string literal.
	    wr.write("        var mailto = '"+mailto.replaceAll("\\s,", "%20")+"';\n");
	    // The body is read from the textarea at click time, with newlines turned into %0A and
	    // whitespace into %20, so the report carries whatever the user typed.
	    wr.write("        mailto = mailto + \"&body=\" + document.getElementById('problemdescription').value.replace(/\\n/g,\"%0A\").replace(/\\s/g,\"%20\");\n");
	    wr.write("        document.getElementById('supportlink').href=mailto;\n    }\n\n");
	    // clickReport compares element.style.visibility, which reads only the inline style, so it
	    // depends on the report div starting with an inline "visibility: hidden".
	    wr.write("function clickReport() {\n");
	    wr.write("  var element = document.getElementById('report');\n");
	    wr.write("  var button = document.getElementById('report-button');\n");
	    wr.write("    if(element.style.visibility == \"hidden\") {\n");
	    wr.write("      element.style.visibility = \"visible\";\n");
	    wr.write("      button.style.background = \"#BBB\";\n");
	    wr.write("    } else {\n");
	    wr.write("      element.style.visibility = \"hidden\";\n");
	    wr.write("      button.style.background = null;\n");
	    wr.write("    }\n  }\n");

	    wr.write("//-->\n");
	    wr.write("</script>\n");
	    wr.write("\n");
	    wr.write("</head>\n");
	    wr.write("<body>\n");

	    wr.write("<div id=\"header\"><img src=\"images/error/warning.png\" />");
		    wr.print(LocaleUtil.format("orchid.error", bundle));
	    wr.write("</div>\n");
	    wr.write("<div id=\"info\">\n");
		    wr.print(LocaleUtil.format("orchid.errorOccuredDuringOperation", bundle));
	    wr.write(" ");
		    wr.print(LocaleUtil.format("orchid.toContinueClickAnyLink", bundle));
	    wr.write("</div>\n");
	    wr.write("\n");
	    wr.write("<div class=\"clear\">\n");
	    wr.write("<a href='" + restoreWindowLink + "' target='_top' class=\"button\" ><img src=\"images/error/reload.png\"/>Restore this window</a>\n");
	    wr.write("<a href=\"#\" class=\"button\" id=\"report-button\" onclick=\"javascript:clickReport();\"><img src=\"images/error/announce.png\"/>Report this error with email</a>\n");

	    wr.write("</div>\n");
	    wr.write("\n");
	    // This inline hidden state is the starting value that clickReport toggles.
	    wr.write("<div id=\"report\" style=\"visibility: hidden\">\n");
	    wr.print(LocaleUtil.format("orchid.errorReportDescription", bundle));
	    wr.write("\n");
	    wr.write("<textarea rows=\"30\" id=\"problemdescription\">\n");
      	    wr.print(LocaleUtil.format("orchid.errorReportExample", bundle));
	    wr.write("\n\n\n");
	    wr.write("--------------- TECHNICAL INFORMATION --------------\n");
	    // The trace is rendered to a string first so it can be escaped; a frame such as "<init>"
	    // would otherwise be parsed as markup inside the textarea.
	    StringWriter trace = new StringWriter();
	    PrintWriter traceWriter = new PrintWriter(trace);
	    com.dorvavia.util.ExceptionPrinter.printException(traceWriter, "", exception);
	    traceWriter.flush();
	    wr.write(escapeHtml(trace.toString()));
	    wr.write("</textarea>\n");
	    wr.write("<div class=\"clear\"><a id=\"supportlink\" href='#' style=\"float:right;\" class=\"button\" onclick=\"setHrefMailto();\"><img src=\"images/error/email.png\"/>Click here to send the report</a></span>\n");

	    wr.write("</div>\n");
	    wr.write("</body>\n");
	    wr.write("</html>\n\n\n\n");
	}finally {
	    // Closing the writer in finally ends the response even when rendering throws part way
	    // through.
	    if(wr != null)
		wr.close();
	}
    }

    /**
     * Replaces the five HTML-special characters and copies everything else unchanged. For example,
     * "a<b" becomes "a&lt;b". A null text throws.
     */
    private static String escapeHtml(String text) {
	StringBuilder sb = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
	    }
	}
	return sb.toString();
    }
	
}
