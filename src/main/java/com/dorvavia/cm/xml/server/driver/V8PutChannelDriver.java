/*
 * Extends the HTTP PUT/POST driver so that a response fails not only on a non-2xx status but also
 * when its body cannot be parsed as XML or contains any error element in the V8_NAME_SPACE
 * namespace.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;

@PublicApi
public class V8PutChannelDriver extends HttpPutChannelDriver {
    public static final String CLASS = V8PutChannelDriver.class.getName();

    public static final Logger LOGGER = Logger.getLogger(CLASS);

    public static final String V8_NAME_SPACE = "http://www.dorvavia.com/dorvavia/cm/xmlio";

    protected final DocumentBuilder _documentBuilder;

    public V8PutChannelDriver(ConfigRead config)
            throws ParserConfigurationException {
        this(config, null);
    }

    public V8PutChannelDriver(ConfigRead config, InputNode input)
            throws ParserConfigurationException {
        super(config, input);

        DocumentBuilderFactory f;

        f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the prefixed XPath below to match elements by
        // namespace URI.
        f.setNamespaceAware(true);
        // server responses must not pull in external entities
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        _documentBuilder = f.newDocumentBuilder();
    }

    @Override
    public boolean checkResponse(int responseCode, String responseMessage,
            String response) {
        // A status outside 200 to 299 already counts as a failure, so the body is parsed only for
        // successful statuses.
        if (super.checkResponse(responseCode, responseMessage, response)) {
            return true;
        }

        boolean error = false;

        try {
            // The body is turned back into bytes with the platform default charset before parsing.
            InputStream is = new ByteArrayInputStream(
                    response.getBytes());

            Document _document = _documentBuilder.parse(is);

            // Matches error elements at any depth; the cmio prefix is bound to V8_NAME_SPACE on
            // the next line, so the prefix the server uses does not matter.
            XPath xpath = new DOMXPath("//cmio:error");

            xpath.addNamespace("cmio", V8_NAME_SPACE);

            List nodes = xpath.selectNodes(_document);

            if (nodes != null && nodes.size() > 0) {
                LOGGER.log(Level.WARNING, "Error in response from server",
                        new Object[] { nodes, response });

                error = true;
            }
        } catch (RuntimeException re) {
            // Runtime exceptions propagate to the caller, while checked ones from parsing or XPath
            // evaluation mark the response as failed.
            throw re;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unparsable response from server:",
                    new Object[] { response, e });
            error = true;
        }

        return error;
    }

}
