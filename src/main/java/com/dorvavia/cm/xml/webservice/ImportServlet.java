/*
 * Imports XML documents or jars into the CM server. The data arrives either as a multipart POST
 * field named "document" or as a raw PUT body. Each upload is first copied to a temporary file,
 * then imported through a DocumentImporter obtained from the provider, and the file is deleted in
 * a finally block when the request ends. If the "result" parameter is "true", the ids of the
 * imported contents are sent back as XML. A package-private constructor can replace the default
 * provider, which builds a DispatchingDocumentImporter on the helper's CM server. Each request is
 * wrapped in a helper login and logout.
 */
package com.dorvavia.cm.xml.webservice;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.io.DispatchingDocumentImporter;
import com.dorvavia.cm.xml.util.XMLGenerator;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Takes a document from the request body and feeds it to a
 * DocumentImporter.
 */
@PublicApi
public class ImportServlet extends HttpServlet
{
    final protected static String CLASS = ImportServlet.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private final XMLWebServiceServletHelper helper;
    
    private DocumentImporterProvider documentImporterProvider;
    
    /**
     * This initializer runs before the constructor assigns helper. It works because the anonymous
     * class reads helper.cmServer only when getDocumentImporter is called. Each call builds a
     * fresh importer.
     */
    private final DocumentImporterProvider DEFAULT_DOCUMENT_IMPORTER_PROVIDER = 
        new DocumentImporterProvider()
        {
            @Override
            public DocumentImporter getDocumentImporter()
                throws ParserConfigurationException
            {
                return new DispatchingDocumentImporter(helper.cmServer);
            }
        };
    
    public ImportServlet()
    {
        this.helper = new XMLWebServiceServletHelper();
        this.documentImporterProvider = DEFAULT_DOCUMENT_IMPORTER_PROVIDER;
    }

    /**
     * Lets another provider be injected; with a null provider doImport fails with a
     * NullPointerException, which is wrapped in a RuntimeException.
     */
    ImportServlet(DocumentImporterProvider provider)
    {
        this.helper = new XMLWebServiceServletHelper();
        this.documentImporterProvider = provider;
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        
        helper.init(config);
    }

    /**
     * Picks the input format from type: only "jar" opens the file as a JarFile, and any other
     * value, null included, reads it as a plain stream. The file is closed in a finally block.
     * Parser setup errors become ServletException, and every other failure becomes
     * RuntimeException.
     */
    public Policy [] doImport( String type, File toImport ) 
        throws ServletException
    {
        Policy[] importedContents = null;
        
        try {
            DocumentImporter importer = documentImporterProvider.getDocumentImporter();
            
            if ("jar".equals(type)) {
                JarFile file = new JarFile(toImport);
                
                try {
                    importer.importXML(file);
                
                    importedContents = importer.getImportedContent();
                } finally {
                    file.close();
                }
            }
            else {
                FileInputStream file = new FileInputStream(toImport);
                
                try {
                    importer.importXML(file);
                    
                    importedContents = importer.getImportedContent();
                } finally {
                    StreamUtil.close(file);
                }
            }
            
            return importedContents;
        } catch (ParserConfigurationException e) {
            throw new ServletException("Can't create XML parser" , e);            
        } catch (Exception e) {
                    throw new RuntimeException(e.getMessage(),e);
        } 
            
    }
   

    /**
     * Import an xml document from a multipart/form-data POST.
     * 
     * An optional HTTP parameter "result" can be set to "true" to 
     * let the servlet return the ids of the imported Contents as XML.
     */
    protected void doPost( HttpServletRequest request,
                HttpServletResponse response )
        throws ServletException
    {
        // Returns no body unless "result" equals "true" in any letter case; every failure is
        // rethrown as a ServletException.
        File tmpFile = null;
        InputStream in = null;
        
        try {
            in = extractXMLFromMultipartForm(request);
            tmpFile = writeToTempFile( in );
            Policy[] imported = doImport( request.getParameter("type"), tmpFile );
            if ( request.getParameter("result")!=null && request.getParameter("result").equalsIgnoreCase("true") ){
                respond( response, imported );
            }
        } catch (Exception e) {
            throw new ServletException( e );
        } finally{
            // Close errors are ignored and the temp file is deleted in every case, so a failed
            // import leaves no file behind.
            try{
                if ( in!=null ){
                    in.close();
                }    
            } catch (IOException e){
                
            }
            if ( tmpFile!=null ) tmpFile.delete();
        }
    }

    /**
     * Copies the whole stream into a new file in the default temp directory and closes both
     * streams on success. The input side may be the request body or the upload part. The caller
     * owns the returned file and must delete it.
     */
    static File writeToTempFile( InputStream in ) throws IOException
    {
        File tmpFile = File.createTempFile("importservlet", "tmp");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
        StreamUtil.connect( in, out );
        out.close();
        out = null;
        in.close();
        in = null;
        return tmpFile;
    }

    /**
     * XML document in PUT body.
     * 
     * An optional HTTP parameter "result" can be set to "true" to let the servlet
     * return the ids of the imported contents as XML. 
     */
    protected void doPut( HttpServletRequest request,
                HttpServletResponse response )
        throws ServletException, IOException
    {
        File tmpFile = null;
        try {        
            tmpFile = writeToTempFile( request.getInputStream() );
            Policy[] imported = doImport( request.getParameter("type"), tmpFile );
            if ( request.getParameter("result")!=null && request.getParameter("result").equalsIgnoreCase("true") ){
                respond( response, imported );
            }                
        } catch (Exception e) {
            throw new ServletException( e );
        } finally {
            if ( tmpFile!=null ) tmpFile.delete();
        }
    }

    /**
     * Parts up to 22 bytes are held in memory and larger ones are spooled to java.io.tmpdir. The
     * loop stops at the first part named "document". If there is no such part, the last part is
     * returned. If the request has no parts, item stays null and the call fails with a
     * NullPointerException.
     */
    public static InputStream extractXMLFromMultipartForm(HttpServletRequest request)
        throws FileUploadException, UnsupportedEncodingException, IOException
    {        
        DiskFileItemFactory factory = new DiskFileItemFactory(22, new File(System.getProperty("java.io.tmpdir")));
        FileUpload fileUpload = new FileUpload(factory);
        Iterator<?> items = fileUpload.parseRequest(request).iterator();
                
        FileItem item = null;
        while ( items.hasNext() ){
            item = (FileItem) items.next();
            if ( "document".equals( item.getFieldName() ) ) {
                break;
            }
        }
        return item.getInputStream();
    }

    protected void respond( HttpServletResponse response, Policy[] imported )
        throws TransformerException, IOException
    {
        // Setting the charset before getWriter makes the writer encode with the same charset the
        // XML declares.
        response.setContentType("text/xml; charset=" + helper.charset);
        
/*
<importresult>
    <contentid>
        <major>078545</major>
        <minor>0</minor>
        <version>2053</version>
    </contentid>
    ...
</importresult>        
*/

        Document document = helper.documentBuilder.newDocument();

        Element importResult = document.createElementNS(
            "http://www.dorvavia.com/dorvavia/cm/xmlio", "importresult" );
        // The plain xmlns attribute makes the serializer write a default namespace declaration
        // matching the namespace the elements were created in.
        importResult.setAttribute( "xmlns", "http://www.dorvavia.com/dorvavia/cm/xmlio" );

        // go through all imported contents
        for ( int i=0; i<imported.length; i++ ) {
            Element contentId = document.createElementNS( 
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

            VersionedContentId id = imported[i].getContentId();
            
            Element major = document.createElementNS( 
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
            contentId.appendChild( major );
            major.appendChild( document.createTextNode( "" + id.getMajor() ) );
                
            Element minor = document.createElementNS( 
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "minor");
            contentId.appendChild( minor );
            minor.appendChild( document.createTextNode( "" + id.getMinor() ) );
           
            // Symbolic ids carry no version, so the version element is left out for them.
            if (!id.isSymbolicId()) {
                Element version = document.createElementNS( 
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "version");
                contentId.appendChild( version );            
                version.appendChild( document.createTextNode( "" + id.getVersion() ) );
            }

            importResult.appendChild( contentId );
        }
        
        document.appendChild( importResult );

        StringWriter sw = new StringWriter();
        // The document is serialized to a string first, so nothing reaches the response if
        // serialization fails.
        XMLGenerator.writeDocument( helper.charset, document, sw );
        sw.flush();
        Writer responseWriter = response.getWriter();
        responseWriter.write( sw.toString() );
        responseWriter.flush();
    }

    /**
     * Same login, dispatch and logout bracket as the export servlet, and exceptions map to
     * responses in the same way.
     */
    @Override
    public final void service( HttpServletRequest request,
                               HttpServletResponse response )
        throws ServletException,IOException
    {
    	try {
    	    boolean loggedIn = helper.login(request);
        	
        	try {
                super.service( request, response );
        	} finally {
        		helper.logout(loggedIn);
        	}
    	} catch (AuthenticationFailureException e) {
    		helper.doAuthenticationFailure(response, e);
    	} catch (ServletException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new ServletException(e.getMessage(), e);
    	}
    }

}
