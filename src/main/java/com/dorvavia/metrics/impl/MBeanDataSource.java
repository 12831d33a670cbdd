/*
 * Reads attributes of MBeans on the JVM's platform MBean server for two purposes: it pushes
 * integer values to a MetricsReporter, and it renders HTML tables of beans and their attributes.
 * Beans are found by querying each configured domain pattern, so every lookup and page is limited
 * to those domains. Callers register bean/attribute pairs with startMonitor, and log or
 * logUnconditional then report each pair's current value through logLastValue. log skips any call
 * made within MIN_LOG_INTERVAL of the previous pass. The printing methods write markup straight to
 * the given PrintWriter and wrap failures in a RuntimeException, possibly after part of the output
 * was written.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.common.collections.Pair;
import com.dorvavia.metrics.MetricsReporter;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.lang.StringEscapeUtils;

public class MBeanDataSource
{
    private MBeanServer _mbs;  
    private MetricsReporter _reporter;
    /**
     * Domain patterns, each queried as "domain:*"; only the constructor fills this list.
     */
    private List<String> _allowedDomainsList = new ArrayList<String>();
    /**
     * Milliseconds, compared against differences of System.currentTimeMillis in log.
     */
    public static final long MIN_LOG_INTERVAL = 4000;
    /**
     * Starts at zero, so the first call to log always runs.
     */
    private long _lastLogTime;
    /**
     * Pairs of bean name string and attribute name that logUnconditional reports on each pass.
     */
    private  Set<Pair<String, String>> _mbeanAttributeSet;
    
    public MBeanDataSource(MetricsReporter reporter, String allowedDomains) 
    {
        _reporter = reporter;
        _mbs = ManagementFactory.getPlatformMBeanServer();
        _mbeanAttributeSet = new HashSet<Pair<String, String>>();
        // Comma-separated and trimmed, with blanks dropped: "a, ,b" gives a and b. An empty string
        // therefore leaves the list empty so no beans are found at all, unlike null, which selects
        // the two defaults.
        if (allowedDomains != null) {
            for (String domain : allowedDomains.split(",")) {
                domain = domain.trim();
                if (domain.length() > 0) {
                    _allowedDomainsList.add(domain);
                }
            }
        } else {
            _allowedDomainsList.add("com.dorvavia");
            // With ":*" appended this is a domain pattern, so it matches every bean whose domain
            // starts with "solr/".
            _allowedDomainsList.add("solr/*");
        }        
    }
    
    public void startMonitor(String beanName, String attrName)
    {
        _mbeanAttributeSet.add(new Pair<String, String>(beanName, attrName));
    }
    
    public void stopMonitor(String beanName, String attrName)
    {
        _mbeanAttributeSet.remove(new Pair<String, String>(beanName, attrName));
    }
    
    /**
     * Parses the bean name on each call; a malformed name or a missing bean or attribute throws a
     * JMException subclass to the caller. A value is reported only if its string form parses as an
     * int: 42 or 42L give 42, while "3.5", true or a number beyond int range are dropped silently.
     * Any failure inside the reporter call is dropped the same way. The key is bean name and
     * attribute joined by "_" and passed through escapeName.
     */
    public void logLastValue(String beanName, String attrName) throws JMException
    {
        ObjectName realName = new ObjectName(beanName);        
        Object val = _mbs.getAttribute(realName, attrName);
        if (val != null) {
            try {
                int v = Integer.parseInt(String.valueOf(val));
                String op = "jmx";
                String key = escapeName(beanName.toString() + "_" + attrName);  
                _reporter.logLastValue(op, key, v);
            } catch (Exception e) {
                // ok, cannot log this
            }                
        }       
    }
    
    /**
     * Throttled entry point: with _lastLogTime at 10,000 a call at 13,500 returns at once (3,500 <
     * 4,000), while a call at 14,000 reports all pairs.
     */
    public void log()
    {
        long now = System.currentTimeMillis();
        if (now - _lastLogTime < MIN_LOG_INTERVAL) {
            return;
        }
        logUnconditional();
    }
        
    public void logUnconditional()
    {
        // Stamped before the loop, so the interval checked in log counts from when the previous
        // pass started, not when it ended.
        _lastLogTime = System.currentTimeMillis();
        for (Pair<String, String> pair : _mbeanAttributeSet) {
            // A JMException for one pair is swallowed, so a missing bean or attribute does not
            // stop the remaining pairs from being reported.
            try {
                logLastValue(pair.car(), pair.cdr());
            } catch (JMException e) {
                // don't crash over this.
            }
        }
    }
    
    /**
     * Shorthand for a single attribute with no group filter and no note.
     */
    public void printToggleTable(String baseUrl, String applicationName, String shortBeanName, String attributeName, PrintWriter pw)
    {
        printToggleTable(baseUrl, applicationName, shortBeanName, null, new String[] { attributeName }, null, pw);
    }

    /**
     * Lists the boolean toggles of beans whose "application" key matches, and whose "group" key
     * also matches when groupName is not null. Output is a four-column table followed by an
     * optional note. applicationName must not be null, since findBeanNames calls equals on it.
     */
    public void printToggleTable(String baseUrl, String applicationName, String shortBeanName, 
            String groupName, String[] attributeNames, 
            String extraInfo, PrintWriter pw)
    {        
        try {
            String[] beanNames = findBeanNames(applicationName, groupName);
            printTableStart(shortBeanName, pw);
            printTableRows(baseUrl, beanNames, attributeNames, pw);
            printTableEnd(pw);
            printExtraInfo(extraInfo, pw);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
    }

    /**
     * The note is written verbatim between the label and the closing tag, so it may carry its own
     * markup.
     */
    private void printExtraInfo(String extraInfo, PrintWriter pw)
    {
        if (extraInfo != null) {
            pw.println("<p><span class='label label-info'>Note</span>");
            pw.println(extraInfo);
            pw.println("</p>");
        }
    }

    /**
     * Emits one row per bean attribute that is readable, writable, of primitive type "boolean" and
     * listed in attributeNames. Attributes typed as java.lang.Boolean report a different type name
     * and are skipped.
     */
    private void printTableRows(String baseUrl, String[] beanNames, String[] attributeNames, PrintWriter pw) 
        throws MalformedObjectNameException, ReflectionException, IntrospectionException,
        InstanceNotFoundException, AttributeNotFoundException, MBeanException
    {
        for (int i = 0; i < beanNames.length; i++) {
            ObjectName beanName = new ObjectName(beanNames[i]);
            MBeanInfo  info = _mbs.getMBeanInfo(beanName);
            MBeanAttributeInfo[] attrInfos = info.getAttributes();
                    
            for (MBeanAttributeInfo attrInfo : attrInfos) {
                if (!attrInfo.isReadable()) {
                    continue;
                }
                if (!attrInfo.isWritable()) {
                    continue;
                }
                String attributeName = attrInfo.getName();
                for (String attribute : attributeNames) {
                    if (attributeName.equals(attribute)) {
                        if (!"boolean".equals(attrInfo.getType())) {
                            continue;
                        }
                        // Anything other than the string "true", including "null", counts as off
                        // and gets an "enable" link that sets the value to true.
                        String current = String.valueOf(_mbs.getAttribute(beanName, attributeName));
                        String currentAction;
                        String currentLink;
                        if ("true".equals(current)) {
                            currentAction = "disable";
                            // The ampersands are HTML-escaped because the link lands inside an
                            // href attribute; the bean name is appended directly after baseUrl.
                            currentLink = baseUrl + beanName + "&amp;" + "attr" + "=" + attributeName + "&amp;" + "value" + "=false";
                        } else {
                            currentAction = "enable";
                            currentLink = baseUrl + beanName + "&amp;" + "attr" + "=" + attributeName + "&amp;" + "value" + "=true";
                        }                        
                        pw.println(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td><a href='%s'>%s</a></td></tr>", beanName, attributeName, current, currentLink, currentAction));
                        // Stops at the first matching entry, so a name listed twice in
                        // attributeNames still yields one row.
                        break;
                    }
                }
            }
        }
    }

    private void printTableEnd(PrintWriter pw)
    {
        pw.println("</tbody>");
        pw.println("</table>");
    }

    /**
     * The header has four columns to match the cells written by printTableRows; the body is left
     * open for printTableEnd.
     */
    private void printTableStart(String shortBeanName, PrintWriter pw)
    {
        pw.println("<table class='table table-bordered table-hover'>");
        pw.println("<thead>");
        pw.println("<tr>");
        pw.println("<th>Enable/Disable " + shortBeanName + " MBean Name</th>" +
                "<th>Attribute</th>" +
                "<th>Value</th>" +
                "<th>Toggle</th>");        
        pw.println("</tr>");
        pw.println("</thead>");
        pw.println("<tbody>");        
    }

    /**
     * Gathers names from every allowed domain into a set, so a bean matched by two overlapping
     * patterns appears once. The matching names are returned sorted by string form, which keeps
     * the table order stable.
     */
    private String[] findBeanNames(String applicationName, String groupName) throws MalformedObjectNameException
    {
        Set<ObjectName> mbeanNames = new HashSet<ObjectName>();
        
        for (String domain : _allowedDomainsList) {
        Set<ObjectName> names = _mbs.queryNames(new ObjectName(domain + ":*"), null);
        mbeanNames.addAll(names);
    }
    
    List<String> stringNames = new ArrayList<String>();
    Iterator<?> i = mbeanNames.iterator();
        while (i.hasNext()) {
          ObjectName beanName = (ObjectName) i.next();          
          // A bean without an "application" key never matches, since getKeyProperty returns null
          // for it.
          if (applicationName.equals(beanName.getKeyProperty("application"))) {
              if (groupName != null) {
                  if (groupName.equals(beanName.getKeyProperty("group"))) {                  
                      stringNames.add(beanName.toString());              
                  }
              }
              else { 
                  stringNames.add(beanName.toString());              
              }
          }
    }       
    String[] stringNamesArr = stringNames.toArray(new String[stringNames.size()]);
    Arrays.sort(stringNamesArr);
    return stringNamesArr;
    }

    /**
     * Writes one table per bean in every allowed domain, sorted by name, with a row for every
     * attribute in the bean's MBeanInfo, readable or not.
     */
    public void printAll(String baseUrl, PrintWriter pw)
    {
        try {

            // Collect the names of all MBeans in the allowed domains.
            Set<ObjectName> mbeanNames = new HashSet<ObjectName>();
            for (String domain : _allowedDomainsList) {
                Set<ObjectName> names = _mbs.queryNames(new ObjectName(domain + ":*"), null);
                mbeanNames.addAll(names);
            }
            List<String> stringNames = new ArrayList<String>();
            for (Iterator<?> i = mbeanNames.iterator(); i.hasNext();) {
                ObjectName beanName = (ObjectName) i.next();
                stringNames.add(beanName.toString());
            }

            String[] stringNamesArr = stringNames.toArray(new String[stringNames.size()]);
            Arrays.sort(stringNamesArr);
            
            for(int beanIndex = 0; beanIndex<stringNamesArr.length; beanIndex++) {
                ObjectName beanName = new ObjectName(stringNamesArr[beanIndex]);
                MBeanInfo  info = _mbs.getMBeanInfo( beanName );
                MBeanAttributeInfo[] attrInfo = info.getAttributes(); 
                String header = beanName.getKeyProperty("application");
                String name = beanName.getKeyProperty("name");
                // Beans without an "application" key are titled from "type" and "id" instead. For
                // example, type=Cache with id=main is headed "Cache : main" above the full name,
                // while a bean lacking either key gets only its full name.
                if (header == null) {
                    header = beanName.getKeyProperty("type");
                    name = beanName.getKeyProperty("id");
                }
                pw.println("<table class='table table-bordered table-hover'>");
                pw.println("<thead>");
                pw.println("<tr>");
                pw.println("<th colspan='2'>");
                if (header != null && name != null) {
                    pw.println(header);
                    pw.println(" : ");
                    pw.println(name);
                    pw.println("</th>");
                    pw.println("</tr>");
                    pw.println("<tr>");
                    pw.println("<th colspan='2'>");
                    pw.print(beanName);
                } else {
                    pw.print(beanName);
                }
                pw.println("</th>");                
                
                pw.println("</tr>");
                pw.println("<tr>");
                pw.println("<th style='width: 40%'>Attribute</th>");
                pw.println("<th style='width: 60%'>Value</th>");
                pw.println("</tr>");
                pw.println("</thead>");
                pw.println("<tbody>");


                for (int attr = 0; attr < attrInfo.length; attr++) {
                    pw.println("<tr>");
                    // Bean and attribute names are URL-encoded as UTF-8 for the query string.
                    String url = "<a href=\"" + baseUrl + "bean=" + URLEncoder.encode(beanName.toString(), "UTF-8") + "&amp;" 
                    + "attr" + "=" + URLEncoder.encode(attrInfo[attr].getName(), "UTF-8") +  "\">" + attrInfo[attr].getName() + "</a><br />";
                    String value ;
                    // A failing read becomes an "ERROR: " value for that row instead of aborting
                    // the page. Values are HTML-escaped and then cut to 80 characters plus " ...".
                    try {
                        value = StringEscapeUtils.escapeHtml(String.valueOf(_mbs.getAttribute(beanName, attrInfo[attr].getName())));
                        if (value.length() > 80) {
                            value = value.substring(0, 80) + " ...";
                        }
                    }
                    catch (Exception e) {
                        value = "ERROR: " + e.getMessage();
                        url = attrInfo[attr].getName();
                    }
                    // The link built above survives only when the shown value parses as an int. So
                    // "1234" stays clickable, while "12.5", "true", truncated text and error
                    // messages show the bare attribute name.
                    try {
                        Integer.parseInt(value);
                    }
                    catch (Exception notInt) {
                        url = attrInfo[attr].getName();
                    } 
                    pw.print("<td>");
                    pw.print(url);
                    pw.print("</td>");
                    pw.print("<td>");
                    pw.print(value);
                    pw.print("</td>");
                    pw.println("</tr>");
                }
                printTableEnd(pw);
            }            
        } catch (Exception e) {
            // Failures outside the per-attribute read, such as a query or getMBeanInfo error, end
            // the page with a RuntimeException after whatever was already printed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns a bean and attribute name into a flat metric key: ".", ",", "/", ":", ";" and "\"
     * become "_", and "=" becomes "-". So "com.dorvavia:type=Cache,name=a_Hits" becomes
     * "com_dorvavia_type-Cache_name-a_Hits".
     */
    private String escapeName(String name)
    {   
        name = name.replace(".", "_");     
        name = name.replace(",", "_");
        name = name.replace("/", "_");
        name = name.replace(":", "_");        
        name = name.replace(";", "_");
        name = name.replace("\\", "_");
        name = name.replace("=", "-");
        return name;
    }

    /**
     * Parses the name on each call; any failure, from a malformed name to a missing bean or
     * attribute, is rethrown wrapped in a RuntimeException.
     */
    public Object getAttribute(String beanName, String attribute)
    {
        try {
            return _mbs.getAttribute(new ObjectName(beanName), attribute);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Same wrapping as getAttribute; a value that does not suit the attribute's type makes the
     * server throw, and that exception is wrapped too.
     */
    public void setAttribute(String beanName, String attribute, Object value)
    {
        try {
            _mbs.setAttribute(new ObjectName(beanName), new Attribute(attribute, value));
        } catch (Exception e) {
           throw new RuntimeException(e);
        }
    }

}
