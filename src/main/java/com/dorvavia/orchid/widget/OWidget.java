/*
 * Defines the contract of a node in a widget tree. A node has a parent, ordered children, an id
 * unique in its tree, a compound id combining that id with the tree's id, and a renderer. The
 * lifecycle calls init, decode, update and render run on the widget and then on its children in
 * the base implementation. Widgets are Serializable, and release ends the use of a widget together
 * with its subtree.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.Renderer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

@PublicApi
public interface OWidget extends Serializable {

    /**
     * In OWidgetBase the id is drawn from the tree on the first call and cached afterwards.
     */
    public abstract int getWidgetId() throws OrchidException;

    public abstract void setParent(OWidget parent);

    public abstract OWidget getParent();

    public abstract boolean isVisible();

    public abstract void setVisible(boolean visible);

    public abstract String getCompoundId() throws OrchidException;

    public abstract void addChild(OWidget child);

    public abstract void addChild(int index, OWidget child);

    /**
     * In OWidgetBase the child is attached first and then initialised, so it can inherit this
     * widget's tree.
     */
    public abstract void addAndInitChild(OrchidContext oc, OWidget child)
            throws OrchidException;

    public abstract void addAndInitChild(OrchidContext oc, int index,
            OWidget child) throws OrchidException;

    public abstract void removeChild(OWidget child);

    public abstract Iterator getChildren();

    public abstract void decode(OrchidContext oc) throws OrchidException;

    public abstract void update(OrchidContext oc) throws OrchidException;

    public abstract void render(OrchidContext oc) throws IOException,
            OrchidException;

    public abstract Renderer getRenderer(OrchidContext oc);

    public abstract void setRenderer(Renderer renderer) throws OrchidException;

    public abstract OrchidTree getTree();

    /**
     * Copies the given widget's tree reference; OWidgetBase.addChild calls it on the child so the
     * subtree shares its parent's tree.
     */
    public abstract void loadTree(OWidget parent);

    public abstract void init(OrchidContext oc) throws OrchidException;

    /**
     * Remove the specified child and release it.
     *
     * A released OrchidWidget should not be used again.
     *
     */
    public void discardChild(OWidget widget);

    /**
     * Remove all the children and release them.
     *
     * @see OWidgetBase#discardChild
     */
    public void discardAllChildren();

    public void release();

    /**
     * In OWidgetBase, true makes render wrap the widget's output in an ajax placeholder div.
     */
    boolean isAjaxTopWidget();
}
