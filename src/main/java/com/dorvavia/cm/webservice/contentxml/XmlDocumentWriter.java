/*
 * Serializes DOM documents as indented XML text into a Writer in a chosen charset. Each thread
 * keeps its own Transformer, created on first use from one shared factory. writeDocument sets the
 * output encoding on that transformer before every transform.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.common.lang.DisposableThreadLocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlDocumentWriter
{

    TransformerFactory _transformerFactory;

    /**
     * Holds one Transformer per thread, because a single Transformer instance must not be used by
     * several threads at once.
     */
    private DisposableThreadLocal<Transformer> _transformer = new DisposableThreadLocal<Transformer>();

    public XmlDocumentWriter()
    {
        _transformerFactory = TransformerFactory.newInstance();
    }

    /**
     * Returns this thread's indenting Transformer, creating it on first use.
     * 
     * @return an indenting Transformer for the current thread
     * @throws TransformerConfigurationException
     */
    public Transformer getTransformer() throws TransformerConfigurationException
    {
        Transformer transformer = _transformer.get();

        if (transformer == null) {

            // A TransformerFactory is not guaranteed to be thread-safe, so creating transformers
            // is serialized on it.
            synchronized (_transformerFactory) {
                transformer = _transformerFactory.newTransformer();

                transformer.setOutputProperty(
                        OutputKeys.INDENT, "yes");

                _transformer.set(transformer);
            }
        }

        return transformer;
    }

    public void writeDocument(Document doc, Writer writer, String charSet)
        throws IOException, UnsupportedEncodingException
    {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try {
            Transformer transformer = getTransformer();
            // Set on every call because the per-thread transformer is reused across calls that may
            // ask for different charsets.
            transformer.setOutputProperty(OutputKeys.ENCODING, charSet);
            transformer.transform(new DOMSource(doc), new StreamResult(sink));
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        
        // The document is fully buffered as bytes in the chosen charset and decoded back with the
        // same charset; a charset name the JVM does not know makes this constructor throw
        // UnsupportedEncodingException.
        writer.write(new String(sink.toByteArray(), charSet));
    }

}
