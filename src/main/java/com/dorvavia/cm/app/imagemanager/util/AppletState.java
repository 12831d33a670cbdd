package com.dorvavia.cm.app.imagemanager.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data structure for parsed image editor state<br><br>
 * {@link AppletState} is used to modify the visual state of the applet.
 * Undo sequences and suggestions are also stored here.
 *
 * <pre>
 * Structure:
 * =======================================================================================
 * AppletState
 *   ArrayList of EditMode, editModes
 *
 *
 * EditMode
 *   in EditMode tag in docs: name, label, description
 *   ref to org.w3c node, node
 *
 *   refs to nodes and list of: preProcessNode, preProcess
 *   refs to nodes and list of: suggestNode, suggest
 *   refs to log node and list of: manualNode, manual
 *   refs to log node and list of: undoneNode, undone
 *   Ref to objects: buttons
 *   Refs to objects: children, derivatives, childEditModes
 *
 *
 * Derivative
 *   in Derivative tag in docs: name, label, description
 *   ref to org.w3c node, node
 *
 *   refs to nodes and list of: postProcessNode, postProcess
 *
 *
 * AppletMode
 *   ref to EditMode: parent
 *   Common for Derivative and EditMode: getAllTransforms
 *
 *
 * Transform
 *   code
 *   ref to org.w3c node, node
 *
 *
 * ButtonSet
 *   ref to org.w3c node, node
 *   name
 *   Refs to buttons: children, buttons
 *   isExpanded
 *
 *
 * Separator
 *   Class just to signal that it is a separator and not a Button
 *   static Separator separator
 *
 *
 * Button
 *   ref to org.w3c node, node
 *   ref to String: label, iconSource, action
 *   params
 *</pre>
 *
 * @see Button
 * @see ButtonSet
 * @see Derivative
 * @see EditMode
 * @see Transform
 */
@PublicApi
public final class AppletState {
    /**
     * DOM node representing the whole image applet.<pre>
     * Example:
     * &lt;imageapplet&gt;...&lt;/imageapplet&gt;
     *</pre>
     */
    public Document doc;
    /**
     * Processing factory class<pre>
     *</pre>
     */
    public String imageTransformFactoryClass;
    /**
     * DOM node containing the whole image applet.<pre>
     * Example:
     * &lt;imageapplet&gt;...&lt;/imageapplet&gt;
     *</pre>
     */
    private Element imageAppletNode;
    /**
     * Has the image been modified?<pre>
     *</pre>
     */
    private String modified;
    /**
     * List that contains references to all EditModes<pre>
     *</pre>
     */
    public ArrayList<EditMode> editModes;
    /**
     * List that contains references to all the ButtonSets<pre>
     * (whereas editModes.buttonSet only contains a reference to the one
     * used in that editMode).
     *</pre>
     */
    public ArrayList<ButtonSet> allButtonSets;
    /**
     * Map with named ButtonSets in order to expand "include" in ButtonSets<pre>
     *</pre>
     */
    public HashMap<Object, Object> namedButtonSets;
    /**
     * Map with named EditModes in order to reference them by name<pre>
     *</pre>
     */
    public HashMap<Object, Object> namedEditModes;
    /**
     * Map with named derivatives in order to reference them by name<pre>
     *</pre>
     */
    public HashMap<Object, Object> namedDerivatives;

    /**
     *  Throw exception
     */
    private void xmlError(String err)
            throws Exception {
        // This always throws, so code after a call runs only when the caller's check passed.
        throw new Exception(err);
    }

    /**
     * Has the image been changed?<pre>
     *</pre>
     */
    public boolean isModified()
            throws Exception {
        // A missing modified attribute, or any value other than "true", reads as not modified.
        return "true".equals(modified);
    }

    /**
     * Set modified state<pre>
     *</pre>
     */
    public void setModified(boolean m)
            throws Exception {
        modified = (m ? "true" : "false");
        // The flag is kept as an attribute on <imageapplet> so that it survives encode and decode.
        imageAppletNode.setAttribute("modified", modified);
    }

    /**
     * Do a transformation for real. Add as a DOM node in modifications tree<pre>
     * Set modified flag.
     *</pre>
     */
    public void doTrans(EditMode ed, String name)
            throws Exception {
        setModified(true);
        Element e = doc.createElement("transform");
        e.setAttribute("code", name);
        // manualNode is set for every parsed editmode, because handleEditMode adds a <manual>
        // element when one is missing.
        ed.manualNode.appendChild(e);
        Transform t = new Transform();
        t.code = name;
        t.node = e;
        ed.manual.add(t);
        // A new transform drops the whole redo history, both the list and its DOM nodes.
        ed.clearAllUndone();
    }

    /**
     * Undo a transform<pre>
     * If possible, move from undo to redo.
     * Set modified flag.
     *</pre>
     */
    public String undoTrans(EditMode ed)
            throws Exception {
        // An empty manual log changes nothing, not even the modified flag, and the method returns
        // null.
        int s = ed.manual.size();
        if (s < 1) {
            return null;
        }
        setModified(true);
        Transform t = ed.manual.get(s - 1);
        ed.manual.remove(s - 1);
        // Undo takes the last entry of manual and pushes it to the front of undone, so redo can
        // take index 0. Example: manual [a, b, c] and two undos give manual [a] and undone [b, c].
        // One redo then gives manual [a, b] and undone [c].
        ed.undone.add(0, t);
        ed.manualNode.removeChild(t.node);
        // The same DOM node is moved, not copied, so the <undone> section mirrors the list with
        // the most recently undone transform first. When the section is empty, getFirstChild() is
        // null and insertBefore then appends.
        ed.undoneNode.insertBefore(t.node, ed.undoneNode.getFirstChild());
        return t.code;
    }

    /**
     * Redo a transform<pre>
     * If possible, move from redo to undo.
     * Set modified flag.
     *</pre>
     */
    public String redoTrans(EditMode ed)
            throws Exception {
        int s = ed.undone.size();
        // An empty undone log changes nothing and the method returns null.
        if (s < 1) {
            return null;
        }
        setModified(true);
        // Index 0 holds the most recently undone transform, so redos replay in the reverse order
        // of the undos.
        Transform t = ed.undone.get(0);
        ed.undone.remove(0);
        ed.manual.add(t);
        ed.undoneNode.removeChild(t.node);
        ed.manualNode.appendChild(t.node);
        return t.code;
    }

    /**
     * Update transient state, that is, manual and undone log<pre>
     *</pre>
     */
    public void updateTransient(AppletState old)
            throws Exception {
        copyTransientList(editModes, old.editModes);
    }

    /**
     * Update list of editmodes<pre>
     *</pre>
     */
    private void copyTransientList(List<EditMode> to, List<EditMode> from)
            throws Exception {
        // For each new editmode
        Iterator<EditMode> ito = to.iterator();
        while (ito.hasNext()) {
            EditMode t = ito.next();
            // Find editmode
            EditMode f = null;
            Iterator<EditMode> itof = from.iterator();
            while (itof.hasNext() && f == null) {
                f = itof.next();
                if (!f.name.equals(t.name)) {
                    f = null; // Keep searching
                }
            }
            if (f == null) {
                // Not found. Keep default suggest
                continue;
            }
            t.copyTransient(f);
        }
    }

    /**
     * Apply the suggestions of every editmode that has no
     * manual or undone transforms yet.
     */
    public void suggestIfClean()
            throws Exception {
        Iterator<EditMode> it = editModes.iterator();
        while (it.hasNext()) {
            suggestIfClean(it.next(), true);
        }
    }

    /**
     * Apply the suggestions of the editmode if it has no
     * manual or undone transforms yet, optionally for its children too.
     */
    public void suggestIfClean(EditMode em, boolean recurse)
            throws Exception {
        // Children are handled before their parent. Each editmode checks only its own manual and
        // undone logs, so a clean child still gets its suggestions under a parent that has been
        // edited.
        if (recurse) {
            // Do depth-first for children
            Iterator<EditMode> itme = em.childEditModes.iterator();
            while (itme.hasNext()) {
                suggestIfClean(itme.next(), true);
            }
        }
        // Have we done any changes on this editmode?
        if (em.manual.size() > 0 || em.undone.size() > 0) {
            return; // Dont suggest
        }
        // Do transformation if clean
        Iterator<Transform> it = em.suggest.iterator();
        while (it.hasNext()) {
            // doTrans records each suggestion as a manual transform and sets modified, so
            // suggestions can be undone. A second call finds the editmode no longer clean and does
            // not apply them again.
            doTrans(em, it.next().code);
        }
    }

    /**
     * Encode for use in HTTP parameters<pre>
     *</pre>
     */
    public String urlEncode()
            throws Exception {
        // Both directions use UTF-8. The text comes from encode, so the same fallback applies
        // here.
        return URLEncoder.encode(encode(), "UTF-8");
    }

    /**
     * Parse encodings given in HTTP parameters<pre>
     *</pre>
     */
    public void urlDecode(String s)
            throws Exception {
        // The decoded text must be a full document with <imageapplet> as its first node, or decode
        // fails.
        decode(URLDecoder.decode(s, "UTF-8"));
    }

    /**
     * Write XML document to string<pre>
     *</pre>
     */
    public String encode()
            throws Exception {
        String xml = null;

        DOMSource domSource = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult resultStream = new StreamResult(bos);

        boolean xmlWriteSuccess = false;
        try {
            // Every Throwable from JAXP setup or output is caught here and leads to manualEncode
            // instead of an exception.
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer tf = tfactory.newTransformer();
            tf.transform(domSource, resultStream);
            xml = bos.toString("UTF-8");
            xmlWriteSuccess = true;
        } catch (NoClassDefFoundError e) {
        } catch (AccessControlException e) {
        } catch (Throwable e) {
            // ClassNotFoundException
            // IllegalAccessException
            // SecurityException
        }
        bos.close();

        // Fall back to writing the DOM by hand
        if (!xmlWriteSuccess) {
            // The fallback writes only the declaration, elements and attributes; text, comments
            // and other node types are skipped.
            xml = manualEncode();
        }

        return xml;
    }

    /**
     * Parse XML document from string<pre>
     *</pre>
     */
    public void decode(String s)
            throws Exception {
        // Parse this into an XML document tree
        InputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature set, the parser rejects any document that contains a DOCTYPE
            // declaration. A parser that does not know the feature throws, and parsing goes on
            // with only entity expansion turned off.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // Parser does not support the feature; keep entity expansion off below
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The parsed document replaces the old one, and docToObj rebuilds every object list from
        // it, so earlier EditMode and Button objects are no longer part of this state.
        doc = builder.parse(is);
        is.close();

        // Translate the XML into applet object
        docToObj();
    }

    /**
     * Encode this state, but not the static data<pre>
     * Remove static data from the appletstate and encode.
     *</pre>
     */
    public String encodeTransientOnly()
            throws Exception {
        AppletState as = copy();
        // After this only the editmode tree, the attributes and the manual and undone logs remain
        // in the copy.
        as.removeStatic();
        return as.encode();
    }

    /**
     * Encode this state, but not the static data<pre>
     *</pre>
     */
    public String urlEncodeTransientOnly()
            throws Exception {
        return URLEncoder.encode(encodeTransientOnly(), "UTF-8");
    }

    /**
     * Get derivative by name<pre>
     *</pre>
     */
    public Derivative getDerivativeByName(String name) {
        if (namedDerivatives != null) {
            return (Derivative) namedDerivatives.get(name);
        } else {
            return null;
        }
    }

    /**
     * Make copy of this object<pre>
     *</pre>
     */
    private AppletState copy()
            throws Exception {
        AppletState as = new AppletState();
        // The round trip through text gives a copy with its own DOM, so removeStatic on the copy
        // leaves this state's document untouched.
        as.decode(encode());
        return as;
    }

    /**
     * Remove all static data, such as preprocessor, button definitions, etc.<pre>
     *</pre>
     */
    private void removeStatic()
            throws Exception {
        Iterator<EditMode> it = editModes.iterator();
        while (it.hasNext()) {
            it.next().removeStatic();
        }
        removeTopButtonSets();
    }

    /**
     * Remove unused top level buttonsets<pre>
     *</pre>
     */
    private void removeTopButtonSets()
            throws Exception {
        if (doc == null)         // No data.
        {
           return;
        }
        Node n = doc.getFirstChild();
        if (n != null && "imageapplet".equals(n.getNodeName())) {
            // The NodeList is live, so removing while indexing would shift later children down.
            // Example: with children [bs1, bs2], removing bs1 at index 0 moves bs2 to index 0, and
            // the loop at index 1 would miss it.
            ArrayList<Node> removeList = new ArrayList<Node>();
            // For all top level children
            NodeList children = n.getChildNodes();
            int cnum = children.getLength();
            for (int c = 0; c < cnum; c++) {
                Node child = children.item(c);
                if ("buttonset".equals(child.getNodeName())) {
                    removeList.add(child);
                }
            }
            // Make a list first, then remove from DOM in order to avoid
            // problems with concurrent update
            Iterator<Node> it = removeList.iterator();
            while (it.hasNext()) {
                n.removeChild(it.next());
            }
        }
    }

    /**
     * Translate DOM node tree to Java objects<pre>
     *</pre>
     */
    private void docToObj()
            throws Exception {
        // The collections are created before the null check, so a state without a document still
        // has empty lists and maps.
        editModes = new ArrayList<EditMode>();
        allButtonSets = new ArrayList<ButtonSet>();
        namedButtonSets = new HashMap<Object, Object>();
        namedEditModes = new HashMap<Object, Object>();
        namedDerivatives = new HashMap<Object, Object>();
        if (doc == null) // No data.
        {
            return;
        }
        // Order matters: all buttonsets must be parsed and named before expansion, and expanded
        // before their buttons are copied into the editmodes.
        handleImageApplet(doc.getFirstChild());
        expandButtonSets();
        moveButtonsToEditMode();
        // These are needed only while parsing. namedDerivatives is kept for getDerivativeByName.
        allButtonSets = null;
        namedButtonSets = null;
        namedEditModes = null;
    }

    /**
     * Expand all buttonsets<pre>
     * The inclusion relation is translated to a tree.
     *</pre>
     */
    private void expandButtonSets()
            throws Exception {
        // The top call gets 10 and each include gets one less, so ten levels of nested includes
        // pass and the eleventh fails.
        int MAX_RECURSION_STEP = 10;
        Iterator<ButtonSet> it = allButtonSets.iterator();
        while (it.hasNext()) {
            (it.next()).expand(MAX_RECURSION_STEP);
        }
    }

    /**
     * Move buttons to editmode level<pre>
     *</pre>
     */
    private void moveButtonsToEditMode()
            throws Exception {
        Iterator<EditMode> it = editModes.iterator();
        while (it.hasNext()) {
            (it.next()).moveButtonsToEditMode();
        }
    }

    /**
     * Top element has children that we want to follow up<pre>
     *</pre>
     */
    private void handleImageApplet(Node n)
            throws Exception {
        if (n == null) {
            // xmlError always throws, so the name check below never sees a null node.
            xmlError("Missing tag <imageapplet>");
        }
        if (!"imageapplet".equals(n.getNodeName())) {
            xmlError("Missing tag <imageapplet>");
        }
        imageAppletNode = (Element) n;
        imageTransformFactoryClass = getAttribute(n, "imagetransformfactoryclass");
        // modified keeps the raw attribute string, and setModified writes it back.
        modified = getAttribute(n, "modified");
        // For all children, get them (traverse recursively).
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            // Create objects for the sub nodes.
            Node child = children.item(c);
            if ("editmode".equals(child.getNodeName())) {
                EditMode es = handleEditMode(child, null);
                if (es != null) {
                    editModes.add(es);
                }
            } else if ("buttonset".equals(child.getNodeName())) {
                handleButtonSet(child);
            }
        }
        // Top-level buttonsets are collected only so they can be included; a state without any
        // editmode is rejected.
        if (editModes.size() < 1) {
            xmlError("At least one <editmode> is necessary");
        }
    }

    /**
     * All processing you can do in an editmode<pre>
     *</pre>
     */
    private EditMode handleEditMode(Node n, EditMode parent)
            throws Exception {
        if (n == null) {
            return null;
        }
        if (!"editmode".equals(n.getNodeName())) {
            return null;
        }
        EditMode ed = new EditMode(parent);
        ed.name = getAttribute(n, "name");
        ed.label = getAttribute(n, "label");
        // A missing or empty label falls back to the name, and a missing or empty description
        // falls back to the label. Example: name="crop" alone gives label "crop" and description
        // "crop".
        if (ed.label == null || ed.label.length() < 1) {
            ed.label = ed.name;
        }
        ed.description = getAttribute(n, "description");
        if (ed.description == null || ed.description.length() < 1) {
            ed.description = ed.label;
        }
        ed.node = n;
        // Editmode names must be unique across the whole tree, nested ones included. A second
        // editmode without a name also fails, because both use the null key.
        put(namedEditModes, ed.name, ed);
        // For all children, get them (traverse recursively).
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            // Create objects for the sub nodes.
            Node child = children.item(c);
            String cn = child.getNodeName();
            if ("preprocess".equals(cn)) {
                handleTransformList(child, ed.preProcess);
                ed.preProcessNode = child;
            } else if ("suggest".equals(cn)) {
                handleTransformList(child, ed.suggest);
                ed.suggestNode = child;
            } else if ("manual".equals(cn)) {
                handleTransformList(child, ed.manual);
                ed.manualNode = child;
            } else if ("undone".equals(cn)) {
                handleTransformList(child, ed.undone);
                ed.undoneNode = child;
            } else if ("buttonset".equals(cn)) {
                ed.buttonSet = handleButtonSet(child);
                ed.buttonSetNode = child;
            } else if ("derivative".equals(cn)) {
                Derivative d = handleDerivative(child, ed);
                if (d != null) {
                    ed.derivatives.add(d);
                    ed.children.add(d);
                }
            } else if ("editmode".equals(cn)) {
                EditMode es = handleEditMode(child, ed);
                // handleEditMode returns null only for a null or non-editmode node, and child is
                // an editmode here, so the entry is never null.
                ed.childEditModes.add(es);
                ed.children.add(es);
            }
        }
        // Add these elements if they were missing from the start
        if (ed.preProcessNode == null) {
            // Adding the missing sections gives every editmode all four nodes, so doTrans, undo
            // and redo can always append and the encoded text always contains them.
            ed.preProcessNode = doc.createElement("preprocess");
            n.appendChild(ed.preProcessNode);
        }
        if (ed.suggestNode == null) {
            ed.suggestNode = doc.createElement("suggest");
            n.appendChild(ed.suggestNode);
        }
        if (ed.manualNode == null) {
            ed.manualNode = doc.createElement("manual");
            n.appendChild(ed.manualNode);
        }
        if (ed.undoneNode == null) {
            ed.undoneNode = doc.createElement("undone");
            n.appendChild(ed.undoneNode);
        }
        if (ed.buttonSet == null) {
            // A missing buttonset becomes an empty, unnamed one. It goes into allButtonSets but
            // cannot be included by other sets.
            Node bsn = doc.createElement("buttonset");
            n.appendChild(bsn);
            ed.buttonSet = handleButtonSet(bsn);
        }
        return ed;
    }

    /**
     * All processing you can do in a derivative<pre>
     *</pre>
     */
    private Derivative handleDerivative(Node n, EditMode parent)
            throws Exception {
        if (n == null) {
            return null;
        }
        if (!"derivative".equals(n.getNodeName())) {
            return null;
        }
        Derivative dv = new Derivative(parent);
        dv.name = getAttribute(n, "name");
        dv.label = getAttribute(n, "label");
        if (dv.label == null || dv.label.length() < 1) {
            dv.label = dv.name;
        }
        dv.description = getAttribute(n, "description");
        if (dv.description == null || dv.description.length() < 1) {
            dv.description = dv.label;
        }
        dv.jpgQuality = getAttribute(n, "jpgquality");
        dv.node = n;
        // All derivatives in the state share one map, so a duplicate name fails even under
        // different editmodes.
        put(namedDerivatives, dv.name, dv);
        // For all children
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            // Create objects for the sub nodes.
            Node child = children.item(c);
            String cn = child.getNodeName();
            if ("postprocess".equals(cn)) {
                handleTransformList(child, dv.postProcess);
                dv.postProcessNode = child;
            }
        }
        // Add this element if it was missing from the start
        if (dv.postProcessNode == null) {
            dv.postProcessNode = doc.createElement("postprocess");
            n.appendChild(dv.postProcessNode);
        }
        return dv;
    }

    /**
     * processing you can do in suggest, preprocess, manual and undone<pre>
     *</pre>
     */
    private void handleTransformList(Node n, ArrayList<Transform> r)
            throws Exception {
        // For all children
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            Node child = children.item(c);
            // Only <transform> children count; text and whitespace nodes between them are skipped.
            // A transform without a code attribute gets a null code.
            if ("transform".equals(child.getNodeName())) {
                r.add(handleTransform(children.item(c)));
            }
        }
    }

    /**
     * processing you can do when you transform<pre>
     *</pre>
     */
    private Transform handleTransform(Node n)
            throws Exception {
        Transform t = new Transform();
        t.code = getAttribute(n, "code");
        t.node = n;
        return t;
    }

    /**
     * processing you can do in a button set<pre>
     *</pre>
     */
    private ButtonSet handleButtonSet(Node n)
            throws Exception {
        if (n == null) {
            return null;
        }
        if (!"buttonset".equals(n.getNodeName())) {
            return null;
        }
        ButtonSet bs = new ButtonSet();
        bs.node = n;
        bs.name = getAttribute(n, "name");
        // For all children
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            // Create objects for the sub nodes.
            Node child = children.item(c);
            if ("button".equals(child.getNodeName())) {
                bs.children.add(handleButton(child));
            } else if ("separator".equals(child.getNodeName())) {
                // A new Separator is made for each tag, and lists are tested with instanceof
                // rather than against the shared separator.
                bs.children.add(new Separator());
            } else if ("includebuttonset".equals(child.getNodeName())) {
                // The include is stored as the name String, and expand later replaces it with that
                // set's buttons.
                bs.children.add(handleIncludeButtonSet(child));
            }
        }
        // Every set, nested or top level, is registered so that expandButtonSets reaches it.
        allButtonSets.add(bs);
        // A set without a name, or with an empty name, is parsed but cannot be included.
        if (bs.name != null && bs.name.length() > 0) {
            put(namedButtonSets, bs.name, bs);
        }
        return bs;
    }

    /**
     * includebuttonset<pre>
     * Return button set name, which will be used to reference the buttonset
     * children.
     *</pre>
     */
    private String handleIncludeButtonSet(Node n)
            throws Exception {
        return getAttribute(n, "name");
    }

    /**
     * button<pre>
     *</pre>
     */
    private Button handleButton(Node n)
            throws Exception {
        Button a = new Button();
        a.node = n;
        org.w3c.dom.NamedNodeMap na = n.getAttributes();
        a.label = getAttribute(na, "label");
        a.iconSource = getAttribute(na, "icon");
        a.action = getAttribute(na, "action");
        // For all children
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            Node child = children.item(c);
            if ("param".equals(child.getNodeName())) {
                handleParam(child, a.params);
            }
        }
        return a;
    }

    /**
     * param<pre>
     *</pre>
     */
    private void handleParam(Node n, Map<String, String> params)
            throws Exception {
        NamedNodeMap na = n.getAttributes();
        // A repeated param name keeps the last value, and a param without a name is stored under
        // the null key.
        params.put(getAttribute(na, "name"), getAttribute(na, "value"));
    }

    /**
     * get attribute value, given node and attribute name<pre>
     *</pre>
     */
    private String getAttribute(Node n, String name)
            throws Exception {
        return getAttribute(n.getAttributes(), name);
    }

    /**
     * get attribute value, given map and attribute name<pre>
     *</pre>
     */
    private String getAttribute(NamedNodeMap na, String name)
            throws Exception {
        // An absent attribute gives null, and an attribute that is present but empty gives "".
        Node att = na.getNamedItem(name);
        if (att == null) {
            return null;
        }
        return att.getNodeValue();
    }

    /**
     * Write DOM as text in case JAXP fails<pre>
     *</pre>
     */
    private String manualEncode()
            throws Exception {
        StringBuffer s = new StringBuffer();
        manualEncode(doc, s, "");
        return s.toString();
    }

    /**
     * Recursively write DOM as text<pre>
     *</pre>
     */
    private static void manualEncode(Node n, StringBuffer s, String space)
            throws Exception {
        // Each nesting level adds two spaces of indent, and attributes go on the element's opening
        // line, each with a leading space.
        switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
            s.append(space);
            s.append("<");
            s.append(n.getNodeName());
            org.w3c.dom.NamedNodeMap nm = n.getAttributes();
            if (nm != null) {
                int nmnum = nm.getLength();
                for (int nmi = 0; nmi < nmnum; nmi++) {
                    manualEncode(nm.item(nmi), s, space);
                }
            }
            s.append(">\n");
            manualEncodeChildren(n, s, space + "  ");
            s.append(space);
            s.append("</");
            s.append(n.getNodeName());
            s.append(">\n");
            break;
        case Node.ATTRIBUTE_NODE:
            s.append(" ");
            s.append(n.getNodeName());
            s.append("=\"");
            s.append(n.getNodeValue());
            s.append("\"");
            break;
        case Node.DOCUMENT_NODE:
            // A document node writes the declaration and then its children at the same indent.
            s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            manualEncodeChildren(n, s, space);
            break;
        default:
            break;
        }
    }

    /**
     * Recursively write DOM child nodes as text<pre>
     *</pre>
     */
    private static void manualEncodeChildren(Node n, StringBuffer s, String space)
            throws Exception {
        NodeList children = n.getChildNodes();
        int cnum = children.getLength();
        for (int c = 0; c < cnum; c++) {
            Node child = children.item(c);
            manualEncode(child, s, space);
        }
    }

    /**
     * Marker for a separator among the buttons<pre>
     *</pre>
     */
    public static class Separator {

    }

    /**
     * Just one separator object<pre>
     *</pre>
     */
    public static final Separator separator = new Separator();

    /**
     * Common base for EditMode and Derivative<pre>
     *</pre>
     */
    abstract public class AppletMode {
        public String name;
        /**
         * Label to use on e.g. menu buttons and tab headers, instead of name<pre>
         *</pre>
         */
        public String label;
        /**
         * Description of the column or derivative. To be used in tooltips<pre>
         *</pre>
         */
        public String description;
        /**
         * Object from containing EditMode<pre>
         *</pre>
         */
        public EditMode parent;

        /**
         * Return a list containing all transforms in this tree<pre>
         *</pre>
         */
        abstract public List getAllTransforms();
    }

    /**
     * One viewing or editing mode = "column"<pre>
     *</pre>
     */
    public class EditMode
            extends AppletMode {
        /**
         * DOM node representing an edit mode<pre>
         * Example:
         * &lt;editmode&gt;...&lt;/editmode&gt;
         *</pre>
         */
        public Node node;
        /**
         * List of preprocessing transforms that will be done immediately when an image is used.<pre>
         *</pre>
         */
        public ArrayList<Transform> preProcess;
        /**
         * DOM node from preprocess section for manipulation purposes.<pre>
         * Example:
         * &lt;preprocess&gt;...&lt;/preprocess&gt;
         *</pre>
         */
        public Node preProcessNode;
        /**
         * List of suggested transforms<pre>
         *</pre>
         */
        public ArrayList<Transform> suggest;
        /**
         * DOM node from suggest section for manipulation purposes.<pre>
         * Example:
         * &lt;suggest&gt;...&lt;/suggest&gt;
         *</pre>
         */
        public Node suggestNode;
        /**
         * List of manually executed transforms<pre>
         *</pre>
         */
        public ArrayList<Transform> manual;
        /**
         * DOM node from manual section for manipulation purposes.<pre>
         * Example:
         * &lt;manual&gt;...&lt;/manual&gt;
         *</pre>
         */
        public Node manualNode;
        /**
         * List of undone transforms<pre>
         *</pre>
         */
        public ArrayList<Transform> undone;
        /**
         * DOM node from undone section for manipulation purposes.<pre>
         * Example:
         * &lt;undone&gt;...&lt;/undone&gt;
         *</pre>
         */
        public Node undoneNode;
        /**
         * List of buttons (list of Button and Separator)<pre>
         *</pre>
         */
        public ArrayList<Object> buttons;
        /**
         * Buttons for this editmode, but only a reference<pre>
         *</pre>
         */
        public ButtonSet buttonSet;
        public Node buttonSetNode;
        /**
         * List of AppletModes (list of derivatives and editmodes in order)<pre>
         *</pre>
         */
        public ArrayList<AppletMode> children;
        /**
         * List of Derivatives<pre>
         *</pre>
         */
        public ArrayList<Derivative> derivatives;
        /**
         * List of EditModes<pre>
         *</pre>
         */
        public ArrayList<EditMode> childEditModes;

        /**
         * Create an edit mode below the given parent<pre>
         *</pre>
         */
        public EditMode(EditMode parent) {
            this.parent = parent;
            buttons = new ArrayList<Object>();
            preProcess = new ArrayList<Transform>();
            suggest = new ArrayList<Transform>();
            manual = new ArrayList<Transform>();
            undone = new ArrayList<Transform>();
            buttons = new ArrayList<Object>();
            children = new ArrayList<AppletMode>();
            derivatives = new ArrayList<Derivative>();
            childEditModes = new ArrayList<EditMode>();
        }

        /**
         * Return a list containing all transforms in this tree<pre>
         *</pre>
         */
        public List getAllTransforms() {
            // Ancestors come first, then this editmode's preprocess and manual transforms; suggest
            // and undone are not included. Example: a parent with preprocess [p] and manual [m],
            // and a child with preprocess [q] and manual [n], give [p, m, q, n] for the child.
            ArrayList<Transform> r = new ArrayList<Transform>();
            if (parent != null) {
                r.addAll(parent.getAllTransforms());
            }
            r.addAll(preProcess);
            r.addAll(manual);
            return r;
        }

        /**
         * Clear manual actions, all DOM nodes too<pre>
         *</pre>
         */
        public void clearAllManual()
                throws Exception {
            // First remove nodes from tree
            Iterator<Transform> it = manual.iterator();
            while (it.hasNext()) {
                Transform ta = it.next();
                // DOM nodes are removed while the list still holds them. manual then becomes a new
                // list, so a list reference taken earlier keeps the old transforms.
                manualNode.removeChild(ta.node);
            }
            // Then remove nodes from list
            manual = new ArrayList<Transform>();
        }

        /**
         * Clear undone actions, all DOM nodes too<pre>
         *</pre>
         */
        public void clearAllUndone()
                throws Exception {
            // First remove nodes from tree
            Iterator<Transform> it = undone.iterator();
            while (it.hasNext()) {
                Transform ta = it.next();
                undoneNode.removeChild(ta.node);
            }
            // Then remove nodes from list
            undone = new ArrayList<Transform>();
        }

        /**
         * Clear all manual actions<pre>
         *</pre>
         */
        public void clearAllManualInTree()
                throws Exception {
            clearAllManual();
            Iterator<EditMode> it2 = childEditModes.iterator();
            while (it2.hasNext()) {
                EditMode em = it2.next();
                // Only child editmodes are visited, since derivatives hold no manual log.
                em.clearAllManualInTree();
            }
        }

        /**
         * Clear all undone actions<pre>
         *</pre>
         */
        public void clearAllUndoneInTree()
                throws Exception {
            clearAllUndone();
            Iterator<EditMode> it2 = childEditModes.iterator();
            while (it2.hasNext()) {
                EditMode em = it2.next();
                em.clearAllUndoneInTree();
            }
        }

        /**
         * Move buttons from buttonset to recursive editmodes<pre>
         *</pre>
         */
        public void moveButtonsToEditMode()
                throws Exception {
            // This runs once per parse: afterwards buttonSet is null and buttons holds the
            // expanded list.
            buttons.addAll(buttonSet.buttons);
            buttonSet = null; // To make big memory enities garbage collectable
            // Repeat recursively
            Iterator<EditMode> it2 = childEditModes.iterator();
            while (it2.hasNext()) {
                EditMode em = it2.next();
                em.moveButtonsToEditMode();
            }
        }

        /**
         * Copy all manual and undone transforms from a state<pre>
         *</pre>
         */
        public void copyTransient(EditMode em2)
                throws Exception {
            // Clearing first makes the copy replace this editmode's manual and undone logs instead
            // of adding to them. Child editmodes are then matched by name in the same way.
            clearAllManual();
            Iterator<Transform> it2 = em2.manual.iterator();
            while (it2.hasNext()) {
                Transform t2 = it2.next();
                Transform t1 = new Transform();
                t1.code = t2.code;
                manual.add(t1);
                // New elements are created in this document because a DOM node owned by another
                // Document cannot be appended here. Only the code is taken over; the old nodes
                // stay in the source state.
                Element e = doc.createElement("transform");
                e.setAttribute("code", t2.code);
                manualNode.appendChild(e);
                t1.node = e;
            }
            clearAllUndone();
            Iterator<Transform> it3 = em2.undone.iterator();
            while (it3.hasNext()) {
                Transform t2 = it3.next();
                Transform t1 = new Transform();
                t1.code = t2.code;
                undone.add(t1);
                Element e = doc.createElement("transform");
                e.setAttribute("code", t2.code);
                undoneNode.appendChild(e);
                t1.node = e;
            }
            // Recursion to children.
            copyTransientList(childEditModes, em2.childEditModes);
        }

        /**
         * Remove static data from the EditMode (and its children).<pre>
         * Preprocessor and button definitions, etc.
         *</pre>
         */
        public void removeStatic()
                throws Exception {
            preProcess = null; // Free memory
            // The DOM sections and the lists are dropped together, so encode no longer writes
            // preprocess, suggest or button definitions for this editmode.
            node.removeChild(preProcessNode);
            suggest = null; // Free memory
            node.removeChild(suggestNode);
            buttons = null; // Free memory
            node.removeChild(buttonSetNode);
            Iterator<AppletMode> it = children.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Derivative) {
                    node.removeChild(((Derivative) o).node);
                    // Derivatives are removed through the iterator so the loop can go on. Child
                    // editmodes stay and are stripped the same way.
                    it.remove();
                } else if (o instanceof EditMode) // Recursion
                {
                    ((EditMode) o).removeStatic();
                }
            }
            derivatives = null; // Free memory
        }

    }

    /**
     * Image derivative<pre>
     *</pre>
     */
    public class Derivative
            extends AppletMode {
        /**
         * DOM node representing a derivative.<pre>
         * Example:
         * &lt;derivative&gt;...&lt;/derivative&gt;
         *</pre>
         */
        public Node node;
        /**
         * List of postprocessing transforms that will be done when the derivative is saved<pre>
         *</pre>
         */
        public ArrayList<Transform> postProcess;
        /**
         * DOM node from postprocess section for manipulation purposes.<pre>
         * Example:
         * &lt;postprocess&gt;...&lt;/postprocess&gt;
         *</pre>
         */
        public Node postProcessNode;
        /**
         * JPG Quality factor<pre>
         *</pre>
         */
        public String jpgQuality;

        public Derivative(EditMode parent) {
            this.parent = parent;
            postProcess = new ArrayList<Transform>();
        }

        /**
         * Return a list containing all transforms in this tree<pre>
         *</pre>
         */
        public List getAllTransforms() {
            List<Transform> r = new ArrayList<Transform>();
            // Parsed derivatives always have a parent, since handleDerivative is only called for
            // children of an editmode. The postprocess transforms come after the whole editmode
            // chain.
            r.addAll(parent.getAllTransforms());
            r.addAll(postProcess);
            return r;
        }

        public float getJpgQuality()
                throws Exception {
            // jpgquality is kept as raw text and converted on each call, with 0.97F passed as the
            // default.
            return Util.strToFlt(jpgQuality, 0.97F);
        }
    }

    public class Transform {
        /**
         * DOM node representing an action<pre>
         *</pre>
         */
        public Node node;
        /**
         * Code for transform<pre>
         *</pre>
         */
        public String code;

    }

    /**
     * Set of buttons<pre>
     *</pre>
     */
    public class ButtonSet {
        /**
         * Has the set been expanded?<pre>
         *</pre>
         */
        public boolean isExpanded = false;
        /**
         * DOM node<pre>
         *</pre>
         */
        public Node node;
        /**
         * ButtonSet identification<pre>
         *</pre>
         */
        public String name;
        /**
         * Buttons in the XML order, as they appear in the menu<pre>
         *</pre>
         */
        public ArrayList<Object> children;
        /**
         * Buttons in the XML order, as they appear in the menu<pre>
         * All buttons in order, with the included buttonset names
         * replaced by their content.
         *</pre>
         */
        public ArrayList<Object> buttons;

        public ButtonSet() {
            children = new ArrayList<Object>();
            buttons = new ArrayList<Object>();
        }

        /**
         * Merge buttons, a lot like textual include.<pre>
         * Only done once.
         *</pre>
         */
        public void expand(int max)
                throws Exception {
            // Don't expand twice
            if (isExpanded) {
                return;
            }
            // Stop circular or too deeply nested includes
            if (max < 0) {
                // isExpanded is set only after all includes are merged, so a cycle such as A
                // including B including A keeps recursing until max drops below zero. A set that
                // is already expanded returns before this check, so the limit counts only sets not
                // yet expanded along the chain.
                xmlError("Buttonset " + name + " has circular or too deeply nested includes");
            }
            // Add all children
            Iterator<Object> it = children.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Button || o instanceof Separator) {
                    buttons.add(o);
                } else if (o instanceof String) {
                    String bsname = (String) o;
                    // namedButtonSets is still filled at this point, because docToObj drops it
                    // only after expandButtonSets. An include may name a set defined later in the
                    // document, since all sets are collected before any is expanded.
                    ButtonSet include = (ButtonSet) namedButtonSets.get(bsname);
                    if (include == null) {
                        xmlError("Included buttonset " + bsname + " does not exist");
                    }
                    // Recursive merge
                    include.expand(max - 1);
                    // Only references are copied, so one Button object can appear in several
                    // expanded sets and editmodes.
                    buttons.addAll(include.buttons);
                }
            }
            // children is no longer needed once buttons holds the merged list, and isExpanded
            // keeps expand from reading it again.
            children = null;

            isExpanded = true;
        }
    }

    /**
     * Button.<pre>
     *</pre>
     */
    public class Button {
        public Node node;
        /**
         * Text to be displayed on a button<pre>
         *</pre>
         */
        public String label;
        /**
         * Image source to be displayed on a button<pre>
         *</pre>
         */
        public String iconSource;
        /**
         * Action to be performed when button is pressed<pre>
         *</pre>
         */
        public String action;
        /**
         * Parameters<pre>
         *</pre>
         */
        public Map<String, String> params;

        public Button() {
            params = new HashMap<String, String>();
        }
    }

    /**
     * Put a named object into the map, failing if the name is already taken<pre>
     *</pre>
     */
    private Object put(Map<Object, Object> map, Object name, Object o)
            throws Exception {
        if (map.containsKey(name)) {
            xmlError("Name: " + name + " is not unique");
        }
        // The duplicate check runs first, so the previous value returned here is always null.
        return map.put(name, o);
    }
}
