/*
 * Parses an application client descriptor XML into its display name, description and three lists
 * of records built from env-entry, ejb-ref and resource-ref elements. All parsing happens in the
 * constructor through the inherited DOM helpers, so the getters only hand back stored values and
 * iterators. Each nested record class reads its own children's text into final public fields. A
 * main method parses a file named on the command line and prints every record.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class ApplicationClientDescriptor extends XMLDOMUtil
{
    protected String displayName;
    protected String description;
    /**
     * These lists hold EnvEntry, EjbRefDesc and ResourceRefDesc objects respectively, and only the
     * constructor fills them.
     */
    protected ArrayList envEntries;
    protected ArrayList ejbRefs;
    protected ArrayList resourceRefs;

    /**
     * The stream is parsed once here; display-name and description are read from children of the
     * root element.
     */
    public ApplicationClientDescriptor(InputStream xmlDesc)
        throws ParseException
    {
        Element appClient =
            createDOMDocument(xmlDesc).getDocumentElement();

        this.displayName = extractSingleChildText("display-name", appClient);
        this.description = extractSingleChildText("description", appClient);
        // The lists are created before the loops, so a descriptor with no entries of a kind still
        // yields an empty iterator rather than null.
        this.envEntries = new ArrayList();
        this.ejbRefs = new ArrayList();
        this.resourceRefs = new ArrayList();

        // Each matching child of the root becomes one EnvEntry, added in the order the helper's
        // list returns them; the ejb-ref and resource-ref loops below follow the same pattern.
        List rawEnvEntries =
            getChildElementsByTagName("env-entry", appClient);
        for (int i = 0; i < rawEnvEntries.size(); i++) {
            this.envEntries.add(new EnvEntry((Element) rawEnvEntries.get(i)));
        }

        List rawEjbRefs =
            getChildElementsByTagName("ejb-ref", appClient);
        for (int i = 0; i < rawEjbRefs.size(); i++) {
            this.ejbRefs.add(new EjbRefDesc((Element) rawEjbRefs.get(i)));
        }

        List rawResRefs =
            getChildElementsByTagName("resource-ref", appClient);
        for (int i = 0; i < rawResRefs.size(); i++) {
            this.resourceRefs.add(new ResourceRefDesc((Element) rawResRefs.get(i)));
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

    /**
     * Each call returns a fresh iterator over the stored list, so callers can walk it more than
     * once.
     */
    public Iterator getEnvEntries()
    {
        return this.envEntries.iterator();
    }

    public Iterator getEjbRefs()
    {
        return this.ejbRefs.iterator();
    }

    public Iterator getResourceRefs()
    {
        return this.resourceRefs.iterator();
    }

    /**
     * Holds one ejb-ref element's values, each field being whatever extractSingleChildText returns
     * for that child name.
     */
    public static class EjbRefDesc
    {
        public final String description;
        public final String ejbRefName;
        public final String ejbRefType;
        public final String home;
        public final String remote;
        public final String ejbLink;

        public EjbRefDesc(Element rawEjbRef)
        {
            this.description =
                XMLDOMUtil.extractSingleChildText("description", rawEjbRef);
            this.ejbRefName =
                XMLDOMUtil.extractSingleChildText("ejb-ref-name", rawEjbRef);
            this.ejbRefType =
                XMLDOMUtil.extractSingleChildText("ejb-ref-type", rawEjbRef);
            this.home =
                XMLDOMUtil.extractSingleChildText("home", rawEjbRef);
            this.remote =
                XMLDOMUtil.extractSingleChildText("remote", rawEjbRef);
            this.ejbLink =
                XMLDOMUtil.extractSingleChildText("ejb-link", rawEjbRef);
        }
    }

    /**
     * Holds one resource-ref element's description, name, resource type and auth setting as text.
     */
    public static class ResourceRefDesc
    {
        public final String description;
        public final String resRefName;
        public final String resType;
        public final String resAuth;

        public ResourceRefDesc(Element rawResRef)
        {
            this.description =
                XMLDOMUtil.extractSingleChildText("description", rawResRef);
            this.resRefName =
                XMLDOMUtil.extractSingleChildText("res-ref-name", rawResRef);
            this.resType =
                XMLDOMUtil.extractSingleChildText("res-type", rawResRef);
            this.resAuth =
                XMLDOMUtil.extractSingleChildText("res-auth", rawResRef);
        }
    }

    /**
     * Holds one env-entry element's description, name, declared type and value, all kept as text.
     */
    public static class EnvEntry
    {
        public final String description;
        public final String name;
        public final String type;
        public final String value;

        public EnvEntry(Element rawEnvEntry)
        {
            this.description =
                XMLDOMUtil.extractSingleChildText("description", rawEnvEntry);
            this.name =
                XMLDOMUtil.extractSingleChildText("env-entry-name", rawEnvEntry);
            this.type =
                XMLDOMUtil.extractSingleChildText("env-entry-type", rawEnvEntry);
            this.value =
                XMLDOMUtil.extractSingleChildText("env-entry-value", rawEnvEntry);
        }
    }

    /**
     * Prints a header line, then each field on its own tab-indented line in declaration order.
     */
    public static void printEjbRefs(EjbRefDesc ref)
    {
        System.out.println("\nejb-ref:");
        System.out.println("\t" + ref.description);
        System.out.println("\t" + ref.ejbRefName);
        System.out.println("\t" + ref.ejbRefType);
        System.out.println("\t" + ref.home);
        System.out.println("\t" + ref.remote);
        System.out.println("\t" + ref.ejbLink);
    }

    public static void printResourceRefs(ResourceRefDesc ref)
    {
        System.out.println("\nresource-ref:");
        System.out.println("\t" + ref.description);
        System.out.println("\t" + ref.resRefName);
        System.out.println("\t" + ref.resType);
        System.out.println("\t" + ref.resAuth);
    }

    /**
     * Prints only name, value and type, as name = value (type); an entry named max with value 5
     * and type java.lang.Integer prints max = 5 (java.lang.Integer), and its description is not
     * shown.
     */
    public static void printEnvEntry(EnvEntry entry)
    {
        System.out.println("\nenvEntry:");
        System.out.println("\t" + entry.name + " = " + entry.value + " (" +
                           entry.type + ")");
    }

    /**
     * Expects the descriptor file path as the first argument; a missing argument or any other
     * failure is caught and its stack trace printed instead of being thrown.
     */
    public static void main(String[] argv)
    {
        try {
            if (argv.length < 1) {
                throw new Exception("give application-client.xml as argument");
            }

            FileInputStream f = new FileInputStream(argv[0]);
            ApplicationClientDescriptor appClientDesc =
                new ApplicationClientDescriptor(f);
            
            System.out.println("application-client display-name: " +
                               appClientDesc.getDisplayName());

            // Output is grouped by kind: all ejb-refs first, then resource-refs, then env-entries,
            // regardless of their order in the file.
            Iterator ejbRefs = appClientDesc.getEjbRefs();
            while (ejbRefs.hasNext()) {
                printEjbRefs((EjbRefDesc) ejbRefs.next());
            }

            Iterator resourceRefs = appClientDesc.getResourceRefs();
            while (resourceRefs.hasNext()) {
                printResourceRefs((ResourceRefDesc) resourceRefs.next());
            }

            Iterator envEntries = appClientDesc.getEnvEntries();
            while (envEntries.hasNext()) {
                printEnvEntry((EnvEntry) envEntries.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
