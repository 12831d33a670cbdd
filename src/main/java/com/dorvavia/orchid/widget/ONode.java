/*
 * Builds one HTML element from a tag name, an ordered set of class names, an ordered attribute map
 * and optional inner HTML, and writes it to the context's device when rendered. The mutators only
 * store state and localRender reads all of it in one pass, so changes made after a render show
 * only on the next render.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A plain HTML element with classes, attributes and inner HTML. Attribute values and the inner
 * HTML are written as given, so callers escape them.
 */
@PublicApi
public class ONode extends OWidgetBase {
    private static final long serialVersionUID = 1L;

    private final String tagName;
    /**
     * Insertion ordered and without duplicates: adding a class twice keeps a single copy in its
     * first place.
     */
    private final Set<String> classes = new LinkedHashSet<String>();
    /**
     * Putting a name that is already present replaces its value but keeps its first position in
     * the output.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private String html;

    public ONode(String tagName) {
        this.tagName = tagName;
    }

    public void addClass(String className) {
        classes.add(className);
    }

    public void removeClass(String className) {
        classes.remove(className);
    }

    public void attr(String name, String value) {
        attributes.put(name, value);
    }

    public void html(String html) {
        this.html = html;
    }

    /**
     * Writes the start tag, the inner HTML, the children and the end tag.
     */
    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        Device device = oc.getDevice();
        StringBuilder tag = new StringBuilder("<").append(tagName);
        // An empty set writes no class attribute at all; classes "a" then "b" give class="a b".
        if (!classes.isEmpty()) {
            StringBuilder classNames = new StringBuilder();
            for (String className : classes) {
                classNames.append(classNames.length() > 0 ? " " : "").append(className);
            }
            tag.append(" class=\"").append(classNames).append('"');
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            tag.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
        }
        device.print(tag.append('>').toString());
        // Unset inner HTML writes nothing, and the children's output always follows the inner
        // HTML.
        if (html != null) {
            device.print(html);
        }
        renderChildren(oc);
        device.print("</" + tagName + ">");
    }
}
