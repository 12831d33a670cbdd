package com.dorvavia.cm.webservice.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Serializes with the output settings of one shared Transformer; Transformer instances are not
 * thread-safe, so each call transforms with a Transformer of its own.
 */
public class DocumentWriterXml implements DocumentWriter {

    private final Transformer transformer;

    /**
     * Creates a new instance for a transformer. The transformer will be used to serialize XML
     * documents.
     *
     * @param transformer the transformer used to serialize
     */
    public DocumentWriterXml(Transformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public void writeNode(Node node, Writer writer) throws IOException {
        // A null node writes nothing and returns normally.
        if (node != null) {
            try {
                // each call gets its own Transformer with the output settings of the given one
                Transformer copy = TransformerFactory.newInstance().newTransformer();
                copy.setOutputProperties(transformer.getOutputProperties());
                copy.transform(new DOMSource(node), new StreamResult(writer));
            } catch (TransformerException e) {
                // Transform failures are rethrown as IOException with the same message.
                throw new IOException(e.getMessage());
            }
        }
    }

}
