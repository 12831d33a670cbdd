/*
 * Parses an enterprise application descriptor XML into a display name, a description and a list of
 * module records. Each module element passes through AppModule.create, which requires one or two
 * child elements, builds a WebModule when the first child is web and a plain AppModule otherwise,
 * and stores the optional second child's text as the alternate descriptor. A module's toString
 * writes it back out as XML-like text, and addBody is the hook WebModule overrides. A main method
 * prints a file's name, description and modules.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class ApplicationDescriptor extends XMLDOMUtil
{
    protected String displayName;
    protected String description;
    protected ArrayList modules;

    public ApplicationDescriptor(InputStream xmlDesc)
        throws ParseException
    {
        // Delegates with a new empty map as the dtds argument.
        this(xmlDesc, new HashMap());
    }

    /**
     * The dtds map is handed unchanged to createDOMDocument along with the stream.
     */
    public ApplicationDescriptor(InputStream xmlDesc, Map dtds)
        throws ParseException
        
    {
        Element application =
            createDOMDocument(xmlDesc, dtds).getDocumentElement();

        this.displayName = extractSingleChildText("display-name", application);
        this.description = extractSingleChildText("description", application);
        this.modules = new ArrayList();

        List rawModules =
            getChildElementsByTagName("module", application);
        // Module order follows the list returned for module children; an invalid module makes
        // create throw IllegalArgumentException, which aborts construction.
        for (int i = 0; i < rawModules.size(); i++) {
            this.modules.add(AppModule.create((Element) rawModules.get(i)));
        }
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public Iterator getModules()
    {
        return this.modules.iterator();
    }
    
    public static class AppModule
    {
        //element name of the module's first child, e.g. ejb, java or web
        private String type;
        //text of the type element, or of its web-uri element for web modules
        protected String archive;

        /**
         * Text of the optional second child element of module, or null when the module has only
         * one child.
         */
        protected String altDD;

        protected AppModule(Element rawType)
        {
            this.type = rawType.getNodeName();
            if (!"web".equals(this.type)) {
                // web modules read their archive from web-uri instead.
                this.archive = XMLDOMUtil.getText(rawType);
            }
        }

        public String getType()
        {
            return this.type;
        }

        public String getArchive()
        {
            return this.archive;
        }

        public static AppModule create(Element rawModule)
        {
            List allChildren = XMLDOMUtil.getAllChildElements(rawModule);
            // A module must have one or two child elements; a module with three children, for
            // example, throws, with the children listed in the message.
            if (allChildren.size() < 1 || allChildren.size() > 2) {
                throw new IllegalArgumentException("Invalid module: " +
                                                   allChildren);
            }
            
            Element rawType = (Element) allChildren.get(0);
            AppModule module = null;
            if ("web".equals(rawType.getNodeName())) {
                module = new WebModule(rawType);
            } else {
                module = new AppModule(rawType);
            }

            if (allChildren.size() > 1) {
                // The second child's text becomes altDD whatever that element is named.
                module.altDD = XMLDOMUtil.getText((Element) allChildren.get(1));
            }

            return module;
        }

        /**
         * For an ejb module with archive a.jar and no alt-dd this yields <module>, a newline,
         * <ejb>a.jar</ejb>, a newline, then </module> followed by a final newline.
         */
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();

            tagStart(buffer, "module");
            buffer.append("\n");

            tagStart(buffer, type);
            addBody(buffer);
            tagEnd(buffer, type);

            if (altDD != null) {
                tagStart(buffer, "alt-dd");
                buffer.append(altDD);
                tagEnd(buffer, "alt-dd");
            }

            tagEnd(buffer, "module");

            return buffer.toString();
        }

        protected void tagStart(StringBuffer buffer, String tag)
        {
            buffer.append("<");
            buffer.append(tag);
            buffer.append(">");
        }

        /**
         * Closing tags end with a newline, which puts each following element on its own line.
         */
        protected void tagEnd(StringBuffer buffer, String tag)
        {
            buffer.append("</");
            buffer.append(tag);
            buffer.append(">\n");
        }

        protected void addBody(StringBuffer buffer)
        {
            buffer.append(this.archive);
        }
    }

    public static class WebModule extends ApplicationDescriptor.AppModule
    {
        public final String contextRoot;

        /**
         * The superclass constructor leaves archive null for web, so it is filled here from the
         * web-uri child, together with context-root.
         */
        public WebModule(Element rawWeb)
        {
            super(rawWeb);

            this.archive =
                XMLDOMUtil.extractSingleChildText("web-uri", rawWeb);

            this.contextRoot =
                XMLDOMUtil.extractSingleChildText("context-root", rawWeb);
        }

        /**
         * Replaces the plain archive body with a web-uri element followed by a context-root
         * element, each closed on its own line.
         */
        protected void addBody(StringBuffer buffer)
        {
            tagStart(buffer, "web-uri");
            buffer.append(this.archive);
            tagEnd(buffer, "web-uri");

            tagStart(buffer, "context-root");
            buffer.append(this.contextRoot);
            tagEnd(buffer, "context-root");
        }
    }

    /**
     * Expects the descriptor path as the first argument; any exception, including a missing
     * argument, is caught and its stack trace printed.
     */
    public static void main(String[] argv)
    {
        try {
            if (argv.length < 1) {
                throw new Exception("give application.xml as argument");
            }

            FileInputStream f = new FileInputStream(argv[0]);
            ApplicationDescriptor appDesc = new ApplicationDescriptor(f);
            
            System.out.println("application display-name: " +
                               appDesc.getDisplayName());

            System.out.println("application description: " +
                               appDesc.getDescription());

            Iterator modules = appDesc.getModules();
            while (modules.hasNext()) {
                System.out.println(modules.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
