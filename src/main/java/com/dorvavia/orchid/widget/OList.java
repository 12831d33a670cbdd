/*
 * A list widget whose selection comes from submitted request values and is applied to a ListModel.
 * On init it installs a ListRenderer and registers its own inner listener. checkValues turns the
 * first submitted value into a SelectEvent and hands it to the context only when a
 * WidgetEventListener is registered. The inner listener then toggles the matching selectable entry
 * in the model. Model storage and lookup go through a ModelOwnerDelegate bound to this widget.
 */
package com.dorvavia.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;
import com.dorvavia.orchid.event.SelectEvent;
import com.dorvavia.orchid.event.SelectEventTrigger;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.ListEntry;
import com.dorvavia.orchid.model.ListModel;
import com.dorvavia.orchid.model.ModelOwner;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.model.impl.ModelOwnerDelegate;
import com.dorvavia.orchid.render.ListRenderer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@PublicApi
public class OList extends OValueWidgetImpl implements ModelOwner, SelectEventTrigger {
    private ArrayList selectListeners;

    /**
     * Set once any WidgetEventListener is added and never reset; it decides whether checkValues
     * passes events to the context.
     */
    private boolean hasWidgetEventListeners = false;

    private ModelOwnerDelegate modelOwnerDelegate;
    
    public OList() {
        selectListeners = new ArrayList();
        modelOwnerDelegate = new ModelOwnerDelegate(this);
    }
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        setRenderer(new ListRenderer());
        // The inner listener is a WidgetEventListener, so after initSelf the flag is true and
        // submitted values produce events.
        addSelectEventListener(new SelectEventListener());
    }
    
    @Override
    public List getEventListeners(Class c) {
        // Filters select listeners by runtime type in insertion order; asking for
        // WidgetEventListener.class, for example, returns the inner listener plus any others of
        // that type.
        List list = new ArrayList();
        Iterator i = selectListeners.iterator();
        while (i.hasNext()) {
            Object o = i.next();

            if (c.isInstance(o)) {
                list.add(o);
            }
        }
        return list;
    }

    @Override
    public void addSelectEventListener(OrchidEventListener listener) {
        selectListeners.add(listener);
        if (listener instanceof WidgetEventListener) {
            hasWidgetEventListeners = true;
        }
    }
    
    @Override
    public boolean checkValues(OrchidContext oc, String[] values) {
        // Only the first value is used, and null or empty input creates no event; the method
        // returns false in every case.
        if (values != null && values.length > 0) {
            String value = values[0];

            // Strip the leading "s" prefix from the submitted entry id
            if (value.startsWith("s")) {
                // For example "s12" becomes "12", while a value without the prefix is used
                // unchanged.
                value = value.substring(1, value.length());
            }

            SelectEvent event = new SelectEvent(this);
            event.setSelected(value);

            // The context must be an OrchidContextImpl here, or the cast throws
            // ClassCastException.
            if (hasWidgetEventListeners) {
                ((OrchidContextImpl) oc).addWidgetEvent(this, event);
            }
        }

        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private class SelectEventListener implements WidgetEventListener {
        @Override
        public void processEvent(OrchidContext oc, OrchidEvent event) {
            SelectEvent selectEvent = (SelectEvent) event;

            // Only events whose widget is this list are acted on.
            if (selectEvent.getWidget() == OList.this) {
                String value = selectEvent.getSelected();
                ListModel model = (ListModel) getModel(oc);
                if (model != null) {
                    ListEntry entry = model.getEntry(value);
                    // An unknown id or a non-selectable entry leaves the model unchanged.
                    if (entry != null && entry.isSelectable())
                        model.toggleSelected(entry);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.dorvavia.orchid.model.ModelOwner#getModel()
     */
    @Override
    public OrchidModel getModel() {
        return modelOwnerDelegate.getModel();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.orchid.model.ModelOwner#getModel(com.dorvavia.orchid.context.OrchidContext)
     */
    @Override
    public OrchidModel getModel(OrchidContext oc) {
        return modelOwnerDelegate.getModel(oc);
    }

    /* (non-Javadoc)
     * @see com.dorvavia.orchid.model.ModelOwner#setModel(com.dorvavia.orchid.model.OrchidModel)
     */
    @Override
    public final void setModel(OrchidModel model) {
        modelOwnerDelegate.setModel(model);
    }
    
    /* (non-Javadoc)
     * @see com.dorvavia.orchid.model.ModelOwner#createModel()
     */
    @Override
    public OrchidModel createModel() {
        // Provides no default model; setModel is the only shown way to give this list one.
        return null;
    }
}
