/*
 * Serves read-only descriptions of model types and model instances over HTTP GET, using a shared
 * static registry of model domains. doGetNormal reads the request parameters and resolves a domain
 * and provider through getModelDomain and getModelProvider. It then dispatches on the operation to
 * showTypeList, showModelType or showModel. Each of these writes into a buffered writer and
 * returns a page title, or null after writing an error. Only when a title comes back does
 * doGetNormal copy the buffer to the response, adding the standard header, search form and footer
 * for the full-page format. Registering any domain through setModelDomain clears the fallback
 * domain, so that fallback applies only until the first registration.
 */
package com.dorvavia.model.servlet;

import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelHTMLUtil;
import com.dorvavia.model.ModelListBase;
import com.dorvavia.model.ModelPathUtil;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelXMLUtil;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.render.servlet.RenderStatsServlet;
import com.dorvavia.render.servlet.ResourceFileServlet;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for displaying details about Model beans in your Model domain
 * on the web. It understands the following URL arguments, and uses them in
 * the following way:
 *
 * <ul>
 * <li><code>op</code> - The operation to perform. See below.
 * <li><code>md</code> - The name of the model domain.
 * <li><code>mt</code> - The type of the model.
 * <li><code>fmt</code> - "htmlfull" (default) for a full html page, "html" to get html without head,
 * "json" for a json type list, or anything else for plain text.
 * <li><code>maxlevels</code> - How deep to create tables for nested objects.
 * <li><code>cid</code> - The content id or external id of the model to load (for op model).
 * <li><code>attr</code> or <code>path</code> - The path to the model or attribute to describe (for op model).
 * </ul>
 *
 * Possible values for <code>op</code> are:
 * <ul>
 * <li><code>list</code> - List modeltype names in a table
 * <li><code>type</code> - The the modeltype details (in a table) given in the mt field
 * <li><code>model</code> - The the model details (in a table) resolved from <code>cid</code> and further filtered on <code>path</code>/<code>attr</code>
 * </ul>
 */
public class ModelDescriptionServlet extends ResourceFileServlet {
    /**
     * Request parameter naming the operation; a missing value defaults to the type list, and an
     * unrecognised value produces an empty body.
     */
    public static final String CMD_OP = "op";
    public static final String OP_SHOWTYPE = "type";
    public static final String OP_LISTTYPES = "list";
    public static final String OP_SHOWMODEL = "model";

    /**
     * Request parameter names; in showModel a non-empty attr replaces path.
     */
    public static final String ARG_DOMAIN = "md";
    public static final String ARG_TYPE = "mt";
    public static final String ARG_FORMAT = "fmt";
    public static final String ARG_CONTENTID = "cid";
    public static final String ARG_MAXLEVELS = "maxlevels";
    public static final String ARG_ATTRNAME = "attr";
    public static final String ARG_PATH = "path";
    
    /**
     * Only htmlfull and html produce HTML; json changes output only for the type list, and every
     * other value, text included, gives plain text.
     */
    public static final String FORMAT_HTML_FULL = "htmlfull";
    public static final String FORMAT_HTML = "html";
    public static final String FORMAT_TEXT = "text";
    public static final String FORMAT_JSON = "json";

    /**
     * Column orders handed to ModelHTMLUtil.buildTable: typeSort for type descriptions,
     * typeAndValueSort (adding value) for model instances.
     */
    protected static List typeSort = new ArrayList();
    protected static List typeAndValueSort = new ArrayList();
    static {
        typeSort.add("name");
        typeSort.add("description");
        typeSort.add("type");
        typeSort.add("modifiers");

        typeAndValueSort.add("name");
        typeAndValueSort.add("value");
        typeAndValueSort.add("description");
        typeAndValueSort.add("type");
        typeAndValueSort.add("modifiers");
    }

    /**
     * Registry keyed by domain name; each value is an Object[2] holding {domain, provider}, and
     * every read or write synchronizes on this map.
     */
    protected static LRUCache _domainMap = new LRUCache(4);
    /**
     * Domain returned when nothing matches; set to null by the first setModelDomain call, after
     * which unmatched lookups yield null.
     */
    protected static ModelDomain _fallbackDomain = new ModelDomainBase("dummy", true, true, true, true);
    /**
     * Resolves types through the current fallback domain but never loads a model, so op=model
     * reports "not found" when it is used.
     */
    protected static ModelProvider _fallbackProvider = new ModelProvider() {
        public ModelType getModelType(String id) {
            ModelDomain d = _fallbackDomain;
            return (d != null) ? d.getModelType(id) : null;
        }
        public Model getModel(Object id) throws Exception {
            return null;
        }
    };

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Resolution order: an entry under the exact name with a non-null domain, else the sole entry
     * if exactly one is registered (whatever name was asked), else the fallback. Example: with "a"
     * and "b" registered, asking for "c" returns the nulled fallback, and doGetNormal reports the
     * domain as not found.
     */
    public static ModelDomain getModelDomain(String name) {
        synchronized(_domainMap) {
            ModelDomain md = null;
            if (name != null) {
                Object[] arr = (Object[])_domainMap.get(name);
                if (arr != null) {
                    md = (ModelDomain)arr[0];
                }
                if (md != null) {
                    return md;
                }
            }
            if (_domainMap.size() == 1) {
                // Converts the values to an array of Object[] entries; index 0 is the only entry
                // because the size is 1.
                Object[] arr = (Object[])_domainMap.values().toArray(new Object[1][])[0];
                if (arr != null) {
                    return (ModelDomain)arr[0];
                }
            }
        }
        return _fallbackDomain;
    }

    /**
     * Same resolution as getModelDomain but for slot 1; a provider stored as null falls through to
     * the single-entry check, which may itself return null.
     */
    public static ModelProvider getModelProvider(String name) {
        synchronized(_domainMap) {
            ModelProvider mp = null;
            if (name != null) {
                Object[] arr = (Object[])_domainMap.get(name);
                if (arr != null) {
                    mp = (ModelProvider)arr[1];
                }
                if (mp != null) {
                    return mp;
                }
            }
            if (_domainMap.size() == 1) {
                Object[] arr = (Object[])_domainMap.values().toArray(new Object[1][])[0];
                if (arr != null) {
                    return (ModelProvider)arr[1];
                }
            }
        }
        return _fallbackProvider;
    }

    /**
     * Uses the domain itself as provider when it implements ModelProvider, otherwise stores a null
     * provider.
     */
    public static void setModelDomain(ModelDomain domain) {
        setModelDomain(domain,
                       (domain instanceof ModelProvider)
                       ? (ModelProvider)domain
                       : null);
    }

    /**
     * A second registration under the same name replaces the earlier pair; the fallback is cleared
     * outside the lock.
     */
    public static void setModelDomain(ModelDomain domain, ModelProvider provider) {
        synchronized(_domainMap) {
            _domainMap.put(domain.getName(), new Object[] { domain, provider });
        }
        _fallbackDomain = null;
    }

    /**
     * Returns null when no cid is given, no provider resolves, or the provider throws; the raw cid
     * string is passed as the id.
     */
    protected Model getModel(String cidStr, String name) {
        ModelProvider mp = getModelProvider(name);
        if (cidStr == null || mp == null) {
            return null;
        }
        try {
            Model m = mp.getModel(cidStr);
            return m;
        } catch (Exception e) {
            return null;
        }
    }

    protected void doGetNormal(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Missing op and fmt default to the type list and the full HTML page.
        String op = req.getParameter(CMD_OP);
        if (op == null) {
            op = OP_LISTTYPES;
        }
        
        String fmt = req.getParameter(ARG_FORMAT);
        if (fmt == null) {
            fmt = FORMAT_HTML_FULL;
        }
        // The two flags are exclusive, because useHtml covers only htmlfull and html.
        boolean useHtml = (FORMAT_HTML_FULL.equals(fmt) || FORMAT_HTML.equals(fmt));

        boolean useJson = false;
        if (FORMAT_JSON.equals(fmt)) {
            useJson = true;
        }
        
        String md = req.getParameter(ARG_DOMAIN);
        ModelDomain domain = getModelDomain(md);
        // A null domain can only occur once some domain has been registered and the name does not
        // select one.
        if (domain == null) {
            notFound(resp,"Model domain '"+(useHtml ? escapeHtml(md) : md)+"' not found.");
            return;
        }

        // Defaults to one level; an unparsable value keeps 1, though the raw string is still
        // copied into the links below.
        int maxLevels = 1;
        String maxLevelsStr = req.getParameter(ARG_MAXLEVELS);
        if (maxLevelsStr != null) {
            try {
                maxLevels = Integer.parseInt(maxLevelsStr);
            } catch (Exception e) {
            }
        }

        String typeName = req.getParameter(ARG_TYPE);

        String cidStr = req.getParameter(ARG_CONTENTID);
        // The model is loaded whenever cid is present, whatever the operation.
        Model m = getModel(cidStr, md);

        String path = req.getParameter(ARG_PATH);
        String attrName = req.getParameter(ARG_ATTRNAME);

        // Links are built by appending to "URI?"; addArg skips null values. Example: URI /models
        // with md=x and no maxlevels gives "/models?md=x", then "/models?md=x&fmt=htmlfull".
        String servletUrlClean = req.getRequestURI();
        String servletUrl = req.getRequestURI()+"?";
        String linkFmt = FORMAT_HTML_FULL;

        servletUrl = addArg(servletUrl, ARG_DOMAIN, md);
        servletUrl = addArg(servletUrl, ARG_MAXLEVELS, maxLevelsStr);

        String listTableUrl = addArg(servletUrl, CMD_OP, OP_LISTTYPES);
        listTableUrl = addArg(listTableUrl, ARG_FORMAT, FORMAT_HTML);

               // Ends in "&mt=" so the script can append a type name; fmt=html makes the response
               // a bare table fragment.
               listTableUrl += "&"+ARG_TYPE+"=";

        // Every navigation link built from here on requests the full HTML page.
        servletUrl = addArg(servletUrl, ARG_FORMAT, linkFmt);
        String listUrl = addArg(servletUrl, CMD_OP, OP_LISTTYPES);
        listUrl += "&"+ARG_TYPE+"=";

        String showTypeUrl = addArg(servletUrl, CMD_OP, OP_SHOWTYPE);
        showTypeUrl += "&"+ARG_TYPE+"=";
        
        String showModelUrl = addArg(servletUrl, CMD_OP, OP_SHOWMODEL);
        showModelUrl = addArg(showModelUrl, ARG_CONTENTID, cidStr);

        // Exposes the three link bases to typelist.js as JavaScript string literals in the page
        // header.
        String setVarJs =
            "var listUrl=\'"+listUrl+"\';\n"+
            "var listTableUrl=\'"+listTableUrl+"\';\n"+
            "var showTypeUrl=\'"+showTypeUrl+"\';\n";

        String headTags = "<script type=\"text/javascript\" "+
            "src=\""+filePath("js/typelist.js")+"\"></script>";

        // json output is also sent as text/text.
        if (useHtml) {
            resp.setContentType("text/html");
        } else {
            resp.setContentType("text/text");
        }
        // Output is buffered because the header can only be written after the title is known and
        // no error occurred.
        StringWriter stringBuffer = new StringWriter();
        PrintWriter pw = new PrintWriter(stringBuffer);
        
        boolean linkToAllTypes = false;
        boolean showSearch = true;
 
        String title = null;
        
        // Each branch returns a title or null; no branch matches an unknown op, so its title stays
        // null.
        if (OP_LISTTYPES.equals(op)) {
            title = showTypeList(domain, pw, typeName, fmt, useHtml, useJson, showTypeUrl);
            linkToAllTypes = true;
        }
        
        else if (OP_SHOWTYPE.equals(op)) {
            title = showModelType(typeName, pw, resp, domain, useHtml, maxLevels, showTypeUrl);
            linkToAllTypes = true;
        }
        
        else if (OP_SHOWMODEL.equals(op)) {
            title = showModel(m, pw, cidStr, resp, path, attrName, domain,
                    showModelUrl, useHtml, maxLevels, servletUrlClean);
            // The type search form is left off the model explorer page.
            showSearch = false;
        }
        
        pw.flush();
        PrintWriter out = resp.getWriter();
        
        // A null title means an error was already written by notFound, or the op was unknown; the
        // buffer is then discarded.
        if (title != null) {
            if (FORMAT_HTML_FULL.equals(fmt)) {
                RenderStatsServlet.printStdHeader(out, title, servletUrl, headTags, setVarJs, null);
                if (showSearch) {
                    printModelTypeSearchDescription(out);
                    printModelTypeSearchForm(out, servletUrlClean);

                }
                if (linkToAllTypes) {
                    out.println ("<a class='btn' href=\""+listUrl+"\">List all types</a>");
                }
            }
            // The html, json and text formats receive only the buffered content, without header or
            // footer.
            out.write(stringBuffer.getBuffer().toString());
            
            if (FORMAT_HTML_FULL.equals(fmt)) {
                RenderStatsServlet.printStdFooter(out);
            }
        }
    }

    protected void printModelTypeSearchDescription(PrintWriter pw) {
        pw.println("<h1>Model Type Browser</h1>");
        pw.println("<p>Filter model types by name prefix, e.g. <code>com.dorvavia.siteengine</code>, or show model type by name, e.g.  <code>com.dorvavia.siteengine.model.TopModel</code>.</p>");
        pw.println("<p>The <em>Filter</em> operation below operates only on already loaded data.</p>");
    }
    
    /**
     * Prints a small search form for model type. 
     */
    protected void printModelTypeSearchForm(PrintWriter pw, String modelDescriptionUrl) {
        // The visible text field and the hidden field both carry the mt name; each button copies
        // the typed value into the hidden field before submitting. Filter also switches op from
        // type to list. With mt sent twice, getParameter returns the first value, the visible
        // field's.
        String form = 
            "<form method=\"get\" id=\"mtsearch\" action=\""+modelDescriptionUrl+"\">\n"+
            "<input style=\"width: 300px; margin-bottom: 0;\" type=\"text\" name=\"" + ARG_TYPE + "\" id=\"typename\" value=\"\"/>\n"+
            "<input type=\"hidden\" name=\"" + ARG_TYPE + "\" id=\"mt\" value=\"\" />\n"+
            "<input type=\"hidden\" name=\"" + ARG_FORMAT + "\" value=\"" + FORMAT_HTML_FULL + "\" />\n"+
            "<input type=\"hidden\" name=\"" + CMD_OP + "\" id=\"op\" value=\"" + OP_SHOWTYPE + "\" />\n"+
            "<input class='btn' type=\"submit\" name=\"submit\" value=\"Show\""+
                " onClick=\"var eMT = document.getElementById('mt'); var eTypeName = document.getElementById('typename'); " +
                "eMT.value=eTypeName.value; \"/>\n" +
            "<input class='btn' type=\"submit\" name=\"submit\" value=\"Filter\""+
               " onClick=\"var eMT = document.getElementById('mt'); var eTypeName = document.getElementById('typename'); " +
                    "eMT.value=eTypeName.value; var op = document.getElementById('op'); op.value='"+OP_LISTTYPES+"';\"/>\n"+
            "</form>\n";
        pw.println(form);
    }

    /**
     * A null value leaves the URL unchanged; a trailing '?' selects no separator. Example:
     * addArg("/m?", "op", "list") gives "/m?op=list", and adding fmt=html then gives
     * "/m?op=list&fmt=html". Only the value is URL-encoded.
     */
    protected String addArg(String url, String name, String value) {
        String res = url;
        if (value != null) {
            if (url.endsWith("?")) {
                res = url+name+"="+encodeArg(value);
            } else {
                res = url+"&"+name+"="+encodeArg(value);
            }
        }
        return res;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the checked exception is rethrown
     * unchecked.
     */
    private static String encodeArg(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Escapes the five HTML-special characters and returns null for null; for example "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * Writes the message as a line straight to the response with status 200, bypassing the buffer;
     * callers then return a null title.
     */
    protected void notFound(HttpServletResponse resp, String s)
        throws IOException
    {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.getWriter().println(s);
    }

    /**
     * Single-row table used for types that are not compound; the name cell is not linked.
     */
    protected String buildMetaTable(ModelType mt) {
        CharArrayWriter chWriter = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(chWriter);

        pw.println("<table class='table table-bordered table-hover'>");
        pw.println("<tr>");
        pw.println("<th>Type name</th>");
        pw.println("<th>Type class</th>");
        pw.println("</tr>");
        pw.println("<tr>");
        printTypeCells(pw, mt, null);
        pw.println("</tr>");
        pw.println("</table>");
        pw.close();
        return chWriter.toString();
    }

    /**
     * The name cell gets a link only when one is given. The class cell checks basic, then
     * compound, then array, and falls back to "unknown".
     */
    protected void printTypeCells(PrintWriter pw, ModelType mt, String link) {
        pw.print("<td>");
        if (link != null) {
            pw.print("<a href=\""+link+"\">");
        }
        pw.print(mt.getName());
        if (link != null) {
            pw.println("</a>");
        }
        pw.println("</td>");

        String typeClass = "unknown";
        if (mt.isBasic()) {
            typeClass = ModelXMLUtil.TYPECLASS_BASIC;
        } else if (mt.isCompound()) {
            typeClass = ModelXMLUtil.TYPECLASS_COMPOUND;
        } else if (mt.isArray()) {
            typeClass = ModelXMLUtil.TYPECLASS_ARRAY;
        }
        pw.println("<td>"+typeClass+"</td>");
    }

    /**
     * Builds html for a link to another model type. 
     */
    private String buildModelTypeLink(String servletUrl, String modelTypeName) {
        // servletUrl must end in "?"; for example "/models?" and type T give href
        // "/models?op=type&mt=T".
        String title = "See " + modelTypeName + " model type description.";
        String link = 
            "<a href=\"" + servletUrl + CMD_OP + "=" + OP_SHOWTYPE + "&" + ARG_TYPE +
                "=" + modelTypeName + "\" title=\"" + title + "\">" + modelTypeName + "</a>";
        return link;
    }
    
    /**
     * Builds html for a link to another model.
     */
    private String buildModelLink(String cid, String servletUrl) {
        // The cid is URL-encoded in the href and HTML-escaped in the title and text; for example
        // cid "a b" gives "...?op=model&cid=a+b".
        String title = "Explore model for " + escapeHtml(cid);
        return
            "<a href=\"" + servletUrl + CMD_OP + "=" + OP_SHOWMODEL + "&" + ARG_CONTENTID +
                "=" + encodeArg(cid) + "\" title=\"" + title + "\">" + escapeHtml(cid) + "</a>";
    }

    private String showModel(Model m, PrintWriter pw, String cidStr,
            HttpServletResponse resp, String path, String attrName,
            ModelDomain domain, String showModelUrl,
            boolean useHtml, int maxLevels, String servletUrlClean) throws IOException {
        
        // A missing model is reported differently depending on whether a cid was supplied.
        if (m == null) {
            if (cidStr != null && !cidStr.equals("")) {
                notFound(resp,"Model for content '"+(useHtml ? escapeHtml(cidStr) : cidStr)+"' not found.");
            } else {
                notFound(resp,"Parameter '"+ARG_CONTENTID+"' must be specfied for operation '"+OP_SHOWMODEL+"'");
            }
            return null;
        }

        // Empty path and attr count as absent, and a non-empty attr then takes over as the path.
        if (path != null && path.equals("")) {
            path = null;
        }

        if (attrName != null && attrName.equals("")) {
            attrName = null;
        }
        
        if (attrName != null) {
            path = attrName;
        }

        Object obj;
        if (path != null) {
            // Resolves a dot-separated path below the loaded model, such as "a.b".
            obj = ModelPathUtil.get(m, path, ".");
        } else {
            obj = m;
        }

        // Plain lists are wrapped in ModelListBase so they can be rendered like any other model.
        if (obj instanceof List && ! (obj instanceof Model)) {
            obj = new ModelListBase(domain, (List)obj);
        }

        // Any non-model result, null included, is reported along with its class.
        if (! (obj instanceof Model)) {
            notFound(resp,"No model at path '"+(useHtml ? escapeHtml(path) : path)+"' (was "+(obj == null ? null : obj.getClass())+")");
            return null;
        }

        Model model = (Model)obj;
        ModelType mt = model.getModelType();
        
        // Child links keep the current path and end in "&mt=".
        showModelUrl  = addArg(showModelUrl, ARG_PATH, path);
        showModelUrl +="&"+ARG_TYPE+"=";

        // The header and title stay empty when the model has no type.
        String title = ""; // Title contains only text, no html
        String header = ""; // Header contains html for a link.
        if (mt != null) {
            header = "Model for content with id " + buildModelLink(cidStr, servletUrlClean + "?");
            title = cidStr + " - Model Explorer";
        }
        
        if (useHtml) {
            String table;
            // Renders with the value column order, the requested depth, the link base built above
            // and the current path.
            table = ModelHTMLUtil.buildTable
                (model, null, typeAndValueSort,
                 true, false, maxLevels, showModelUrl, "", 300, path );
                        
            pw.println("<h1>" + header + "</h1>");

            pw.println("<p><b>Model Type: " + buildModelTypeLink(servletUrlClean + "?", mt.getName()) + "</b></p>");
            printModelExplorerDescription(pw);
            pw.println(table);
        } 

        else {
            // Non-HTML formats print the model's toString.
            pw.println(model.toString());
        }
        return title;
    }
    
    private void printModelExplorerDescription(PrintWriter pw) {
        String desc = "<p>This is a model explorer. It is used to " +
            " browse the attributes of a specific model. If an attribute itself is a model, " +
            "follow the link to explore it. The paths will then be relative to the original model.</p>" +
            "<p> Attribute names (paths) can be copied and used directly in e.g. Velocity code. " +
            "Example: <code>title</code> &rarr; <code>$content.title</code>.</p>" + 
            "<p> <span class='label label-info'>Note</span> Child attributes are shadowed by bean methods when " +
            "used in Velocity, including the methods built in to the model framework. These include e.g. <code>" +
            "getId()</code> and <code>getPath()</code> of <code>com.dorvavia.model.Model</code>. This means that " +
            "child attributes named e.g. <code>id</code> and <code>path</code> cannot be resolved in Velocity.</p>";
        pw.println(desc);
    }

    private String showModelType(String typeName,
            PrintWriter pw, HttpServletResponse resp, ModelDomain domain, boolean useHtml,
            int maxLevels, String showTypeUrl) throws IOException {
        // The type name is required for this operation.
        if (typeName == null) {
            notFound(resp,"Parameter '"+ARG_TYPE+"' must be specfied for operation '"+OP_SHOWTYPE+"'");
            return null;
        }

        ModelType mt = domain.getModelType(typeName);

        // When the lookup fails and the fallback domain is in use, the type name is loaded as a
        // Java class and a bean type is created for it. A failure to load it is ignored and
        // reported as not found.
        if (mt == null) {
            try {
                if (domain == _fallbackDomain) {
                    Class cl = Class.forName(typeName);
                    mt = domain.getOrCreateModelTypeBean(cl, true);
                }
            } catch (Exception ignore) {}
            if (mt == null) {
                notFound(resp,"ModelType '"+(useHtml ? escapeHtml(typeName) : typeName)+"' not found.");
                return null;
            }
        }

        if (useHtml) {
            String table = "";
            // Compound types get the nested table in typeSort order; all other types get the
            // single-row meta table.
            if (mt.isCompound()) {
                table = ModelHTMLUtil.buildTable
                    (null, mt, typeSort,
                     true, false, maxLevels, showTypeUrl, "");
            } else {
                table = buildMetaTable(mt);
            }
            pw.println("<h3>ModelType "+mt.getName()+"</h3>");
            pw.println(table);
        } else {
            pw.println(mt.toString());
        }
        // The type's name becomes the page title.
        return mt.getName();
    }

    private String showTypeList(ModelDomain domain, PrintWriter pw,
            String typeName, String fmt, boolean useHtml, boolean useJson, String showTypeUrl) throws IOException {
        
        // Sorted names are kept when they start with typeName, case-sensitively; for example
        // "com.a" keeps "com.a.B" and "com.ab", and an empty typeName keeps all.
        String[] typeNames = domain.getModelTypeNames();
        Arrays.sort(typeNames);
        
        if (typeName != null) {
            List filteredNames = new ArrayList();
            for (int i = 0; i < typeNames.length; i++) {
                if (typeNames[i].startsWith(typeName)) {
                    filteredNames.add(typeNames[i]);
                }
            }
            typeNames = (String[])filteredNames.toArray(new String[filteredNames.size()]);
        }

        // The wrapper div appears only on full pages, so fmt=html returns a bare table for
        // listTableUrl.
        if (FORMAT_HTML_FULL.equals(fmt)) {
            pw.println("<p/><div id=\"typelist\">");
        }
        if (useHtml) {
            pw.println("<table class='table table-bordered table-hover'>");
            pw.println("<tr>");
            pw.println("<th>Type name</th>");
            pw.println("<th>Type class</th>");
            pw.println("</tr>");
        }
        // Each entry's id is its index in the sorted, filtered list, and every entry is followed
        // by a comma; for example { id: "0", value: "com.a.B" },.
        if (useJson) {
            pw.println("{ results: [");
        }
        for (int i = 0; i < typeNames.length; i++) {
            if (useHtml) {
                pw.println("<tr>");
                // Each HTML row looks the type up again to build its link and class cell.
                ModelType modelType = domain.getModelType(typeNames[i]);
                String link = showTypeUrl + modelType.getName();
                printTypeCells(pw, modelType, link);
                pw.println("</tr>");
            } else if (useJson) {
                pw.println ("{ id: \""+i+"\", value: \""+typeNames[i]+"\" },");
            } else {
                pw.println(typeNames[i]);
            }
        }
        if (useJson) {
            pw.println ("] }");
        }
        if (useHtml) {
            pw.println("</table>");
        }

        if (FORMAT_HTML_FULL.equals(fmt)) {
            pw.println("</div>");
        }
        
        // Every list request uses the same fixed title.
        return "Model Type Description";
    }
}
