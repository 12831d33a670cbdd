package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEventListenerInterface;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An orchid tree contains widgets. It's normally accessed though
 * an orchid view to deal with clients with multiple windows and
 * ajax. The widgets are structured into the widget java object tree
 * structure, but the renderers have their own tree structure used
 * by the browser (ie the _root div_).
 */
@PublicApi
public interface OrchidTree {
    /**
     * root and descendants in html head tag. The widgets in this subtree have
     * no specific ordering compared to widgets in other subtrees.
     */
    public static final String PUBLIC_ID_HEAD = "head";

    /**
     * root and descendants in html body tag (ie last in body).
     */
    public static final String PUBLIC_ID_BODY = "body";

    /**
     * PUBLIC_ID_HEAD and descendants of that.
     */
    public static final String PUBLIC_ID_JAVASCRIPT = "javascript";

    /**
     * publicId of main form, if present
     */
    public static final String PUBLIC_ID_FORM = "mainform";

    /**
     * Public id of main message area.
     */
    public static final String PUBLIC_ID_MESSAGEAREA = "messagearea";

    /**
     * getJSElementId reads the main form out of this tree by PUBLIC_ID_FORM.
     */
    public OWidget getRoot();

    public void setRoot(OWidget widget);

    public void init(OrchidContext oc) throws OrchidException;

    public boolean isInitialized();

    /**
     * Get the id of the content id.
     * This is used to create a compound id for all widgets in this tree.
     *
     * @return treeId
     */
    public String getTreeId();

    /**
     * The tree id prefixes every compound id. Changing it after rendering changes the parameter
     * names that widgets decode from.
     */
    public void setTreeId(String treeId);

    /**
     * Create a new unique int id for a widget created ('registered')
     * in this tree.
     *
     * @return new unique int id
     */
    public int createWidgetId();

    /**
     * Register a widget. If you like to look up this widget later
     * based on the partial public it it needs to be registered with
     * this method.
     *
     * @param publicIdPart partial public id
     * @param widget
     */
    public void registerWidget(String publicIdPart, OWidget widget);

    public void unregisterWidget(String publicIdPart, OWidget widget);

    /**
     * Retrives the widget object with the partial public id. Note that
     * the widget must be registered before it can be looked up with
     * this method.
     *
     * @param publicIdPart partial public it
     * @return widget with the specified public id
     */
    public OWidget getWidget(String publicIdPart);

    /**
     * Register a listener for ajax incoming ajax event in the target subtree.
     *
     * @param widget the publicId of this widget is used as the id
     * @param listener the listener
     * @throws OrchidException 
     */
    public void registerAjaxEventListener(OWidget widget, AjaxEventListenerInterface listener)
            throws OrchidException;

    /**
     * Register a listener for ajax incoming ajax events in the subtree
     * identified by any prefix in targetId.
     *
     * @param targetId
     * @param listener
     * @throws OrchidException 
     */
    public void registerAjaxEventListener(String targetId, AjaxEventListenerInterface listener)
            throws OrchidException;

    /**
     * Unregister a listener for the specific target widget.
     *
     * @param targetWidget
     * @throws OrchidException 
     */
    public void unregisterAjaxEventListener(OWidget targetWidget)
            throws OrchidException;

    /**
     * Unregister a listener for the target identified by any
     * prefix in targetId.
     *
     * @param targetId
     * @throws OrchidException 
     */
    public void unregisterAjaxEventListener(String targetId)
            throws OrchidException;
}
