/*
 * Imports XML into the content server by reading each document's root element and passing the
 * document to the matching importer: template definition, content batch, bootstrap or model type.
 * Files, strings and streams are parsed with one shared DocumentBuilder and then dispatched. Jar
 * files go through DocumentImporterUtil, which calls back into the three-argument importXML for
 * each XML entry. Content returned by the delegated importers is gathered in importedContent
 * across calls until clearImportedContent is called. The jar variant with skipImported also loads
 * and afterwards stores an import history keyed by the manifest's Document-ImportId attribute.
 */
package com.dorvavia.cm.xml.io;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.xml.Constants;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.DocumentImporterFactory;
import com.dorvavia.cm.xml.impl.DocumentImporterUtil;
import com.dorvavia.cm.xml.impl.ImportedFiles;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.cm.xml.parsing.impl.bootstrap.XMLBootstrapImporter;
import com.dorvavia.common.xml.DOMUtil;
import com.dorvavia.model.ModelDomainWithPersistence;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.ModelXMLUtil;
import com.dorvavia.model.pojo.PojoManager;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@PublicApi
public class DispatchingDocumentImporter implements DocumentImporter
{
	protected final static String CLASS
    		= DispatchingDocumentImporter.class.getName();

	protected final static Logger logger = Logger.getLogger(CLASS);

	protected final static String TEMPLATE_XML_NS
    	= "http://www.dorvavia.com/dorvavia/cm/app/xml";
	
	protected final static String TEMPLATE_XML_IMPORTER =
	    "com.dorvavia.cm.app.impl.xml.TemplateXMLValidator";

	PolicyCMServer cmServer;
	
	UserServer userServer;

	/**
	 * Created once in the constructor and reused for every string, stream and file parse, and also
	 * passed to DocumentImporterUtil for jar entries.
	 */
	DocumentBuilder docBuilder;
	
	/**
	 * Null until setBaseUrl is called, and read only when a batch document is imported.
	 */
	URL baseUrl;
	
	/**
	 * A LinkedHashSet keeps the order in which content was first imported and drops a policy added
	 * twice.
	 */
	protected Set<Policy> importedContent = new LinkedHashSet<Policy>();

    /**
     * Gets an array of all the content objects imported.
     */
    public Policy[] getImportedContent()
    {
        // Returns a new array in insertion order; an empty set gives an empty array.
        return importedContent.toArray(new Policy[0]);
    }

    public void clearImportedContent() { importedContent.clear(); }
	
	public DispatchingDocumentImporter(PolicyCMServer server) throws ParserConfigurationException 
	{
		this.cmServer = server;
		this.userServer = PolicyUtil.getUserServer(server);
		docBuilder = DOMUtil.newDocumentBuilder();
	}

	public void importXML(Document doc) throws Exception
	{
		importXML(doc, null, null);
	}

	public void importXML(Document doc, JarFile jarFile) throws Exception
	{
		importXML(doc, jarFile, null);
	}

	/**
	 * Checks the root element in a fixed order, and the first match wins. Each branch except
	 * modelType copies its importer's content into importedContent; a model type adds nothing
	 * there. An unrecognized root throws UnsupportedOperationException, which DocumentImporterUtil
	 * logs and rethrows for jar entries.
	 */
	public void importXML(Document doc, JarFile jarFile, String dir) throws Exception
	{
		Element element = doc.getDocumentElement();
		
		if(XMLDOMUtil.checkElement(TEMPLATE_XML_NS, 
						"template-definition", element))
		{
            // The template importer is loaded by name since it may be
            // missing from the classpath.
			try
			{
			    // The class must have a public constructor taking (PolicyCMServer, UserServer).
			    // Only ClassNotFoundException is logged below; other reflection failures propagate
			    // unchanged.
			    DocumentImporter templateImporter = (DocumentImporter) Class.forName(TEMPLATE_XML_IMPORTER).
                                getConstructor(PolicyCMServer.class, UserServer.class).newInstance(cmServer, userServer);
			    
			    templateImporter.importXML(doc, jarFile, dir);
			    
	            Policy[] imported = templateImporter.getImportedContent();
	            for(int i = 0; i < imported.length; i++)
	                importedContent.add(imported[i]);
			}
			catch(ClassNotFoundException cnfe)
			{
				logger.warning("Unable to import template xml since " +
				                TEMPLATE_XML_IMPORTER + " is missing in classpath.");
				throw cnfe;
			}
		}
		else if(XMLParser.checkElement("batch", element))
		{
			// A fresh XMLImporter is built for each batch document, so its imported list holds
			// only this document's content before it is merged.
			XMLImporter contentImporter = (XMLImporter) DocumentImporterFactory.getDocumentImporter(cmServer, baseUrl);

			contentImporter.importXML(doc, jarFile, dir);
            Policy[] imported = contentImporter.getImportedContent();
            for(int i = 0; i < imported.length; i++)
                importedContent.add(imported[i]);
		}
        else if (XMLDOMUtil.checkElement(Constants.BOOTSTRAP_XML_NS, "bootstrap", element))
        {
            DocumentImporter bootstrapImporter = new XMLBootstrapImporter(cmServer);
            bootstrapImporter.importXML(doc, jarFile, dir);
            Policy[] imported = bootstrapImporter.getImportedContent();
            for(int i = 0; i < imported.length; i++)
                importedContent.add(imported[i]);
        }
		// ModelXML            
		else if (XMLParser.checkElement("modelType", element)) {

		    // Requires cmServer to also implement CmClientProvider; otherwise the cast throws
		    // ClassCastException.
		    CmClient cmClient = 
		        ((CmClientProvider) cmServer).getCmClient();
		    
		    PojoManager pojoManager = cmClient.getPojoManager();
		    
		    Caller caller = cmServer.getCurrentCaller();

		    // A request with no current caller still runs, as NOBODY_CALLER, because the pojo
		    // manager is given a subject in every case.
		    if (caller == null) {
		        caller = Caller.NOBODY_CALLER;
		    }
		
		    CMSubject subject = ServiceUtil.convertCaller(caller);
		    
		    pojoManager.setCaller(subject);
		    ModelDomainWithPersistence modelDomain = (ModelDomainWithPersistence) pojoManager.getModelDomain();
		    
		    ModelStoreFactory modelStoreFactory = modelDomain.getModelStoreFactory();
		
		    ModelWrite modelTypeModel = null;
		    
		    // The root element is turned into a model, then a model type is built from that model
		    // and persisted through the same model domain.
		    modelTypeModel = 
		        (ModelWrite) ModelXMLUtil.fromXMLDispatcher(element,
		                                                    null,
		                                                    modelTypeModel,
		                                                    modelDomain,
		                                                    modelStoreFactory,
		                                                    null);
		   
		    ModelType modelType = modelDomain.createModelTypeFromModel(modelTypeModel);

		    modelDomain.persistModelType(modelType);
		}
		else
		{
		    throw new UnsupportedOperationException("Unrecognized XML document: " + 
		        element.getLocalName() + "[" + element.getNamespaceURI() + "]");
		}
	}

	/**
	 * @see com.dorvavia.cm.xml.DocumentImporter#importXML(String)
	 */
	public void importXML(final String s) throws Exception
	{
		// The string is encoded as UTF-8 bytes so that the shared parser can read it as a stream.
		importXML(docBuilder.parse(new ByteArrayInputStream(s.getBytes("UTF-8"))));
	}

	/**
	 * Node types that are not listed, such as document type and entity reference, map to
	 * "Unknown".
	 */
	public static String nodeTypeAsString(Node node)
	{
		switch(node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				return "Element";

            case Node.ATTRIBUTE_NODE:
                return "Attribute";

            case Node.TEXT_NODE:
                return "Text";

            case Node.CDATA_SECTION_NODE:
                return "CDATA section";

            case Node.ENTITY_NODE:
                return "Entity";

            case Node.PROCESSING_INSTRUCTION_NODE:
                return "Processing instruction";
                
            case Node.COMMENT_NODE:
                return "Comment";

            case Node.DOCUMENT_NODE:
                return "Document node";

            case Node.DOCUMENT_FRAGMENT_NODE:
				return "Document fragment";

            case Node.NOTATION_NODE:
				return "Notation";
				
			default:
				return "Unknown";
		}
	}

	/**
	 * @see com.dorvavia.cm.xml.DocumentImporter#importXML(java.io.File)
	 */
	public void importXML(File file) throws Exception
	{
		// Directories and missing paths are rejected before any parsing is attempted.
		if(!file.isFile())
			throw new IllegalArgumentException("File '" + file + "' is not a regular file, can not import.");
			
		// Passes the absolute parent directory as dir, whereas jar entries pass their directory
		// inside the jar.
		String dir = file.getAbsoluteFile().getParent();
		
		importXML(docBuilder.parse(new FileInputStream(file)), null, dir);
	}

	/**
	 * @see com.dorvavia.cm.xml.DocumentImporter#importXML(java.io.InputStream)
	 */
	public void importXML(final InputStream s) throws Exception
	{	
		// No jar and no directory are passed, so the document has nothing to resolve relative
		// references against.
		importXML(docBuilder.parse(s));
	}

	/**
	 * @see com.dorvavia.cm.xml.DocumentImporter#importXML(java.util.jar.JarFile)
	 */
	public void importXML(JarFile input) throws Exception
	{   
		// No import history is used here, so every listed and other XML entry is imported.
		DocumentImporterUtil.importXML(input, this, docBuilder);
	}

    public void importXML(JarFile input, boolean skipImported) throws Exception {
        // This is null when the jar has no manifest or no Document-ImportId attribute; in that
        // case nothing is skipped and nothing is stored.
        ImportedFiles importHistory = DocumentImporterUtil.getImported(cmServer, input);

        try {
            DocumentImporterUtil.importXML(input, this, docBuilder, importHistory, skipImported);
        } finally {
            try { 
                if (importHistory != null) {
                    importHistory.store();
                }
                
            } catch (Exception e) {             
                logger.log(
                        Level.WARNING, String.format("Could not store import history in '%s'",
                                importHistory.getImportHistoryId()), e);
            }
        }
    }

	public void setBaseUrl(URL url)
	{
		this.baseUrl = url;
	}

	public static InputStream getStreamFromJar(JarFile input, int docNo)
			throws IOException, SyntaxErrorException 
	{
		return null;
	}

}
