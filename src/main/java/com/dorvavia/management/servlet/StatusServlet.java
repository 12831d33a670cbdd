/*
 * Serves a status view of the JMX MBeans in the server returned by MBeanHelper.findMBeanServer,
 * choosing its output from the request parameters in a fixed order: any "image" sends the
 * logotype, "rawdata" sends plain-text attribute lines, "data" sends an XML fragment of selected
 * beans, and anything else builds a full HTML page. init reads the allowed-domain list once, and
 * every later mode checks names against it through isDomainAllowed. The XML and HTML modes build a
 * DOM Document with the shared DocumentBuilder and serialize it with a Transformer at the end of
 * service. For the HTML page, beans are grouped into sections by sortMBeansByProperties, ordered
 * with MBEAN_COMPARATOR and rendered through the createMBeansTable, createMBeanTable and
 * createAttributeTable chain.
 */
package com.dorvavia.management.servlet;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.util.MBeanHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Servlet that dumps an HTML representation of the
 * mbeans installed in the MBean server found by
 * {@link MBeanHelper#findMBeanServer}.
 *
 * This servlet recognizes a number of parameters
 *
 * <table>
 *   <tr><td>parameter name</td><td>value</td></tr>
 *   <tr><td>image</td><td>When this parameter has a value,
 *       the servlet will send the .gif logotype</td></tr>
 *   <tr><td>mode</td><td>If this parameter is set to 'component',
 *       the page will group beans by component</td></tr>
 *   <tr><td>rawdata</td><td>If this parameter is set, the servlet
 *       will skip all processing and dump all attributes as text,
 *       a pattern for which mbeans to query is given as
 *       the value to this parameter; an empty value queries
 *       the default domain</td></tr>
 *   <tr><td>data</td><td>If this parameter is set, the servlet
 *       will return XML that only contains the information contained
 *       in the mbean in the fully qualified name specified as
 *       the value of this parameter, if more then one occurance
 *       of the parameter is given, data for all mbeans will
 *       be returned. Note that this mode is mainly meant as
 *       a callback meachanism for an XmlHttpRequest running
 *       in a Browser</td></tr>
 * </table>
 *
 * Servlet parameters:
 * Set an init parameter named 'allowDomains' to restrict which domains may be queried.
 *
 * MBean attribute formatting:
 *
 * If an attributes name ends on percent or percentage the value of the attribute will
 * be displayed with a % appended.
 *
 * If an attributes name ends in accesses or size the value will be treated as a base 10
 * number and be formatted as powers of 1024.
 */
public class StatusServlet extends GenericServlet {
    private static final long serialVersionUID = -6486015754186063977L;

    private static final Logger LOG =
            LogUtil.getLog(StatusServlet.class);

    /**
     * Built once in the constructor; service asks it for a fresh empty Document on each request
     * rather than reusing a tree.
     */
    protected final DocumentBuilder _documentBuilder;
    /**
     * Also built once; service takes a new Transformer from it per request, so output properties
     * set for one request do not leak into the next.
     */
    protected final TransformerFactory _transformerFactory;

    /**
     * Orders beans inside each HTML page through a TreeSet; two names that compare as 0 collapse
     * into one entry there.
     */
    protected static final Comparator<Object> MBEAN_COMPARATOR =
            new ObjectNameComparator();

    /**
     * Suffixes used by toString for Size and Accesses values; the index equals the number of times
     * the value was divided by 1024, so index 1 means kibi-scale.
     */
    public static String[] UNITS = {
        "",
        "K",
        "M",
        "G",
        "T",
        "P",
        "E",
        "Z"
    };

    /**
     * Holds "*" until init finds a non-empty list; a set containing "*" makes isDomainAllowed
     * accept every domain.
     */
    protected Set<String> allowedDomains = Collections.singleton("*");

    /**
     * Used when a rawdata value is empty, giving the query "<defaultDomain>:*"; stays "*" unless
     * init reads a list.
     */
    protected String defaultDomain = "*";

    public static final String ALLOW_DOMAINS_PARAMETER = "allowDomains";

    /**
     * Throws if the platform cannot supply a DocumentBuilder or TransformerFactory, so the servlet
     * cannot be created without them.
     */
    public StatusServlet() throws Exception {
        this._documentBuilder = DocumentBuilderFactory.newInstance().
                newDocumentBuilder();
        this._transformerFactory = TransformerFactory.newInstance();
    }

    /**
     * The servlet init parameter 'allowDomains' will decide what domains are allowed
     * to be queried, the default is all domains.
     * The domains are separated by ':' or newline, and the first domain in
     * the read list will be assumed as the 'default' domain.
     */
    @Override
    public void init() throws ServletException {
        // When the init parameter is absent, both domain fields keep their "*" defaults.
        String allowed = getServletConfig().getInitParameter(ALLOW_DOMAINS_PARAMETER);

        if(allowed != null) {
            Set<String> newAllowedDomains = new HashSet<String>();
            // The product domain literal only marks that no default has been chosen yet; it is
            // replaced by the first non-empty entry below.
            String newDefaultDomain = "com.dorvavia";

            // For example "a.b:\n c.d" splits into "a.b", "" and " c.d"; after trimming, the empty
            // piece is dropped, leaving {a.b, c.d} with default a.b.
            String[] domains=allowed.split("[:\n]");

            for (String domain : domains) {
                String trimmedDomain = domain.trim();
                if (trimmedDomain.length() > 0) {
                    newAllowedDomains.add(trimmedDomain);
                    // Only the first accepted domain is taken, because after that the variable no
                    // longer holds the starting literal.
                    if(newDefaultDomain == "com.dorvavia") {
                        newDefaultDomain = trimmedDomain;
                    }
                }
            }

            // A value made only of separators or blanks falls back to allowing everything, with
            // "*" as the default.
            if (newAllowedDomains.size() == 0) {
                newAllowedDomains.add("*");
                newDefaultDomain = "*";
            }

            // Both fields are replaced together at the end, so a half-built set is never visible
            // through isDomainAllowed.
            allowedDomains=Collections.<String>
                    unmodifiableSet(newAllowedDomains);
            defaultDomain = newDefaultDomain;
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {

        // Any value works; the parameter is only tested for presence, and the same logotype is
        // always sent.
        String image = req.getParameter("image");
        if (image != null) {
            res.setContentType("image/gif");

            // Resolved through getResource, which tries the servlet context first and then the
            // class path.
            InputStream is = getResource("logotype.gif");
            StreamUtil.connect(is, res.getOutputStream());
            return;
        }

        try {

            // Everything from here is inside one try, so a malformed ObjectName or a failed MBean
            // call ends the request with a logged SEVERE error and whatever output was already
            // written.
            MBeanServer mbeanServer = MBeanHelper.findMBeanServer(null);
            Transformer xformer;

            // Each rawdata value is its own query; a request such as ?rawdata=&rawdata=x.y:* runs
            // the default-domain query and then x.y:*.
            String[] rawdata = req.getParameterValues("rawdata");
            if (rawdata != null && rawdata.length != 0) {
                res.setContentType("text/plain");

                PrintWriter out = new PrintWriter(res.getWriter());

                for (int i = 0; i < rawdata.length; i++) {
                    String nameQuery = rawdata[i];
                    // An empty value, as sent by the "Raw data format" link, becomes the
                    // default-domain pattern, e.g. "*:*" when no list is configured.
                    if(nameQuery == null || nameQuery.length() == 0) {
                        nameQuery = getDefaultDomain() + ":*";
                    }

                    ObjectName mbeanName = new ObjectName(nameQuery);

                    // Only the pattern's domain is checked, taken literally, so a domain wildcard
                    // such as "a.*" passes only if "*" is allowed.
                    if(!isDomainAllowed(mbeanName.getDomain())) {
                        out.println("domain " + mbeanName.getDomain() + " not allowed");
                    } else {
                        // Each matching bean prints one line per attribute as
                        // name:attribute:value, with values rendered by their toString.
                        Set<ObjectName> mbeanSet = mbeanServer.queryNames(mbeanName, null);
                        Iterator<ObjectName> objectNameIterator = mbeanSet.iterator();

                        while(objectNameIterator.hasNext()) {
                            ObjectName objectName = objectNameIterator.next();

                            List<?> attributes = MBeanHelper.getAttributes(objectName, mbeanServer);
                            Iterator<?> attributeIterator = attributes.iterator();

                            while(attributeIterator.hasNext()) {
                                Attribute attribute = (Attribute) attributeIterator.next();
                                out.println(objectName + ":" + attribute.getName() + ":" + attribute.getValue());
                            }
                        }
                    }
                }
                // Returns before any DOM or Transformer work, so raw mode never reaches the
                // serialization below.
                return;
            }

            // The Transformer and Document are shared by the data and HTML branches and serialized
            // together after them.
            xformer = _transformerFactory.newTransformer();
            Document doc = _documentBuilder.newDocument();

            String[] data = req.getParameterValues("data");
            if (data != null && data.length != 0) {
                Node updates;

                res.setContentType("text/xml");
                // "updates" is the root element; each requested name becomes an mbean child whose
                // id is the request value verbatim.
                updates = append(doc, "updates", doc);

                for (int i = 0; i < data.length; i++) {
                    // Parsed outside the inner try, so a malformed name is not caught per bean and
                    // aborts the whole response.
                    ObjectName mbeanName = new ObjectName(data[i]);
                    try {
                        Element mbean = doc.createElement("mbean");
                        mbean.setAttribute("id", data[i]);

                        // A disallowed domain still produces an mbean element, holding a
                        // not-allowed child with the domain instead of attributes.
                        if(!isDomainAllowed(mbeanName.getDomain())) {
                            Element notAllowed = doc.createElement("not-allowed");
                            notAllowed.setAttribute("domain", mbeanName.getDomain());
                            mbean.appendChild(notAllowed);
                        } else {
                            mbean.appendChild(createAttributeTable
                                    (doc, mbeanName, mbeanServer));
                        }

                        // Appended only after its attribute table is built, so a bean that no
                        // longer exists is left out instead of appearing empty.
                        updates.appendChild(mbean);
                    } catch (InstanceNotFoundException noMBeanFound) {
                        LOG.fine("Unable to render mbean '" + mbeanName + "'");
                    }
                }

            } else {
                Node html, head, title, body;
                Element style, script;

                res.setContentType("text/html");

                html = append(doc, "html", doc);
                head = append(html, "head", doc);
                title = append(head, "title", doc);
                style = append(head, "style", doc);
                script = append(head, "script", doc);

                title.appendChild(doc.createTextNode("Dorvavia MBean Status"));

                StringWriter css = new StringWriter();
                InputStream styleheet = getResource("status.css");
                StreamUtil.connect(new InputStreamReader(styleheet), css);
                // The stylesheet text is placed inside an XML comment with surrounding newlines,
                // keeping its characters out of markup escaping.
                String cssSource = "\n" + css.toString() + "\n";

                style.appendChild(doc.createComment(cssSource));
                style.setAttribute("type", "text/css");

                StringWriter js = new StringWriter();
                InputStream javascript = getResource("status.js");
                StreamUtil.connect(new InputStreamReader(javascript), js);
                // The trailing "//" turns the line that ends the comment into a script line
                // comment, so the browser does not read the closing marker as code.
                String jsSource = "\n" + js.toString() + "\n//";

                script.appendChild(doc.createComment(jsSource));
                script.setAttribute("type", "text/javascript");

                // The onload handler and the select's showDiv call refer to functions expected in
                // the embedded status.js.
                body = append(html, "body", doc);
                ((Element) body).setAttribute("onload", "pageLoaded();");

                // Beans from all allowed domains are merged into one set, so a bean matched by two
                // patterns is listed once.
                Set<ObjectName> mbeanSet = new HashSet<ObjectName>();
                for (String domain : allowedDomains) {
                    // The default "*" keeps the page to this product's own beans.
                    ObjectName pattern = new ObjectName(("*".equals(domain) ? "com.dorvavia" : domain) + ":*");
                    mbeanSet.addAll(mbeanServer.queryNames(pattern, null));
                }

                Element tabsTable = append(body, "table", doc);
                Element tabsTr    = append(tabsTable, "tr", doc);
                Element logoTd    = append(tabsTr, "td", doc);
                Element linksTd    = append(tabsTr, "td", doc);
                Element tabsTd    = append(tabsTr, "td", doc);
                tabsTable.setAttribute("class", "header");
                logoTd.setAttribute("class", "logo");
                tabsTd.setAttribute("class", "tabs");

                Element logo = append(logoTd, "img", doc);
                // Points back at this servlet with the image parameter, so the logo is served by
                // the first branch of service.
                logo.setAttribute("src", ((HttpServletRequest)req).getRequestURI() + "?image=logotype.gif");
                logo.setAttribute("alt", "Dorvavia");

                // Links to the empty rawdata form, which lists the default domain.
                appendLink(req, doc, linksTd, "?rawdata=", "Raw data format");

                // The keys decide grouping; for instance host=h1, application=app and no
                // detailLevel yield the section "h1 - app - undefined".
                List<String> sectionKeys = new ArrayList<String>();
                sectionKeys.add("host");
                sectionKeys.add("application");
                // Component mode groups by module and component and offers a link back to the
                // default level grouping; any other mode value groups by detailLevel.
                if ("component".equals(req.getParameter("mode"))) {
                    sectionKeys.add("module");
                    sectionKeys.add("component");
                    appendLink(req, doc, tabsTd, "?mode=levels", "Group by Level");
                } else {
                    sectionKeys.add("detailLevel");
                    appendLink(req, doc, tabsTd, "?mode=component", "Group by Component");
                }

                // The returned map is a TreeMap, so the selector options and the page divs below
                // come out in the same alphabetical key order.
                Map<String, Set<ObjectName>> sectionMap = sortMBeansByProperties
                        (mbeanSet, sectionKeys, mbeanServer);

                Set<String> sectionSet = sectionMap.keySet();

                // Each option's value equals a page div's id, which is how the selector's handler
                // finds the page to show.
                Element selector = append(tabsTd, "select", doc);
                selector.setAttribute("onchange", "showDiv(selected(this))");
                selector.setAttribute("size", "1");
                selector.setAttribute("id", "pageselector");

                Iterator<String> keys = sectionSet.iterator();

                while(keys.hasNext()) {
                    String key = keys.next();
                    Element option = append(selector, "option", doc);
                    option.setAttribute("value", key);
                    option.appendChild(doc.createTextNode(key));
                }

                Element updateText = append(tabsTd, "span", doc);
                updateText.setTextContent("Update");

                // Marked checked and given the id performupdate; the page script can read it by
                // that id.
                Element update = append(tabsTd, "input", doc);
                update.setAttribute("type", "checkbox");
                update.setAttribute("checked", "true");
                update.setAttribute("id", "performupdate");

                Element mainDiv = append(body, "div", doc);
                mainDiv.setAttribute("class", "pages");

                // A second pass over the same keys builds one hidden page per section, matching
                // the options created above.
                keys = sectionSet.iterator();

                while(keys.hasNext()) {
                    String key = keys.next();
                    Element pageDiv = append(mainDiv, "div", doc);
                    pageDiv.setAttribute("class", "page");
                    pageDiv.setAttribute("id", key);
                    pageDiv.setAttribute("style", "display:none;");

                    Set<ObjectName> mbeans = sectionMap.get(key);
                    // Section sets are HashSets with no order, so they are copied into a TreeSet
                    // with MBEAN_COMPARATOR for a stable listing.
                    Set<ObjectName> sortedMBeans = new TreeSet<ObjectName>(MBEAN_COMPARATOR);
                    sortedMBeans.addAll(mbeans);

                    pageDiv.appendChild(createMBeansTable(doc,
                            sortedMBeans, mbeanServer, sectionKeys));
                }

                // Doctype properties are set only for the HTML page; the data response keeps the
                // default XML declaration.
                xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//W3C//DTD HTML 4.01 Transitional//EN");
                xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.w3.org/TR/html4/loose.dtd");
            }

            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Both branches serialize with the xml method in UTF-8, so the HTML page is written as
            // well-formed markup under an HTML 4.01 doctype.
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            xformer.transform(new DOMSource(doc), new StreamResult(res.getWriter()));

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Exception detected", e);
        }
    }

    /**
     * Link targets are the request URI plus the given query string, so links keep working wherever
     * the servlet is mapped.
     */
    private void appendLink(ServletRequest req, Document doc, Element parent,
            String linkParams, String linkText) {
        Element link = append(parent, "a", doc);
        link.setAttribute("href", ((HttpServletRequest)req).getRequestURI() +
                                  linkParams);
        link.setTextContent(linkText);
    }

    /**
     * Builds one row per bean in the set's own iteration order; the row is attached only after
     * createMBeanTable succeeds, so a missing bean is logged at FINE and leaves no empty row.
     */
    public static Node createMBeansTable(Document doc,
            Set<ObjectName> mbeanNameSet, MBeanServer mbeanServer, Collection<String> excludeFromName)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException {

        Element table = doc.createElement("table");
        table.setAttribute("class", "beans");

        Iterator<ObjectName> mbeans = mbeanNameSet.iterator();

        while(mbeans.hasNext()) {
            ObjectName mbeanName = mbeans.next();

            Node tr = doc.createElement("tr");
            Node td = tr.appendChild(doc.createElement("td"));

            try {
                td.appendChild(createMBeanTable(doc, mbeanName, mbeanServer, excludeFromName));
                table.appendChild(tr);
            } catch (InstanceNotFoundException noMBeanFound) {
                LOG.fine("Unable to render mbean '" + mbeanName + "'");
            }
        }

        return table;
    }

    /**
     * Renders one bean as a two-cell row: its name column and a div holding createAttributeTable's
     * output.
     */
    public static Node createMBeanTable(Document doc,
            ObjectName mbeanName, MBeanServer mbeanServer, Collection<String> excludeFromName)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException {

        Node tr;

        Element table = doc.createElement("table");
        table.setAttribute("class","bean");

        tr = table.appendChild(doc.createElement("tr"));

        Element td1 = (Element) tr.appendChild(doc.createElement("td"));
        Element td2 = (Element) tr.appendChild(doc.createElement("td"));

        Element div1 = (Element) td1.appendChild(doc.createElement("div"));
        Element div2 = (Element) td2.appendChild(doc.createElement("div"));

        td1.setAttribute("class", "bean_name");
        td2.setAttribute("class", "bean_attributes");
        div1.setAttribute("class", "bean_name");
        div2.setAttribute("class", "bean_attributes");

        // Beans without a "name" key property are headed with the placeholder "<noname>".
        String nameProperty = mbeanName.getKeyProperty("name");
        if (nameProperty == null) {
            nameProperty = "<noname>";
        }

        Node h3 = div1.appendChild(doc.createElement("h3"));
        h3.appendChild(toHtml(doc, nameProperty));

        // The display name from MBeanHelper.calculateDisplayName, given excludeFromName, has its
        // commas replaced by newlines, putting each key property on its own line.
        div1.appendChild(toHtml(doc,
                MBeanHelper.calculateDisplayName(mbeanName, excludeFromName).replace(',', '\n')));

        Element attrDiv = (Element) div2.appendChild(doc.createElement("div"));

        // The div id is the bean's full ObjectName string, the same form the data mode accepts as
        // a parameter and echoes as the mbean id.
        attrDiv.setAttribute("id", mbeanName.toString());
        attrDiv.setAttribute("class", "reloadable");

        attrDiv.appendChild(createAttributeTable(doc, mbeanName, mbeanServer));

        return table;
    }

    /**
     * One row per attribute from MBeanHelper.getAttributes, name in the first cell and the
     * toString-formatted value in the second; text nodes from toHtml leave markup escaping to the
     * serializer.
     */
    public static Node createAttributeTable(Document doc,
            ObjectName mbeanName, MBeanServer mbeanServer)
            throws InstanceNotFoundException, IntrospectionException,
            ReflectionException {
        Element table = doc.createElement("table");
        table.setAttribute("class", "bean_attributes");

        List<?> attribs = MBeanHelper.getAttributes(mbeanName,
                mbeanServer);

        for (int i = 0; i < attribs.size(); i++) {
            Node tr = table.appendChild(doc.createElement("tr"));
            Element td1 = (Element) tr.appendChild(doc.createElement("td"));
            Element td2 = (Element) tr.appendChild(doc.createElement("td"));
            Element div1 = (Element) td1.appendChild(doc.createElement("div"));
            Element div2 = (Element) td2.appendChild(doc.createElement("div"));

            td1.setAttribute("class", "attribute_name");
            td2.setAttribute("class", "attribute_value");
            div1.setAttribute("class", "attribute_name");
            div2.setAttribute("class", "attribute_value");

            Attribute attrib = (Attribute) attribs.get(i);
            div1.appendChild(toHtml(doc, attrib.getName()));
            div2.appendChild(toHtml(doc, toString(attrib.getName(),
                    attrib.getValue())));
        }

        return table;
    }

    /**
     * Null becomes an empty string and arrays go through ArrayUtil.toString; suffix rules are
     * checked case-sensitively on the attribute name, and the Percent checks come first, so a name
     * cannot receive both treatments.
     */
    public static String toString(String name, Object object) {
        String value = object == null ? "" :
                       object.getClass().isArray() ? ArrayUtil.toString(object) :
                                                     object.toString();

        // For example an attribute named HitPercent with value 42 is shown as "42%".
        if(name.endsWith("Percent") || name.endsWith("Percentage")) {
            value += "%";
        } else if (name.endsWith("Accesses") || name.endsWith("Size")) {
            // Values that do not parse as a long, such as "12.5", are returned unchanged because
            // the NumberFormatException is ignored.
            try {
                long longVal = Long.parseLong(value);

                int i = 0;
                long div = 1;

                // Divides by 1024 while the quotient stays above 8192: 20000 becomes 19K, while
                // 8192 itself stays "8192" with no suffix.
                while(i < UNITS.length && longVal/div > 8*1024) {
                    div *= 1024;
                    i++;
                }

                // Integer division truncates, so 20000/1024 shows as 19 rather than 19.5.
                value = (longVal/div) + UNITS[i];

            } catch (NumberFormatException notANumber) {
            }
        }

        return value;
    }

    /**
     * Groups beans into sections named by joining the listed key properties, in order, with " - ".
     */
    private static Map<String, Set<ObjectName>> sortMBeansByProperties(
            Collection<ObjectName> mbeanSet,
            Collection<String> keySet, MBeanServer mbeanServer) {

        // A TreeMap keeps section names sorted, which fixes the page order in service.
        Map<String, Set<ObjectName>> sectionMap = new TreeMap<String, Set<ObjectName>>();

        Iterator<ObjectName> mbeans = mbeanSet.iterator();

        while(mbeans.hasNext()) {
            StringBuffer objectKeyBuffer = new StringBuffer();
            ObjectName mbeanName = mbeans.next();

            // Beans whose MBeanInfo lists no attributes are skipped at FINE; any exception while
            // reading it skips the bean with a warning instead of failing the page.
            try{
                MBeanInfo beanInfo = mbeanServer.getMBeanInfo(mbeanName);
                MBeanAttributeInfo[] attributeInfos = beanInfo.getAttributes();

                if (attributeInfos == null || attributeInfos.length == 0) {
                    LOG.fine("Skipping mbean " + mbeanName +
                                " since it has no attributes");
                    continue;
                }
            } catch (Exception e) {
                LOG.warning("Skipping mbean " + mbeanName + " got exception " + e);
                continue;
            }

            Iterator<String> keys = keySet.iterator();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = mbeanName.getKeyProperty(key);
                // A missing key property is spelled "undefined", so beans lacking it share one
                // section instead of being dropped.
                if(value == null) {
                    value = "undefined";
                }

                objectKeyBuffer.append(value);

                // The separator goes only between values, so three keys give "a - b - c" with no
                // trailing separator.
                if(keys.hasNext()) {
                    objectKeyBuffer.append(" - ");
                }
            }

            String objectKey = objectKeyBuffer.toString();
            Set<ObjectName> mbeanSectionSet = sectionMap.get(objectKey);

            // Sections are created on first use; a bean is added once per section since the value
            // is a set.
            if(mbeanSectionSet == null) {
                mbeanSectionSet = new HashSet<ObjectName>();
                sectionMap.put(objectKey, mbeanSectionSet);
            }

            mbeanSectionSet.add(mbeanName);
        }

        return sectionMap;
    }

    /**
     * Prefixes "/" so the same name works for both lookups: context-relative in the web
     * application first, then from the class-path root; returns null when neither finds it.
     */
    public InputStream getResource(String resource) {
        resource = "/" + resource;
        InputStream stream = getServletContext().getResourceAsStream(resource);
        if (stream == null) {
            stream = StatusServlet.class.getResourceAsStream(resource);
        }

        return stream;
    }

    /**
     * Creates the element in doc, attaches it as the last child of node and returns it for further
     * nesting.
     */
    private static Element append(Node node, String tagName, Document doc) {
        return (Element) node.appendChild(doc.createElement(tagName));
    }

    /**
     * Produces a text node, so characters such as '<' in names or values are escaped on output
     * rather than parsed as tags.
     */
    private static Node toHtml(Document doc, String s) {
        return doc.createTextNode(s);
    }

    /**
     * Compares by wrapping each object's toString in StandardManagedBeanName, so any object whose
     * string is a bean name can be ordered; Serializable for use in serializable sorted
     * collections.
     */
    private static class ObjectNameComparator implements Comparator<Object>,
            Serializable {
        private static final long serialVersionUID = 8310562139353789901L;

        public int compare(Object o1, Object o2) {
            return new StandardManagedBeanName(o1.toString()).
                    compareTo(new StandardManagedBeanName(o2.toString()));
        }

        /**
         * Equal only to instances of exactly this class, excluding subclasses, with hashCode
         * matching that rule.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof ObjectNameComparator && o.getClass() ==
                    ObjectNameComparator.class;
        }

        @Override
        public int hashCode() {
            return ObjectNameComparator.class.hashCode();
        }
    }

    /**
     * A "*" entry allows everything; otherwise the domain must match an entry exactly, with no
     * pattern matching.
     */
    boolean isDomainAllowed(String domainName) {
        return allowedDomains.contains("*") ||
                allowedDomains.contains(domainName);
    }

    /**
     * Package-private accessor for the default chosen in init, used by the rawdata mode for empty
     * queries.
     */
    String getDefaultDomain() {
        return defaultDomain;
    }
}
