/*
 * Builds an HTML summary of a config instance policy out of child widgets made at init.
 * initWidgets finds the policy's no-argument getters by reflection and maps String,
 * single-reference and reference-array results to OString, OLink and OLinks children. It then adds
 * an OLink per meta reference and an OConfig per config field. All children go into the widgets
 * list, which localRender walks in insertion order, so output follows that discovery order.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.policy.impl.ConfigInstancePolicy;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OFrameEventLink;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OConfigInstancePolicyWidget extends OComplexPolicyWidget implements Editor, Viewer {
    private static final String CLASS
    	= OConfigInstancePolicyWidget.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Children owned by this widget; initWidgets discards and clears them before rebuilding, so a
     * second run does not duplicate output.
     */
    private Collection widgets = new ArrayList();

    public void initSelf(OrchidContext oc)
	throws OrchidException
    {
	ConfigInstancePolicy cip = (ConfigInstancePolicy) getPolicy();
	initWidgets(oc, cip);
    }
    
    /**
     * Can be called again to rebuild; it throws nothing, because any failure is logged and ends
     * the scan, leaving the children added so far in place.
     */
    public void initWidgets(OrchidContext oc, ConfigInstancePolicy cip)
    {
	try {
	    // Remove all previous child widgets.
	    for (Iterator i = widgets.iterator(); i.hasNext(); ) {
		OWidgetBase widget = (OWidgetBase)i.next();
		discardChild(widget);
	    }
	    widgets.clear();

	    // Discover fields in policy via reflection:
	    Class pClass = cip.getClass();
	    // Only methods declared on the policy's runtime class are seen, not inherited ones, and
	    // their array order is unspecified, so field lines may appear in any order.
	    Method[] methods = pClass.getDeclaredMethods();

	    // Loop over methods:
	    for (int i = 0; i < methods.length; ++i) {
		Method method = methods[i];
		String methodName = method.getName();
		// An accessor takes no arguments and has a name over three characters starting with get in
		// any case, e.g. getTitle qualifies while get and getInfo(String) do not.
		int parmCount = method.getParameterTypes().length;

		// Find accessors:
		if (   parmCount == 0
		    && methodName.length() > 3
		    && methodName.toLowerCase().startsWith("get"))
		{
		    // A null result or any type other than the three below adds no widget.
		    Object value = method.invoke(cip);
		    // The label is what follows the prefix, e.g. getTitle gives Title.
		    String name = methodName.substring(3);

		    // Examine accessor return type:
		    if (value instanceof String) {
			// Standard policy fields.
			OString widget = new OString(name, (String)value);
			addAndInitChild(oc, widget);
			widgets.add(widget);

		    } else if (value instanceof ExternalContentId) {
			// Standard policy refs.
			OLink widget = new OLink(name, (ExternalContentId)value);
			addAndInitChild(oc, widget);
			widgets.add(widget);

		    } else if (value instanceof ExternalContentId[]) {
			// Policy multiref fields.
			OLinks widget = new OLinks(name, (ExternalContentId[])value);
			addAndInitChild(oc, widget);
			widgets.add(widget);
		    }
		}
	    }

	    // Scan links:
	    String[] linkNames = cip.getMetaRefNames();
	    // Meta references follow the reflected fields in output order.
	    for (int i = 0; i < linkNames.length; ++i) {
	    	ConfigInstancePolicy.RefInfo info = cip.getMetaRefInfo(linkNames[i]);
		// The meta. prefix keeps these apart from reflected fields, e.g. a reference named parent
		// shows as meta.parent.
		OLink widget = new OLink("meta." + info.name, info.value);
		addAndInitChild(oc, widget);
		widgets.add(widget);
	    }

	    // Scan config fields:
	    String[] configNames = cip.getConfigNames();
	    for (int i = 0; i < configNames.length; ++i) {
	    	ConfigInstancePolicy.ConfigInfo info = cip.getConfigInfo(configNames[i]);
		OConfig widget = new OConfig(info);
		addAndInitChild(oc, widget);
		widgets.add(widget);
	    }

	} catch (Exception e) {
	    // An exception from any step, such as a getter, stops the remaining scan but does not
	    // escape init.
	    logger.log(Level.WARNING, "Problem when initializing", e);
	}
    }

    public void localRender(OrchidContext oc)
	throws OrchidException, IOException
    {
	oc.getDevice();

	// Render child widgets:
	for (Iterator i = widgets.iterator(); i.hasNext(); ) {
	    OWidgetBase widget = (OWidgetBase)i.next();
	    widget.render(oc);
	}
    }

    /**
     * Renders one text field as a bold escaped label and its escaped value.
     */
    class OString extends OFieldPolicyWidget {
	final String label;
	final String value;

	public OString(String label, String value)
	{
	    this.label = label;
	    this.value = value;
	}

	public void localRender(OrchidContext oc)
	    throws OrchidException, IOException
	{
	    Device device = oc.getDevice();

	    if (value != null) {
		device.println("<b>");
		device.println(WidgetUtil.escapeString(label));
		device.println(":</b>");
		device.println(WidgetUtil.escapeString(value));
		device.println("<br/>");
	    }
	}
    }

    class OLink extends OFieldPolicyWidget {
	final String label;
	final ExternalContentId contentId;

	OFrameEventLink link = null;

	public OLink(String label, ExternalContentId contentId)
	{
	    this.label = label;
	    this.contentId = contentId;
	}

	public void initSelf(OrchidContext oc)
	    throws OrchidException
	{
	    // Replace any previous link child:
	    discardChild(link);
	    // A link child exists even when the reference is null, so preRender can always enable it;
	    // only localRender checks for null.
	    link = new OFrameEventLink();
	    addAndInitChild(oc, link);

	    if (contentId != null) {
		EventData ed = Actions.getViewEventData(contentId);
		EventDataUtil.setSignificantVersion(ed, true);
		link.setEventData(ed);
		link.setLabel(contentId.getExternalId());
	    }
	}

	public void preRender(OrchidContext oc)
	    throws OrchidException
	{
	    // Every render pass enables the link again before it is drawn.
	    link.setEnabled(true);
	}

	public void localRender(OrchidContext oc)
	    throws OrchidException, IOException
	{
	    Device device = oc.getDevice();

	    if (contentId != null) {
		device.println("<b>");
		device.println(WidgetUtil.escapeString(label));
		device.println(":</b>");
		link.render(oc);
		device.println("<br/>");
	    }
	}
    }

    /**
     * Shows a reference array as a borderless table with one link per entry, or nothing when the
     * array is null.
     */
    class OLinks extends OFieldPolicyWidget {
	final String label;
	final ExternalContentId[] contentIds;

	OFrameEventLink[] links = null;

	public OLinks(String label, ExternalContentId[] contentIds)
	{
	    this.label = label;
	    this.contentIds = contentIds;
	}

	public void initSelf(OrchidContext oc)
	    throws OrchidException
	{
	    // Discarding the earlier links first lets initSelf run again without leaving stale
	    // children.
	    if (links != null) {
		// Discard previous link children:
		for (int i = 0; i < links.length; ++i) {
		    OWidgetBase widget = links[i];
		    discardChild(widget);
		}
		links = null;
	    }

	    if (contentIds != null) {
		int count = contentIds.length;
		links = new OFrameEventLink[count];

		for (int i = 0; i < count; ++i) {
		    ExternalContentId contentId = contentIds[i];

		    // Remove trailing modifiers:
		    String id = contentId.getExternalId();
		    int len = id.length();
		    // A trailing ?, + or * is cut only from the id the link targets, e.g. a.b+ targets
		    // a.b, while the label below keeps the original a.b+.
		    char lastChar = id.charAt(len - 1);
		    if (   lastChar == '?'
			|| lastChar == '+'
			|| lastChar == '*')
		    {
			// Strip trailing modifier.
			contentId = new ExternalContentId(id.substring(0, len - 1));
		    }

		    // Create links:
		    OFrameEventLink link = new OFrameEventLink();
		    addAndInitChild(oc, link);

		    EventData ed = Actions.getViewEventData(contentId);
		    EventDataUtil.setSignificantVersion(ed, true);
		    link.setEventData(ed);
		    link.setLabel(id);

		    // Save ref.
		    links[i] = link;
		}
	    }
	}

	public void preRender(OrchidContext oc)
	    throws OrchidException
	{
	    if (links != null) {
		for (int i = 0; i < links.length; ++i) {
		    OFrameEventLink widget = links[i];
		    widget.setEnabled(true);
		}
	    }
	}

	public void localRender(OrchidContext oc)
	    throws OrchidException, IOException
	{
	    Device device = oc.getDevice();

	    if (contentIds != null) {
		device.println("<b>");
		device.println(WidgetUtil.escapeString(label));
		device.println(":</b><table border=\"0\">");
		// Walks links, not contentIds; initSelf sized links from contentIds, so the counts match.
		for (int i = 0; i < links.length; ++i) {
		    device.println("<tr><td>");
		    links[i].render(oc);
		    device.println("</td></tr>");
		}
		device.println("</table><br/>");
	    }
	}
    }

    /**
     * Prints an optional help line marked with #, then the bold name and, when non-null, the
     * escaped value.
     */
    class OConfig extends OFieldPolicyWidget {
	final ConfigInstancePolicy.ConfigInfo info;

	public OConfig(ConfigInstancePolicy.ConfigInfo info)
	{
	    this.info = info;
	}

	public void localRender(OrchidContext oc)
	    throws OrchidException, IOException
	{
	    Device device = oc.getDevice();

	    // Help: 
	    if (info.help != null) {
		device.println("# ");
		device.println(WidgetUtil.escapeString(info.help));
		device.println("<br/>");
	    }
	    
	    // Name and value: 
	    device.println("<b>");
	    device.println(WidgetUtil.escapeString(info.name));
	    device.println(":</b>");
	    if (info.value != null)
		device.println(WidgetUtil.escapeString(info.value));
	    device.println("<br/>");
	}
    }
}
