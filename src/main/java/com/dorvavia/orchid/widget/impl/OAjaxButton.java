/*
 * Button that posts itself through an Ajax click trigger, which initSelf creates and attaches as a
 * child. The trigger is given the widgets to refresh: the message area found in the widget tree
 * when updateMessageAreaOnClick(true) was called, plus the widget from setUpdateWidgetOnClick.
 * Both settings are read only in initSelf, so they must be set before it runs. onClick is an empty
 * hook for subclasses, and getFormPostWidget and getClickActionTriggerFactory let subclasses
 * change what is posted and how the trigger is built.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.common.util.ListUtil;
import com.dorvavia.gui.orchid.widget.impl.OMessageArea;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.impl.action.ClickActionTriggerFactory;
import com.dorvavia.orchid.ajax.impl.action.Clickable;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OAjaxButton
    extends OButton
    implements Clickable
{
    private OAjaxTrigger _onClickTrigger;
    private boolean _updateMessageAreaOnClick;
    private OWidget _updateWidgetOnClick;

    public OAjaxButton()
    {

    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        ClickActionTriggerFactory clickActionTriggerFactory =
            getClickActionTriggerFactory();

        List<OWidget> updateWidgets = new ArrayList<OWidget>();

        if(_updateMessageAreaOnClick)
        {
            // addUnlessNull keeps a missing message area or a missing update widget out of the
            // list, so the list may be empty.
            ListUtil.addUnlessNull(updateWidgets,
                                   OMessageArea.getMessageAreaWidgetFromTree(this));
        }

        ListUtil.addUnlessNull(updateWidgets, _updateWidgetOnClick);

        // The button is passed for every role except the posted widget, which comes from
        // getFormPostWidget.
        _onClickTrigger =
            clickActionTriggerFactory.createAndConnectTrigger(this, getFormPostWidget(), this,
                                                              this, updateWidgets);

        addAndInitChild(oc, _onClickTrigger);
    }

	protected OWidget getFormPostWidget()
	{
		return this;
	}

    public void onClick(OrchidContext oc, ClickEvent clickEvent)
        throws OrchidException
    {
    }

    protected ClickActionTriggerFactory getClickActionTriggerFactory()
    {
        return new ClickActionTriggerFactory();
    }

    protected OAjaxTrigger getOnClickTrigger()
    {
        return _onClickTrigger;
    }

    @Override
    protected void renderChildren(OrchidContext o)
        throws IOException, OrchidException
    {
        // Prints the button value as its label when there are no children
        // besides the click trigger.
        super.renderChildren(o);
        // This relies on the trigger being the first child, which holds only if no child was added
        // before initSelf ran.
        Iterator iterator = getChildren();
        iterator.next(); // First child is on click trigger.

        if(!iterator.hasNext())
            o.getDevice().print(getValue());
    }

    public String getHref()
    {
        // The href runs the client function idleCursor instead of loading a page.
        return "javascript: idleCursor()";
    }

    /**
     * Sets whether the message area should be updated when the button is clicked.
     * @param updateMessageAreaOnClick
     */
    public void updateMessageAreaOnClick(boolean updateMessageAreaOnClick)
    {
        _updateMessageAreaOnClick = updateMessageAreaOnClick;
    }

    public void setUpdateWidgetOnClick(OWidget updateWidgetOnClick)
    {
        _updateWidgetOnClick = updateWidgetOnClick;
    }

}
