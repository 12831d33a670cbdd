package com.dorvavia.textmining.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the outside text-mining service that textmining/TextMiningClient posts to (no such
 * service can be had). Mapped at /resources/metadata/* of its web application (start.sh: /textmining):
 * <ul>
 * <li>POST add-entity with a dimension (XML of metadata Dimension, its entity chain) keeps the
 * entity in the data file (context parameter textmining.dataFile);</li>
 * <li>POST annotation with a document (XML of textmining Document: plan attribute, text element; or
 * its JSON, which the client's Jersey sends when a JSON provider comes first)
 * answers an annotation (XML of metadata Annotation): one hit for each kept entity whose name occurs
 * in the text, with the dimension, the entity chain and the occurrences.</li>
 * </ul>
 * Entities are kept as properties "dimensionId/entity/.../entity" = dimension name.
 */
public class TextMiningServiceStub extends HttpServlet
{
    private final Properties _entities = new Properties();
    private File _dataFile;

    public void init() throws ServletException
    {
        String dataFile = getServletContext().getInitParameter("textmining.dataFile");
        _dataFile = new File(dataFile != null ? dataFile : "textmining-entities.properties");
        if (_dataFile.exists()) {
            try (InputStream in = new FileInputStream(_dataFile)) {
                _entities.load(in);
            } catch (IOException e) {
                throw new ServletException("Could not read " + _dataFile, e);
            }
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if ("/annotation".equals(req.getPathInfo()) && req.getContentType() != null && req.getContentType().contains("json")) {
            // the client's Jersey may send the document as JSON (mapped notation: {"@plan": ..., "text": ...})
            JsonObject document = new JsonParser().parse(new InputStreamReader(req.getInputStream(), "UTF-8")).getAsJsonObject();
            annotate(document.has("@plan") ? document.get("@plan").getAsString() : "",
                document.has("text") ? document.get("text").getAsString() : "", resp);
            return;
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(req.getInputStream()).getDocumentElement();
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not well formed: " + e.getMessage());
            return;
        }
        String operation = req.getPathInfo();
        if ("/add-entity".equals(operation) && "dimension".equals(root.getNodeName())) {
            addEntity(root, resp);
        } else if ("/annotation".equals(operation) && "document".equals(root.getNodeName())) {
            Element textElement = child(root, "text");
            annotate(root.getAttribute("plan"), textElement != null ? textElement.getTextContent() : "", resp);
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected a dimension at add-entity or a document at annotation");
        }
    }

    private void addEntity(Element dimension, HttpServletResponse resp) throws IOException
    {
        StringBuilder path = new StringBuilder(dimension.getAttribute("id"));
        for (Element entity = child(child(dimension, "entities"), "entity"); entity != null;
             entity = child(child(entity, "entities"), "entity")) {
            path.append('/').append(entity.getAttribute("name"));
        }
        if (path.indexOf("/") < 0 || dimension.getAttribute("id").length() == 0) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "A dimension with an id and an entity chain is needed");
            return;
        }
        synchronized (_entities) {
            _entities.setProperty(path.toString(), dimension.getAttribute("name"));
            _dataFile.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(_dataFile)) {
                _entities.store(out, "Entities of the text-mining stand-in: dimensionId/entity/... = dimension name");
            }
        }
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    private void annotate(String plan, String text, HttpServletResponse resp) throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><annotation taxonomy-id=\"")
            .append(escape(plan)).append("\"><hits>");
        synchronized (_entities) {
            for (String path : _entities.stringPropertyNames()) {
                String[] segments = path.split("/");
                Matcher matcher = Pattern.compile("\\b" + Pattern.quote(segments[segments.length - 1]) + "\\b",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
                List<int[]> occurrences = new ArrayList<int[]>();
                while (matcher.find()) {
                    occurrences.add(new int[] { matcher.start(), matcher.end() });
                }
                if (occurrences.isEmpty()) {
                    continue;
                }
                xml.append("<hit><dimension id=\"").append(escape(segments[0])).append("\" name=\"")
                    .append(escape(_entities.getProperty(path))).append("\" enumerable=\"false\">");
                for (int i = 1; i < segments.length; i++) {
                    xml.append("<entities><entity id=\"").append(escape(segments[i])).append("\" name=\"")
                        .append(escape(segments[i])).append("\">");
                }
                for (int i = 1; i < segments.length; i++) {
                    xml.append("</entity></entities>");
                }
                xml.append("</dimension><occurrences>");
                for (int[] occurrence : occurrences) {
                    xml.append("<occurrence begin=\"").append(occurrence[0]).append("\" end=\"").append(occurrence[1]).append("\"/>");
                }
                xml.append("</occurrences></hit>");
            }
        }
        xml.append("</hits></annotation>");
        resp.setContentType("application/xml; charset=UTF-8");
        resp.getOutputStream().write(xml.toString().getBytes("UTF-8"));
    }

    private static Element child(Element parent, String name)
    {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
